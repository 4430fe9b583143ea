package com.cyvilor.addressbook.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Service base for GCM: GCMBroadcastReceiver starts it with the host's intents, and each one is
 * handed to the subclass on the worker thread. A REGISTRATION intent carries registration_id,
 * unregistered or error; a RECEIVE intent is a message.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	static final String TAG = "GCMBaseIntentService";

	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String senderId)
	{
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Called for SERVICE_NOT_AVAILABLE; true leaves the id empty so the next GCMInit registers
	 * again, false reports the error through onError.
	 */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		Log.v(TAG, "onHandleIntent " + action);
		if (GCMRegistrar.INTENT_REGISTRATION.equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// registration_id is checked first, so an intent that carries both an id and an error
			// counts as a registration.
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				// The old id is read before it is cleared so that onUnregistered still receives
				// it.
				String oldId = GCMRegistrar.getRegistrationId(context);
				// "" is the value getRegistrationId returns when there is no id, so this counts as
				// not registered.
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else if (error != null)
			{
				// Any error other than SERVICE_NOT_AVAILABLE always reaches onError;
				// SERVICE_NOT_AVAILABLE reaches it only when onRecoverableError returns false.
				if (!ERROR_SERVICE_NOT_AVAILABLE.equals(error) || !onRecoverableError(context, error))
					onError(context, error);
			}
		}
		else if (GCMRegistrar.INTENT_RECEIVE.equals(action))
		{
			onMessage(context, intent);
		}
	}
}
