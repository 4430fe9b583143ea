/* Stand-in for the studio's push server: a small HTTP server on loopback (com.sun.net.httpserver)
 * taking Push's form posts to /push/GcmReg.php, /push/public/GcmSendMsg.php and
 * /push/public/ApnSendMsg.php, keeping registrations and messages in memory. It delivers nothing
 * to devices. Not the studio's code. */
package com.cyvilor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer
{
	public static final int DEFAULT_PORT = 80;

	final int port;
	final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	HttpServer server;

	/** port 0 takes any free port; start() returns the one bound. */
	public PushServer(int port)
	{
		this.port = port;
	}

	public synchronized int start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/push/GcmReg.php", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				Map<String, String> form = readForm(ex);
				if (form == null)
					return;
				if (empty(form.get("PushID")) || empty(form.get("GameID")))
				{
					reply(ex, 400, "FAIL: PushID and GameID are required");
					return;
				}
				synchronized (registrations)
				{
					for (int i = registrations.size() - 1; i >= 0; i--)
						if (form.get("PushID").equals(registrations.get(i).get("PushID"))
								&& form.get("GameID").equals(registrations.get(i).get("GameID")))
							registrations.remove(i);
					registrations.add(form);
				}
				reply(ex, 200, "OK");
			}
		});
		server.createContext("/push/public/GcmSendMsg.php", new SendHandler("Android"));
		server.createContext("/push/public/ApnSendMsg.php", new SendHandler("iOS"));
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Copies of the registration forms, latest per PushID and GameID. */
	public List<Map<String, String>> getRegistrations()
	{
		synchronized (registrations)
		{
			return new ArrayList<Map<String, String>>(registrations);
		}
	}

	/** Copies of the accepted message forms, each with "Platform" (Android or iOS) added. */
	public List<Map<String, String>> getMessages()
	{
		synchronized (messages)
		{
			return new ArrayList<Map<String, String>>(messages);
		}
	}

	boolean isRegistered(String gameId, String pushId)
	{
		synchronized (registrations)
		{
			for (Map<String, String> r : registrations)
				if (pushId.equals(r.get("PushID")) && gameId.equals(r.get("GameID")))
					return true;
			return false;
		}
	}

	/** An Android message needs a PushID registered for its GameID; iOS ids register elsewhere. */
	class SendHandler implements HttpHandler
	{
		final String platform;

		SendHandler(String platform)
		{
			this.platform = platform;
		}

		public void handle(HttpExchange ex) throws IOException
		{
			Map<String, String> form = readForm(ex);
			if (form == null)
				return;
			if (empty(form.get("GameID")) || empty(form.get("PushID")) || empty(form.get("Msg")))
			{
				reply(ex, 400, "FAIL: GameID, PushID and Msg are required");
				return;
			}
			if (platform.equals("Android") && !isRegistered(form.get("GameID"), form.get("PushID")))
			{
				reply(ex, 404, "FAIL: PushID not registered");
				return;
			}
			form.put("Platform", platform);
			synchronized (messages)
			{
				messages.add(form);
			}
			reply(ex, 200, "OK");
		}
	}

	static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	/** The urlencoded POST body as a map; answers 405 and returns null for other methods. */
	static Map<String, String> readForm(HttpExchange ex) throws IOException
	{
		if (!"POST".equals(ex.getRequestMethod()))
		{
			reply(ex, 405, "FAIL: POST only");
			return null;
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			form.put(key, value);
		}
		return form;
	}

	static void reply(HttpExchange ex, int status, String text) throws IOException
	{
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	/** java ... PushServer [port]  (default 80, the port Push's URLs use) */
	public static void main(String[] args) throws Exception
	{
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("PushServer listening on 127.0.0.1:" + server.start());
		Thread.currentThread().join();
	}
}
