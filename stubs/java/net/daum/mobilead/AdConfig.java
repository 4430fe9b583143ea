/* Stand-in for the Daum Ad@m SDK (net.daum.mobilead): only what com.cyvilor.ad.AdamAdView uses; not the vendor's code. */
package net.daum.mobilead;

public class AdConfig
{
	static String clientId;

	public static void setClientId(String id)
	{
		clientId = id;
	}
}
