package com.cyvilor.uuid;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stable device id for the ad server: a name-based UUID of ANDROID_ID and the build's device
 * fields, so it stays the same across runs.
 */
public class DeviceUUID
{
	static final String TAG = "DeviceUUID";

	final Activity mActivity;

	public DeviceUUID(Activity activity)
	{
		mActivity = activity;
	}

	public String udid1()
	{
		String androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
		{
			Log.w(TAG, "ANDROID_ID unavailable, using the device fields only");
			// With "" the id depends only on the device fields, so devices of the same model
			// without ANDROID_ID share it.
			androidId = "";
		}
		String source = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.BOARD;
		// nameUUIDFromBytes (version 3, MD5) always gives the same UUID for the same source
		// string, e.g. "abc|maker|model|dev|board".
		return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
