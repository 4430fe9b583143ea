/* Stand-in for the AdMob SDK (com.google.ads): only what com.cyvilor.ad.AdmobAdView uses; not the vendor's code. */
package com.google.ads;

/** What an AdListener callback is told about: the ad view that loaded. */
public interface Ad
{
}
