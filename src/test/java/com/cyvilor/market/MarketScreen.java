package com.cyvilor.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.activity.LauncherActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the market screen as LauncherActivity does, with the game (engine stand-in loaded), and reads the engine's calls. */
public class MarketScreen {

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(ApplicationProperty.eMarketType type) throws Exception {
		// These static flags carry over between tests in one JVM, so each start sets all three
		// before LauncherActivity is built and read.
		ApplicationProperty.MarketType = type;
		ApplicationProperty.bForceDoNotRunUpdate = true;
		ApplicationProperty.bForceUseIncludeLibaray = true;
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher starts the market screen for a result. Its intent names the class to build
		// and is passed on, so the screen gets the same extras.
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		T market = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		idle();
		return market;
	}

	public static void idle() {
		// Runs the main-looper tasks that are already due. Delayed callbacks stay queued until a
		// later idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine calls whose name starts with the given one, as "name(args)". */
	public static List<String> engine(String name) {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeFunction"))
			if (item.msg.startsWith("engine: " + name))
				calls.add(item.msg.substring(8));
		return calls;
	}
}
