/* Stand-in for Samsung Apps' Plasma purchased item: not the vendor's code. */
package com.samsungapps.plasma;

import java.util.Date;

public class PurchasedItemInformation extends ItemInformation
{
	private final String mPaymentId;
	private final Date mPurchaseDate;

	public PurchasedItemInformation(String itemId, String itemName, double price, String currencyUnit, String paymentId, Date purchaseDate)
	{
		super(itemId, itemName, price, currencyUnit);
		mPaymentId = paymentId;
		mPurchaseDate = purchaseDate;
	}

	public String getPaymentId()
	{
		return mPaymentId;
	}

	public Date getPurchaseDate()
	{
		return mPurchaseDate;
	}
}
