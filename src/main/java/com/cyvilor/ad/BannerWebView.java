/*
 * A WebView that loads one banner page and reports through WebViewEvent whether the load was
 * correct. LoadBannerURL sets the banner URL, clears bHasError and loads by GET or POST.
 * Navigation to any other URL is sent to an outside activity with ACTION_VIEW. bHasError is set by
 * load errors, a finished URL that differs from the banner URL, or a title that does not match
 * BannerDefine.ApplicationID. onPageFinished passes its inverse to the listener.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

public class BannerWebView extends WebView {

	public interface WebViewEvent
	{
		public void onLoadComplete(boolean bSuccess);
	}

	final String TAG = this.getClass().getName();

	String bannerURL;
	
	String post;
	
	boolean bHasError = false;
	
	Activity act;
	
	final WebViewEvent WebViewEventListener;
	
	/**
	 * Enables JavaScript, lets scripts open windows, fits wide pages to the view width and hides
	 * scrollbars. It then installs the clients that keep only the banner URL inside the view.
	 */
	public BannerWebView(Activity activity, WebViewEvent wve) {
		
		super(activity);
		
		act = activity;
		
		WebViewEventListener = wve;
		
		WebSettings ws = getSettings();

		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setUseWideViewPort(true);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    
		ws.setLoadWithOverviewMode(true);
		
		setScrollbarFadingEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFocusable(true);

		// 배너 URL 외의 링크는 외부로 넘김.
		setWebViewClient(new InnerView());
		setWebChromeClient(new OuterView());
		
	}
	
	/**
	 * Gives outside callers the protected vertical scroll offset, in pixels; xpos does the same
	 * for the horizontal one.
	 */
	public int vpos() {
		return computeVerticalScrollOffset();
	}
	
	public int xpos() {
	    return computeHorizontalScrollOffset();
	}
	
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		Log.d("InnerWebView", "onScrollChanged : " + l + "," + t + "/from " + oldl + "," + oldt);
	}
	
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	class InnerView extends WebViewClient
	{
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.w(TAG, "onPageStarted :" + url);
			
			// A page start at any other URL is opened outside and the view steps back, so the
			// banner stays shown. The comparison ignores case but needs the full string, including
			// any query added for GET.
			if(!url.equalsIgnoreCase(bannerURL))
			{
				// Intent 통해 브라우저 띄우기
				
				Uri marketLink = Uri.parse(url);
				
				Intent market = new Intent(Intent.ACTION_VIEW, marketLink);
				
				try
				{
					act.startActivity(market);
				}
				catch(ActivityNotFoundException e)
				{
					Log.w(TAG, "No app opens " + url);
				}
				
				if(view.canGoBack())
				{
					view.goBack();
				}
			}
		}
		
		/**
		 * Returns true for each non-banner URL so the WebView does not load it; the banner URL
		 * returns false and loads in place.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean bHandledByUser = false;
			
			Log.w(TAG, "shouldOverrideUrlLoading URL = "+url);
			
			if(!url.equalsIgnoreCase(bannerURL))
			{
				Uri marketLink = Uri.parse(url);
				
				Intent market = new Intent(Intent.ACTION_VIEW, marketLink);
				
				try
				{
					act.startActivity(market);
				}
				catch(ActivityNotFoundException e)
				{
					Log.w(TAG, "No app opens " + url);
				}

				bHandledByUser = true;
			}
			
			return bHandledByUser;
		}
		
		public void onPageFinished(WebView view, String url) {
			
			Log.w(TAG, "onPageFinished :" + url);
			
			// An error stays set until the next LoadBannerURL; without one, the finished URL and
			// then the title are checked.
			if (!bHasError)
			{
				// URL 이 맞는지 체크.
				if(!url.equalsIgnoreCase(bannerURL))
				{
					bHasError = true;
				}
				else if( view.getTitle() == null )
				{
					bHasError = true;
				}
				else if( !view.getTitle().matches(BannerDefine.ApplicationID) )
				{
					bHasError = true;
				}
			}
			
			// Called for every finished page, non-banner pages included, with the error state at
			// that moment.
			if( WebViewEventListener != null)
			{
				WebViewEventListener.onLoadComplete(!bHasError);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			Log.w(TAG, "ErrorCode = "+errorCode+", "+description);
			bHasError = true;
		}
		
	}
	
	class OuterView extends WebChromeClient {
		
		public void onReceivedTitle(WebView view, String title) {

			Log.w(TAG, "onReceivedTitle :" + title);
			
			// The title usually arrives before the page finishes, so a mismatch here already
			// decides the result of onPageFinished.
			if( !title.matches(BannerDefine.ApplicationID) )
			{
				bHasError = true;
			}

		}
	}
	
	public void LoadBannerURL(String url, String postData)
	{
		
		bannerURL = url;
		post = postData;
		
		// Clears any error left by an earlier load before the new one starts.
		bHasError = false;
		
		// For GET, the data is appended as a query, so URL u with data d becomes u + "?" + d. The
		// callbacks then compare against that full string.
		if(BannerDefine.MethodType.matches("GET"))
		{
			bannerURL = bannerURL + "?" + postData;
	
			loadUrl(bannerURL);
		}
		else
		{
			// POST sends the data as UTF-8 bytes in the request body, and bannerURL stays the bare
			// URL.
			postUrl(bannerURL, EncodingUtils.getBytes(postData, "UTF-8") );

		}
	}
	
}
