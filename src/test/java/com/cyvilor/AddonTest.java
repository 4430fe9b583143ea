package com.cyvilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cyvilor.activity.LauncherActivity;
import com.cyvilor.addressbook.Cyvilor;
import com.cyvilor.market.google.GoogleMarket;
import com.cyvilor.stubs.server.AddressBookServer;
import com.cyvilor.stubs.server.PushServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class AddonTest {

	static final String GAME = "elgardus-addressbook-0001";
	/**
	 * The field is static so the provider instance that Robolectric creates can read the rows set
	 * by contacts().
	 */
	static String[][] phones;
	AddressBookServer book = new AddressBookServer(AddressBookServer.DEFAULT_PORT);
	PushServer push = new PushServer(PushServer.DEFAULT_PORT);
	Application app;

	/** The phone's contacts (content://com.android.contacts): the owner's profile and numbered entries. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			// A profile query gets one row, the owner's name. Every other query gets the phones
			// rows, which must match the requested columns.
			if (uri.getPath().startsWith("/profile"))
				c.addRow(new Object[] { "Mina Kim" });
			else
				for (String[] row : phones)
					c.addRow(row);
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static void contacts(String[]... rows) {
		phones = rows;
		// A test that never calls contacts() runs with no contacts provider registered.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	@Before
	public void setUp() throws Exception {
		book.start();
		push.start();
		app = RuntimeEnvironment.getApplication();
		// The permission lets the line number be read. The expected reports show 010-1234-5678 as
		// 01012345678.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-1234-5678");
		// Addon.Me is cleared so that nothing from an earlier test carries over.
		Addon.Me = null;
	}

	@After
	public void tearDown() throws Exception {
		book.stop();
		push.stop();
	}

	/** Starts the game as the launcher does, with the engine library from java.library.path. */
	public static void start() {
		ApplicationProperty.bForceDoNotRunUpdate = true;
		ApplicationProperty.bForceUseIncludeLibaray = true;
		// GoogleMarket gets the launcher's next started intent, as it would when launched for
		// real.
		Intent next = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(GoogleMarket.class, next).setup();
	}

	/** Runs the main looper until the check holds (background threads do the work). */
	public static void await(BooleanSupplier check) throws InterruptedException {
		// This polls for up to 200 rounds of 50 ms, about 10 s, before the assertion fails.
		for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
			// idle runs what background threads posted to the main looper, so their callbacks are
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(check.getAsBoolean());
	}

	/** The engine stand-in's first report of the call since the log was cleared. */
	public static String engine(String call) throws InterruptedException {
		// This returns the first match, so tests clear ShadowLog before waiting for a second
		// report of the same call.
		await(() -> first(call) != null);
		return first(call);
	}

	static String first(String call) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeFunction"))
			if (item.msg.startsWith("engine: " + call))
				return item.msg;
		return null;
	}

	@Test
	public void syncReportsMyDataUnderAStableCode() throws Exception {
		contacts();
		start();
		assertEquals("engine: nativeInitComplete(true,01012345678:Mina Kim:true:false)", engine("nativeInitComplete"));
		String code = Cyvilor.CyvilorCode();
		AddressBookServer.User me = book.getUser(code);
		assertEquals("01012345678", me.phoneNumber);
		assertEquals("Mina Kim", me.name);
		assertTrue(me.games.contains(GAME));
		// The log is cleared so the second start's nativeInitComplete is not matched by the first.
		ShadowLog.clear();
		start();
		engine("nativeInitComplete");
		// A restart must report the same code.
		assertEquals(code, Cyvilor.CyvilorCode());
	}

	@Test
	public void pushBlockIsKeptAndSyncMeSendsIt() throws Exception {
		contacts();
		start();
		engine("nativeInitComplete");
		Addon.SetPushBlock(true);
		assertEquals("engine: nativeSetPushBlockResult(true)", engine("nativeSetPushBlockResult"));
		AddressBookServer.User me = book.getUser(Cyvilor.CyvilorCode());
		assertTrue(me.blockPush);
		// The server flag is reset, so the true in SyncMe's report must come from the value kept
		// locally.
		me.blockPush = false;
		ShadowLog.clear();
		Addon.SyncMe();
		assertEquals("engine: nativeInitComplete(true,01012345678:Mina Kim:true:true)", engine("nativeInitComplete"));
	}

	@Test
	public void gameInfoIsStored() throws Exception {
		start();
		Addon.SyncGameInfo(new byte[] { 7, 8, 9 });
		assertEquals("engine: nativeGameInfoResult(true)", engine("nativeGameInfoResult"));
		assertArrayEquals(new byte[] { 7, 8, 9 }, book.getUser(Cyvilor.CyvilorCode()).gameInfo.get(GAME));
	}

	@Test
	public void addressListMarksTheGamesUsers() throws Exception {
		book.addUser("joon", "01055556666", "Joon", GAME);
		book.addUser("sora", "01077778888", "Sora", "another-game");
		// Joon appears twice with numbers written differently; the expected count of 2 shows the
		// duplicate collapses into one entry.
		contacts(new String[] { "Joon", "010-5555-6666" }, new String[] { "Sora", "010 7777 8888" }, new String[] { "Joon again", "01055556666" });
		start();
		Addon.SyncAddress();
		assertEquals("engine: nativeAddressListResult(true,2,[01055556666:Joon:true:false,01077778888:Sora:false:false])",
				engine("nativeAddressListResult"));
		assertEquals("Sora", book.getUser(Cyvilor.CyvilorCode()).friends.get("01077778888"));
	}

	@Test
	public void serverErrorsAndMissingOrEmptyContacts() throws Exception {
		book.setServerCheck(true);
		start();
		// With no contacts provider, the reported name is Build.MODEL.
		assertEquals("engine: nativeInitComplete(false,01012345678:" + Build.MODEL + ":false:false)", engine("nativeInitComplete"));
		Addon.SyncGameInfo(new byte[] { 1 });
		assertEquals("engine: nativeGameInfoResult(false)", engine("nativeGameInfoResult"));
		Addon.SyncAddress();
		assertEquals("engine: nativeAddressListResult(false,0,[])", engine("nativeAddressListResult"));
		ShadowLog.clear();
		// An empty contacts list reports success with a count of 0.
		contacts();
		Addon.SyncAddress();
		assertEquals("engine: nativeAddressListResult(true,0,[])", engine("nativeAddressListResult"));
	}

	@Test
	public void smsAndLmsReportTheirSentResults() throws Exception {
		start();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Addon.SendSMS("01055556666", "Come play");
		await(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("Come play", sms.getLastSentTextMessageParams().getText());
		// The test fires the sent intent itself, and the result is reported only after that.
		sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
		assertEquals("engine: nativeSMSResult(true,01055556666)", engine("nativeSMSResult"));

		ShadowLog.clear();
		// The 100-character text is sent in two parts. One failed part makes the whole result
		// false.
		Cyvilor.SyncSendLMS("01077778888", new String(new char[100]).replace('\0', 'x'));
		await(() -> sms.getLastSentMultipartTextMessageParams() != null);
		List<PendingIntent> sent = sms.getLastSentMultipartTextMessageParams().getSentIntents();
		assertEquals(2, sent.size());
		sent.get(0).send(app, Activity.RESULT_OK, null);
		sent.get(1).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		assertEquals("engine: nativeSMSResult(false,01077778888)", engine("nativeSMSResult"));
	}

	@Test
	public void pushGoesToTheFriendsPushIdAndFailsWithoutOne() throws Exception {
		book.addUser("joon", "01055556666", "Joon", GAME).pushIds.put(GAME, "apns-joon");
		contacts();
		start();
		Addon.SendPush("01055556666", "Come play");
		assertEquals("engine: nativePushResult(true,01055556666)", engine("nativePushResult"));
		Map<String, String> sent = push.getMessages().get(0);
		assertEquals("[apns-joon, Come play, Mina Kim, iOS]",
				Arrays.asList(sent.get("PushID"), sent.get("Msg"), sent.get("Title"), sent.get("Platform")).toString());
		ShadowLog.clear();
		// A number that belongs to no user fails.
		Addon.SendPush("01000000000", "Hello");
		assertEquals("engine: nativePushResult(false,01000000000)", engine("nativePushResult"));
	}

	@Test
	public void addonCallsBeforeSyncLogNotReady() {
		Addon.SyncMe();
		Addon.SyncGameInfo(new byte[0]);
		Addon.SyncAddress();
		Addon.SendSMS("01055556666", "m");
		Addon.SendPush("01055556666", "m");
		Addon.SetPushBlock(true);
		// Each of the six calls logs this exactly once, and none reaches the engine.
		assertEquals(6, ShadowLog.getLogsForTag("Addon").stream().filter(l -> l.msg.equals("Addon is not ready")).count());
		assertTrue(ShadowLog.getLogsForTag("NativeFunction").isEmpty());
	}
}
