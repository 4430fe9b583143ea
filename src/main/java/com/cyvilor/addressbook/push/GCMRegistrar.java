package com.cyvilor.addressbook.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Registration with the GCM host (the com.google.android.gsf package): checks that the device
 * and the manifest can take GCM, asks the host for a registration id, and keeps the id the host
 * returns in the app's preferences.
 */
public final class GCMRegistrar
{
	static final String TAG = "GCMRegistrar";

	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PREFERENCES = "com.cyvilor.addressbook.push.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	/**
	 * Throws UnsupportedOperationException when the device is older than Froyo or has no GCM host.
	 */
	public static void checkDevice(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		try
		{
			// Only whether the package is installed matters; the returned info is not used.
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the manifest lacks the package's C2D_MESSAGE permission or
	 * a receiver for the GCM host's broadcasts.
	 */
	public static void checkManifest(Context context)
	{
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		// The name is derived from the package, e.g. com.example.app gives
		// com.example.app.permission.C2D_MESSAGE.
		String permission = packageName + ".permission.C2D_MESSAGE";
		try
		{
			pm.getPermissionInfo(permission, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		String[] actions = { INTENT_REGISTRATION, INTENT_RECEIVE };
		for (String action : actions)
		{
			// The query is limited to this package and needs the package name as a category, so a
			// receiver without that category does not count.
			Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
			if (pm.queryBroadcastReceivers(intent, 0).isEmpty())
				throw new IllegalStateException("No receiver allowed to receive " + action);
		}
	}

	/**
	 * The stored registration id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context)
	{
		// A missing id is "", never null, matching what an unregistration stores.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId)
	{
		// commit() writes synchronously, so the id is stored before onRegistered runs.
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * Asks the GCM host for a registration id; the answer comes back as a REGISTRATION broadcast
	 * that GCMBroadcastReceiver passes to the service.
	 */
	public static void register(Context context, String senderId)
	{
		Log.v(TAG, "Registering app " + context.getPackageName() + " of sender " + senderId);
		Intent intent = new Intent(INTENT_REGISTER);
		intent.setPackage(GSF_PACKAGE);
		// The "app" extra is a PendingIntent of this package, from which the host learns which app
		// is registering.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderId);
		// This returns before any answer arrives; the id reaches setRegistrationId later through
		// the service.
		context.startService(intent);
	}

	static SharedPreferences getPreferences(Context context)
	{
		// MODE_PRIVATE keeps the stored id readable only by this app.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
