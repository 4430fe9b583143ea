/* Stand-in for the AdMob SDK (com.google.ads): only what com.cyvilor.ad.AdmobAdView uses; not the vendor's code. */
package com.google.ads;

/** Banner size in dp. */
public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
