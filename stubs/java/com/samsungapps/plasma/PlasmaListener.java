/* Stand-in for Samsung Apps' Plasma in-app billing listener: not the vendor's code. */
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener
{
	void onItemInformationListReceived(int requestId, int statusCode, ArrayList<ItemInformation> itemInformationList);
	void onPurchaseItemFinished(int requestId, int statusCode, PurchasedItemInformation purchasedItemInformation);
	void onPurchasedItemInformationListReceived(int requestId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}
