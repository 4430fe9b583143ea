package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.cyvilor.ui.CyvilorToast;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The services the engine calls on CyvilorSystem, its SystemEventListener. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemServicesTest {

	Activity activity;
	CyvilorSystem system;

	@Before
	public void startGame() throws Exception {
		activity = CyvilorSystemTest.launchGame(true).get();
		// The system under test is the listener the game registered with NativeFunction while
		// starting.
		system = (CyvilorSystem) NativeFunction.systemListener;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String lastEngineCall() {
		java.util.List<String> calls = CyvilorSystemTest.engine();
		// Throws if the engine has logged no call at all.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void deviceSettingsAndStateAreReported() {
		// getBoolean defaults to true here, so reading false proves the setting was written to the
		// same preference launchGame uses.
		system.SetUseHardwareAccelerate(false);
		assertFalse(system.GetUseHardwareAccelrate());
		assertFalse(activity.getSharedPreferences(ApplicationProperty.RegisteryName, 0).getBoolean("UseHardwareAccelerate", true));

		// The level is read from the sticky battery broadcast and passed on unchanged.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
		assertEquals(77, system.GetBatteryLevel());
		system.SetScreenBrightness(0.25f);
		assertEquals(0.25f, system.GetScreenBrightness(), 0);
		system.CallVibration(200);
		assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		assertTrue(system.GetAirplaneModeState());
		assertFalse(system.GetCheckLooting());

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("355000111222333");
		shadowOf(tm).setLine1Number("01012345678");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		assertEquals("355000111222333", system.GetDeviceID());
		assertEquals("01012345678", NativeFunction.GetPhoneNumber());
		assertTrue(system.CanUsePhoneFunctions());
		assertTrue(system.IsEnableDataConnect());
		// The UDID stays the same between calls and is never the literal "UDID".
		assertEquals(system.GetUDID(), system.GetUDID());
		assertFalse("UDID".equals(system.GetUDID()));

		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, system.GetRingerMode());
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		assertTrue(system.IsEnableWifi());
		assertNotNull(system.getLocalIpAddress());

		// 0 requests portrait; each ReverseScreenOrientation toggles between portrait and reverse
		// portrait, so two calls return to the start.
		system.RotateScreenOrientation(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		system.ReverseScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		system.ReverseScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void urlsPackagesAndExit() {
		NativeFunction.RunUri("http://www.example.com/event");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/event", view.getDataString());
		assertTrue(NativeFunction.IsApkInstalled(activity.getPackageName()));
		assertFalse(NativeFunction.IsApkInstalled("com.example.absent"));
		// The uninstall request names this app's own package as "package:" plus its name.
		NativeFunction.UninstallMyself();
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + activity.getPackageName(), delete.getDataString());

		// The exit is posted to the main looper, so the activity is finishing only after idle.
		NativeFunction.OnExitApplication();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void contactsListInTheEnginesFormat() {
		// No contacts give "", not "|"; otherwise every name and number is followed by '|', after
		// a leading '|'.
		AddonTest.contacts();
		assertEquals("", system.GetAddressLists());
		AddonTest.contacts(new String[] { "Kim", "010-1111-2222" }, new String[] { "Lee", "010-3333-4444" });
		assertEquals("|Kim|010-1111-2222|Lee|010-3333-4444|", system.GetAddressLists());
	}

	@Test
	public void smsResultsReachTheEngine() throws Exception {
		// Sending runs on the main looper, so idle comes before reading the sent message;
		// RESULT_OK reports true and any other code false.
		system.SendSMS("01012345678", "hello");
		idle();
		assertEquals("01012345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		CyvilorSystem.SMS_sentPI.send(activity, Activity.RESULT_OK, null);
		idle();
		assertEquals("nativeSMSSendResult(true,01012345678)", lastEngineCall());

		system.SendSMS("01012345678", "again");
		idle();
		CyvilorSystem.SMS_sentPI.send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		idle();
		assertEquals("nativeSMSSendResult(false,01012345678)", lastEngineCall());

		// An empty or null number fails at once with 00000000000 as the number; empty text fails
		// with the number kept.
		system.SendSMS("", "hello");
		idle();
		assertEquals("nativeSMSSendResult(false,00000000000)", lastEngineCall());
		system.SendSMS("01012345678", "");
		idle();
		assertEquals("nativeSMSSendResult(false,01012345678)", lastEngineCall());
		system.SendLMS(null, "long message");
		idle();
		assertEquals("nativeLMSSendResult(false,00000000000)", lastEngineCall());

		// two messages pending: each result reaches the engine once, with its own number
		system.SendSMS("01011112222", "first");
		idle();
		// SMS_sentPI is replaced by the second send, so the first message's intent has to be taken
		// now.
		PendingIntent first = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
		system.SendSMS("01033334444", "second");
		idle();
		ShadowLog.clear();
		// Results arrive in reverse order of sending and each is reported once, with its own
		// number.
		CyvilorSystem.SMS_sentPI.send(activity, Activity.RESULT_OK, null);
		idle();
		first.send(activity, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		idle();
		assertEquals("[nativeSMSSendResult(true,01033334444), nativeSMSSendResult(false,01011112222)]", CyvilorSystemTest.engine().toString());

		// no result in 15 seconds: one failure, and a late result is not reported again
		system.SendSMS("01055556666", "late");
		idle();
		// Polls for up to 300 x 100 ms = 30 s; the log holds two calls since the last clear, so a
		// third call is the timeout failure.
		for (int i = 0; i < 300 && CyvilorSystemTest.engine().size() < 3; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("nativeSMSSendResult(false,01055556666)", lastEngineCall());
		// A result arriving after the timeout must add no fourth call.
		CyvilorSystem.SMS_sentPI.send(activity, Activity.RESULT_OK, null);
		idle();
		assertEquals(3, CyvilorSystemTest.engine().size());
	}

	@Test
	public void runningAppsAreListedAndCleared() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.game", "com.example.game.Main");
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.example.music", "com.example.music.Player");
		service.process = "com.example.music";
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		shadowOf(am).setServices(Arrays.asList(service));
		// Lists the top-activity package of each task, then the process of each service, with '|'
		// before and after every entry.
		assertEquals("|com.example.game|com.example.music|", system.GetRunApplicationPkgNameList("|"));

		// Passing the own package still opens a ProgressDialog.
		system.TaskClearAll(activity.getPackageName());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// the cleaner kills the background app, not the visible one, and stops the background app's service
		ActivityManager.RunningTaskInfo shown = new ActivityManager.RunningTaskInfo();
		shown.topActivity = new ComponentName("com.example.video", "com.example.video.Main");
		ActivityManager.RunningServiceInfo sync = new ActivityManager.RunningServiceInfo();
		sync.service = new ComponentName("com.example.game", "com.example.game.Sync");
		sync.process = "com.example.game";
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("com.example.game", 4001, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager.RunningAppProcessInfo visible = new ActivityManager.RunningAppProcessInfo("com.example.video", 4002, null);
		visible.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
		shadowOf(am).setTasks(Arrays.asList(task, shown));
		shadowOf(am).setServices(Arrays.asList(service, sync));
		shadowOf(am).setProcesses(Arrays.asList(background, visible));
		// Clearing runs off the main thread, so the loop waits up to 200 x 50 ms = 10 s for the
		// dialog to close.
		system.TaskClearAll(activity.getPackageName());
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(progress.isShowing());
		// Only the background process (pid 4001) is killed; the visible one (4002) is spared, and
		// the first service stopped is the background app's.
		assertTrue(ShadowProcess.wasKilled(4001));
		assertFalse(ShadowProcess.wasKilled(4002));
		assertEquals(sync.service, shadowOf(activity).getNextStoppedService().getComponent());
	}

	@Test
	public void httpCallSendsTheParameters() throws Exception {
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(2);
		// Port 0 lets the system choose a free port; the queue holds both requests.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			InputStream body = exchange.getRequestBody();
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body.readAllBytes(), "UTF-8"));
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/score";
			system.HttpCallSend(url, "id=7&score=10", "POST");
			assertEquals("POST /score id=7&score=10", received.poll(10, TimeUnit.SECONDS));
			// GET moves the parameters into the query string and sends an empty body, hence the
			// trailing space.
			system.HttpCallSend(url, "id=7", "GET");
			assertEquals("GET /score?id=7 ", received.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	/** The page's title decides the certification: Success 1, Fail 3, closed 2. */
	@Test
	public void certificationPopupReportsItsThreeResults() {
		String[] titles = { "Success", "Fail", null };
		String[] results = { "1", "3", "2" };
		for (int i = 0; i < titles.length; i++) {
			// Every round opens a new popup and must close it again; a null title stands for the
			// user cancelling the dialog.
			system.CreateCyvilorPopupWebView("http://www.example.com/cert");
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			WebView page = findWebView(dialog.getWindow().getDecorView());
			assertEquals("http://www.example.com/cert", shadowOf(page).getLastLoadedUrl());
			if (titles[i] != null)
				shadowOf(page).getWebChromeClient().onReceivedTitle(page, titles[i]);
			else
				dialog.cancel();
			idle();
			assertFalse(dialog.isShowing());
			assertEquals("nativeCyvilorCerficationResult(" + results[i] + ")", lastEngineCall());
		}
	}

	/** The popup's Close button sits inside the popup, at its top-right corner. */
	@Test
	public void popupCloseButtonIsInsideThePopup() throws Exception {
		com.cyvilor.popup.PopupWebView popup = new com.cyvilor.popup.PopupWebView(activity, 200, 100, null);
		// CreateCloseButton is private, so it is called by reflection with the popup's width of
		// 200.
		java.lang.reflect.Method create = popup.getClass().getDeclaredMethod("CreateCloseButton", int.class);
		create.setAccessible(true);
		create.invoke(popup, 200);
		android.view.ViewGroup content = (android.view.ViewGroup) popup.getContentView();
		content.measure(android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(100, android.view.View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 200, 100);
		android.view.View close = content.getChildAt(content.getChildCount() - 1);
		assertEquals("Close", ((android.widget.Button) close).getText().toString());
		// After layout at 200 x 100 the button spans 160 to 200, a 40-pixel button at the right
		// edge.
		assertEquals(160, close.getLeft());
		assertEquals(200, close.getRight());
	}

	/**
	 * Searches depth-first and returns the first WebView found, or null.
	 */
	static WebView findWebView(android.view.View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView found = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void memoryInfoAndIconToast() {
		// The device reports no fixed amount, so only a non-negative value is checked.
		assertTrue(SystemService.getMemoryInfo(activity).availMem >= 0);
		CyvilorToast toast = CyvilorToast.makeIconToast(activity, "Saved", Toast.LENGTH_SHORT);
		toast.show();
		assertSame(toast, ShadowToast.getLatestToast());
		// makeIconToast hands back the same instance and changes its duration, so a second call
		// alters the toast already shown.
		assertSame(toast, CyvilorToast.makeIconToast(activity, "Again", Toast.LENGTH_LONG));
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
	}
}
