package com.cyvilor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorGraphic;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.LauncherActivity;
import com.cyvilor.market.google.GoogleMarket;
import com.cyvilor.ui.CyvilorWebView;
import com.tapjoy.TapjoyConnect;

import java.util.Arrays;

import net.daum.mobilead.MobileAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CyvilorAdvertiseManagerTest {

	/**
	 * The engine's ad id getters answer with the system property "engine." plus the getter name.
	 */
	static final String[] NETWORKS = { "nativeGetAdmobID", "nativeGetCaulyID", "nativeGetAdamID" };

	Activity game;
	CyvilorGraphic graphic;
	NativeFunction.FrameEventListener engine;

	/** Starts the game as the market activity does when no update runs; the engine id getters answer the given id. */
	static Activity startGame(String adId) {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		// These are set after the launcher ran but before the market activity is built, because
		// the game reads them while starting.
		ApplicationProperty.bForceDoNotRunUpdate = true;
		ApplicationProperty.bForceUseIncludeLibaray = true;
		ApplicationProperty.AdmobID = ApplicationProperty.CaulyID = ApplicationProperty.AdamID = adId;
		// A null id clears the property, so the getters answer with no id.
		for (String getter : NETWORKS)
			if (adId == null)
				System.clearProperty("engine." + getter);
			else
				System.setProperty("engine." + getter, adId);
		return Robolectric.buildActivity(GoogleMarket.class, next).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start(String adId) {
		game = startGame(adId);
		graphic = (CyvilorGraphic) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		engine = NativeFunction.frameListener;
		// contents are half the 320x470 screen: every coordinate doubles
		ApplicationProperty.iContentsWidth = 160;
		ApplicationProperty.iContentsHeight = 235;
	}

	@Before
	public void setUp() {
		// These fields are static and carry over between tests, so each test starts with no
		// banner, no click and no recorded Tapjoy calls.
		CyvilorAdvertiseManager.mPopupWebView2 = null;
		CyvilorAdvertiseManager.mWebAdClicked = false;
		TapjoyConnect.calls.clear();
	}

	static WebView page(CyvilorWebView popup) {
		return (WebView) popup.getChildAt(0);
	}

	static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (type.isInstance(group.getChildAt(i)))
				return type.cast(group.getChildAt(i));
		return null;
	}

	/**
	 * Margins and size are compared as one list so a failure shows all four values.
	 */
	static void assertPlaced(View v, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		assertEquals(Arrays.asList(left, top, width, height), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
	}

	@Test
	public void showBannerPutsTheScaledPageOnTopAndASecondReplacesIt() {
		start(null);
		engine.ShowBanner(10, 20, 100, 50, "event", true, false);
		idle();
		CyvilorWebView first = CyvilorAdvertiseManager.mPopupWebView2;
		assertSame(first, graphic.getChildAt(graphic.getChildCount() - 1));
		assertEquals(View.VISIBLE, first.getVisibility());
		assertPlaced(first, 20, 40, 200, 100);
		assertEquals("file:///android_asset/event.htm", shadowOf(page(first)).getLastLoadedUrl());

		// A spinner dialog shows while the page loads and closes when it finishes.
		WebViewClient client = shadowOf(page(first)).getWebViewClient();
		client.onPageStarted(page(first), "file:///android_asset/event.htm", null);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client.onPageFinished(page(first), "file:///android_asset/event.htm");
		assertFalse(spinner.isShowing());

		// A second banner builds a new view, detaches the old one and sits on top; 160x40 becomes
		// 320x80.
		engine.ShowBanner(0, 0, 160, 40, "http://ads.example:8888/b.aspx?slot=1", false, false);
		idle();
		CyvilorWebView second = CyvilorAdvertiseManager.mPopupWebView2;
		assertNotSame(first, second);
		assertNull(first.getParent());
		assertSame(second, graphic.getChildAt(graphic.getChildCount() - 1));
		assertPlaced(second, 0, 0, 320, 80);
		assertEquals("http://ads.example:8888/b.aspx?slot=1", shadowOf(page(second)).getLastLoadedUrl());
	}

	@Test
	public void hideBannerHidesThePageAtNoSizeAndReleaseHidesIt() {
		start(null);
		engine.ShowBanner(10, 20, 100, 50, "event", true, false);
		idle();
		// Hiding keeps the view but sets it invisible with zero margins and size; Show makes it
		// visible again.
		engine.HideBanner();
		idle();
		assertEquals(View.INVISIBLE, CyvilorAdvertiseManager.mPopupWebView2.getVisibility());
		assertPlaced(CyvilorAdvertiseManager.mPopupWebView2, 0, 0, 0, 0);

		engine.ShowBanner(10, 20, 100, 50, "event", true, false);
		idle();
		assertEquals(View.VISIBLE, CyvilorAdvertiseManager.mPopupWebView2.getVisibility());
		// Releasing hides the view, and it stays reachable through mPopupWebView2.
		engine.ReleaseBanner();
		idle();
		assertEquals(View.INVISIBLE, CyvilorAdvertiseManager.mPopupWebView2.getVisibility());
	}

	@Test
	public void bannerLinksStayInsideOnlyForTheBannerUrlOrWhenForced() throws Exception {
		start(null);
		String banner = "http://ads.example:8888/b.aspx?slot=1";
		engine.ShowBanner(0, 0, 160, 40, banner, false, false);
		idle();
		WebView page = page(CyvilorAdvertiseManager.mPopupWebView2);
		WebViewClient client = shadowOf(page).getWebViewClient();
		shadowOf(game).clearNextStartedActivities();

		// Both links are intercepted; the banner URL stays loaded and the other URL opens outside
		// only after a delay.
		assertTrue(client.shouldOverrideUrlLoading(page, banner));
		assertTrue(client.shouldOverrideUrlLoading(page, "http://shop.example/item"));
		assertEquals(banner, shadowOf(page).getLastLoadedUrl());
		assertFalse("opens only after a second", CyvilorAdvertiseManager.mWebAdClicked);
		// 1500 ms covers the one-second delay before the outside page opens and mWebAdClicked is
		// set.
		Thread.sleep(1500);
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/item", opened.getDataString());
		assertNull("the banner url itself opens nothing", shadowOf(game).getNextStartedActivity());
		assertTrue(CyvilorAdvertiseManager.mWebAdClicked);

		// With the last flag true, an outside link loads inside the banner page instead.
		engine.ShowBanner(0, 0, 160, 40, banner, false, true);
		idle();
		page = page(CyvilorAdvertiseManager.mPopupWebView2);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/item");
		assertEquals("http://shop.example/item", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void adNetworkViewsShowOnceAnAdIsReceivedAndHide() {
		start("engine-ad-id");
		// A non-empty id lets all three views receive an ad and become visible.
		engine.ShowAdmob(10, 20, 30);
		engine.ShowCauly(10, 20, 100, 25, 30);
		engine.ShowAdam(10, 20, 100, 25, 30);
		View admob = find(graphic, com.google.ads.AdView.class);
		View cauly = find(graphic, com.cauly.android.ad.AdView.class);
		View adam = find(graphic, MobileAdView.class);
		for (View ad : new View[] { admob, cauly, adam })
			assertEquals(View.VISIBLE, ad.getVisibility());
		// ShowAdmob takes no size, so only the margins are checked: (10,20) scaled to (20,40).
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) admob.getLayoutParams();
		assertEquals(Arrays.asList(20, 40), Arrays.asList(p.leftMargin, p.topMargin));
		assertPlaced(cauly, 20, 40, 200, 50);
		assertPlaced(adam, 20, 40, 200, 50);

		engine.HideAdmob();
		engine.HideCauly();
		engine.HideAdam();
		idle();
		for (View ad : new View[] { admob, cauly, adam })
			assertEquals(View.INVISIBLE, ad.getVisibility());
	}

	@Test
	public void adNetworkViewsStayHiddenWithoutAnAd() {
		// An empty id means no ad arrives, so all three views stay invisible.
		start("");
		engine.ShowAdmob(10, 20, 30);
		engine.ShowCauly(10, 20, 100, 25, 30);
		engine.ShowAdam(10, 20, 100, 25, 30);
		idle();
		assertEquals(View.INVISIBLE, find(graphic, com.google.ads.AdView.class).getVisibility());
		assertEquals(View.INVISIBLE, find(graphic, com.cauly.android.ad.AdView.class).getVisibility());
		assertEquals(View.INVISIBLE, find(graphic, MobileAdView.class).getVisibility());

		// the settings name an Ad@m id but the engine gives none: no view, Hide and Show do nothing
		System.clearProperty("engine.nativeGetAdamID");
		// Without an id from the engine no view is built, and Hide and Show must not throw.
		AdamAdView none = new AdamAdView(graphic);
		none.CreateAdamAdView();
		none.HideAdam();
		idle();
		none.ShowAdam(10, 20, 100, 25, 30);
		idle();
		assertNull(none.mAdamAdView);
	}

	@Test
	public void tapjoyCallsReachTapjoyWithTheSktStoreFlag() {
		start(null);
		// Starting the game connects once with the Tapjoy id from the settings and empty
		// parameters.
		assertEquals(Arrays.asList("requestTapjoyConnect(elgardus-tapjoy-0001, {})"), TapjoyConnect.calls);

		TapjoyConnect.calls.clear();
		// For the SKT market every Tapjoy request carries store_name=skt; each offer call requests
		// first, then sets the user, then shows.
		ApplicationProperty.MarketType = ApplicationProperty.eMarketType.SKT;
		NativeFunction.tapjoyListener.SetAppEnabled();
		NativeFunction.tapjoyListener.RunMarketPlace("user7");
		NativeFunction.tapjoyListener.RunFeaturedApp("user7");
		idle();
		assertEquals(Arrays.asList("requestTapjoyConnect(elgardus-tapjoy-0001, {store_name=skt})",
				"requestTapjoyOffer(elgardus-tapjoy-0001, {store_name=skt})", "setUserID(user7)", "showOffers(elgardus-tapjoy-0001, user7)",
				"requestTapjoyOffer(elgardus-tapjoy-0001, {store_name=skt})", "setUserID(user7)", "setFeaturedAppDisplayCount(10000)",
				"getFeaturedApp(elgardus-tapjoy-0001, user7)", "showFeaturedAppFullScreenAd(elgardus-tapjoy-0001, user7)"), TapjoyConnect.calls);
	}

	@Test
	public void pocketChangeRewardsOncePerDay() {
		start(null);
		// Clears earlier starts so only the reward link can be found below.
		shadowOf(game).clearNextStartedActivities();
		CyvilorPocketChange.Initialize("pc-app", false);
		idle();
		assertTrue(CyvilorPocketChange.RewardPerDay());
		idle();
		assertEquals("pocketchange://reward/pc-app", shadowOf(game).getNextStartedActivity().getDataString());
		// A second reward on the same day opens nothing.
		CyvilorPocketChange.RewardPerDay();
		idle();
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
