/* Stand-in for the feelingk IAP library (SKT T store in-app billing): only the listener that
   IAPActivity answers through; not the vendor's code. */
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

public class IAPLib
{
	public interface OnClientListener
	{
		Boolean onItemQueryComplete();
		void onItemPurchaseComplete();
		void onWholeQuery(ItemAuth[] item);
		void onItemUseQuery(ItemUse item);
		void onItemAuthInfo(ItemAuthInfo item);
		void onError(int code, int status);
		void onDlgPurchaseCancel();
	}
}
