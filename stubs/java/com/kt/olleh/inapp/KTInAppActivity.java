/* Stand-in for the KT olleh in-app billing library's activity base: not the vendor's code.
   It answers through the listener given to init, at once. A purchase fails as cancelled unless a
   test has called setPaid(true); a paid one gets a new transaction id and is kept for the life of the
   activity, and getDIAllList lists the digital items (DI) sold here for the app. The store knows no titles:
   an item's title is its paycode. */
package com.kt.olleh.inapp;

import android.app.Activity;
import android.util.Log;

import com.kt.olleh.inapp.net.ResDIList;
import com.kt.olleh.inapp.net.ResDIListRecord;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class KTInAppActivity extends Activity
{
	private static final String TAG = "KTInAppActivity";
	public static final String ERROR_NO_APP_ID = "NO_APP_ID";
	public static final String ERROR_CANCELED = "CANCELED";

	private static boolean sPaid = false;
	private final Set<String> mSold = new LinkedHashSet<String>();

	private OnInAppListener mListener;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	public void init(OnInAppListener listener)
	{
		mListener = listener;
	}

	public void purchase(String appId, String payCode)
	{
		if (mListener == null)
		{
			Log.e(TAG, "init was not called");
			return;
		}
		Log.i(TAG, "purchase " + payCode + " appId=" + appId + " paid=" + sPaid);
		if (appId == null)
		{
			mListener.OnError(ERROR_NO_APP_ID, "no application id");
			return;
		}
		if (!sPaid)
		{
			mListener.OnError(ERROR_CANCELED, "purchase cancelled");
			return;
		}
		synchronized (mSold)
		{
			mSold.add(appId + "/" + payCode);
		}
		mListener.OnResultPurchase(UUID.randomUUID().toString(), payCode, payCode);
	}

	public void getDIAllList(String appId)
	{
		if (mListener == null)
			return;
		Vector<ResDIListRecord> record = new Vector<ResDIListRecord>();
		synchronized (mSold)
		{
			for (String s : mSold)
			{
				if (s.startsWith(appId + "/"))
				{
					String payCode = s.substring(appId.length() + 1);
					record.add(new ResDIListRecord(payCode, payCode));
				}
			}
		}
		mListener.OnResultAPI("getAllDiList", new ResDIList(record));
	}
}
