/*
 * Acts as a launcher that picks an activity class by name from the configured market type, applies
 * the configured screen orientation, and starts that activity for a result. It finishes itself
 * when that result comes back. The other lifecycle, focus, configuration and input overrides only
 * log and then delegate to the superclass.
 */
package com.cyvilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;

public class LauncherActivity extends Activity {

	/**
	 * Log tag used by every trace in this activity.
	 */
	public static String TAG = "LauncherActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.w(TAG, "*LauncherActivity - onCreate");
		super.onCreate(savedInstanceState);
		
		// Stays null if the chosen class cannot be loaded; then nothing is started and this
		// activity stays open, because no result ever arrives to finish it.
		Class clz = null;
		
		try {
			
			// Each market maps to a class loaded by name, so a build without that class reaches
			// the catch below instead of crashing. Any other market type opens the default
			// activity.
			switch (ApplicationProperty.MarketType) {
			case Google:
				clz = Class.forName("com.cyvilor.market.google.GoogleMarket");
				break;
			case SKT:
				clz = Class.forName("com.cyvilor.market.skt.SKTMarket");
				break;
			case KT:
				clz = Class.forName("com.cyvilor.market.kt.KTMarket");
				break;
			case LGU:
				clz = Class.forName("com.cyvilor.market.lgu.LGUMarket");
				break;
			case Samsung:
				clz = Class.forName("com.cyvilor.market.samsung.SamsungMarket");
				break;
			default:
				clz = Class.forName("com.cyvilor.activity.CyvilorActivity");
				break;
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		if(clz != null)
		{	
			Intent intent = new Intent(this, clz);
							
			// orientation 셋팅..
			switch(ApplicationProperty.Orientation)
			{
				// Only these two values change the requested orientation; any other value leaves
				// the current request as it is.
				case Portrait:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;

				case Landscape:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
			
			// The request code lets onActivityResult recognise the return of this launch.
			startActivityForResult(intent, CyvilorSystem.LauncherCall);
		}
	}

	@Override
	protected void onRestart() {

		Log.w(TAG, "*LauncherActivity - onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {

		Log.w(TAG, "*LauncherActivity - onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {

		Log.w(TAG, "*LauncherActivity - onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {

		Log.w(TAG, "*LauncherActivity - onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {

		Log.w(TAG, "*LauncherActivity - onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		Log.w(TAG, "*LauncherActivity - onDestroy");
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		Log.w(TAG, "*LauncherActivity - onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.w(TAG, "*LauncherActivity - onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.w(TAG, "*LauncherActivity - onKeyDown");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.w(TAG, "*LauncherActivity - onTouchEvent " + event);
		return super.onTouchEvent(event);
	}
	
	/**
	 * Finishes on the launcher request code whatever the result code, so leaving the target
	 * activity does not return to this activity, which sets no content view.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == CyvilorSystem.LauncherCall) {
			finish();
		}
		
	}
}
