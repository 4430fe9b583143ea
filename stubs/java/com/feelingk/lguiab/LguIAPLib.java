/* Stand-in for the feelingk LGU in-app billing library's activity base: not the vendor's code.
   It keeps, for the life of the activity, how many of each product were bought through it and
   answers through the listener of the setting given to LguIAPLibInit, at once. A purchase is cancelled by the user
   unless a test has called setPaid(true). The store knows no product names (names are the ids)
   and sells no periods (an item right runs to the day it is asked for). */
package com.feelingk.lguiab;

import android.app.Activity;
import android.util.Log;

import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LguIAPLib extends Activity
{
	private static final String TAG = "LguIAPLib";
	public static final int ERROR_NO_APP_ID = 1;
	public static final int ERROR_NOT_PURCHASED = 2;

	public interface OnClientListener
	{
		boolean lguIABonItemQueryComplete();
		void lguIABonItemPurchaseComplete();
		void lguIABonError(int resultCode, int status);
		void lguIABonItemUseQuery(UseItemInfo item);
		void lguIABonItemAuthInfo(ProductItemInfo item);
		void lguIABonDlgPurchaseCancel();
		void lguIABonDlgClick();
	}

	private static boolean sPaid = false;
	private final Map<String, Integer> mOwned = new HashMap<String, Integer>();

	private IAPLibSetting mSetting;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	protected void LguIAPLibInit(IAPLibSetting setting)
	{
		Log.i(TAG, "LguIAPLibInit appId=" + setting.getAppId() + " realServer=" + setting.isRealServer());
		mSetting = setting;
	}

	protected void lguIABpopPurchaseDlg(Activity activity, String appId, String pid, String bpUri, String bpData, IAPLibSetting setting)
	{
		OnClientListener l = setting == null ? null : setting.getClientListener();
		if (l == null)
		{
			Log.e(TAG, "no setting for the purchase of " + pid);
			return;
		}
		Log.i(TAG, "purchase " + pid + " appId=" + appId + " paid=" + sPaid);
		if (appId == null)
		{
			l.lguIABonError(ERROR_NO_APP_ID, 0);
			return;
		}
		if (!l.lguIABonItemQueryComplete())
			return;
		if (!sPaid)
		{
			l.lguIABonDlgPurchaseCancel();
			return;
		}
		synchronized (mOwned)
		{
			mOwned.put(pid, count(pid) + 1);
		}
		l.lguIABonItemPurchaseComplete();
	}

	protected void lguIABsendItemAuth(String pid)
	{
		if (mSetting == null)
			return;
		int n = count(pid);
		if (n == 0)
			mSetting.getClientListener().lguIABonError(ERROR_NOT_PURCHASED, 0);
		else
			mSetting.getClientListener().lguIABonItemAuthInfo(new ProductItemInfo(pid, pid, new SimpleDateFormat("yyyyMMdd").format(new Date())));
	}

	protected void lguIABsendItemUse(String pid, String appId)
	{
		if (mSetting == null)
			return;
		int n = count(pid);
		if (n == 0)
		{
			mSetting.getClientListener().lguIABonError(ERROR_NOT_PURCHASED, 0);
			return;
		}
		synchronized (mOwned)
		{
			if (n == 1)
				mOwned.remove(pid);
			else
				mOwned.put(pid, n - 1);
		}
		mSetting.getClientListener().lguIABonItemUseQuery(new UseItemInfo(pid, pid, n - 1));
	}

	private int count(String pid)
	{
		synchronized (mOwned)
		{
			Integer n = mOwned.get(pid);
			return n == null ? 0 : n;
		}
	}
}
