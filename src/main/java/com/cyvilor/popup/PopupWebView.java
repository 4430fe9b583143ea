/*
 * Shows a web page in a floating, focusable popup window. The constructor builds a transparent
 * RelativeLayout that holds an InnerWebView of exactly w by h pixels and makes it the popup's
 * content, and setUpWebView then loads a URL into it. A progress dialog stays up from each page
 * start until that page finishes. Link taps never navigate on their own: the web view client
 * either loads the URL in place, or, one second later on a shared timer thread, records an ad
 * click on CyvilorAdvertiseManager and hands the URL to the system with ACTION_VIEW.
 */
package com.cyvilor.popup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.ad.CyvilorAdvertiseManager;
import com.cyvilor.ui.InnerWebView;

import java.util.Timer;
import java.util.TimerTask;

public class PopupWebView extends  PopupWindow{
	static String TAG = "PopupWebView";
	static final RelativeLayout.LayoutParams FILL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	 /**
	  * A daemon timer shared by every instance, so one background thread runs all delayed external
	  * link openings in turn and never keeps the process alive by itself.
	  */
	 static Timer timer = new Timer (true);
	private InnerWebView mWebView;
	private RelativeLayout mContent = null;
	private Context mContext = null;
	private Button mBackButton = null;
	private Button mCloseButton = null;
	RelativeLayout.LayoutParams mPopupViewParams  = null;
	RelativeLayout.LayoutParams mWebViewParams  = null;
	RelativeLayout.LayoutParams mBackButtonParams  = null;
	RelativeLayout.LayoutParams mCloseButtonParams  = null;
	String mUrl = null;

	private ProgressDialog mSpinner;
	/**
	 * The behind listener gets touches on the layout around the web view, and w and h set both the
	 * popup's size and the web view's size.
	 */
	public PopupWebView(Context context, int w, int h, View.OnTouchListener behind)
	{
		super(context);
		mContext = context;

		mSpinner = new ProgressDialog(mContext);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		mContent = new RelativeLayout(mContext);
		mContent.setFadingEdgeLength(0);
		mContent.setBackgroundColor(Color.TRANSPARENT);
		mContent.setBackgroundResource(0);
		mContent.setOnTouchListener(behind);

		// CreateWebview adds the web view to mContent, so it has to run before mContent becomes
		// the popup's content.
		CreateWebview(w,h);
		setContentView(mContent);
		setWidth(w);
		setHeight(h);
		setBackgroundDrawable(null);

		// Focusable mode with INPUT_METHOD_FROM_FOCUSABLE lets the soft keyboard reach form fields
		// on the page, and ADJUST_PAN moves the window to keep the focused field visible instead
		// of resizing it.
		setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		setFocusable(true);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		setOutsideTouchable(true);
		update();
	}
	
	
	/**
	 * Adds a 40 by 40 pixel Back button at the top-left. A tap shows a toast and steps back only
	 * when the web view has history, so on the first page it does nothing else. It reads mWebView
	 * at tap time, so CreateWebview must have run first.
	 */
	void CreateBackButton()
	{
		mBackButtonParams = new RelativeLayout.LayoutParams(0,0);
		mBackButtonParams.leftMargin = 0;
		mBackButtonParams.topMargin = 0;
		mBackButtonParams.width = 40;
		mBackButtonParams.height = 40;
		mBackButton = new Button(mContext);
		mBackButton.setBackgroundResource(0);
		mBackButton.setBackgroundColor(Color.TRANSPARENT);
		mBackButton.setText("Back");
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(mContext, "Back", Toast.LENGTH_SHORT).show();
				if( mWebView.canGoBack() )
				{
					mWebView.goBack();
				}
			}
		});
		mContent.addView(mBackButton, mBackButtonParams);
	}

	/**
	 * For example, w = 480 puts the button at x = 440 to 480. w should equal the popup width so
	 * the button lies inside the popup. A tap dismisses the popup, which also fires any listener
	 * set through setDismissListener.
	 */
	void CreateCloseButton( int w )
	{
		mCloseButtonParams = new RelativeLayout.LayoutParams(0,0);
		// The Close button fills the last 40 pixels of w, at the popup's top-right corner.
		mCloseButtonParams.leftMargin = w-40;
		mCloseButtonParams.topMargin = 0;
		mCloseButtonParams.width = 40;
		mCloseButtonParams.height = 40;
		mCloseButton = new Button(mContext);
		mCloseButton.setBackgroundResource(0);
		mCloseButton.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setText("Close");
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(mContext, "Close", Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
		mContent.addView(mCloseButton, mCloseButtonParams);
	}

	/**
	 * Both clients are attached before any loadUrl call, so even the first page's callbacks go
	 * through the spinner and the link routing below.
	 */
	void CreateWebview(int w,int h)
	{
		mWebViewParams = new RelativeLayout.LayoutParams(0,0);
		mWebViewParams.leftMargin = 0;
		mWebViewParams.topMargin = 0;
		mWebViewParams.width = w;
		mWebViewParams.height = h;
		mWebView = new InnerWebView(mContext);
		mWebView.setWebViewClient(new PopupWebViewClient());
		mWebView.setWebChromeClient(new PopupWebViewChromClient());
		mWebView.setVisibility(View.VISIBLE);
		mWebView.requestFocus();
		mContent.addView(mWebView, mWebViewParams);
	}
	
	
	private class PopupWebViewChromClient extends WebChromeClient
    {
    	@Override
		public void onReceivedTitle(WebView view, String title)
		{
			Log.e(TAG, "onReceviedTitle : " + title);
		}
		
		/**
		 * Returning true takes over the alert: the page's script stays paused until
		 * result.confirm() runs. Because the dialog cannot be cancelled, the OK button is the only
		 * way to release it.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			new AlertDialog.Builder(mContext).setTitle("Notice").setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		};
    }
    /**
     * Handles every link tap from the page. The final return true means the web view never follows
     * a link by itself, so a load inside the popup happens only through the explicit loadUrl.
     */
    private class PopupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url ) 
        {
        	Log.i("PopupWebViewClient", "shouldOverrideUrlLoading URL = "+url );

			// URLs that are forced or are bannerURL itself stay inside the popup; every other URL
			// is opened externally.
			if( CyvilorAdvertiseManager.bForceOverrideURL || url.equals( CyvilorAdvertiseManager.bannerURL ) )
			{
				view.loadUrl(url);
			}
			else
			{
				// The URL is opened on the timer's thread after 1000 ms. A tap at time t sets
				// mWebAdClicked and stamps mWebAdClickTime at about t + 1000 ms. Both are set even
				// when no app handles the URL and only a warning is logged.
				CyvilorSystem.GetActivity().runOnUiThread(new Runnable() 
				{
				    public void run() 
				    {
				    	timer.schedule ( new TimerTask() {    			 
							public void run() {
								CyvilorAdvertiseManager.mWebAdClickTime = System.currentTimeMillis();
								CyvilorAdvertiseManager.mWebAdClicked = true;
								Uri uri = Uri.parse(url);
				    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    			try {
				    				CyvilorSystem.GetActivity().startActivity(intent);
				    			} catch (ActivityNotFoundException e) {
				    				Log.w("PopupWebViewClient", "No app opens " + url);
				    			}
							}
						}, 1000);
				    }
				});
			}

			return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d("CyvilorPopupDialog", "Webview loading URL: "+url);
        	super.onPageStarted(view, url, favicon);
        	mSpinner.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            String title = mWebView.getTitle();
			if (title != null && title.length()>0) {
			}
            mSpinner.dismiss();
        }
    }
    public void setDismissListener(OnDismissListener listner)
    {
        this.setOnDismissListener(listner);
    }
    
    public void setUpWebView( String url )
	{
		mUrl = url;
		mWebView.loadUrl(mUrl);
	}
}
