/*
 * An Activity with no layout that cancels notification id 7979 as soon as it is created and then
 * finishes itself.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

public class NotificationConfirm extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		NotificationManager NotiManager;
		NotiManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		if (NotiManager != null)
		{
			// Cancelling an id that is not currently showing has no effect.
			NotiManager.cancel(7979); 
		}
		finish();
	}

}
