package com.cyvilor.addressbook.push;

import static com.cyvilor.AddonTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.cyvilor.Addon;
import com.cyvilor.AddonTest;
import com.cyvilor.activity.LauncherActivity;
import com.cyvilor.addressbook.Cyvilor;
import com.cyvilor.stubs.server.AddressBookServer;
import com.cyvilor.stubs.server.PushServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static final String PKG = "com.bellevik.elgardus";
	static final String REG_ID = "APA91-elgardus-device-1";
	Application app;
	NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// TestMode is static and one test sets it to ALERT, so each test starts with it cleared.
		LocalNotification.TestMode = null;
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.android.launcher";
		home.activityInfo.name = "com.android.launcher.Home";
		// Registers the launcher as the home activity, so front("com.android.launcher") counts as
		// the home screen.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		// Gives the default notification sound 500 ms of media with no preparation delay, so an
		// alert can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The activity on top of the running task, as the device reports it. */
	void front(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		// setTasks replaces the task list with one task whose top activity belongs to packageName.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** The GCM host's broadcast to this app, then the service the receiver starts, run as the system runs it. */
	void deliver(Intent hostIntent) {
		// Cleared so getNextStartedService returns the service started by this broadcast.
		shadowOf(app).clearStartedServices();
		// The category and package aim the broadcast at this app's receiver, as the GCM host does.
		app.sendBroadcast(hostIntent.addCategory(PKG).setPackage(PKG));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Runs the service's work on the test thread rather than a worker thread.
		Robolectric.buildIntentService(CyvilorGCMIntentService.class, started).create().handleIntent();
		// Idles again for main-thread work posted by the service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent message(String flag, String msg) {
		// Flag picks the kind: "0" opens the game, "1" a URL, "2" the market, "4" a banner image.
		// The notification id equals the flag.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Flag", flag).putExtra("Msg", msg);
	}

	int layout() {
		return app.getResources().getIdentifier("custom_notification_layout", "layout", PKG);
	}

	static AlertActivity alert(Intent intent) {
		// setup() runs create, start and resume, so the alert dialog is already shown.
		return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationKeepsTheIdAndRegistersIt() throws Exception {
		AddressBookServer book = new AddressBookServer(AddressBookServer.DEFAULT_PORT);
		PushServer push = new PushServer(PushServer.DEFAULT_PORT);
		book.start();
		push.start();
		try {
			PackageInfo gsf = new PackageInfo();
			gsf.packageName = "com.google.android.gsf";
			shadowOf(app.getPackageManager()).installPackage(gsf);
			AddonTest.start();
			Intent register = shadowOf(app).getNextStartedService();
			assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
			assertEquals(gsf.packageName, register.getPackage());
			// Before the REGISTRATION broadcast the id is an empty string, not null.
			assertEquals("", Cyvilor.GetPushId());

			deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", REG_ID));
			assertEquals(REG_ID, Cyvilor.GetPushId());
			// The id reaches the servers asynchronously, so the test waits for it.
			await(() -> push.getRegistrations().size() == 1);
			Map<String, String> reg = push.getRegistrations().get(0);
			assertEquals(Arrays.asList(REG_ID, "elgardus-addressbook-0001", PKG, Cyvilor.CyvilorCode()),
					Arrays.asList(reg.get("PushID"), reg.get("GameID"), reg.get("AppID"), reg.get("MacAddr")));
			Map<String, String> pushIds = book.getUser(Cyvilor.CyvilorCode()).pushIds;
			await(() -> REG_ID.equals(pushIds.get("elgardus-addressbook-0001")));
			// Clearing first proves SyncPushIdRegistOnly sends the stored id again.
			pushIds.clear();
			Addon.SyncPushIdRegistOnly();
			await(() -> REG_ID.equals(pushIds.get("elgardus-addressbook-0001")));
		} finally {
			book.stop();
			push.stop();
		}
	}

	@Test
	public void runAppMessageOnTheHomeScreenIsAnAlertWhoseOkStartsTheGame() {
		front("com.android.launcher");
		deliver(message("0", "Your crops are ready").putExtra("Title", "Elgardus news"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Elgardus news: Your crops are ready", intent.getStringExtra("titleName") + ": " + intent.getStringExtra("pushMsg"));
		AlertActivity alert = alert(intent);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(LauncherActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alert.isFinishing());

		// A notification sound that fails to load must not stop OK from finishing the alert.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new IOException("no sound"));
		alert = alert(intent);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(alert.isFinishing());
	}

	@Test
	public void marketMessageOnTheHomeScreenIsAnAlertWhoseOkOpensTheUrlAndCancelCloses() {
		front("com.android.launcher");
		deliver(message("2", "Update out").putExtra("URL", "market://details?id=" + PKG));
		Intent intent = shadowOf(app).getNextStartedActivity();
		AlertActivity alert = alert(intent);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=" + PKG), shadowOf(alert).getNextStartedActivity().getData());
		alert = alert(intent);
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancel starts nothing and only finishes the alert.
		assertNull(shadowOf(alert).getNextStartedActivity());
		assertTrue(alert.isFinishing());

		// A market message without a URL: OK starts nothing but still finishes.
		deliver(message("2", "Update out"));
		alert = alert(shadowOf(app).getNextStartedActivity());
		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(alert).getNextStartedActivity());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void urlMessageInTheGameIsANotificationOpeningTheUrl() {
		front(PKG);
		deliver(message("1", "New event").putExtra("URL", "http://www.example.com/event"));
		// With the game in front, a message posts notification id 1 and starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals(layout(), n.contentView.getLayoutId());
		assertEquals(Uri.parse("http://www.example.com/event"), shadowOf(n.contentIntent).getSavedIntent().getData());

		// Cleared so getNotification(1) returns the one for the next message.
		notifications.cancelAll();
		deliver(message("1", "Later event"));
		// With no URL extra, the notification's intent carries no data.
		assertNull(shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getData());
	}

	@Test
	public void bannerShowsItsImageAndNothingWithoutItAndTheAlertItsIconOnceUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The 6-pixel width identifies the served image when it is read back.
		ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		CountDownLatch up = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/banner.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		images.createContext("/icon.png", ex -> {
			try {
				// Served only once the alert is up: a fetch that holds up its onCreate gets no icon.
				ex.sendResponseHeaders(up.await(2, TimeUnit.SECONDS) ? 200 : 503, png.size());
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		images.start();
		String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/banner.png";
		alert(new Intent().putExtra("pushMsg", "Sale").putExtra("URLIcon", url.replace("banner", "icon")));
		// Counted down only after alert() returns, so the icon is served only after onCreate.
		up.countDown();
		ImageView icon = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.icon);
		await(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 6);
		front(PKG);
		deliver(message("4", "Sale").putExtra("URLIcon", url));
		// Stopping the server makes the next banner fetch fail, and then no notification is
		// posted.
		images.stop(0);
		Notification n = shadowOf(notifications).getNotification(4);
		ImageView banner = n.contentView.apply(app, null).findViewById(app.getResources().getIdentifier("noti_banner", "id", PKG));
		assertEquals(6, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		notifications.cancelAll();
		deliver(message("4", "Sale").putExtra("URLIcon", url));
		assertNull(shadowOf(notifications).getNotification(4));
	}

	@Test
	public void localNotificationAlarmPostsTheNotificationOrAlertAndCancelRemovesIt() throws Exception {
		AddonTest.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The later start with the same id 7 must replace the alarm: the earliest alarm moves more
		// than 30 000 ms later, which could not happen if both stayed.
		Cyvilor.StartLocalNotification(7, 60, "Crops ready");
		await(() -> alarms.peekNextScheduledAlarm() != null);
		long first = alarms.peekNextScheduledAlarm().triggerAtTime;
		Cyvilor.StartLocalNotification(7, 120, "Harvest now");
		await(() -> alarms.peekNextScheduledAlarm().triggerAtTime > first + 30000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

		front(PKG);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// A local notification uses id -1.
		assertEquals(layout(), shadowOf(notifications).getNotification(-1).contentView.getLayoutId());
		// ALERT forces the alert even though the game is in front.
		LocalNotification.TestMode = LocalNotification.ETestMode.ALERT;
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harvest now", shadowOf(app).getNextStartedActivity().getStringExtra("pushMsg"));

		Cyvilor.CancelLocalNotification(7);
		await(() -> alarms.getScheduledAlarms().isEmpty());
	}
}
