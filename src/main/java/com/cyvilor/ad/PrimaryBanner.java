/*
 * Shows a full-screen ad overlay: an ad web page sits in a centred nine-patch frame above a
 * clickable full-screen layer. The overlay scales in to show and fades out to hide. The
 * constructor sizes the frame, builds the web view, the close button and the "no show" checkbox,
 * and adds the overlay hidden to the parent. The first Show loads the page, and onLoadComplete
 * starts the show animation unless Hide came first. Later Show calls replay the animation on the
 * page already loaded. Hide fades the overlay, saves the checkbox choice and runs the registered
 * hide callback once the fade ends.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class PrimaryBanner implements Banner, BannerWebView.WebViewEvent{
	final String TAG = this.getClass().getName();
	Activity 				act;			//Activity
	/**
	 * Full-screen container that holds the blocking layer and the banner frame; the animations run
	 * on it and switch its visibility.
	 */
	RelativeLayout 			outterLayout	= null;			
	RelativeLayout 			parentsLayout;				//Parent Layout
	NinePatchView			bannerLayout;				//Base ninepatchlayout
	RelativeLayout.LayoutParams mPrimaryBannerParam;	//Parameter of Primary Banner Layout
	/**
	 * Clickable full-screen view added beneath the banner, so taps outside the frame are taken by
	 * the overlay and do not reach views under it.
	 */
	View					child;
	int 					PrimaryBannerWidth;			//Computed width of Primary Banner
	int 					PrimaryBannerHeight;		//Computed height of Primary Banner
	
	ImageButton				checkbutton;
	/**
	 * Drawable ids for the unchecked and checked checkbox images; getIdentifier gives 0 when a
	 * drawable is missing.
	 */
	int						upcb;
	int						dncb;
	
	BannerWebView		mBannerView				= null;
	boolean 			bShown 					= false;//Is PrimaryBanner being displayed
	boolean				bLoading				= false;//Is PrimaryBanner being loaded
	boolean 			bLoadedBanner			= false;//Is PrimaryBanner page loaded from the ad server 
	HideCallback		cb						= null;	//Hide event call back
	boolean				bNoShowChecked			= false;//Checkbox inside primary banner is checked
	ScaleAnimation 		showAnimation;
	AlphaAnimation 		hideAnimation;
	//0 hidden, 1 loading, 2 loaded, 3 showing, 4 shown, 5 hiding
	int					iBannerState;
	
	interface HideCallback{
		void CallBack();
	}
	
	public PrimaryBanner(Activity activity, RelativeLayout viewgroup) {
		Log.i(TAG, "PrimaryBanner Construct");
		act					= activity;	
		bannerLayout 		= new NinePatchView(act);
		int ScreenWidth 	= act.getWindowManager().getDefaultDisplay().getWidth();
		int ScreenHeight	= act.getWindowManager().getDefaultDisplay().getHeight();
		
		// Landscape case: the height fills the screen and the width is 1.5 times the height,
		// capped at the screen width and centred, so 1280x720 gives 1080x720 with 100 px side
		// margins. Portrait mirrors this, so 720x1280 gives 720x1080 with 100 px top and bottom
		// margins.
		if( ScreenWidth > ScreenHeight ){
			PrimaryBannerWidth	=  Math.min(ScreenHeight*3/2, ScreenWidth);
			PrimaryBannerHeight	=  ScreenHeight;
			mPrimaryBannerParam = new RelativeLayout.LayoutParams(PrimaryBannerWidth, PrimaryBannerHeight);
			mPrimaryBannerParam.leftMargin		= (ScreenWidth  - PrimaryBannerWidth ) 	/ 	2	;
			mPrimaryBannerParam.rightMargin		= (ScreenWidth  - PrimaryBannerWidth )	/	2	;
			mPrimaryBannerParam.topMargin		= 0	;
			mPrimaryBannerParam.bottomMargin	= 0	;
		}else{
			PrimaryBannerWidth	=  ScreenWidth;
			PrimaryBannerHeight	=  Math.min(ScreenWidth*3/2, ScreenHeight);
			mPrimaryBannerParam = new RelativeLayout.LayoutParams(PrimaryBannerWidth, PrimaryBannerHeight);
			mPrimaryBannerParam.leftMargin		= 0	;
			mPrimaryBannerParam.rightMargin		= 0	;
			mPrimaryBannerParam.topMargin		= (ScreenHeight - PrimaryBannerHeight )	/	2	;
			mPrimaryBannerParam.bottomMargin	= (ScreenHeight - PrimaryBannerHeight )	/	2	;
		}
		
		//Set Show Animation
		showAnimation = new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		showAnimation.setDuration(600);
		// The anticipate-overshoot curve with tension 0.8 makes the scale dip below zero at the
		// start and pass full size before it settles.
		showAnimation.setInterpolator(new AnticipateOvershootInterpolator(0.8f));
		showAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.v(TAG, "Show Animation End");
				iBannerState = BANNER_STATE_SHOWEN;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				Log.v(TAG, "Show Animation Start");
				// The overlay becomes visible only once the animation starts, and it is raised
				// above its siblings in the parent.
				act.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						outterLayout.setVisibility(View.VISIBLE);
						outterLayout.bringToFront();
					}
				});
				iBannerState = BANNER_STATE_ON_SHOWING;
			}
		});
		
		//Set Hide Animation
		hideAnimation = new AlphaAnimation( 1.0f,0.0f);
		hideAnimation.setDuration(500);
		hideAnimation.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.v(TAG, "Hide Animation End");
				// The callback is cleared after it runs, so each registration fires for one
				// finished hide at most.
				act.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						outterLayout.setVisibility(View.INVISIBLE);
						iBannerState = BANNER_STATE_CLOSED;
						if( cb != null ){
							cb.CallBack();
							cb = null;
						}
					}
				});
				bShown = false;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				Log.v(TAG, "Hide Animation Start");
				iBannerState = BANNER_STATE_ON_CLOSEING;
			}
		});
		
		bannerLayout.setLayoutParams(mPrimaryBannerParam);
		
		parentsLayout = viewgroup;
		
		// Both helpers attach views to bannerLayout, so it must exist first; outterLayout is
		// created afterwards because the animation listeners only read it once an animation runs.
		MakeBanner();
		MakeCloseButton();
		outterLayout 		= new RelativeLayout(act);
		child 				= new View( act );
		child.setClickable( true );
		// The blocking view is added before the banner, so the banner is drawn above it.
		outterLayout.addView( child	, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );	
		outterLayout.addView( bannerLayout, mPrimaryBannerParam );
		parentsLayout.addView(outterLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The overlay starts invisible; only the show animation's start callback makes it visible.
		outterLayout.setVisibility(View.INVISIBLE);
		iBannerState	= BANNER_STATE_NOT_READY;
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
		bLoading = true;
	}
	
	//Show PrimaryBanner
	private void StartShowAnimaion(){
		// Requesting layout and invalidating the root view force a redraw, so the animation frames
		// are drawn. bShown is set now, not when the animation ends, so a second Show during the
		// scale-in is ignored.
		outterLayout.startAnimation(showAnimation);
		outterLayout.requestLayout();
		outterLayout.getRootView().postInvalidate();
		bShown = true;
	}
	
	public void SetHideEvent(HideCallback callback){
		cb	= callback;
	}
	
	@Override
	public void Hide() {
		if( bNoShowChecked ){
			BannerDefine.bNoShowToday = true;
			CyvilorAdvertise.UpdateProperty();
		}
		
		// A Hide during loading starts no animation, but clearing bLoading stops onLoadComplete
		// from showing the banner.
		if( bShown )
			StartHideAnimaion();
		
		bLoading = false;
	}

	//Hide PrimaryBanner
	private void StartHideAnimaion(){
		// bShown is cleared as the fade starts, so a Show during the fade can start the show
		// animation again at once.
		outterLayout.startAnimation(hideAnimation);
		outterLayout.requestLayout();
		bShown = false;
	}

	//Create BannerWebView
	private void MakeBanner(){
		mBannerView = new BannerWebView( act, this );
		bannerLayout.SetCenterView(mBannerView);
	}

	//Load banner page from the ad server
	private void LoadBanner(){
		// Builds the POST body from key=value pairs, each followed by '&'. For example,
		// makeParameter("g", "abc") yields "g=abc&", so the body ends with a trailing '&'.
		String postData="";
		String mLoadUrl = BannerDefine.PrimaryBannerURL;
		postData += makeParameter("g",BannerDefine.ApplicationID);
		postData += makeParameter("u",BannerDefine.UniqueDeviceID);
		postData += makeParameter("p",BannerDefine.Platform);
		postData += makeParameter("C",BannerDefine.CountryCode);

		mBannerView.LoadBannerURL(mLoadUrl, postData);
		iBannerState	=	BANNER_STATE_ON_LOADING;
	}

	//Create close button and checkbox view
	private void MakeCloseButton(){
		String packageName		= act.getPackageName();
		// The close button is added only when the app has a drawable with this name; otherwise the
		// frame has no close button.
		int 	resourceId		= act.getResources().getIdentifier("btn_close_right_up","drawable",packageName);
		if( resourceId != 0 ){
			ImageButton	closebutton = new ImageButton(act);
			closebutton.setBackgroundResource(resourceId);
			bannerLayout.SetRightTopCloseButton(closebutton, new NinePatchView.CloseButtonEvent(){
				@Override
				public void onCloseButtonClick() {
					Hide();
				}
			});
		}

		// Country code "kr" (any case) selects the "kor" images and any other code selects "eng".
		// The checkbox is added only if both images exist.
		String imgcode	= (BannerDefine.CountryCode.equalsIgnoreCase("kr"))?	"kor":"eng";
		upcb			= act.getResources().getIdentifier("no_show_"+imgcode+"_unchecked","drawable",packageName);
		dncb			= act.getResources().getIdentifier("no_show_"+imgcode+"_checked","drawable",packageName);
		if( upcb != 0 && dncb != 0 ){
			checkbutton	= new ImageButton(act);
			checkbutton.setBackgroundResource(upcb);
			bannerLayout.SetRightBottomCheckNoShow(checkbutton, new NinePatchView.CheckNoShowEvent(){
				@Override
				public void onNoShowEventClick() {
					// The image is swapped to the opposite state before the flag flips, so the
					// picture always matches the new value.
					if( bNoShowChecked )	
						checkbutton.setBackgroundResource(upcb);	
					else					
						checkbutton.setBackgroundResource(dncb);
					bNoShowChecked	= !bNoShowChecked;
				}
			});
		}
	}

	//String util
	private String makeParameter(String key, String Value){
		return String.format("%s=%s&", key, Value);
	}

	@Override
	//from BannerWebView.WebViewEvent
	public void onLoadComplete(boolean bSuccess) {
		// The state is set to ready before the animation may start, so the start callback's
		// ON_SHOWING replaces it right away.
		if( bSuccess ){			
			bLoadedBanner	= true;
			iBannerState	= BANNER_STATE_READY_FOR_SHOW;
			// A successful load shows the banner straight away, unless Hide was called while the
			// page was loading.
			if( bLoading )
				StartShowAnimaion();
		}else{
			Log.e(TAG, "onLoadComplete = "+bSuccess);
			// A failed load leaves bLoadedBanner false, so the next Show tries the load again.
			bLoadedBanner	= false;
			iBannerState	= BANNER_STATE_LOADING_FAILED;
		}
		bLoading = false;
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
