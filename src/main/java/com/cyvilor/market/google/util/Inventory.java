package com.cyvilor.market.google.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory
{
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase p)
	{
		// A later purchase of the same SKU replaces the earlier one, and the SKU keeps its first
		// position.
		mPurchaseMap.put(p.getSku(), p);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
