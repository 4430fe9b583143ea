/* Stand-in for Samsung Apps' Plasma item information: not the vendor's code. */
package com.samsungapps.plasma;

public class ItemInformation
{
	private final String mItemId;
	private final String mItemName;
	private final double mPrice;
	private final String mCurrencyUnit;

	public ItemInformation(String itemId, String itemName, double price, String currencyUnit)
	{
		mItemId = itemId;
		mItemName = itemName;
		mPrice = price;
		mCurrencyUnit = currencyUnit;
	}

	public String getItemId()
	{
		return mItemId;
	}

	public String getItemName()
	{
		return mItemName;
	}

	public double getItemPrice()
	{
		return mPrice;
	}

	public String getCurrencyUnit()
	{
		return mCurrencyUnit;
	}

	public boolean getCurrencyUnitHasPenny()
	{
		return false;
	}

	public boolean getCurrencyUnitPrecedes()
	{
		return false;
	}
}
