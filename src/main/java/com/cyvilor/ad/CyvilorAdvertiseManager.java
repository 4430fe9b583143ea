/*
 * Takes frame events from native code through NativeFunction.FrameEventListener and drives the
 * app's ad surfaces with them. The constructor registers itself as the listener, keeps itself in
 * Me, and creates each ad view only when its setting in ApplicationProperty is present, which is
 * why every Show and Hide delegate null-checks its view. ShowBanner scales content coordinates
 * into the shared mBannerParam and builds a CyvilorWebView on the UI thread, while HideBanner and
 * ReleaseBanner collapse, hide or dismiss the same views. InnerView keeps the banner page inside
 * its WebView and hands every other link to an external ACTION_VIEW activity.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.popup.PopupWebView;
import com.cyvilor.ui.CyvilorWebView;
import com.cyvilor.ui.InnerWebView;

import java.util.Timer;
import java.util.TimerTask;

public class CyvilorAdvertiseManager implements NativeFunction.FrameEventListener {

	/**
	 * Holds the most recently constructed manager.
	 */
	static CyvilorAdvertiseManager Me;
	
	TapjoyView tapjoy = null;
	AdmobAdView admob = null;
	AdamAdView adam = null;
	CaulyAdView cauly = null;
	
	/**
	 * Timer(true) runs its tasks on a daemon thread, shared by every external link InnerView
	 * opens.
	 */
	static Timer timer = new Timer(true);
	public static InnerWebView mBannerView = null;
	public static CyvilorWebView mPopupWebView2 = null; //팝업 웹뷰
	public static PopupWebView mPopupWebView = null;
	public static String bannerURL;
	public static boolean mWebAdClicked = false;
	public static long mAdClickTime;
	public static long mWebAdClickTime;
	public static boolean mAdClicked = false;
	/**
	 * When true, InnerView loads every URL inside the WebView instead of opening it externally;
	 * each ShowBanner call sets it.
	 */
	public static boolean bForceOverrideURL = false;

	/**
	 * One LayoutParams object shared by the banner views: ShowBanner writes it, HideBanner zeroes
	 * it, and CreatePopupWebView2 applies it.
	 */
	RelativeLayout.LayoutParams mBannerParam;
	final Activity context;

	final RelativeLayout layout;

	public CyvilorAdvertiseManager(Activity context, RelativeLayout layout) {
		Me = this;
		// Registering here routes native frame events to this newest instance.
		NativeFunction.setFrameEventListener(this);
		
		mBannerParam = new RelativeLayout.LayoutParams(0, 0);
		this.context = context;
		this.layout = layout;
		
	      if (ApplicationProperty.bUseTapjoy) {
	          tapjoy = new TapjoyView(context, ApplicationProperty.TapjoyID, ApplicationProperty.TapjoySecrectKey);
	        }
	        if (ApplicationProperty.AdmobID != null) {
	        	admob = new AdmobAdView(layout);
	        	admob.CreateAdmob();
	        }
	        if (ApplicationProperty.AdamID != null) {
	            adam = new AdamAdView(layout);
	            adam.CreateAdamAdView();
	        }
			
	        if (ApplicationProperty.CaulyID != null) {
	        	cauly = new CaulyAdView(layout);
	        	cauly.CreateCaulyAdView();
	        }

	        // CyvilorAdvertise receives the same activity and layout, so its overlay is nested
	        // inside this layout.
	        if (ApplicationProperty.CyvilorAdvertise_AppId != null)
	        	CyvilorAdvertise.Init(context, layout, ApplicationProperty.CyvilorAdvertise_AppId);
	}

	//윈도우를 생성하는 부분이다.
	void CreatePopupWebView2(int left, int top, int width, int height,
			String url) {
		// Each call replaces any earlier CyvilorWebView, removing it from the layout before adding
		// the new one, so only one is attached at a time.
		if (mPopupWebView2 == null) {
			//윈도우를 생성해준다.
			mPopupWebView2 = new CyvilorWebView(context, width, height);
			
			//현재 보여지는 레이아웃에 웹뷰를 추가해준다.
			layout.addView(mPopupWebView2);
			
		} else {
			//이미 객체가 생성되어 있다면 삭제 후 다시 객체를 생성하고 같은 작업을 반복한다.
			layout.removeView(mPopupWebView2);
			mPopupWebView2 = new CyvilorWebView(context, width, height);
			layout.addView(mPopupWebView2);
		}

		//여기서 setUpWebView로 보내서 html을 그려준다.
		mPopupWebView2.setUpWebView(url);
		//웹뷰의 파라미터를 셋팅하고 보여준다 즉, 웹뷰를 위치시킨다.
		mPopupWebView2.setLayoutParams(mBannerParam);
		//웹뷰를 보이게한다.
		mPopupWebView2.setVisibility(View.VISIBLE);
		mPopupWebView2.requestFocus();
		// 레이어 맨 위로 올려준다.
		mPopupWebView2.bringToFront();
	}
	
	void CreatePopupWebView(int left, int top, int width, int height,
			String url) {
		// The PopupWebView is reused while it stays open; its dismiss listener clears the field so
		// the next call builds a new one.
		if (mPopupWebView == null) {
			mPopupWebView = new PopupWebView(layout.getContext(), width,
					height, new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent e) {
							// Touch positions arrive relative to the popup; shifting them by left
							// and top gives layout coordinates before forwarding, and returning
							// false lets the web view handle the touch as well.
							e.offsetLocation(left, top);
							CyvilorSystem.onPushTouchEvent(e);
							return false;
						}
					});

			mPopupWebView.setDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupWebView = null;
				}
			});
		}
		
		//웹뷰를 띄워준다.
		mPopupWebView.setUpWebView(url);
		mPopupWebView.showAtLocation(layout, Gravity.TOP | Gravity.LEFT, left,
				top);
	}

	void CreateWebView() {
		// The banner view is built once; later calls keep the existing one.
		if (mBannerView != null)
			return;

		mBannerView = new InnerWebView(layout.getContext());
		WebSettings ws = mBannerView.getSettings();
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);

		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setJavaScriptEnabled(true);

		ws.setSupportZoom(false);

		WebViewClient wvc = new InnerView();
		mBannerView.setWebViewClient(wvc);

		mBannerView.setVisibility(View.INVISIBLE);

		mBannerView.setInitialScale(100);

		mBannerView.setScrollbarFadingEnabled(false);
		mBannerView.setVerticalScrollBarEnabled(false);
		mBannerView.setHorizontalScrollBarEnabled(false);

		mBannerView.setFocusable(true);

		// A fresh zero-size param replaces the shared one, so the banner view is attached with no
		// size until its layout changes.
		mBannerParam = new RelativeLayout.LayoutParams(0, 0);

		mBannerParam.leftMargin = 0;
		mBannerParam.topMargin = 0;
		mBannerParam.width = 0;
		mBannerParam.height = 0;
		layout.addView(mBannerView, mBannerParam);
	}

	void ReleaseWebView() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.INVISIBLE);
			// clearCache(false) clears the in-memory cache but keeps the disk cache.
			mBannerView.clearCache(false);
		}

		if (mPopupWebView2 != null) {
			mPopupWebView2.setLayoutParams(mBannerParam);
			mPopupWebView2.setVisibility(View.INVISIBLE);
		}

		if (mPopupWebView != null)
			mPopupWebView.dismiss();
	}

	@Override
	public void ShowBanner(final int l, final int t, final int w, final int h,
			String url, boolean bUseLocalResource, boolean bOverrideURL) {
		bForceOverrideURL = bOverrideURL;
		bannerURL = url;
		if (bUseLocalResource)
			bannerURL = "file:///android_asset/" + url + ".htm";

		context.runOnUiThread(new Runnable() {
			public void run() {
				// Same scaling as the ad views, done on the UI thread: l = 40 with a contents
				// width of 480 and a screen width of 1080 gives a left margin of 90.
				mBannerParam.leftMargin = l
						* ApplicationProperty.iScreenWidth
						/ ApplicationProperty.iContentsWidth;
				mBannerParam.topMargin = t * ApplicationProperty.iScreenHeight
						/ ApplicationProperty.iContentsHeight;

				mBannerParam.width = w * ApplicationProperty.iScreenWidth
						/ ApplicationProperty.iContentsWidth;
				mBannerParam.height = h * ApplicationProperty.iScreenHeight
						/ ApplicationProperty.iContentsHeight;

				CreatePopupWebView2(mBannerParam.leftMargin,
						mBannerParam.topMargin, mBannerParam.width,
						mBannerParam.height, bannerURL);
			}
		});
	}

	@Override
	public void HideBanner() {

		context.runOnUiThread(new Runnable() {
			public void run() {
				// Zeroed on the UI thread, where ShowBanner sizes them, so the views below
				// collapse to no size as well as going invisible.
				mBannerParam.leftMargin = 0;
				mBannerParam.topMargin = 0;
				mBannerParam.width = 0;
				mBannerParam.height = 0;

				if (mBannerView != null) {
					mBannerView.setLayoutParams(mBannerParam);
					mBannerView.setVisibility(View.INVISIBLE);
				}

				if (mPopupWebView2 != null) {
					mPopupWebView2.setLayoutParams(mBannerParam);
					mPopupWebView2.setVisibility(View.INVISIBLE);
				}

				if (mPopupWebView != null)
					mPopupWebView.dismiss();
			}
		});
	}

	@Override
	public void ReleaseBanner() {
		// Posted to the UI thread because ReleaseWebView changes views.
		context.runOnUiThread(new Runnable() {
			public void run() {
				ReleaseWebView();
			}
		});
	}

	@Override
	public void ShowAdmob(int l, int t, int time) 
	{
		// Each ad view exists only when its ID was set at construction, so a null view turns the
		// call into a no-op.
		if(admob!=null)
			admob.ShowAdmob(l, t, time);
	}
	
	@Override
	public void HideAdmob() 
	{
		if(admob!=null)
			admob.HideAdmob();
	}
	
	@Override
	public void ShowCauly(int left, int top, int width, int height, int time) 
	{
		if(cauly!=null)
			cauly.Show(left, top, width, height, time);
	}
	
	@Override
	public void HideCauly() 
	{
		if(cauly!=null)
			cauly.Hide();
	}
	
	@Override
	public void ShowAdam(int left, int top, int width, int height, int time) 
	{
		if(adam!=null)
			adam.ShowAdam(left, top, width, height, time);
	}
	
	@Override
	public void HideAdam() 
	{
		if(adam!=null)
			adam.HideAdam();
	}

	@Override
	public int GetAdState() {
		return 0;
	}

	class InnerView extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Log.w("InnerView", "shouldOverrideUrlLoading URL = " + url);

			// Only bannerURL itself loads inside; any other URL opens externally after a
			// one-second delay unless overriding is forced.
			if (bForceOverrideURL == false && url.equals(bannerURL) == false) {

				// The timer is scheduled from the UI thread of the activity CyvilorSystem returns.
				Activity act = CyvilorSystem.GetActivity();
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The TimerTask runs on the timer's daemon thread, not the UI thread.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// The click flag and time are recorded before the launch, so they
								// are set even when no app handles the URL.
								mWebAdClickTime = System.currentTimeMillis();
								mWebAdClicked = true;
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								try {
									context.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Log.w("InnerView", "No app opens " + url);
								}
							}
						}, 1000);
					}
				});

				// Returning true stops the WebView from loading the URL itself.
				return true;
			}
			// Allowed URLs are loaded into the same view explicitly, and true is returned since
			// the load is already started.
			view.loadUrl(url);

			return true;
		}
	}

	class OuterView extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {

			Log.w("OuterView", "onCreateWindow : " + dialog + " : "
					+ userGesture + " : " + mBannerView + " =? " + view);
			// Returning false means no new window is created for the request; it is only logged.
			return false;
		}
	}
}
