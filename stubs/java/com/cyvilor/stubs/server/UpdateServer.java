/* Stand-in for the Cyvilor update server (http://<subdomain>.<domain>/update/..., as CyvilorUpdate
 * asks it): a small HTTP server (com.sun.net.httpserver) that serves a folder, any Host. Not the
 * real service. Every answer is computed from the folder's files:
 *   <root>/apk/<version>.apk            the APK offered; its name is the APK version (last by name)
 *   <root>/res/<subject>/<version>/...  a subject's files; the highest numeric <version> is offered,
 *                                       files in subfolders are named dir__file (the app turns __ into /)
 *   /update/files/apk/<version>.apk, /update/files/res/<subject>/<version>/<name>[.gz]: where the
 *                                       _cdn answers point (.gz: the file gzipped)
 * Run by hand: java -cp <classes> com.cyvilor.stubs.server.UpdateServer <folder> <port> */
package com.cyvilor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer
{
	/** Process flags sent in get_subjects: SZ (downloads asked gzipped, type 2) and CD (the _cdn forms). */
	public boolean gzip, cdn;
	/** Answers a res_listing with iszip=1 as zip<1>: one archive <subject>.zip of the version folder. */
	public boolean zipListing;
	/** {package, uri}: get_subjects answers {closed}. */
	public String[] closed;
	/** {package, subdomain, service}: get_subjects answers {passed} to any other subdomain. */
	public String[] passed;

	final File root;
	final int port;
	HttpServer server;

	/** port 0 takes any free port; start() returns the one bound. */
	public UpdateServer(File root, int port)
	{
		this.root = root;
		this.port = port;
	}

	public synchronized int start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Requests come through http.proxyHost with absolute URIs; contexts match on the URI's path.
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();	// the app sends its values unencoded
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int e = pair.indexOf('=');
				if (e > 0)
					q.put(pair.substring(0, e), pair.substring(e + 1));
			}
		int code = 200;
		byte[] body;
		try
		{
			String name = path.substring(path.lastIndexOf('/') + 1);
			int files = path.indexOf("/files/");
			if (name.equals("get_subjects.aspx"))
				body = line(subjects(q.get("subdomain")));
			else if (name.equals("res_listing.aspx"))
				body = line(listing(q.get("subject"), q.get("version"), "1".equals(q.get("iszip"))));
			else if (name.equals("res_download.aspx") || name.equals("apk_download.aspx"))
				body = packets(name.startsWith("apk"), q);
			else if (name.equals("res_download_cdn.aspx") || name.equals("apk_download_cdn.aspx"))
				body = line(cdnPaths(name.startsWith("apk"), q));
			else if (files >= 0)
				body = servedFile(path.substring(files + 7));
			else
				throw new FileNotFoundException(path);
		}
		catch (FileNotFoundException e)
		{
			code = 404;
			body = ("not found: " + e.getMessage() + "\n").getBytes();
		}
		catch (Exception e)
		{
			code = 500;
			body = (e + "\n").getBytes();
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** |subdomain|apkversion<size:hash>|n|subject<resversion>|...|processid| */
	String subjects(String subdomain) throws Exception
	{
		if (closed != null)
			return "|{closed}|" + closed[0] + "|" + closed[1] + "|";
		if (passed != null && !passed[1].equals(subdomain))
			return "|{passed}|" + passed[0] + "|" + passed[1] + "|" + passed[2] + "|";
		File[] apks = new File(root, "apk").listFiles((d, n) -> n.endsWith(".apk"));
		if (apks == null || apks.length == 0)
			throw new FileNotFoundException("apk/<version>.apk");
		Arrays.sort(apks);
		File apk = apks[apks.length - 1];
		byte[] apkBytes = Files.readAllBytes(apk.toPath());
		StringBuilder s = new StringBuilder("|" + subdomain + "|" + apk.getName().substring(0, apk.getName().length() - 4)
				+ "<" + apkBytes.length + ":" + md5(apkBytes).hashCode() + ">|");
		List<String> units = new ArrayList<String>();
		File[] subs = new File(root, "res").listFiles(File::isDirectory);
		if (subs != null)
		{
			Arrays.sort(subs);
			for (File sub : subs)
				if (latest(sub.getName()) >= 0)
					units.add(sub.getName() + "<" + latest(sub.getName()) + ">");
		}
		if (units.isEmpty())
			throw new FileNotFoundException("res/<subject>/<version>/");
		s.append(units.size()).append('|');
		for (String u : units)
			s.append(u).append('|');
		return s.append("PB").append(cdn ? "CD" : "").append(gzip ? "SZ" : "").append('|').toString();
	}

	/** |count|name<size:1:md5=...>|... or |zip<1>|subject.zip<...>|; md5 of the bytes a _cdn download gives. */
	String listing(String subject, String version, boolean iszip) throws Exception
	{
		File dir = new File(root, "res/" + subject + "/" + version);
		if (!dir.isDirectory())
			throw new FileNotFoundException("res/" + subject + "/" + version);
		List<String> names = zipListing && iszip ? Arrays.asList(subject + ".zip") : names(dir);
		StringBuilder s = new StringBuilder("|" + (zipListing && iszip ? "zip<1>" : names.size()) + "|");
		for (String n : names)
		{
			byte[] b = resource(dir, subject, n);
			s.append(n).append('<').append(b.length).append(":1:").append(md5(cdn && gzip ? gzip(b) : b)).append(">|");
		}
		return s.toString();
	}

	/** Per file: header {type,0,0,0} (1 plain, 2 gzip, 0 not found), little-endian size, bytes. */
	byte[] packets(boolean apk, Map<String, String> q) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] names = apk ? new String[] { q.get("version") } : String.valueOf(q.get("file")).split("\\|");
		for (String n : names)
		{
			byte[] b;
			try
			{
				b = apk ? Files.readAllBytes(new File(root, "apk/" + n + ".apk").toPath()) : resource(null, q.get("subject"), n);
			}
			catch (IOException e)
			{
				out.write(new byte[4]);
				break;
			}
			int type = !apk && "2".equals(q.get("compress")) ? 2 : 1;
			if (type == 2)
				b = gzip(b);
			out.write(new byte[] { (byte) type, 0, 0, 0, (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
			out.write(b);
		}
		return out.toByteArray();
	}

	/** Per file |type|size|path|, the path under the download header (files/...), or |0| when not found. */
	String cdnPaths(boolean apk, Map<String, String> q) throws Exception
	{
		if (apk)
		{
			File f = new File(root, "apk/" + q.get("version") + ".apk");
			return f.isFile() ? "|1|" + f.length() + "|files/apk/" + f.getName() + "|" : "|0|";
		}
		String subject = q.get("subject");
		boolean gz = "2".equals(q.get("compress"));
		StringBuilder s = new StringBuilder("|");
		for (String n : String.valueOf(q.get("file")).split("\\|"))
		{
			try
			{
				byte[] b = resource(null, subject, n);
				s.append(gz ? 2 : 1).append('|').append(gz ? gzip(b).length : b.length).append('|')
						.append("files/res/" + subject + "/" + latest(subject) + "/" + n + (gz ? ".gz|" : "|"));
			}
			catch (IOException e)
			{
				s.append("0|");
			}
		}
		return s.toString();
	}

	/** files/apk/<version>.apk, files/res/<subject>/<version>/<listed name>[.gz] */
	byte[] servedFile(String rel) throws Exception
	{
		String[] p = rel.split("/", 4);
		if (p.length == 2 && p[0].equals("apk"))
			return Files.readAllBytes(new File(root, rel).toPath());
		if (p.length != 4 || !p[0].equals("res"))
			throw new FileNotFoundException(rel);
		boolean gz = p[3].endsWith(".gz");
		byte[] b = resource(new File(root, "res/" + p[1] + "/" + p[2]), p[1], gz ? p[3].substring(0, p[3].length() - 3) : p[3]);
		return gz ? gzip(b) : b;
	}

	/** A file of a subject's version folder (dir null: the latest); <subject>.zip is the whole folder zipped. */
	byte[] resource(File dir, String subject, String name) throws IOException
	{
		if (dir == null)
			dir = new File(root, "res/" + subject + "/" + latest(subject));
		File f = file(dir, name);
		if (f.isFile())
			return Files.readAllBytes(f.toPath());
		if (!name.equals(subject + ".zip") || !dir.isDirectory())
			throw new FileNotFoundException(subject + "/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (String n : names(dir))
		{
			File one = file(dir, n);
			ZipEntry e = new ZipEntry(n.replace("__", "/"));
			e.setTime(one.lastModified());	// same bytes for the same files, so the md5 holds
			zip.putNextEntry(e);
			zip.write(Files.readAllBytes(one.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	File file(File dir, String name) throws FileNotFoundException
	{
		if (name.contains(".."))
			throw new FileNotFoundException(name);
		File f = new File(dir, name);
		return f.isFile() ? f : new File(dir, name.replace("__", "/"));
	}

	List<String> names(File dir) throws IOException
	{
		try (Stream<Path> walk = Files.walk(dir.toPath()))
		{
			return walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString().replace(File.separator, "__"))
					.sorted().collect(Collectors.toList());
		}
	}

	int latest(String subject)
	{
		int v = -1;
		String[] versions = new File(root, "res/" + subject).list();
		if (versions != null)
			for (String n : versions)
				if (n.matches("\\d{1,9}") && new File(root, "res/" + subject + "/" + n).isDirectory())
					v = Math.max(v, Integer.parseInt(n));
		return v;
	}

	static byte[] line(String s)
	{
		return (s + "\n").getBytes();
	}

	static String md5(byte[] b) throws IOException
	{
		try
		{
			StringBuilder s = new StringBuilder("md5=");
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				s.append(String.format("%02x", x & 0xff));
			return s.toString();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	static byte[] gzip(byte[] b) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(b);
		gz.close();
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		UpdateServer s = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("UpdateServer serving " + args[0] + " on 127.0.0.1:" + s.start()
				+ " (point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>)");
	}
}
