/* Stand-in for the feelingk IAP library's activity base (SKT T store in-app billing): not the
   vendor's code. It keeps, for the life of the activity, how many of each product were bought
   through it and answers
   through the ClientListener given to IAPLibInit, at once. A purchase is cancelled by the user
   unless a test has called setPaid(true). The store knows no product names (names are the ids) and sells no periods (an item right
   runs to the day it is asked for). */
package com.feelingk.iap;

import android.app.Activity;
import android.util.Log;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IAPActivity extends Activity
{
	private static final String TAG = "IAPActivity";
	public static final int ERROR_NOT_PURCHASED = 1;

	private static boolean sPaid = false;
	private final Map<String, Integer> mOwned = new HashMap<String, Integer>();

	private IAPLibSetting mSetting;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	protected void IAPLibInit(IAPLibSetting setting)
	{
		Log.i(TAG, "IAPLibInit appId=" + setting.AppID + " bp=" + setting.BP_IP + ":" + setting.BP_Port);
		mSetting = setting;
	}

	private IAPLib.OnClientListener listener()
	{
		if (mSetting == null || mSetting.ClientListener == null)
		{
			Log.e(TAG, "IAPLibInit was not called");
			return null;
		}
		return mSetting.ClientListener;
	}

	protected void popPurchaseDlg(String productId, String productName, String tid, String bpInfo)
	{
		IAPLib.OnClientListener l = listener();
		if (l == null)
			return;
		Log.i(TAG, "purchase " + productId + " tid=" + tid + " paid=" + sPaid);
		if (!Boolean.TRUE.equals(l.onItemQueryComplete()))
			return;
		if (!sPaid)
		{
			l.onDlgPurchaseCancel();
			return;
		}
		synchronized (mOwned)
		{
			mOwned.put(productId, count(productId) + 1);
		}
		l.onItemPurchaseComplete();
	}

	protected void sendItemAuth(String productId)
	{
		IAPLib.OnClientListener l = listener();
		if (l == null)
			return;
		int n = count(productId);
		if (n == 0)
			l.onError(ERROR_NOT_PURCHASED, 0);
		else
			l.onItemAuthInfo(new ItemAuthInfo(n, new SimpleDateFormat("yyyyMMdd").format(new Date()).getBytes(), null));
	}

	protected void sendItemWholeAuth()
	{
		IAPLib.OnClientListener l = listener();
		if (l == null)
			return;
		synchronized (mOwned)
		{
			ItemAuth[] items = new ItemAuth[mOwned.size()];
			int i = 0;
			for (String id : mOwned.keySet())
				items[i++] = new ItemAuth(id, id);
			l.onWholeQuery(items);
		}
	}

	protected void sendItemUse(String productId)
	{
		IAPLib.OnClientListener l = listener();
		if (l == null)
			return;
		int n = count(productId);
		if (n == 0)
		{
			l.onError(ERROR_NOT_PURCHASED, 0);
			return;
		}
		synchronized (mOwned)
		{
			if (n == 1)
				mOwned.remove(productId);
			else
				mOwned.put(productId, n - 1);
		}
		l.onItemUseQuery(new ItemUse(productId, productId, n - 1));
	}

	private int count(String productId)
	{
		synchronized (mOwned)
		{
			Integer n = mOwned.get(productId);
			return n == null ? 0 : n;
		}
	}
}
