/* Stand-in for the Tapjoy SDK (com.tapjoy): no server, nothing shown. The connect calls keep one
 * connection (app id, user id); every call is appended to the public `calls` list so a test can
 * see what was asked; getFeaturedApp answers its notifier on the main looper while the featured-app
 * display count (0 until set) lasts. Not the vendor's code. */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class TapjoyConnect
{
	/** Each call as text, e.g. "requestTapjoyConnect(appId, {store_name=skt})", oldest first. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static TapjoyConnect instance = null;

	final String appId;
	String userId;
	int featuredAppDisplayCount;

	TapjoyConnect(String appId)
	{
		this.appId = appId;
	}

	static void record(String call)
	{
		calls.add(call);
		TapjoyLog.i(call);
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags)
	{
		instance = new TapjoyConnect(appId);
		record("requestTapjoyConnect(" + appId + ", " + flags + ")");
	}

	public static void requestTapjoyOffer(Context context, String appId, String secretKey, Hashtable<String, String> flags)
	{
		instance = new TapjoyConnect(appId);
		record("requestTapjoyOffer(" + appId + ", " + flags + ")");
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void setUserID(String userId)
	{
		this.userId = userId;
		record("setUserID(" + userId + ")");
	}

	public void setFeaturedAppDisplayCount(int count)
	{
		featuredAppDisplayCount = count;
		record("setFeaturedAppDisplayCount(" + count + ")");
	}

	public void showOffers()
	{
		// Only records; Tapjoy's SDK opens its offer wall.
		record("showOffers(" + appId + ", " + userId + ")");
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier)
	{
		record("getFeaturedApp(" + appId + ", " + userId + ")");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (featuredAppDisplayCount-- > 0)
					notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
				else
					notifier.getFeaturedAppResponseFailed("featured app display count is 0");
			}
		});
	}

	public void showFeaturedAppFullScreenAd()
	{
		// Only records; Tapjoy's SDK shows the featured app full screen.
		record("showFeaturedAppFullScreenAd(" + appId + ", " + userId + ")");
	}
}
