/* Stand-in for the AdMob SDK (com.google.ads): only what com.cyvilor.ad.AdmobAdView uses; not the vendor's code. */
package com.google.ads;

public interface AdListener
{
	void onReceiveAd(Ad ad);
	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);
}
