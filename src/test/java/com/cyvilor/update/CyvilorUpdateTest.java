package com.cyvilor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.market.google.GoogleMarket;
import com.cyvilor.stubs.server.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The update system from the app's start, against the UpdateServer stand-in serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CyvilorUpdateTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	UpdateServer server;
	HttpServer relay;
	String data;
	File res;
	List<String> dialogs = new ArrayList<String>();

	@Before
	public void serve() throws Exception {
		// Downloads and the options file live under the app's dataDir, so the checks read from
		// here.
		data = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
		res = new File(data, "download/res");
		// The APK is named after the installed version, so by default no reinstall is offered.
		put("apk/" + RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName + ".apk", "apk 1");
		put("res/base/1/readme.txt", "Elgardus resources");
		put("res/base/1/maps/town.txt", "town map");
		served.newFolder("res/base/1/libs/armeabi");
		Files.copy(new File("target/native/libCyvilorLib.so").toPath(), served.getRoot().toPath().resolve("res/base/1/libs/armeabi/libCyvilorLib.so"));
		// Port 0 takes any free port, and start returns it. All HTTP is then proxied there.
		server = new UpdateServer(served.getRoot(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
	}

	@After
	public void stop() {
		// relay exists only in tests that call damage.
		server.stop();
		if (relay != null)
			relay.stop(0);
		// Cleared so the next test's serve sets its own port, not this test's stopped one.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	void put(String name, String text) {
		try {
			File f = new File(served.getRoot(), name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Puts a relay between the app and the server that passes the first res_download of file through damage. */
	void damage(String file, UnaryOperator<byte[]> damage) throws IOException {
		// Forwards to whatever http.proxyPort holds now, which is the server's port, so damage
		// must run after serve and only once per test.
		InetSocketAddress to = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(System.getProperty("http.proxyPort")));
		// An array so the handler can change it. Only the first matching download is damaged, so a
		// retry gets intact bytes.
		boolean[] done = { false };
		relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.createContext("/", ex -> {
			// Fetches the real bytes by using the server as proxy. The relay always answers 200.
			byte[] b = ((HttpURLConnection) ex.getRequestURI().toURL().openConnection(new Proxy(Proxy.Type.HTTP, to))).getInputStream().readAllBytes();
			// The trailing & keeps a name from matching a longer file name that starts with it.
			if (!done[0] && ex.getRequestURI().toString().contains("res_download.aspx?subject=base&file=" + file + "&")) {
				done[0] = true;
				b = damage.apply(b);
			}
			// The length sent is the damaged length, so the response is consistent and only its
			// content is wrong.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		relay.start();
		// Switched last, so every later request from the app passes through the relay.
		System.setProperty("http.proxyPort", String.valueOf(relay.getAddress().getPort()));
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static int logs(String part) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeFunction"))
			if (item.msg.contains(part))
				n++;
		return n;
	}

	static void space() {
		// 1048576 blocks in total, 524288 free and available. Without this, free space reads 0 and
		// the update stops at its space dialog.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	/** Starts the market screen and runs the looper, drawing the window as the host does and confirming each dialog
	 * (after onDialog) as a user taps, until the update has handed over to CyvilorSystem. */
	Activity start(Consumer<AlertDialog> onDialog) throws Exception {
		Activity activity = Robolectric.buildActivity(GoogleMarket.class).setup().get();
		// The window is drawn into this bitmap every tick, as the host would. The pixels are never
		// checked.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		// At most 600 ticks of 50 ms looper time, which is 30 s. The loop ends as soon as
		// CyvilorSystem.Updater is null, which marks the handover.
		for (int tick = 0; tick < 600 && CyvilorSystem.Updater != null; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			activity.getWindow().getDecorView().draw(canvas);
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is an AlertDialog subclass and needs no tap, so it is skipped and not
			// recorded.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				dialogs.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
				if (onDialog != null)
					onDialog.accept((AlertDialog) d);
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		// A final idle runs whatever the handover posted.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void aCheckDownloadsTheResourcesAndStartsTheGame() throws Exception {
		space();
		Activity activity = start(null);
		assertTrue(dialogs.get(0).startsWith(Messages.getString("CyvilorUpdateView.Notice1")));
		assertEquals("Elgardus resources", read(new File(res, "readme.txt")));
		assertEquals("town map", read(new File(res, "maps/town.txt")));
		assertTrue(new File(res, "cyvilor_update.info").exists());
		// Exactly one result and one handover. A repeated call would fail these counts.
		assertEquals(1, logs("Call UpdateResult(1)"));
		assertEquals(1, logs("engine: nativeSetExternalResourceDirectory(" + res + ")"));
		ViewGroup game = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(game.getChildAt(0) instanceof NativeFunction.RenderEventListener);
	}

	@Test
	public void bSameVersionsDownloadNothingAndANewApkIsReinstalled() throws Exception {
		space();
		start(null);
		// The second start must download nothing, so the count stays where the first start left
		// it.
		int downloads = logs("FileDownloads() Entered");
		start(null);
		assertEquals(downloads, logs("FileDownloads() Entered"));
		assertEquals(1, logs("Call UpdateResult(0)"));

		put("apk/9.0.0.apk", "apk 9");
		Activity activity = start(null);
		// The downloaded APK is saved as <subdomain>_<version>.apk under download/update.
		File apk = new File(data, "download/update/banner_9.0.0.apk");
		assertEquals("apk 9", read(apk));
		assertEquals(1, logs("CertifyApkInstall() Ended(|com.bellevik.elgardus|" + apk + "|)"));
		// Two successes: the first start and this one.
		assertEquals(2, logs("Call UpdateResult(1)"));
		Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cClosedServiceShowsTheDeniedDialogAndExits() throws Exception {
		// A package name and its market link. The denied dialog opens the link and then finishes.
		server.closed = new String[] { "com.example.other", "market://details?id=com.example.other" };
		Activity activity = start(null);
		assertEquals(Messages.getString("CyvilorUpdateView.ServiceDenied"), dialogs.get(0));
		assertEquals(1, logs("Call UpdateResult(-3)"));
		assertEquals(server.closed[1], shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dGzipPacketsAndAZipListingAreUnpacked() throws Exception {
		space();
		server.gzip = true;
		server.zipListing = true;
		start(null);
		assertEquals("Elgardus resources", read(new File(res, "readme.txt")));
		assertEquals("town map", read(new File(res, "maps/town.txt")));
		assertFalse(new File(res, "base.zip").exists());
		assertEquals(1, logs("engine: nativeSetExternalResourceDirectory"));
	}

	@Test
	public void eCdnDownloadFailsOnAnMd5Mismatch() throws Exception {
		space();
		server.cdn = true;
		// Same size, other bytes, after the listing gave its md5.
		start(d -> put("res/base/1/readme.txt", "ELGARDUS RESOURCES"));
		assertEquals("town map", read(new File(res, "maps/town.txt")));
		assertFalse(new File(res, "readme.txt").exists());
		assertEquals(1, logs("(CDN) Hash Failed"));
		// The notice is dialog 0, so the failure is dialog 1.
		assertEquals(Messages.getString("CyvilorUpdateView.FailConnect"), dialogs.get(1));
		assertEquals(1, logs("Call UpdateResult(-1)"));
	}

	@Test
	public void fPackageChoiceIsSavedInTheOptions() throws Exception {
		space();
		ApplicationProperty.UpdateSystem_Subdomain = new String[] { "banner", "beta" };
		ApplicationProperty.UpdateSystem_SubdomainComment = new String[] { "Live", "Beta" };
		ApplicationProperty.UpdateSystem_Service = new String[] { "latest", "test" };
		start(d -> {
			// Only the package-choice dialog has a list. Item 1 picks "beta" and "test".
			if (d.getListView() != null)
				d.getListView().performItemClick(null, 1, 1);
		});
		// Each saved choice is preceded by \4: subdomain beta, then service test.
		assertEquals("\4beta\4test", read(new File(data, "cyvilor_options.inf")));
		start(null);
		assertEquals(2, dialogs.size());	// choice and caution, none on the second start
		// One request per start, and both use the saved choice.
		assertEquals(2, logs("get_subjects.aspx?subdomain=beta&service=test"));
	}

	@Test
	public void gResPathsAndAnswersAreParsed() {
		// Parsing only, so no server or download runs.
		CyvilorUpdate u = new CyvilorUpdate(Robolectric.buildActivity(Activity.class).setup().get(), "d", "", "", 0);
		String dir = data + "/";
		assertEquals(dir + "updateboard.png", u.CertifyResPath(dir + "r00000000n.updateboard.png"));
		assertEquals(dir + "r0000000xn.board.png", u.CertifyResPath(dir + "r0000000xn.board.png"));
		// A double underscore becomes a directory and the directory is created. A single
		// underscore stays.
		assertEquals(dir + "maps/town/a_b.txt", u.CertifyResPath(dir + "maps__town__a_b.txt"));
		assertTrue(new File(dir, "maps/town").isDirectory());
		// The first character is the separator, the trailing one is dropped, and empty fields are
		// kept. Without a leading separator the result is null.
		assertArrayEquals(new String[] { "banner", "1.0.0<3:5>", "" }, u.ParseDivisionString("|banner|1.0.0<3:5>||"));
		assertArrayEquals(new String[] { "a", "b" }, u.ParseDivisionString("/a/b/"));
		assertNull(u.ParseDivisionString("a|b|"));
		// Takes the colon-separated field at the index inside the angle brackets. For
		// x.txt<12:1:md5=ab>, index 0 is 12, 1 is 1 and 2 is md5=ab.
		assertEquals("7", u.ParseUnitParam("base<7>", 0));
		assertEquals("1", u.ParseUnitParam("x.txt<12:1:md5=ab>", 1));
		assertEquals("md5=ab", u.ParseUnitParam("x.txt<12:1:md5=ab>", 2));
	}

	@Test
	public void hCdnApkFailsOnAnMd5Mismatch() throws Exception {
		space();
		server.cdn = true;
		put("apk/9.0.0.apk", "apk 9");
		// Same size, other bytes, after get_subjects gave its hash.
		Activity activity = start(d -> put("apk/9.0.0.apk", "APK 9"));
		assertFalse(new File(data, "download/update/banner_9.0.0.apk").exists());
		assertEquals(1, logs("Call UpdateResult(-1)"));
		// The APK failed its hash, so no install is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void iADownloadCutShortIsFetchedAgain() throws Exception {
		space();
		// Drops the last 4 bytes of the first download only. The refetch gets the whole file.
		damage("readme.txt", b -> Arrays.copyOf(b, b.length - 4));
		start(null);
		assertEquals("Elgardus resources", read(new File(res, "readme.txt")));
		assertEquals(1, logs("Call UpdateResult(1)"));
	}

	@Test
	public void jAFailedGunzipFailsTheUpdateAndTheNextStartEndsIt() throws Exception {
		space();
		server.gzip = true;
		damage("libs__armeabi__libCyvilorLib.so", b -> {
			b[b.length - 1] ^= 1;	// the gzip trailer's size
			return b;
		});
		start(null);
		// The first start fails. The next one fetches again, ends with every file in place and
		// succeeds exactly once.
		assertEquals(1, logs("Call UpdateResult(-1)"));
		start(null);
		assertEquals("town map", read(new File(res, "maps/town.txt")));
		assertEquals("Elgardus resources", read(new File(res, "readme.txt")));
		assertEquals(1, logs("Call UpdateResult(1)"));
	}

	// Runs last (name order): its download thread stays waiting for the check, as the first commit leaves it.
	@Test
	public void zWithoutFreeSpaceTheUpdateStopsAtItsDialog() throws Exception {
		Activity activity = start(null);	// free space unregistered: it reads 0
		assertEquals(Messages.getString("CyvilorUpdateView.NotEnoughSpace") + 1 + Messages.getString("CyvilorUpdateView.Space"), dialogs.get(0));
		assertEquals(1, logs("Call UpdateResult(-5)"));
		// The space check comes before any download starts.
		assertEquals(0, logs("FileDownloads() Entered"));
		assertTrue(activity.isFinishing());
	}
}
