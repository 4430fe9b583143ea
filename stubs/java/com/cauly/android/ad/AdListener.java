/* Stand-in for the Cauly ad SDK (com.cauly.android.ad): only what com.cyvilor.ad.CaulyAdView uses; not the vendor's code. */
package com.cauly.android.ad;

public interface AdListener
{
	void onReceiveAd();
	void onFailedToReceiveAd(boolean isBannerAd);
}
