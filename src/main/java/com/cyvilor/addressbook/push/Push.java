/*
 * Talks to a push server through HTTP form posts and passes the device's push id from the GCM
 * service on to a caller. Constructing a Push stores the activity and the listener, then calls
 * Init, which registers with CyvilorGCMIntentService and forwards each reported push id to the
 * listener. The static Regist and Post methods each open their own DefaultHttpClient, send UTF-8
 * form fields named by the key constants, log any response body, and shut the connection manager
 * down in finally. They keep no state between calls.
 */
package com.cyvilor.addressbook.push;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Push  
{
	/**
	 * Callback through which Init hands each push id received from GCM to the owner.
	 */
	public interface Event
	{
		void onPushId(String pushId);
	}
	
	Event listener;
	
	/**
	 * Registers a device with the registration endpoint, running the request synchronously on the
	 * calling thread; exceptions are printed and swallowed, so the caller gets no sign of failure.
	 */
	static public void Regist(String macAddress, String appId, String countryCode, String platformId, String gameId, String pushId) 
	{
        // We need an Http Client to send the request to the server.
        HttpClient client = null;
        // Create an HttpPost for this request.
        HttpPost post = null;
        
		try 
		{
			client = new DefaultHttpClient();
	        
	        
	        post = new HttpPost(AndroidRegistURL);
            
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            params.add(new BasicNameValuePair(key_MacAddress, macAddress));
            params.add(new BasicNameValuePair(key_ApplicationId, appId));
            params.add(new BasicNameValuePair(key_CountryCode, countryCode));
            params.add(new BasicNameValuePair(key_PlatformId, platformId));
            params.add(new BasicNameValuePair(key_GameId, gameId));
            params.add(new BasicNameValuePair(key_PushId, pushId));

            // A UrlEncodedFormEntity handles encoding URL form parameters.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,"UTF-8");
            post.setEntity(ent);

            // Perform the request, and get the HTTP response.
            HttpResponse responsePOST = client.execute(post);

            // Output the results from the HttpResponse.
            HttpEntity resEntity = responsePOST.getEntity();

            // The body is read only for logging; its content does not change what the method does.
            if (resEntity != null) 
            {
                Log.i("RESPONSE",EntityUtils.toString(resEntity));
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	if (client != null)
        		client.getConnectionManager().shutdown();
        }
	}
	
	/**
	 * Form field names shared by Regist and Post; the server reads the parameters under these
	 * names.
	 */
	final static String key_MacAddress	= "MacAddr";
	final static String key_ApplicationId		= "AppID";
	final static String key_CountryCode		    = "CountryCode";
	final static String key_PlatformId	        = "PlatformID";
	static String key_GameId 		    = "GameID";
	static String key_Flag		    = "Flag";
	static String key_Msg			    = "Msg";
	static String key_Title		    = "Title";
	static String key_PushId	 		= "PushID";
	static String key_Badge			= "Badge";
	
	/**
	 * Regist always posts to this registration URL, while Post chooses between the Android and iOS
	 * send URLs below.
	 */
	final static String AndroidRegistURL	= "http://push.studio.example/push/GcmReg.php";
	
	static String AndroidPush		= "http://push.studio.example/push/public/GcmSendMsg.php";
	
	static String iOSPush		= "http://push.studio.example/push/public/ApnSendMsg.php";
	
	Activity _activity;
	
	/**
	 * listener must be set before Init, because Init's callback dereferences it when a push id
	 * arrives.
	 */
	public Push(Activity activity, Event listener)
	{
		_activity = activity;

		this.listener = listener;
		
		Init ();
	}
	
	/**
	 * Sends a plain GET to a fixed page and logs the body, using the same client lifecycle as
	 * Regist.
	 */
	void SendPush() 
	{
		// HttpClient 만들고
        HttpClient hc = null;
        // url을 만들고 그 url을 통해 HttpGet을 만들어 낸다.
        HttpGet httpGet = null;
        
		try {
			hc = new DefaultHttpClient();
	        
			String getURL = "http://www.google.com";
			
	        httpGet = new HttpGet(getURL);
	        
	        HttpResponse responseGet = hc.execute(httpGet); //요청
	        // 응답을 받음
	        HttpEntity resEntityGet = responseGet.getEntity ();
	        if (resEntityGet != null)
	        {
	            Log.i("RESPONSE",EntityUtils.toString(resEntityGet));
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (hc != null)
				hc.getConnectionManager().shutdown();
		}
	}
	
	public void Init()
	{
		CyvilorGCMIntentService.GCMInit (_activity, new CyvilorGCMIntentService.Event() 
		{
			
			@Override
			public void onPushId(String pushId) 
			{
				listener.onPushId(pushId);
			}
		});
	}
	
	public void PushPermissionCheck ()
	{
	}
	
	/**
	 * Returns false when the push could not be posted (no push id, or the request failed).
	 */
	static public boolean Post(String gameId, final String flag, final String msg, final String title, final String pushId, final Integer badgeNumber)
	{
		
		
		HttpClient client = null;
		HttpPost post = null;
		
		
		try 
		{
			client = new DefaultHttpClient();
			
			String url = iOSPush;
			
			// Ids longer than 80 characters go to the Android endpoint and all others go to iOS;
			// for example, a 64-character id posts to the iOS URL and a 150-character id posts to
			// the Android URL. A null pushId throws here, the exception is caught, and the method
			// returns false.
			if (pushId.length() > 80)
				 url = AndroidPush;
			
			post = new HttpPost(url);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair(key_GameId, gameId));
			params.add(new BasicNameValuePair(key_Flag, flag));
			params.add(new BasicNameValuePair(key_Msg, msg));
			// Title and badge are optional fields: a null or empty title, and a null, zero or
			// negative badge, are left out of the form.
			if (title != null && title.length() > 0)
				params.add(new BasicNameValuePair(key_Title, title));
			params.add(new BasicNameValuePair(key_PushId, pushId));
			
			if (badgeNumber != null && badgeNumber > 0)
				params.add(new BasicNameValuePair(key_Badge, badgeNumber.toString ()));
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params,"UTF-8");
			
			post.setEntity(ent);
			
			HttpResponse responsePOST = client.execute(post);
			
			HttpEntity resEntity = responsePOST.getEntity();
			
			if (resEntity != null) 
			{
				Log.i("RESPONSE",EntityUtils.toString(resEntity));
			}
			// true means only that the request finished without an exception; the HTTP status code
			// is not checked.
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (client != null)
				client.getConnectionManager().shutdown();
		}
	}
}
