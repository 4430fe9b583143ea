/* Stand-in for Samsung Apps' Plasma in-app billing: not the vendor's code. requestPurchaseItem
   answers the listener at once: STATUS_CANCELED unless a test has called setPaid(true), then
   STATUS_OK with the purchased item and a new payment id. The store knows no catalogue: an item's
   name is its id and its price is 0 in currency unit "". */
package com.samsungapps.plasma;

import android.app.Activity;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

public class Plasma
{
	private static final String TAG = "Plasma";
	public static final int STATUS_OK = 0;
	public static final int STATUS_CANCELED = 100;

	private static boolean sPaid = false;

	private final String mItemGroupId;
	private PlasmaListener mListener;
	private int mDeveloperFlag;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	public Plasma(String itemGroupId, Activity activity)
	{
		mItemGroupId = itemGroupId;
	}

	public void setPlasmaListener(PlasmaListener listener)
	{
		mListener = listener;
	}

	public void setDeveloperFlag(int flag)
	{
		mDeveloperFlag = flag;
	}

	public void requestPurchaseItem(int requestId, String itemId)
	{
		Log.i(TAG, "purchase " + mItemGroupId + "/" + itemId + " flag=" + mDeveloperFlag + " paid=" + sPaid);
		if (mListener == null)
			return;
		if (!sPaid)
			mListener.onPurchaseItemFinished(requestId, STATUS_CANCELED, null);
		else
			mListener.onPurchaseItemFinished(requestId, STATUS_OK,
					new PurchasedItemInformation(itemId, itemId, 0, "", UUID.randomUUID().toString(), new Date()));
	}
}
