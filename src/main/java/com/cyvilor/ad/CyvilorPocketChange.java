/*
 * Wraps PocketChange calls so they run on the UI thread of the activity taken from CyvilorSystem.
 * Initialize stores that activity and must run before RewardPerDay, which reuses it to open any
 * pending notification.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyvilor.CyvilorSystem;
import com.pocketchange.android.PocketChange;

public class CyvilorPocketChange {
    private static Activity _activity = null;

    public static void Initialize(final String sAppID, final boolean isTest) {
        _activity = CyvilorSystem.GetActivity();
        _activity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
	            Log.w("PC", " AppID : " + sAppID + "!!!!!!!!!!!!!! PocketChange OnStart " + _activity);
				// isTest selects the three-argument initialize with the test flag set to true.
				if (isTest)
					PocketChange.initialize(_activity, sAppID, true);
				else
					PocketChange.initialize(_activity, sAppID);
            }
        });
    }

    //reward per day: opens the pending PocketChange notification, if any
    public static boolean RewardPerDay() {
        _activity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
    		Intent notificationIntent = PocketChange.getPendingNotificationIntent();
            Log.w("PC", _activity+" !!!!!!!!!!!!!! PocketChange RewardPerDay " +notificationIntent);
    		if (notificationIntent != null) {
    			_activity.startActivity(notificationIntent);
    		}
            }
        });
		// Returns true at once, before the posted task runs, whether or not a notification exists.
		return true;
    }
}
