package com.cyvilor.update;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationConfirmTest {

	@Test
	public void confirmClearsTheUpdateNotificationOnly() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notifications are posted: 7979, which the test expects NotificationConfirm to
		// cancel, and 1, which must survive it.
		nm.notify(7979, new Notification());
		nm.notify(1, new Notification());
		// setup() runs the activity through onCreate, onStart and onResume, so it must clear and
		// finish with no user input.
		Activity confirm = Robolectric.buildActivity(NotificationConfirm.class).setup().get();
		assertNull(shadowOf(nm).getNotification(7979));
		assertNotNull(shadowOf(nm).getNotification(1));
		assertTrue(confirm.isFinishing());
	}
}
