package com.cyvilor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvilor.activity.LauncherActivity;
import com.cyvilor.stubs.server.AddressBookServer;
import com.cyvilor.stubs.server.PushServer;
import com.cyvilor.stubs.server.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: runs the app the way a user starts it, with Robolectric as the host. It launches
 * LauncherActivity, starts the activity it asks for, keeps the main looper running for a few
 * seconds (drawing the window as the host would, and confirming a dialog as a user taps), then
 * prints what the screen shows and saves a screenshot to target/start.png.
 * Run it with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AddressBookServer book = new AddressBookServer(AddressBookServer.DEFAULT_PORT);
		PushServer push = new PushServer(PushServer.DEFAULT_PORT);
		// Both servers run on their default ports for the whole run and are stopped at the end.
		book.start();
		push.start();
		// The update server serves target/update-server: an APK named after this version (nothing to
		// reinstall), two text files and the engine library under res/<subject>/<version>/.
		File served = new File("target/update-server");
		// The APK is named after the installed versionName, so the check finds nothing newer to
		// reinstall.
		String version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		put(new File(served, "apk/" + version + ".apk"), "apk".getBytes());
		put(new File(served, "res/base/1/readme.txt"), "Elgardus resources".getBytes());
		put(new File(served, "res/base/1/maps/town.txt"), "town map".getBytes());
		// This needs the native build at target/native. If the file is missing, the read throws
		// and the run stops.
		put(new File(served, "res/base/1/libs/armeabi/libCyvilorLib.so"), Files.readAllBytes(new File("target/native/libCyvilorLib.so").toPath()));
		// Port 0 takes any free port. start returns the one that was bound.
		UpdateServer update = new UpdateServer(served, 0);
		// Every HTTP request goes through the update server as proxy, whatever host the app names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(update.start()));
		// 1 << 20 = 1048576 blocks in total, with 524288 free and 524288 available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);	// free space reads 0 unless registered
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		System.out.println("LauncherActivity starts " + next.getComponent().getClassName());

		@SuppressWarnings("unchecked")
		Class<? extends Activity> clz = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(clz, next).setup().get();

		View root = activity.getWindow().getDecorView();
		Bitmap screen = null;
		// 100 ticks of 100 ms looper time and 50 ms real sleep each. That is about 10 s of app
		// time and 5 s of wall time, which gives background threads time to progress.
		for (int tick = 0; tick < 100; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			// Keeps the latest frame for the screenshot. The loop always runs, so screen is
			// non-null afterwards.
			screen = draw(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing AlertDialog is confirmed, by clicking its positive button as a user
			// would.
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				System.out.println("dialog: " + text(dialog.findViewById(android.R.id.message)) + " -> OK");
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}

		System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		print(root, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + text(dialog.findViewById(android.R.id.message)));

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeFunction"))
			if (item.msg.contains("UpdateResult") || item.msg.startsWith("engine: nativeSetExternalResource"))
				System.out.println("log: " + item.msg);

		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		book.stop();
		push.stop();
		update.stop();
		// The proxy properties are JVM-wide. Clearing them keeps later code from being sent to a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void put(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	static Bitmap draw(View root) {
		int w = root.getResources().getDisplayMetrics().widthPixels;
		int h = root.getResources().getDisplayMetrics().heightPixels;
		// EXACTLY specs force the root to the full display size, so the frame matches the screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	static String text(View v) {
		// Gives "" for null or a non-TextView, so printing never fails on a missing message view.
		return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
	}

	static void print(View v, String indent) {
		System.out.println(indent + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight()
				+ (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (v instanceof TextView ? " \"" + text(v) + "\"" : ""));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
