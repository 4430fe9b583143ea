package com.cyvilor.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP call for the engine: params ("a=1&b=2") go in the query for GET or as the
 * form body for POST. Returns the response body, or null when the call fails.
 */
public class HttpCall {
	static String TAG = "HttpCall";

	public static String Send(String url, String params, String methodType)
	{
		HttpURLConnection conn = null;
		try {
			// Any method other than POST, in any case and including null, is sent as GET.
			boolean bPost = "POST".equalsIgnoreCase(methodType);
			String target = url;
			if(!bPost && params != null && params.length() > 0)
				target = url + (url.indexOf('?') < 0 ? "?" : "&") + params;

			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod(bPost ? "POST" : "GET");
			if(bPost)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write((params == null ? "" : params).getBytes("UTF-8"));
				os.close();
			}

			// For status 400 and above, the error body is returned instead of an exception.
			// getErrorStream may be null, which gives "".
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while(is != null && (n = is.read(buf)) > 0)
				body.write(buf, 0, n);
			if(is != null)
				is.close();

			Log.i(TAG, "Send " + target + " -> " + conn.getResponseCode());
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "Send " + url + " failed : " + e);
			// Any failure returns null, including a connect or read taking over 10 s.
			return null;
		} finally {
			if(conn != null)
				conn.disconnect();
		}
	}
}
