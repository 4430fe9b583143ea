package com.cyvilor.market.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) over Google Play's billing service, bound with
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending. A service
 * that cannot be bound or binds with a null binder means billing is unavailable. The *Async calls
 * run on the next turn of the main looper and answer there. With a public key (base64 X.509 RSA)
 * purchases are checked against their signature; without one the signature and signed data are
 * only kept for the caller.
 */
public class IabHelper
{
	static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	Context mContext;
	String mPublicKey;
	boolean mDebugLog = false;
	/**
	 * The *Async listeners always run on the main thread, whatever thread posted the call.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	IInAppBillingService mService;
	ServiceConnection mServiceConn;

	int mRequestCode;
	/**
	 * This is non-null only while a purchase flow is pending. handleActivityResult takes it and
	 * clears it, so each flow is answered once.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept so the helper holds no Activity. bindService and
		// unbindService use this same context.
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// mServiceConn stays set until dispose, so setup can't bind a second connection, even
		// after a failed bind.
		if (mServiceConn != null)
			throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Binding the billing service.");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// asInterface returns null for a null binder, which is reported as billing
				// unavailable.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null)
				{
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				int response;
				try
				{
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					// mService is cleared on every failed check, so later calls report unavailable
					// and don't use a service that failed setup.
					mService = null;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing."));
					return;
				}
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					mService = null;
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// Until onServiceConnected runs again, every call reports billing unavailable.
				mService = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package makes this an explicit intent, which bindService requires on newer
		// Android versions.
		intent.setPackage("com.android.vending");
		boolean bound;
		try
		{
			// A thrown exception, e.g. SecurityException, is handled like a bind that returned
			// false.
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "Binding the billing service failed: " + e);
			bound = false;
		}
		// On failure the listener hears at once on the calling thread; on success it hears later
		// from onServiceConnected.
		if (!bound)
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public void dispose()
	{
		logDebug("Disposing.");
		if (mServiceConn != null)
		{
			try
			{
				// unbindService throws IllegalArgumentException when the connection isn't bound,
				// as after a failed bind.
				mContext.unbindService(mServiceConn);
			}
			catch (IllegalArgumentException e)
			{
				Log.w(TAG, "Billing service was not bound.");
			}
		}
		// Clearing all three lets startSetup run again and makes a late purchase result go
		// unanswered.
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, String extraData, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		// The listener is called synchronously, with a null purchase, and no flow becomes pending.
		if (mService == null)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
			return;
		}
		try
		{
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// getResponseCode reads a null bundle or a missing code as OK, so the null check on
			// pendingIntent is what catches an empty answer.
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = buyIntentBundle == null ? null : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null)
			{
				// An OK code without a BUY_INTENT is reported as error 6, so it never looks like
				// success.
				listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
						"Unable to buy item " + sku), null);
				return;
			}
			// Both are stored before the flow starts, because its answer arrives only through
			// handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result comes back to the activity's onActivityResult, which must pass it on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while starting purchase flow."), null);
		}
	}

	/** Returns false when the result is not the answer to the pending purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A foreign request code, or a result with no pending flow, is left for the caller to
		// handle.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so a listener that starts a new flow keeps
		// that new flow pending.
		mPurchaseListener = null;

		if (data == null)
		{
			// Null data counts as a user cancel only with RESULT_CANCELED; otherwise it is error
			// 6.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR,
					"Null data in purchase result."), null);
			return true;
		}

		int response = getResponseCode(data.getExtras());
		// Success needs both RESULT_OK and an OK response code; either one alone is not enough.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || signature == null)
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase data or signature missing."), null);
				return true;
			}
			Purchase purchase;
			try
			{
				purchase = new Purchase(purchaseData, signature);
			}
			catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
				return true;
			}
			// On a failed check the parsed purchase is still passed on, alongside the error
			// result.
			if (!verify(purchaseData, signature))
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		else
		{
			// An OK response with an unexpected result code is reported as error 6.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
					"Purchase failed (result " + resultCode + ")."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// The work is posted even when called on the main thread, so the listener never runs
		// inside this call.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				listener.onQueryInventoryFinished(queryPurchases(inv), inv);
			}
		});
	}

	IabResult queryPurchases(Inventory inv)
	{
		if (mService == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		String continueToken = null;
		try
		{
			// The first page is requested with a null token. Each later page uses the token from
			// the previous page, until none is returned.
			do
			{
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				// A null bundle reads as OK in getResponseCode, so it is turned into error 6 here.
				if (owned == null || response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Error refreshing inventory.");
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signatures are paired by index. A page without either list adds nothing
				// but still succeeds.
				for (int i = 0; dataList != null && signatureList != null && i < dataList.size(); i++)
				{
					String purchaseData = dataList.get(i);
					String signature = signatureList.get(i);
					// A purchase that fails the check is left out, and the query still reports
					// success.
					if (!verify(purchaseData, signature))
					{
						Log.w(TAG, "Skipping a purchase whose signature does not verify: " + purchaseData);
						continue;
					}
					// A JSONException here ends the whole query with an error, but purchases
					// already added stay in inv.
					inv.addPurchase(new Purchase(purchaseData, signature));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (!TextUtils.isEmpty(continueToken));
		}
		catch (RemoteException e)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.");
		}
		catch (JSONException e)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, consume(purchase));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed in order, and results.get(i) belongs to purchases.get(i).
				// A failure does not stop the later ones.
				for (Purchase p : purchases)
					results.add(consume(p));
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	IabResult consume(Purchase purchase)
	{
		if (mService == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		String token = purchase.getToken();
		// An empty token fails without calling the service.
		if (TextUtils.isEmpty(token))
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		try
		{
			logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		}
		catch (RemoteException e)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming " + purchase.getSku());
		}
	}

	static int getResponseCode(Bundle b)
	{
		// A bundle without RESPONSE_CODE counts as OK.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		// Any Number type is accepted, not only Integer.
		if (o instanceof Number)
			return ((Number) o).intValue();
		Log.e(TAG, "Unexpected type for response code: " + o.getClass().getName());
		return BILLING_RESPONSE_RESULT_ERROR;
	}

	/** True without a public key; else whether signature is the SHA1withRSA signature of signedData. */
	boolean verify(String signedData, String signature)
	{
		// With no public key, every signature passes.
		if (TextUtils.isEmpty(mPublicKey))
			return true;
		try
		{
			// The key is decoded on every call. A malformed key makes every check fail through the
			// catch below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON exactly as received, so the JSON
			// must not be re-serialized before this check.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any exception, such as bad base64 or a bad key, counts as a failed check.
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}
}
