/* Stand-in for the Tapjoy SDK (com.tapjoy): only what com.cyvilor.ad.TapjoyView uses; not the vendor's code. */
package com.tapjoy;

import android.util.Log;

public class TapjoyLog
{
	static boolean enabled = false;

	public static void enableLogging(boolean enable)
	{
		enabled = enable;
	}

	static void i(String msg)
	{
		if (enabled)
			Log.i("TapjoyConnect", msg);
	}
}
