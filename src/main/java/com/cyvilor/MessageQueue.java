/*
 * A first-in, first-out queue kept as a singly linked list with head and tail nodes. add and
 * addLast append through PushMessage, poll and PopMessage take from the head, and clear pops until
 * the queue is empty.
 */
package com.cyvilor;

public class MessageQueue<T>
{
    private class QueueData
    {
        public Object data;
        public QueueData next;
    }

    private QueueData head = null;
    private QueueData tail = null;

    public MessageQueue()
    {
    }
    
    public void addLast(T msg)
    {
      try 
      {
    	  PushMessage(msg);
      } 
      catch (Exception e)
      {
    	  e.printStackTrace();
      }    	
    }

    public void add(T msg)
    {
      try 
      {
    	  PushMessage(msg);
      } 
      catch (Exception e)
      {
    	  e.printStackTrace();
      }    	
    }

    
    /**
     * On an empty queue (head is null) the new node becomes head as well as tail; otherwise the
     * old tail links to it.
     */
    public void PushMessage(Object msg) throws Exception
    {
        QueueData oldtail = tail;

        tail = new QueueData();
        tail.data = msg;
        tail.next = null;
        if (this.head == null)
        {
            this.head = this.tail;
        }
        else
        {
            oldtail.next = tail;
        }
    }

    public T poll()
    {
    	return PopMessage();        
    }
    
    public T PopMessage()
    {
    	Object data;
    	
        if (this.head != null)
        {
            data = this.head.data;
            this.head = this.head.next;
            // Removing the last node resets tail too, so the next push starts a fresh list rather
            // than linking to a detached node.
            if (this.head == null)
            {
                this.tail = null;
            }
        }
        else
        {

            data = null;
        }
        // An empty queue gives null, which looks the same as a stored null.
        return (T)data;
    }

    public boolean isEmpty()
    {
        return this.head == null;
    }

    public void clear()
    {
        while (this.isEmpty() == false)
        {
            this.PopMessage();
        }
    }
}
