package com.cyvilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bellevik.elgardus.R;
import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorGraphic;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.market.google.GoogleMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	/**
	 * The launcher starts its next activity for result; the intent names the target class.
	 */
	static Intent launch() {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return shadowOf(launcher).getNextStartedActivityForResult().intent;
	}

	@Test
	public void launcherStartsTheMarketScreenWithTheGameView() {
		Intent next = launch();
		assertEquals(GoogleMarket.class.getName(), next.getComponent().getClassName());

		GoogleMarket market = Robolectric.buildActivity(GoogleMarket.class, next).setup().get();
		// The market screen must run fullscreen and keep the screen on.
		int flags = market.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// After launch each ApplicationProperty field matches the resource of the same name.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals(res.getString(R.string.NativeLibName), ApplicationProperty.NativeLibName);
		assertEquals(res.getString(R.string.RegisteryName), ApplicationProperty.RegisteryName);
		assertEquals(res.getString(R.string.TargetMarket), ApplicationProperty.TargetMarket);
		assertEquals(res.getString(R.string.TapjoyID), ApplicationProperty.TapjoyID);
		assertEquals(res.getString(R.string.UpdateSystem_Domain), ApplicationProperty.UpdateSystem_Domain);
		assertEquals(res.getBoolean(R.bool.bUseUpdateSystem), ApplicationProperty.bUseUpdateSystem);
		assertEquals(res.getString(R.string.CyvilorAddressBook_AppId), ApplicationProperty.CyvilorAddressBook_AppId);
		assertEquals(ApplicationProperty.eDisplayOrientation.Landscape, ApplicationProperty.Orientation);

		ViewGroup content = market.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof CyvilorGraphic);
		// The market activity starts the update system here, so Updater is set.
		assertNotNull("update system runs", CyvilorSystem.Updater);
	}

	@Test
	public void missingResourcesKeepDefaultsAndAnUnknownMarketGetsThePlainActivity() {
		// Resources the build does not define leave these fields at their defaults: null ids and
		// the default board image name.
		assertNull(ApplicationProperty.UpdateSystem_DownloadHeader);
		assertNull(ApplicationProperty.AdmobID);
		assertEquals("updateboard.png", ApplicationProperty.UpdateSystem_UpdateBoardImageFile);
		assertTrue(ApplicationProperty.bShowApplicationPropertyLog);

		// A market type with no matching activity makes the launcher start the plain
		// CyvilorActivity.
		ApplicationProperty.MarketType = ApplicationProperty.eMarketType.Unknown;
		assertEquals(CyvilorActivity.class.getName(), launch().getComponent().getClassName());
	}
}
