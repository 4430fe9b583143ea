/*
 * Callbacks are stored in one static queue by PushEvent and later run by dispatchEvent, which
 * drains it.
 */
package com.cyvilor;

public class EventQueue {

	static MessageQueue<NativeCallBack> eventQueue = new MessageQueue<NativeCallBack>();
	
	public static void PushEvent(NativeCallBack ncb) {
		try {
			eventQueue.PushMessage(ncb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static public void dispatchEvent() {
		try {
			// An exception from any callback ends this loop, so later callbacks stay queued until
			// the next dispatchEvent call.
			while (!eventQueue.isEmpty() ) {
				NativeCallBack ncb = eventQueue.PopMessage();
				ncb.NativeRun();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface MainCallBack{
		void MainRun();
	}
	
	public interface NativeCallBack{
		void NativeRun();
	}
}
