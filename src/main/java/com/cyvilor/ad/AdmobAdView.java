/*
 * Wraps a Google AdMob banner of fixed BANNER size. CreateAdmob adds it, hidden, to the layout
 * given to the constructor and requests an ad at once. The ad listener's receive and fail
 * callbacks set mAdViewState, and ShowAdmob makes the view visible only while that flag is true.
 * Before creation, or if native code returns no ID, the view is null and ShowAdmob and HideAdmob
 * return early. Visibility changes are posted with runOnUiThread.
 */
package com.cyvilor.ad;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobAdView {

	// Ads
	AdView mGoogleAdmobView = null;

	/**
	 * Created once; ShowAdmob changes only its margins, so the banner keeps its wrap-content size.
	 */
	RelativeLayout.LayoutParams mAdmobParam;
	
	boolean mAdViewShow = false;
	boolean mAdViewState = false;
	
	RelativeLayout mLayout;
	
	public AdmobAdView(RelativeLayout layout) {
		
		mLayout = layout;
	}
	
	void CreateAdmob()
	{
		// Unit ID from native code, also stored globally; null means no view is ever built.
		ApplicationProperty.AdmobID = NativeFunction.nativeGetAdmobID();
		
		if( ApplicationProperty.AdmobID != null )
		{
			mGoogleAdmobView = new AdView(CyvilorSystem.GetActivity(), AdSize.BANNER, ApplicationProperty.AdmobID);
			mGoogleAdmobView.setOnClickListener(mAdClickListener);
			mGoogleAdmobView.setVisibility(View.INVISIBLE);
			
			mAdmobParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mAdmobParam.leftMargin = 0;
			mAdmobParam.topMargin = 0;
			
			mLayout.addView(mGoogleAdmobView, mAdmobParam);
			// The listener is attached before loadAd, so the first receive or fail callback sets
			// the readiness flag.
			mGoogleAdmobView.setAdListener(mAdListener);
			
			AdRequest adRequest = new AdRequest();
			mGoogleAdmobView.loadAd(adRequest);
		}	
	}
	
	public void ShowAdmob(int l, int t, int time)
	{
		if( mGoogleAdmobView == null )
		{
			return ;
		}
		
		// Same content-to-screen scaling as the Ad@m view. For example, screen height 1920 and
		// content height 1280 turn t=40 into 1920*40/1280 = 60. Width and height are not scaled,
		// so the banner keeps its own size.
		mAdmobParam.leftMargin = (ApplicationProperty.iScreenWidth * l) / ApplicationProperty.iContentsWidth;
		mAdmobParam.topMargin = (ApplicationProperty.iScreenHeight * t) / ApplicationProperty.iContentsHeight;
			
		if(mAdViewState)
		{
			Log.w("CyvilorActivity", "*ShowAdmob");
			mAdViewShow = true;
			
			CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
				public void run() {

					mGoogleAdmobView.setLayoutParams(mAdmobParam);
					
					mGoogleAdmobView.setVisibility(View.VISIBLE);
					mGoogleAdmobView.setFocusable(false);
					mGoogleAdmobView.setClickable(true);
				}
			});
		}
		else
		{
			Log.w("CyvilorActivity", "*ShowAdmob not Show");
			
		}
	}

	public void HideAdmob()
	{
		Log.w("CyvilorActivity", "*HideAdmob");
		
		if( mGoogleAdmobView == null )
		{
			return ;
		}
		
		CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				mGoogleAdmobView.setVisibility(View.INVISIBLE);
				mGoogleAdmobView.setClickable(false);
				
			}
		});
		
		// Cleared right away, before the posted UI change has run.
		mAdViewShow = false;
		
	}
	
	public void onResume()
	{
		
	}
	/**
	 * Only logs the click; the check on the readiness and shown flags does nothing.
	 */
	View.OnClickListener mAdClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			Log.w("CyvilorActivity", "*Ad OnClicked");
			
			if(mAdViewState && !mAdViewShow)
			{
			}
		}
	};
		
	/**
	 * Only onReceiveAd and onFailedToReceiveAd change state. Dismiss, leave-application and
	 * present-screen events are only logged.
	 */
	AdListener mAdListener = new AdListener()
	{
		public void onDismissScreen(Ad ad) {
			
			Log.w("CyvilorGraphic", "mAdListener - onDismissScreen");

		}
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode er) {
	
			Log.w("CyvilorGraphic", "mAdListener - onFailedToReceiveAd er = "+er);
			
			mAdViewState = false;
		}
		public void onLeaveApplication(Ad ad) {
			
			Log.w("CyvilorGraphic", "mAdListener - onLeaveApplication");
		}
		public void onPresentScreen(Ad ad) {
			
			Log.w("CyvilorGraphic", "mAdListener - onPresentScreen");
			
			if(mAdViewState && !mAdViewShow)
			{
			}
		}
		public void onReceiveAd(Ad ad) {
			
			Log.w("CyvilorGraphic", "mAdListener - onReceiveAd");
			mAdViewState = true;
		}
	};
}
