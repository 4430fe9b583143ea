package com.cyvilor.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvilor.NativeFunction;

/**
 * A dialog that shows the certification page. The page tells its result by its title, as the
 * KSPay page does: "Success" or "Fail"; closing the dialog before that cancels.
 */
public class CyvilorPopupWebDialog extends Dialog {
	static String TAG = "CyvilorPopupWebDialog";

	final String url;
	WebView browser;
	boolean bReported = false;

	public CyvilorPopupWebDialog(Activity activity, String url)
	{
		super(activity);
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		browser = new WebView(getContext());
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, "onReceivedError " + errorCode + " " + description);
				// A load error counts as a failure.
				Report(3);
			}
		});
		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.i(TAG, "onReceivedTitle : " + title);
				// The title must match exactly; any other title is ignored.
				if("Success".equals(title))
					Report(1);
				else if("Fail".equals(title))
					Report(3);
			}
		});
		setContentView(browser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss in Report also lands here, but bReported makes it a no-op then. A
				// dismiss any other way reports a cancel.
				Report(2);
			}
		});

		browser.loadUrl(url);
	}

	/** 1 succeeded, 2 canceled, 3 failed: told to the listener once, then the dialog closes. */
	void Report(int result)
	{
		if(bReported)
			return;
		// The flag is set before dismiss, because dismiss re-enters Report through onDismiss.
		bReported = true;

		NativeFunction.CyvilorPopupWebViewListener listener = NativeFunction.popupWebViewListener;
		// With no listener the result is dropped, but the dialog still closes.
		if(listener != null)
		{
			if(result == 1)
				listener.onSucceeced();
			else if(result == 3)
				listener.onFailed();
			else
				listener.onCanceled();
		}
		dismiss();
	}
}
