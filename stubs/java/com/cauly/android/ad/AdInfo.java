/* Stand-in for the Cauly ad SDK (com.cauly.android.ad): only what com.cyvilor.ad.CaulyAdView uses; not the vendor's code. */
package com.cauly.android.ad;

/** Ad settings; initData makes them the ones the next AdView loads with. */
public class AdInfo
{
	static AdInfo current;

	String appCode;

	public void initData(String appCode, String chargeType, String gender, String age, String gps,
			String effect, String reload, int reloadSeconds, boolean flag)
	{
		this.appCode = appCode;
		current = this;
	}
}
