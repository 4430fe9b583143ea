/* Stand-in for the Daum Ad@m SDK (net.daum.mobilead): only what com.cyvilor.ad.AdamAdView uses; not the vendor's code. */
package net.daum.mobilead;

public interface AdHttpListener
{
	void didDownloadAd_AdListener();
	void failedDownloadAd_AdListener(int errCode, String msg);
}
