/* Stand-in for the Cauly ad SDK (com.cauly.android.ad): a plain view painted one colour. Creating it is
 * the load request: on the main looper it reports onReceiveAd, or onFailedToReceiveAd(true) when no
 * AdInfo with an app code was set. No network. Not the vendor's code. */
package com.cauly.android.ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View
{
	AdListener listener;

	public AdView(Activity activity)
	{
		super(activity);
		setBackgroundColor(Color.rgb(0xE0, 0x80, 0x20));
		final AdInfo info = AdInfo.current;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (listener == null)
					return;
				if (info == null || info.appCode == null || info.appCode.length() == 0)
					listener.onFailedToReceiveAd(true);
				else
					listener.onReceiveAd();
			}
		});
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
				resolveSize((int) (48 * density), heightMeasureSpec));
	}
}
