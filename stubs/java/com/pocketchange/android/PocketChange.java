/* Stand-in for the PocketChange SDK (com.pocketchange.android): no server. initialize grants one
 * reward a day (the day kept in the app's preferences); getPendingNotificationIntent hands that
 * reward out once as a VIEW intent for pocketchange://reward/<appId>. Not the vendor's code. */
package com.pocketchange.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;

public class PocketChange
{
	static final String PREFS = "PocketChangeStandIn";
	static final String KEY_REWARD_DAY = "RewardDay";

	static SharedPreferences prefs = null;
	static String appId = null;
	static boolean testMode = false;
	static boolean rewardPending = false;

	public static void initialize(Activity activity, String appId)
	{
		initialize(activity, appId, false);
	}

	public static void initialize(Activity activity, String appId, boolean testMode)
	{
		PocketChange.appId = appId;
		PocketChange.testMode = testMode;
		prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		rewardPending = prefs.getInt(KEY_REWARD_DAY, 0) != today();
	}

	public static Intent getPendingNotificationIntent()
	{
		if (!rewardPending)
			return null;
		rewardPending = false;
		prefs.edit().putInt(KEY_REWARD_DAY, today()).commit();
		Uri uri = Uri.parse("pocketchange://reward/" + appId + (testMode ? "?test=1" : ""));
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	static int today()
	{
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}
}
