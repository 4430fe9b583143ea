/* Stand-in for KT's olleh licence check (KT Protection): not the vendor's code. Nothing here can
   vouch for the app's licence, so it always refuses: verifyApp answers -1 (not verified). */
package com.kt.olleh.protection;

import android.content.Context;
import android.util.Log;

public class ProtectionService
{
	public static final int NOT_VERIFIED = -1;

	private static final ProtectionService sInstance = new ProtectionService();

	public static ProtectionService getProtection()
	{
		return sInstance;
	}

	public int verifyApp(Context context)
	{
		Log.w("ProtectionService", "verifyApp " + context.getPackageName() + ": refused");
		return NOT_VERIFIED;
	}
}
