/* Stand-in for the studio's address-book server: a small TCP server on loopback that speaks the
 * Packet protocol as com.cyvilor.addressbook.Core sends it and keeps everything it is sent in
 * memory. Not the studio's code. */
package com.cyvilor.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wire format: int length, then the body. A request body is short type, version and country
 * code (short-length UTF-8 strings), game id and device id, then the type's fields. A reply body
 * is the request's type and its fields, or -type and a short error code.
 */
public class AddressBookServer
{
	public static final String VERSION = "1.0.1";
	public static final int DEFAULT_PORT = 9300;

	static final short GET_MYADDRESS = 1000, SET_MYADDRESS = 1001, GET_FRIENDADDRESS = 1002,
			SET_FRIENDADDRESS = 1003, GET_PUSHID = 1004, SET_PUSHID = 1005, SET_INFOSTR = 1006;
	static final short E_BUF_RECVOVER = -1000, E_APP_VERSION = -998, E_SERVER_CHECK = -997;
	static final int MAX_REQUEST = 4 * 1024 * 1024;

	/** One device, keyed by its device id. */
	public static class User
	{
		public final String uuid;
		public String phoneNumber = "";
		public String name = "";
		public String countryCode = "";
		public boolean blockPush = false;
		public final Set<String> games = new LinkedHashSet<String>();
		public final Map<String, byte[]> gameInfo = new LinkedHashMap<String, byte[]>();
		public final Map<String, String> pushIds = new LinkedHashMap<String, String>();
		/** The contacts it sent: number to name. */
		public final Map<String, String> friends = new LinkedHashMap<String, String>();

		User(String uuid)
		{
			this.uuid = uuid;
		}
	}

	final int port;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	volatile boolean serverCheck = false;
	ServerSocket serverSocket;

	/** port 0 takes any free port; start() returns the one bound. */
	public AddressBookServer(int port)
	{
		this.port = port;
	}

	public synchronized int start() throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final ServerSocket ss = serverSocket;
		Thread t = new Thread("AddressBookServer")
		{
			public void run()
			{
				while (!ss.isClosed())
				{
					try
					{
						final Socket s = ss.accept();
						new Thread("AddressBookServer-conn")
						{
							public void run()
							{
								serve(s);
							}
						}.start();
					}
					catch (IOException e)
					{
						// closed by stop()
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	public synchronized void stop() throws IOException
	{
		if (serverSocket != null)
			serverSocket.close();
		serverSocket = null;
	}

	public synchronized int getPort()
	{
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	/** Adds (or returns) a device as if it had synced from the given game; for seeding by hand or by tests. */
	public User addUser(String uuid, String phoneNumber, String name, String gameId)
	{
		synchronized (users)
		{
			User u = user(uuid);
			u.phoneNumber = phoneNumber;
			u.name = name;
			if (gameId != null)
				u.games.add(gameId);
			return u;
		}
	}

	public User getUser(String uuid)
	{
		synchronized (users)
		{
			return users.get(uuid);
		}
	}

	public User findByPhone(String phoneNumber)
	{
		synchronized (users)
		{
			for (User u : users.values())
				if (u.phoneNumber.length() > 0 && u.phoneNumber.equals(phoneNumber))
					return u;
			return null;
		}
	}

	/** While set, every request is answered SERVER_CHECK (maintenance); only tests and the operator call this. */
	public void setServerCheck(boolean serverCheck)
	{
		this.serverCheck = serverCheck;
	}

	User user(String uuid)
	{
		User u = users.get(uuid);
		if (u == null)
		{
			u = new User(uuid);
			users.put(uuid, u);
		}
		return u;
	}

	void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true)
			{
				int length;
				try
				{
					length = in.readInt();
				}
				catch (EOFException e)
				{
					break;
				}
				byte[] reply;
				if (length < 2 || length > MAX_REQUEST)
				{
					reply = error((short) 0, E_BUF_RECVOVER);
					write(out, reply);
					break;
				}
				byte[] body = new byte[length];
				in.readFully(body);
				write(out, handle(ByteBuffer.wrap(body)));
			}
		}
		catch (IOException e)
		{
			System.err.println("AddressBookServer: " + e);
		}
		finally
		{
			try { s.close(); } catch (IOException e) {}
		}
	}

	static void write(DataOutputStream out, byte[] reply) throws IOException
	{
		out.writeInt(reply.length);
		out.write(reply);
		out.flush();
	}

	byte[] handle(ByteBuffer bb)
	{
		short type = bb.getShort();
		try
		{
			String version = str(bb);
			String country = str(bb);
			if (serverCheck)
				return error(type, E_SERVER_CHECK);
			if (!VERSION.equals(version))
				return error(type, E_APP_VERSION);
			String gameId = str(bb);
			String uuid = str(bb);
			Reply r = new Reply(type);
			synchronized (users)
			{
				User me = user(uuid);
				me.countryCode = country;
				switch (type)
				{
					case SET_MYADDRESS:
						String phone = str(bb);
						if (phone.length() > 0)
							me.phoneNumber = phone;
						me.name = str(bb);
						me.blockPush = bb.get() != 0;
						me.games.add(gameId);
						break;
					case GET_MYADDRESS:
						r.str(me.phoneNumber).str(me.name).str(String.join(",", me.games)).bytes(me.gameInfo.get(gameId)).bool(me.blockPush);
						break;
					case SET_FRIENDADDRESS:
					{
						int n = bb.getInt();
						me.friends.clear();
						for (int i = 0; i < n; i++)
							me.friends.put(str(bb), str(bb));
						break;
					}
					case GET_FRIENDADDRESS:
					{
						int n = bb.getInt();
						r.i(n);
						for (int i = 0; i < n; i++)
						{
							String number = str(bb);
							User f = findByPhone(number);
							r.str(number).bool(f != null && f.games.contains(gameId));
							if (f == null)
								r.str("").bytes(null).bool(false);
							else
								r.str(String.join(",", f.games)).bytes(f.gameInfo.get(gameId)).bool(f.blockPush);
						}
						break;
					}
					case SET_PUSHID:
						me.pushIds.put(gameId, str(bb));
						break;
					case GET_PUSHID:
					{
						User f = findByPhone(str(bb));
						String pushId = f == null ? null : f.pushIds.get(gameId);
						r.str(pushId == null ? "" : pushId).bool(f != null && f.blockPush);
						break;
					}
					case SET_INFOSTR:
						byte[] info = new byte[bb.getInt()];
						bb.get(info);
						me.gameInfo.put(gameId, info);
						me.games.add(gameId);
						break;
					default:
						return error(type, E_BUF_RECVOVER);
				}
			}
			return r.toArray();
		}
		catch (BufferUnderflowException | NegativeArraySizeException | IndexOutOfBoundsException e)
		{
			return error(type, E_BUF_RECVOVER);
		}
	}

	static String str(ByteBuffer bb)
	{
		byte[] b = new byte[bb.getShort() & 0xFFFF];
		bb.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static byte[] error(short type, short code)
	{
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putShort((short) (type > 0 ? -type : type));
		bb.putShort(code);
		return bb.array();
	}

	static class Reply
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Reply(short type)
		{
			try { out.writeShort(type); } catch (IOException e) {}
		}

		Reply str(String s)
		{
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			try { out.writeShort(b.length); out.write(b); } catch (IOException e) {}
			return this;
		}

		Reply bytes(byte[] b)
		{
			if (b == null)
				b = new byte[0];
			try { out.writeInt(b.length); out.write(b); } catch (IOException e) {}
			return this;
		}

		Reply bool(boolean v)
		{
			try { out.writeByte(v ? 1 : 0); } catch (IOException e) {}
			return this;
		}

		Reply i(int v)
		{
			try { out.writeInt(v); } catch (IOException e) {}
			return this;
		}

		byte[] toArray()
		{
			return bytes.toByteArray();
		}
	}

	/** java ... AddressBookServer [port]  (default 9300) */
	public static void main(String[] args) throws Exception
	{
		AddressBookServer server = new AddressBookServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("AddressBookServer listening on 127.0.0.1:" + server.start());
		Thread.currentThread().join();
	}
}
