/*
 * Shows a strip ad, one fifth as tall as it is wide, at the top of the parent layout. It slides
 * down from above its place over 250 ms and back up over 500 ms. The constructor sizes the frame,
 * builds the web view and the close button, and adds the frame hidden. The first Show loads the
 * page, and onLoadComplete slides the strip in unless Hide came first. The web view takes clicks
 * only between the end of the slide-in and the start of the slide-out. A registered hide callback
 * runs once the slide-out finishes.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class RollingBanner implements Banner, BannerWebView.WebViewEvent{
	final String TAG = this.getClass().getName();
	Activity 						act;			//Activity
	NinePatchView					bannerLayout;	//Base ninepatchlayout
	RelativeLayout 					parentsLayout;	//Parent Layout
	RelativeLayout.LayoutParams 	mRollingBannerParam;	//Parameter of Rolling Banner Layout
	int 					RollingBannerWidth;//Computed width of Rolling Banner
	int						RollingBannerHeight;

	BannerWebView		mBannerView				= null;	
	boolean 			bShown 					= false;//Is RollingBanner being displayed
	boolean				bLoading				= false;//Is RollingBanner being loaded
	boolean 			bLoadedBanner			= false;//Is RollingBanner page loaded from the ad server
	HideCallback		cb						= null;	//Hide event call back
	TranslateAnimation 	showAnimation;					//Show Animation
	TranslateAnimation 	hideAnimation;					//Hide Animation
	//0 hidden, 1 loading, 2 loaded, 3 showing, 4 shown, 5 hiding
	int					iBannerState			= BANNER_STATE_NOT_READY;
	
	interface HideCallback{
		void CallBack();
	}
	
	public RollingBanner(Activity activity, RelativeLayout viewgroup) {
		Log.i(TAG, "RollingBanner Construct");
		act					= activity;	
		bannerLayout 		= new NinePatchView(act);
		int		ScreenWidth 	= act.getWindowManager().getDefaultDisplay().getWidth();
		int		ScreenHeight	= act.getWindowManager().getDefaultDisplay().getHeight();
		// Landscape width equals the screen height and the strip is centred, so 1280x720 gives a
		// 720x144 strip with 280 px side margins. Portrait uses the full width, so 720x1280 gives
		// 720x144 with no margins.
		if( ScreenWidth > ScreenHeight ){
			RollingBannerWidth		=  ScreenHeight;
			RollingBannerHeight		=  ScreenHeight/5;
			mRollingBannerParam = new RelativeLayout.LayoutParams(RollingBannerWidth, RollingBannerHeight);
			mRollingBannerParam.leftMargin		= (ScreenWidth  - RollingBannerWidth ) 	/	2	;
			mRollingBannerParam.rightMargin		= (ScreenWidth  - RollingBannerWidth )	/	2	;
		}else{
			RollingBannerWidth		=  ScreenWidth;
			RollingBannerHeight		=  RollingBannerWidth/5;
			mRollingBannerParam = new RelativeLayout.LayoutParams(RollingBannerWidth, RollingBannerHeight);
		}
		
		bannerLayout.setLayoutParams(mRollingBannerParam);
		parentsLayout		= viewgroup;
		//Set Show Animation
		showAnimation = new TranslateAnimation(0,0, -RollingBannerHeight, 0);
		showAnimation.setDuration(250);
		showAnimation.setInterpolator(new AccelerateDecelerateInterpolator() );
		showAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.v(TAG, "Show Animation End");
				// The web view is made clickable only when the strip has stopped moving.
				mBannerView.setClickable(true);
				iBannerState = BANNER_STATE_SHOWEN;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				Log.v(TAG, "Show Animation Start");
				// The strip becomes visible and is raised at animation start. bShown is set here
				// as well as in StartShowAnimaion.
				bannerLayout.setVisibility(View.VISIBLE);
				bannerLayout.bringToFront();
				bShown = true;
				iBannerState = BANNER_STATE_ON_SHOWING;
			}
		});
		//Set Hide Animation
		hideAnimation = new TranslateAnimation(0,0, 0, -RollingBannerHeight);
		hideAnimation.setDuration(500);
		hideAnimation.setInterpolator( new AccelerateDecelerateInterpolator() );
		hideAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.v(TAG, "Hide Animation End");
				// The strip is hidden and bShown cleared only after the slide-out ends, and the
				// callback is cleared so it fires once.
				bannerLayout.setVisibility(View.INVISIBLE);
				bShown = false;
				iBannerState = BANNER_STATE_CLOSED;
				if( cb != null ){
					cb.CallBack();
					cb = null;
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				Log.v(TAG, "Hide Animation Start");
				// Clicks are turned off as soon as the strip starts to leave.
				mBannerView.setClickable(false);
				iBannerState = BANNER_STATE_ON_CLOSEING;
			}
		});
		MakeBanner();
		MakeCloseButton();
		// The strip is added straight to the parent, with no blocking layer, so the content around
		// it stays usable.
		parentsLayout.addView(bannerLayout, mRollingBannerParam);
		bannerLayout.setVisibility(View.INVISIBLE);
		iBannerState = BANNER_STATE_NOT_READY;
	}

	@Override
	public void Show() {
		act.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				if( !bShown ){
					if( bLoadedBanner )
						StartShowAnimaion();
					else
						LoadBanner();
				}
			}
		});
		
		bLoading	= true;
	}

	//Start slide show animation
	private void StartShowAnimaion(){
		bannerLayout.startAnimation(showAnimation);
		bannerLayout.requestLayout();
		bannerLayout.getRootView().postInvalidate();
		bShown = true;
	}
	
	public void SetHideEvent(HideCallback callback){
		cb	= callback;
	}
	
	@Override
	public void Hide() {
		// Hide during loading only clears bLoading, which stops onLoadComplete from showing the
		// strip.
		if( bShown ){
			StartHideAnimaion();
		}
		bLoading	= false;
	}

	//Start slide hide animation
	private void StartHideAnimaion(){
		// Unlike the overlay banner, bShown stays true until the slide-out ends, so a Show during
		// the slide-out does nothing.
		bannerLayout.startAnimation(hideAnimation);
		bannerLayout.requestLayout();
	}

	//Create BannerWebView
	private void MakeBanner(){
		mBannerView = new BannerWebView(act, this);
		bannerLayout.SetCenterView(mBannerView);
	}

	//Load Rolling Banner page from the ad server
	private void LoadBanner(){
		// Same body as the overlay banner, "g=..&u=..&p=..&C=..&", sent to the rolling banner URL.
		String postData="";
		String mLoadUrl = BannerDefine.RollingBannerURL;
		postData += makeParameter("g",BannerDefine.ApplicationID);
		postData += makeParameter("u",BannerDefine.UniqueDeviceID);
		postData += makeParameter("p",BannerDefine.Platform);
		postData += makeParameter("C",BannerDefine.CountryCode);

		mBannerView.LoadBannerURL(mLoadUrl, postData );
		iBannerState	= BANNER_STATE_ON_LOADING;
	}

	@Override
	//from BannerWebView.WebViewEvent
	public void onLoadComplete(boolean bSuccess) {
		if( bSuccess ){
			bLoadedBanner	= true;
			iBannerState	= BANNER_STATE_READY_FOR_SHOW;
			// A successful load shows the strip immediately, unless Hide was called between Show
			// and the load finishing.
			if( bLoading )
				StartShowAnimaion();
		}else{
			Log.e(TAG, "onLoadComplete = "+bSuccess);
			bLoadedBanner	= false;
			iBannerState	= BANNER_STATE_LOADING_FAILED;
		}
		bLoading = false;
	}

	//Create close button view
	private  void MakeCloseButton(){
		String packageName		= act.getPackageName();
		// The close button sits at the bottom right and is added only if this drawable exists.
		int 	resourceId		= act.getResources().getIdentifier("btn_close_right_down","drawable",packageName);
		if( resourceId != 0 ){
			ImageButton	closebutton = new ImageButton(act);
			closebutton.setBackgroundResource(resourceId);
			bannerLayout.SetRightBottomCloseButton(closebutton, new NinePatchView.CloseButtonEvent(){
				@Override
				public void onCloseButtonClick() {
					Hide();
				}
			});
		}
	}

	//String Util
	private String makeParameter(String key, String Value){
		return String.format("%s=%s&", key, Value);
	}

	@Override
	public boolean isShown() {
		return bShown;
	}

	@Override
	public boolean isLoading() {
		return bLoading;
	}

	@Override
	public int getBannerState() {
		return iBannerState;
	}
}
