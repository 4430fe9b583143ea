/*
 * Wraps a Daum Ad@m banner that CreateAdamAdView adds, hidden, to the layout given to the
 * constructor. ShowAdam and HideAdam then place and toggle it. Until creation succeeds the view is
 * null, and both calls return at once. The download listener sets mAdViewState, and ShowAdam shows
 * the view only while that flag is true. View changes go through runOnUiThread, so they run on the
 * UI thread whichever thread calls.
 */
package com.cyvilor.ad;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;

import net.daum.mobilead.AdConfig;
import net.daum.mobilead.AdHttpListener;
import net.daum.mobilead.MobileAdView;

public class AdamAdView {

	// Ads
	MobileAdView mAdamAdView = null;
	
	/**
	 * Created once and then reused; ShowAdam rewrites its margins and size before applying it.
	 */
	RelativeLayout.LayoutParams mAdamParam;

	boolean mAdViewShow = false;
	boolean mAdViewState = false;
	
	RelativeLayout mLayout;
	
	public AdamAdView(RelativeLayout layout) {
		
		mLayout = layout;
	}
	
	void CreateAdamAdView()
	{
		// The client ID comes from native code and is also stored globally; a null ID skips all
		// setup.
		ApplicationProperty.AdamID = NativeFunction.nativeGetAdamID();

		if( ApplicationProperty.AdamID != null )
		{
			AdConfig.setClientId(ApplicationProperty.AdamID);
			
			mAdamParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mAdamParam.leftMargin = 0;
			mAdamParam.topMargin = 0;
			
			// 애드 엠 추가.
			mAdamAdView = new MobileAdView(CyvilorSystem.GetActivity());			
			mAdamAdView.setAdListener(mAdamAdListener);
			// Made visible, added, then hidden at once, so the view is attached to the layout but
			// unseen until ShowAdam.
			mAdamAdView.setVisibility(View.VISIBLE);
			
			mLayout.addView(mAdamAdView, mAdamParam);			
			mAdamAdView.setVisibility(View.INVISIBLE);
		}
	}

	public void HideAdam()
	{
		Log.w("CyvilorActivity", "*HideAdam");
		
		if( mAdamAdView == null )
		{
			return ;
		}
		
		CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
			public void run() {

				mAdamAdView.setVisibility(View.INVISIBLE);
				mAdamAdView.setClickable(false);				
			}
		});
		
		mAdViewShow = false;
	}

	public void ShowAdam(int l, int t, int w, int h, int time)
	{
		if( mAdamAdView == null )
		{
			return ;
		}
		
		// Scales content coordinates to screen pixels with integer division. For example, screen
		// width 1080 and content width 720 turn l=100 into 1080*100/720 = 150. A content size of 0
		// throws ArithmeticException.
		mAdamParam.leftMargin = (ApplicationProperty.iScreenWidth * l) / ApplicationProperty.iContentsWidth;
		mAdamParam.topMargin = (ApplicationProperty.iScreenHeight * t) / ApplicationProperty.iContentsHeight;
		
		mAdamParam.width = (ApplicationProperty.iScreenWidth * w) / ApplicationProperty.iContentsWidth;
		mAdamParam.height = (ApplicationProperty.iScreenHeight * h) / ApplicationProperty.iContentsHeight;
		
		Log.w("CyvilorGraphic", "l="+l+" t="+t+" w="+w+" h="+h);
		
		// The params are updated even when no ad is ready, so the view is not moved in that case.
		if(mAdViewState)
		{
			Log.w("CyvilorActivity", "*ShowAdam");
			mAdViewShow = true;
			
			CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					mAdamAdView.setLayoutParams(mAdamParam);
					
					mAdamAdView.setVisibility(View.VISIBLE);
					mAdamAdView.setFocusable(false);
					mAdamAdView.setClickable(true);
				}
			});
		}
		else
		{
			Log.w("CyvilorActivity", "*Ad not Show");	
		}
	}
	

	public void onResume()
	{
		
	}
	
	/**
	 * A failure after a success makes later ShowAdam calls only log; an ad that is already visible
	 * is not hidden.
	 */
	private AdHttpListener mAdamAdListener = new AdHttpListener() {
	
		public void didDownloadAd_AdListener() {
			mAdViewState = true;
		}	
	
		public void failedDownloadAd_AdListener(int errCode, String msg) {
			Log.e("AdamAd", "Error code:"+errCode+" ,message: "+msg);
			mAdViewState = false;
		}
	};
}
