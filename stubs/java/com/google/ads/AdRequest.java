/* Stand-in for the AdMob SDK (com.google.ads): only what com.cyvilor.ad.AdmobAdView uses; not the vendor's code. */
package com.google.ads;

public class AdRequest
{
	public enum ErrorCode
	{
		INVALID_REQUEST
	}
}
