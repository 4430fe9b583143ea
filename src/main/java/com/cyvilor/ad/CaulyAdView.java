/*
 * Wraps one Cauly AdView that sits in a caller-supplied RelativeLayout and shows or hides it at
 * positions given in content coordinates. CreateCaulyAdView must run first; until it has built the
 * view, Show and Hide do nothing. The listener records in mAdViewState whether the network has
 * delivered an ad, and Show makes the view visible only when that flag is set, otherwise it just
 * logs. View changes are posted to the UI thread, while the flags are set on the calling thread.
 */
package com.cyvilor.ad;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cauly.android.ad.AdInfo;
import com.cauly.android.ad.AdListener;
import com.cauly.android.ad.AdView;

public class CaulyAdView {
	AdView  mCaulyAdView = null;
	/**
	 * mAdViewShow records what Show or Hide last applied; mAdViewState records whether an ad has
	 * been received.
	 */
	boolean mAdViewShow = false;
	boolean mAdViewState = false;

	RelativeLayout.LayoutParams mCaulyParam;
	RelativeLayout              mLayout;
	
	public CaulyAdView(RelativeLayout layout)
	{
		mLayout = layout;
	}
	
	public void onResume()
	{
	}
	
	AdListener mCaulyAdListener = new AdListener() {
		public void onFailedToReceiveAd(boolean isBannerAd) { // 광고 네트워크 오류시
															// 호출됨.  isBannerAd 배너광고 여부
			mAdViewState = false;
		};

		// 광고 정상 수신시 호출
		public void onReceiveAd() {
			mAdViewState = true;
		};

		// 전면광고 종료시 호출
		public void onCloseInterstitialAd() {
		}
	};

	void CreateCaulyAdView() //광고 뷰를 생성한다.
	{
		// The ID is read from the native side and stored in ApplicationProperty.CaulyID; when it
		// is null no view is built and mCaulyParam stays null.
		ApplicationProperty.CaulyID = NativeFunction.nativeGetCaulyID();
		if(ApplicationProperty.CaulyID==null)
			return;

		AdInfo ads_info = new AdInfo();
		ads_info.initData(ApplicationProperty.CaulyID, "cpc", "all", "all",
				"off", "circle", "yes", 30, true);

		mCaulyParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		mCaulyParam.leftMargin = 0;
		mCaulyParam.topMargin = 0;

		mCaulyAdView = new AdView(CyvilorSystem.GetActivity());
		mCaulyAdView.setAdListener(mCaulyAdListener);
		mLayout.addView(mCaulyAdView, mCaulyParam);
		// The view starts hidden, so nothing appears until Show confirms an ad and applies the
		// bounds.
		mCaulyAdView.setVisibility(View.INVISIBLE);
	}

	public void Hide()
	{
		Log.w("CyvilorActivity", "*HideCauly");
		if (mCaulyAdView != null) {
			CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCaulyAdView.setVisibility(View.INVISIBLE);
					mCaulyAdView.setClickable(false);
				}
			});
			mAdViewShow = false;
		}
	}
	
	public void Show(final int left, final int top, final int width, final int height, int time)
	{
		if (mCaulyAdView == null)
			return;

		// Content coordinates scale to screen pixels with integer division: a screen width of
		// 1080, a contents width of 480 and left 40 give 1080*40/480 = 90.
		mCaulyParam.leftMargin = ApplicationProperty.iScreenWidth * left
				/ ApplicationProperty.iContentsWidth;
		mCaulyParam.topMargin = ApplicationProperty.iScreenHeight * top
				/ ApplicationProperty.iContentsHeight;

		mCaulyParam.width = ApplicationProperty.iScreenWidth * width
				/ ApplicationProperty.iContentsWidth;
		mCaulyParam.height = ApplicationProperty.iScreenHeight * height
				/ ApplicationProperty.iContentsHeight;

		Log.w("CyvilorGraphic", "l="+left+" t="+top+" w="+width+" h="+height);

		// With no ad received yet, only a log line is written, and the caller has to call Show
		// again after onReceiveAd.
		if (mAdViewState) {
			Log.w("CyvilorActivity", "*ShowCauly");

			mAdViewShow = true;
			CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCaulyAdView.setLayoutParams(mCaulyParam);
					mCaulyAdView.setVisibility(View.VISIBLE);
					mCaulyAdView.setFocusable(false);
					// The view is clickable only while shown; Hide turns this off again.
					mCaulyAdView.setClickable(true);
				}
			});
		} else {
			Log.w("CyvilorActivity", "*Ad not Show");
		}
	}

}
