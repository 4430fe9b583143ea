package com.cyvilor.market.skt;

import android.app.Activity;
import android.util.Log;

import com.skt.iap.StorePayment;

/**
 * SKT store in-app purchase for one application id: asks the store's payment service and reports
 * each result on the UI thread through Event. Without an application id, or after onExit, every
 * request fails.
 */
public class InAppPurchase
{
	static final String TAG = "InAppPurchase";

	public interface Event
	{
		void onPurchaseResult(boolean bSucceed, String txid, String signdata);
	}

	Activity mActivity;
	Event mEvent;
	StorePayment mStore;

	public InAppPurchase(String appId, Activity activity, Event event)
	{
		mActivity = activity;
		mEvent = event;
		// A null appId leaves mStore null, so every RequestPurchase reports failure.
		if (appId != null)
			mStore = new StorePayment(activity, appId);
		else
			Log.e(TAG, "No application id: purchases will fail.");
	}

	public void RequestPurchase(String paycode, String tid)
	{
		Log.d(TAG, "RequestPurchase " + paycode + " tid=" + tid);
		if (mStore == null)
		{
			// Failure is reported through report too, so the listener always hears on the UI
			// thread.
			report(false, null, null);
			return;
		}
		mStore.requestPurchase(paycode, tid, new StorePayment.Callback()
		{
			public void onResult(int code, String txid, String signdata)
			{
				Log.d(TAG, "Purchase result " + code + " txid=" + txid);
				// Only RESULT_OK counts as success; txid and signdata are passed on as the store
				// gave them.
				report(code == StorePayment.RESULT_OK, txid, signdata);
			}
		});
	}

	void report(final boolean ok, final String txid, final String signdata)
	{
		// runOnUiThread runs the task at once when already on the UI thread, and posts it
		// otherwise.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEvent.onPurchaseResult(ok, txid, signdata);
			}
		});
	}

	public void onExit()
	{
		if (mStore != null)
		{
			mStore.close();
			// mStore is cleared after closing, so later requests fail rather than use a closed
			// store.
			mStore = null;
		}
	}
}
