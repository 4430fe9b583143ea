/* Stand-in for the feelingk LGU in-app billing library's settings: not the vendor's code. */
package com.feelingk.lguiab.vo;

import android.content.Context;

import com.feelingk.lguiab.LguIAPLib;

public class IAPLibSetting
{
	private final String mAppId;
	private final boolean mRealServer;
	private final LguIAPLib.OnClientListener mListener;

	/** realServer: true for the commercial server, false for the test server. */
	public IAPLibSetting(Context context, String appId, String bpIp, String bpPort, boolean realServer, LguIAPLib.OnClientListener listener)
	{
		mAppId = appId;
		mRealServer = realServer;
		mListener = listener;
	}

	public String getAppId()
	{
		return mAppId;
	}

	public boolean isRealServer()
	{
		return mRealServer;
	}

	public LguIAPLib.OnClientListener getClientListener()
	{
		return mListener;
	}
}
