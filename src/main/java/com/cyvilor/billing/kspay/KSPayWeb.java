/*
 * Shows the payment page for a purchase in a WebView and reports the outcome to CyvilorSystem when
 * the activity is destroyed. onCreate turns the intent extras into a query string and loads
 * SERVER_URL with it. The chrome client shows page alerts as dialogs, drives the window progress
 * bar and sets result to 1 when a page titled "Success" loads. The view client sends some URL
 * schemes to other apps. When an app started with startActivityForResult returns, onActivityResult
 * tells the page to continue by calling post_submit().
 */
package com.cyvilor.billing.kspay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvilor.CyvilorSystem;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class KSPayWeb extends Activity {
	
	WebView browser;
	final Context myApp = this;
	final Activity activity = this;
	
	/* 요청 URL */
	private final String URI_ENCODE	 = "euc-kr";
	 private final String SERVER_URL =  "http://billing.example/";
    
	LinearLayout.LayoutParams lp;
	/**
	 * Payment outcome passed on in onDestroy: 0 unless onReceivedTitle has seen a "Success" title,
	 * then 1. Nothing sets it back to 0.
	 */
	int result = 0;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set. It turns on the progress bar
		// that onProgressChanged fills.
		requestWindowFeature(Window.FEATURE_PROGRESS);			
		lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
		setContentView(new LinearLayout(myApp),lp);
		browser = new WebView(myApp);
		addContentView(browser, lp);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    
		// intent 부름
		Intent intent = getIntent();
		
		// The intent must carry extras, or getExtras() returns null and this throws. Each call
		// appends "name=value&". For example, UserIDX "a b" gives "UserIDX=a+b&". An extra that is
		// missing becomes "name=null&".
		String postData = "";
		postData += makeParameter("UserIDX",  intent.getExtras().getString("UserIDX"));
		postData += makeParameter("DeviceID",  intent.getExtras().getString("DeviceID"));
		postData += makeParameter("authFlag",  intent.getExtras().getString("authFlag"));
		postData += makeParameter("platform",  intent.getExtras().getString("platform"));
		postData += makeParameter("GameID",  intent.getExtras().getString("GameID"));
		postData += makeParameter("appType",  intent.getExtras().getString("appType"));
		postData += makeParameter("itemID",  intent.getExtras().getString("itemID"));
		postData += makeParameter("payType", intent.getExtras().getString("payType"));
		postData += makeParameter("payCode", intent.getExtras().getString("payCode"));
		postData += makeParameter("itemFlag", intent.getExtras().getString("itemFlag"));
		postData += makeParameter("rtType", intent.getExtras().getString("rtType"));
		postData += makeParameter("storeID", intent.getExtras().getString("storeID"));
		// Also forwards every extra whose key starts with "snd". Bundle key order is not defined,
		// so these follow the fixed fields in no set order.
		for (String key : intent.getExtras().keySet())
			if (key.startsWith("snd")) postData += makeParameter(key, intent.getExtras().getString(key));
		
		String url = SERVER_URL + "?" + postData;
		
		browser.loadUrl(url);
		browser.setWebViewClient(new KSPayWebViewClient());
		browser.setWebChromeClient(new KSPayWebChromClient());
	}
	
	private class KSPayWebChromClient extends WebChromeClient{
	
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Shows a JavaScript alert as a native dialog. Returning true tells the WebView the
			// alert is handled. The dialog cannot be cancelled, so the page's script stays paused
			// until OK calls confirm().
			new AlertDialog.Builder(myApp)
	    	.setTitle("AlertDialog")
	    	.setMessage(message)
	    	
	    	.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Here result is the JsResult parameter, not the activity's int field.
						result.confirm();
					}
				}
			)
	    	
	    	.setCancelable(false)
	    	.create()
	    	.show();
	    
				return true;

		}		
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			
			// WebView reports progress from 0 to 100, but Activity.setProgress uses 0 to 10000. So
			// 50 becomes 5000.
			activity.setProgress(newProgress*100);
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			
			Log.e("KSPayWeb","onReceviedTitle : " + title);
			
			if(title.equals("Success")) {
				result = 1;
			}
		}
	}
	
	private class KSPayWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// True means the WebView does not load the URL itself.
			boolean returnValue = true;

			// ISP and market links open in another app. startActivityForResult makes
			// onActivityResult run when the user comes back. If no app can handle the link, the
			// page's install_isp() runs and a download page opens.
			if ( url.startsWith( "ispmobile" ) || url.startsWith("market")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					Toast.makeText(KSPayWeb.this, uri.toString(), Toast.LENGTH_SHORT).show();
					startActivityForResult(intent, 0);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(KSPayWeb.this, uri.toString(), Toast.LENGTH_SHORT).show();
					browser.loadUrl("javascript:install_isp()");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
					startActivity(marketIntent);
				}
            
            
            
        } else {
            if ( url.startsWith( "vguardcheck" ) || url.startsWith("vguardstart") || url.startsWith("vguardend") || url.startsWith("vguardcheck") || url.startsWith("ahnlabv3mobile")) {
            	// Starts as false, so the WebView loads the URL itself if it cannot be parsed or
            	// no new activity is started.
            	returnValue = false;
			    Intent intent;
			    try {
			    	intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );
			    } catch (URISyntaxException ex) {
			        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
			        return false;
			    }
			    // The browsable category and the cleared component limit the parsed intent to
			    // activities that accept browser links, not one named in the URI.
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setComponent(null);
			    try {
			    	// Request code -1 means no result comes back. The method returns true only if
			    	// a new activity was launched.
			    	if (startActivityIfNeeded(intent, -1)) {
			    		returnValue = true;
			        }
			    } catch (ActivityNotFoundException ex) {
					Toast.makeText(KSPayWeb.this, "ActivityNotFoundException", Toast.LENGTH_SHORT).show();
                        // vguard 설치 URL
                        Intent marketIntent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("http://m.ahnlab.com/kr/site/download/download.do"));
                        startActivity(marketIntent);
                        returnValue = false;
			    }				   
            } else if(url.startsWith("KsnetSample")) {
            	
            	// Finishing leads to onDestroy, which reports result. returnValue stays true, so
            	// this URL is not loaded.
            	activity.finish();
            } else {
            	Toast.makeText(KSPayWeb.this,"else", Toast.LENGTH_SHORT).show();
            	// Any other URL is loaded again in this same WebView. Returning true stops a
            	// second, default load.
            	view.loadUrl(url);
            }
        }
        
        return returnValue;
        
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 결제 결과 전달
		CyvilorSystem.onPushKsPayResult(result);
		
	}
    
	private String makeParameter(String var, String value){
		
		try {
			// String.valueOf turns a null value into the text "null". If the charset is not
			// supported, the value is sent without encoding.
			return String.format("%s=%s&", var, URLEncoder.encode(String.valueOf(value), URI_ENCODE));
		} catch (UnsupportedEncodingException e) {
			return String.format("%s=%s&", var, value);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		// Ignores requestCode and resultCode. Any return from an activity started for a result
		// resumes the page through post_submit().
		browser.loadUrl("javascript:post_submit()");
		
	}	
}
