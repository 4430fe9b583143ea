/* Stand-in for the SKT store's (T store) payment service that com.cyvilor.market.skt.InAppPurchase
   talks to: not the vendor's code. requestPurchase answers at once: RESULT_CANCELED unless a test
   has called setPaid(true), then RESULT_OK with a new transaction id and the receipt as signdata
   (base64 of its JSON, unsigned here). A closed connection answers RESULT_CLOSED. */
package com.skt.iap;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class StorePayment
{
	private static final String TAG = "StorePayment";
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCELED = 1;
	public static final int RESULT_CLOSED = 2;

	public interface Callback
	{
		void onResult(int code, String txid, String signdata);
	}

	private static boolean sPaid = false;

	private final String mPackageName;
	private final String mAppId;
	private boolean mClosed = false;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	public StorePayment(Context context, String appId)
	{
		mPackageName = context.getPackageName();
		mAppId = appId;
	}

	public void requestPurchase(String productId, String tid, Callback cb)
	{
		Log.i(TAG, "purchase " + mAppId + "/" + productId + " tid=" + tid + " paid=" + sPaid);
		if (mClosed)
		{
			cb.onResult(RESULT_CLOSED, null, null);
			return;
		}
		if (!sPaid)
		{
			cb.onResult(RESULT_CANCELED, null, null);
			return;
		}
		String txid = UUID.randomUUID().toString();
		try
		{
			JSONObject receipt = new JSONObject();
			receipt.put("packageName", mPackageName);
			receipt.put("appId", mAppId);
			receipt.put("productId", productId);
			receipt.put("tid", tid);
			receipt.put("txid", txid);
			receipt.put("time", System.currentTimeMillis());
			cb.onResult(RESULT_OK, txid, Base64.encodeToString(receipt.toString().getBytes("UTF-8"), Base64.NO_WRAP));
		}
		catch (JSONException | java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void close()
	{
		mClosed = true;
	}
}
