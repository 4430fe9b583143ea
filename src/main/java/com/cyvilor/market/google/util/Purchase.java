package com.cyvilor.market.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the purchase JSON (kept as signed) and its signature.
 */
public class Purchase
{
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		// Only productId is required; without it a JSONException is thrown. The other fields read
		// as "" when absent.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// The JSON is kept verbatim, because the signature covers these exact characters.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public String toString()
	{
		return "Purchase(sku " + mSku + ", order " + mOrderId + ", payload " + mDeveloperPayload + ")";
	}
}
