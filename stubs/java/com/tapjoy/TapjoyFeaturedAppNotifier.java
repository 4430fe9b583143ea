/* Stand-in for the Tapjoy SDK (com.tapjoy): only what com.cyvilor.ad.TapjoyView uses; not the vendor's code. */
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier
{
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApObject);
	void getFeaturedAppResponseFailed(String error);
}
