/* Stand-in for Google Play's in-app billing service, in this process: not Google's code. A test
   registers it as the binder of "com.android.vending.billing.InAppBillingService.BIND" (package
   com.android.vending). It sells "inapp" items only: the buy intent opens BuyActivity, which
   answers USER_CANCELED unless a test has called setPaid(true); a paid purchase is owned (in the
   latest PlayBillingStandIn made) until consumed, its JSON signed SHA1withRSA with a key made for
   this run (getPublicKey). */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingStandIn extends IInAppBillingService.Stub
{
	private static final String TAG = "PlayBillingStandIn";
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ERROR = 6;
	public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	private static boolean sPaid = false;
	private static KeyPair sKeys;
	/** The latest one made: the service the buy screen records purchases in. */
	private static PlayBillingStandIn sCurrent;

	/** owned purchases: token -> {package, sku, json, signature} */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	private final Context mContext;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	/** Only tests call this: the base64 X.509 public key the purchases are signed for. */
	public static synchronized String getPublicKey()
	{
		return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public PlayBillingStandIn(Context context)
	{
		mContext = context.getApplicationContext();
		sCurrent = this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Any type but "inapp" gets BILLING_UNAVAILABLE here, while Google Play also answers OK
		// for "subs" where subscriptions are supported.
		return apiVersion >= 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle b = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != RESPONSE_OK)
		{
			b.putInt("RESPONSE_CODE", RESPONSE_BILLING_UNAVAILABLE);
			return b;
		}
		if (find(packageName, sku) != null)
		{
			b.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
			return b;
		}
		// Any sku is sold here, while Google Play answers ITEM_UNAVAILABLE for a sku it does not
		// know.
		Intent buy = new Intent(mContext, BuyActivity.class);
		buy.putExtra("packageName", packageName);
		buy.putExtra("sku", sku);
		buy.putExtra("developerPayload", developerPayload);
		b.putInt("RESPONSE_CODE", RESPONSE_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = new Bundle();
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (mOwned)
		{
			for (String[] p : mOwned.values())
			{
				if (p[0].equals(packageName))
				{
					skus.add(p[1]);
					data.add(p[2]);
					signatures.add(p[3]);
				}
			}
		}
		// continuationToken is ignored and INAPP_CONTINUATION_TOKEN is never put, so every owned
		// item comes in one answer, while Google Play may split a long list.
		b.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		synchronized (mOwned)
		{
			String[] p = mOwned.get(purchaseToken);
			if (p == null || !p[0].equals(packageName))
				return RESPONSE_ITEM_NOT_OWNED;
			mOwned.remove(purchaseToken);
		}
		Log.i(TAG, "consumed " + purchaseToken);
		return RESPONSE_OK;
	}

	private String[] find(String packageName, String sku)
	{
		synchronized (mOwned)
		{
			for (String[] p : mOwned.values())
				if (p[0].equals(packageName) && p[1].equals(sku))
					return p;
		}
		return null;
	}

	private static synchronized KeyPair keys()
	{
		if (sKeys == null)
		{
			try
			{
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				sKeys = g.generateKeyPair();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return sKeys;
	}

	/** The buy screen the buy intent opens: the user's answer, given at once. */
	public static class BuyActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			Intent in = getIntent();
			String pkg = in.getStringExtra("packageName");
			String sku = in.getStringExtra("sku");
			Intent out = new Intent();
			PlayBillingStandIn service = sCurrent;
			if (!sPaid || service == null)
			{
				out.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED);
				setResult(RESULT_CANCELED, out);
			}
			else
			{
				try
				{
					String token = UUID.randomUUID().toString();
					JSONObject o = new JSONObject();
					o.put("orderId", "standin." + token);
					o.put("packageName", pkg);
					o.put("productId", sku);
					o.put("purchaseTime", System.currentTimeMillis());
					o.put("purchaseState", 0);
					o.put("developerPayload", in.getStringExtra("developerPayload"));
					o.put("purchaseToken", token);
					String json = o.toString();
					Signature s = Signature.getInstance("SHA1withRSA");
					s.initSign(keys().getPrivate());
					s.update(json.getBytes("UTF-8"));
					String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
					synchronized (service.mOwned)
					{
						service.mOwned.put(token, new String[] { pkg, sku, json, signature });
					}
					out.putExtra("RESPONSE_CODE", RESPONSE_OK);
					out.putExtra("INAPP_PURCHASE_DATA", json);
					out.putExtra("INAPP_DATA_SIGNATURE", signature);
					setResult(RESULT_OK, out);
				}
				catch (Exception e)
				{
					Log.e(TAG, "purchase of " + sku + " failed", e);
					out.putExtra("RESPONSE_CODE", RESPONSE_ERROR);
					setResult(RESULT_OK, out);
				}
			}
			finish();
		}
	}
}
