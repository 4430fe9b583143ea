package com.cyvilor.addressbook.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the GCM host's REGISTRATION and RECEIVE broadcasts and starts CyvilorGCMIntentService
 * with the same intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	static final String TAG = "GCMBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v(TAG, "onReceive " + intent.getAction());
		// setClass makes the intent explicit, so the service gets the host's action and extras
		// unchanged.
		intent.setClass(context, CyvilorGCMIntentService.class);
		context.startService(intent);
	}
}
