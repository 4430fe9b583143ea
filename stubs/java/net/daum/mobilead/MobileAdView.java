/* Stand-in for the Daum Ad@m SDK (net.daum.mobilead): a plain view painted one colour. Creating it is
 * the load request: on the main looper it reports didDownloadAd_AdListener, or
 * failedDownloadAd_AdListener when AdConfig has no client id. No network. Not the vendor's code. */
package net.daum.mobilead;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MobileAdView extends View
{
	AdHttpListener listener;

	public MobileAdView(Activity activity)
	{
		super(activity);
		setBackgroundColor(Color.rgb(0x20, 0xA0, 0x40));
		final String clientId = AdConfig.clientId;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (listener == null)
					return;
				if (clientId == null || clientId.length() == 0)
					listener.failedDownloadAd_AdListener(-1, "no client id");
				else
					listener.didDownloadAd_AdListener();
			}
		});
	}

	public void setAdListener(AdHttpListener listener)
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
