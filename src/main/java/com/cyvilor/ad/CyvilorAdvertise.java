/*
 * Static front end for two in-house banners, a PrimaryBanner and a RollingBanner, which share one
 * overlay RelativeLayout. Init must run first: it fills BannerDefine with device, application and
 * country values, creates the overlay and both banners, and sets bInit, which every show and hide
 * entry point checks. A "don't show today" choice is kept in SharedPreferences as a day-of-year
 * number and mirrored in BannerDefine.bNoShowToday. A show request that finds the other banner
 * shown or loading is deferred through that banner's hide callback, then run on the UI thread.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvilor.uuid.DeviceUUID;

import java.util.Calendar;
import java.util.Locale;

public class CyvilorAdvertise {
    
	final static String keyFilename = "CyvilorAdvertiseProperty";
	final static String keyNoShowUntil = "NoShowUntil";

	static Activity _act = null;
	static RelativeLayout layout = null;
	static PrimaryBanner pb = null;
	static RollingBanner rb = null;
	static boolean bInit = false;

	static String Tag = CyvilorAdvertise.class.getSimpleName();

	static SharedPreferences mPrefs = null;

	public static void Init(Activity act, final RelativeLayout parentslayout,
			String appId) {
		DeviceUUID deviceUUID = new DeviceUUID(act);
		BannerDefine.UniqueDeviceID = deviceUUID.udid1();
		BannerDefine.ApplicationID = appId;

		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		// The country is lowercased, so a locale country of "KR" is stored as "kr".
		BannerDefine.CountryCode = country.toLowerCase();

		_act = act;
		int ScreenWidth = act.getWindowManager().getDefaultDisplay().getWidth();
		int ScreenHeight = act.getWindowManager().getDefaultDisplay().getHeight();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenWidth, ScreenHeight);
		// Both branches create a new overlay; they differ only in where it is attached, the
		// activity's content or the given parent.
		if(parentslayout==null)
		{
			layout = new RelativeLayout(act);
			act.addContentView(layout, params);
		}
		else
		{
			layout = new RelativeLayout(act);
		    parentslayout.addView(layout, params);
		}

		// LoadProperty reads preferences through _act, so it must follow the assignment of _act
		// above.
		LoadProperty();
		rb = new RollingBanner(act, layout);
		pb = new PrimaryBanner(act, layout);

		bInit = true;
	}

	public static void LoadProperty() {
		// Preferences are opened once and cached for later calls.
		if(mPrefs == null)
		{
		    mPrefs = _act.getSharedPreferences(keyFilename,Context.MODE_PRIVATE);
		}
		// The default 0 never equals a DAY_OF_YEAR value (1 to 366), so with nothing stored the
		// banner may show; a stored 45 matches only when today's day-of-year is 45.
		int until = mPrefs.getInt(keyNoShowUntil, 0);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		BannerDefine.bNoShowToday = (today == until) ? true : false;
	}

	public static void UpdateProperty() {
		// Only a set flag is written; the stored day stops matching on the next day, which clears
		// the flag at the next LoadProperty.
		if (BannerDefine.bNoShowToday) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			mEditor.putInt(keyNoShowUntil, today);
			mEditor.commit();
		}
	}

	public static void ShowPrimaryBanner() {
		if (bInit == false) {
			Log.w(Tag,
					"CyvilorAdvertise was not initlized. please Call Advertise.Init(...)");
			return;
		}

		// Reloaded on each request so that a flag saved on an earlier day no longer blocks the
		// banner.
		LoadProperty();

		if (_act.isFinishing())
			return;
		if (pb == null)
			return;
		if (BannerDefine.bNoShowToday)
			return;
		if (pb.isShown())
			return;

		// On the direct path pb.Show runs on the calling thread while the overlay change is posted
		// to the UI thread; on the deferred path both run together on the UI thread.
		if (rb.isShown() == false && rb.isLoading() == false) {
			_act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.VISIBLE);
					layout.bringToFront();
				}
			});
			pb.Show();
		} else {
			// The registered callback runs when the rolling banner invokes its hide event, and
			// only then is the primary banner shown.
			rb.SetHideEvent(new RollingBanner.HideCallback() {
				@Override
				public void CallBack() {
					_act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layout.setVisibility(View.VISIBLE);
							layout.bringToFront();
							pb.Show();
						}
					});
				}
			});
		}
	}

	public static void ShowRollingBanner() {
		if (bInit == false) {
			Log.w(Tag,
					"CyvilorAdvertise was not initlized. please Call Advertise.Init(...)");
			return;
		}

		if (_act.isFinishing())
			return;
		if (rb == null)
			return;
		if (rb.isShown())
			return;

		// A null PrimaryBanner counts as not showing, so the rolling banner shows at once.
		if( pb!= null && (pb.isShown()|| pb.isLoading())) {
			pb.SetHideEvent(new PrimaryBanner.HideCallback() {
				@Override
				public void CallBack() {
					_act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layout.setVisibility(View.VISIBLE);
							layout.bringToFront();
							rb.Show();
						}
					});
				}
			});
		} else {
			_act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.VISIBLE);
					layout.bringToFront();
				}
			});
			rb.Show();
		}
	}

	public static void HideRollingBanner() {
		if (bInit == false) {
			Log.w(Tag,
					"CyvilorAdvertise was not initlized. please Call Advertise.Init(...)");
			return;
		}

		if (_act.isFinishing())
			return;
		// The hide is posted only for a rolling banner that is currently shown.
		if (rb.isShown() == false)
			return;

		_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rb.Hide();
			}
		});
	}

	public static boolean isPrimaryBannerShown() {
		if (pb == null)
			return false;
		return pb.isShown();
	}
}
