package com.cyvilor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvilor.uuid.DeviceUUID;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * HostWebView replaces WebView's shadow, so posts and titles are recorded and no page is really
 * fetched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CyvilorAdvertiseTest.HostWebView.class)
public class CyvilorAdvertiseTest {

	/**
	 * A banner shows only when its served page's title equals this id; any other title leaves it
	 * hidden.
	 */
	static final String APP = "elgardus-advertise-0001";

	/** The host's side of a web view: what was posted, and the title of the page it got. */
	@Implements(WebView.class)
	public static class HostWebView extends ShadowWebView {
		String posted, body, title;

		/**
		 * Records the URL and form body instead of loading anything, so tests can check what the
		 * banner sent.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			posted = url;
			body = new String(data);
		}

		@Implementation
		protected String getTitle() {
			// Stays null until serve() sets it, and a failed serve keeps whatever title was set
			// before.
			return title;
		}
	}

	Activity game;

	@Before
	public void setUp() {
		// mPrefs is static, so a value left by an earlier test is cleared before the new game
		// starts.
		CyvilorAdvertise.mPrefs = null;
		game = CyvilorAdvertiseManagerTest.startGame(null);
	}

	static BannerWebView page(Banner banner) {
		// Any Banner that is not a PrimaryBanner is cast to RollingBanner; another Banner type
		// would fail here.
		return banner instanceof PrimaryBanner ? ((PrimaryBanner) banner).mBannerView : ((RollingBanner) banner).mBannerView;
	}

	static HostWebView host(Banner banner) {
		return Shadow.extract(page(banner));
	}

	/** The host loads what was posted: page started, then the title (or an error), then page finished. */
	static void serve(Banner banner, String title) {
		HostWebView h = host(banner);
		WebView v = page(banner);
		// The client callbacks are called directly, in the order a real load fires them.
		WebViewClient client = h.getWebViewClient();
		client.onPageStarted(v, h.posted, null);
		// A null title stands for a failed load, so onReceivedError fires in place of a title.
		if (title == null)
			client.onReceivedError(v, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", h.posted);
		else {
			// The title is set before onReceivedTitle, so getTitle() returns it during that
			// callback and at onPageFinished.
			h.title = title;
			h.getWebChromeClient().onReceivedTitle(v, title);
		}
		client.onPageFinished(v, h.posted);
		settle();
	}

	static void settle() {
		// Moves the paused main looper one second ahead and runs what falls due, including delayed
		// posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the close button, which each banner adds right after its page. */
	static void close(NinePatchView banner) {
		// Child 0 is the page and child 1 the close button, so adding a view before the button
		// shifts this index.
		banner.getChildAt(1).performClick();
		settle();
	}

	@Test
	public void primaryBannerShowsThePostedPageWhenItsTitleIsTheAppIdSendsLinksOutAndCloses() {
		PrimaryBanner pb = CyvilorAdvertise.pb;
		CyvilorAdvertise.ShowPrimaryBanner();
		settle();
		assertEquals("http://ads.example:8888/p.aspx", host(pb).posted);
		// Fields come in the order g, u, p, C, each ending in '&', with the country lowercased:
		// for a US locale the body ends "&p=andr&C=us&".
		assertEquals("g=" + APP + "&u=" + new DeviceUUID(game).udid1() + "&p=andr&C=" + Locale.getDefault().getCountry().toLowerCase() + "&", host(pb).body);
		assertEquals(View.INVISIBLE, pb.outterLayout.getVisibility());

		serve(pb, APP);
		assertEquals(View.VISIBLE, pb.outterLayout.getVisibility());
		assertTrue(CyvilorAdvertise.isPrimaryBannerShown());
		WebViewClient client = host(pb).getWebViewClient();
		// The banner's own URL loads in the view (false), while a market link is handed to an
		// activity (true).
		assertFalse(client.shouldOverrideUrlLoading(page(pb), "http://ads.example:8888/p.aspx"));
		assertTrue(client.shouldOverrideUrlLoading(page(pb), "market://details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", shadowOf(game).getNextStartedActivity().getDataString());

		close(pb.bannerLayout);
		assertEquals(View.INVISIBLE, pb.outterLayout.getVisibility());
		assertFalse(CyvilorAdvertise.isPrimaryBannerShown());
	}

	@Test
	public void rollingBannerShowsThePostedPageAndCloses() {
		RollingBanner rb = CyvilorAdvertise.rb;
		CyvilorAdvertise.ShowRollingBanner();
		settle();
		assertEquals("http://ads.example:8888/r.aspx", host(rb).posted);
		assertTrue(host(rb).body.startsWith("g=" + APP + "&u="));
		serve(rb, APP);
		assertEquals(View.VISIBLE, rb.bannerLayout.getVisibility());

		close(rb.bannerLayout);
		assertEquals(View.INVISIBLE, rb.bannerLayout.getVisibility());
		assertFalse(rb.isShown());
	}

	@Test
	public void aWrongTitleOrALoadErrorShowsNothingAndTheNextShowLoadsAgain() {
		PrimaryBanner pb = CyvilorAdvertise.pb;
		CyvilorAdvertise.ShowPrimaryBanner();
		serve(pb, "Some other page");
		assertFalse(pb.isShown());
		assertFalse(pb.isLoading());

		// Cleared so the next assertion proves that a new post happened.
		host(pb).posted = null;
		CyvilorAdvertise.ShowPrimaryBanner();
		assertEquals("http://ads.example:8888/p.aspx", host(pb).posted);
		serve(pb, null);
		assertFalse(pb.isShown());
		assertEquals(View.INVISIBLE, pb.outterLayout.getVisibility());
	}

	@Test
	public void aBannerHiddenWhileItsPageLoadsStaysHiddenAndTheNextShowShowsIt() {
		for (Banner banner : new Banner[] { CyvilorAdvertise.pb, CyvilorAdvertise.rb }) {
			banner.Show();
			settle();
			// Hidden before its page finishes, so the later serve must not show it.
			banner.Hide();
			serve(banner, APP);
			assertFalse(banner.isShown());
			// The page already loaded, so this show needs no serve.
			banner.Show();
			settle();
			assertTrue(banner.isShown());
			banner.Hide();
			settle();
		}
	}

	@Test
	public void oneBannerWaitsUntilTheOtherHides() {
		PrimaryBanner pb = CyvilorAdvertise.pb;
		RollingBanner rb = CyvilorAdvertise.rb;
		CyvilorAdvertise.ShowPrimaryBanner();
		serve(pb, APP);
		CyvilorAdvertise.ShowRollingBanner();
		settle();
		// While the primary banner is up, the rolling banner posts nothing.
		assertNull(host(rb).posted);

		// close() settles the looper, so the queued rolling banner posts at once.
		close(pb.bannerLayout);
		assertEquals("http://ads.example:8888/r.aspx", host(rb).posted);
		serve(rb, APP);
		assertTrue(rb.isShown());

		CyvilorAdvertise.ShowPrimaryBanner();
		settle();
		assertFalse(pb.isShown());
		close(rb.bannerLayout);
		// The primary banner's page is already loaded, so it shows as soon as the rolling banner
		// closes.
		assertTrue(pb.isShown());
		assertEquals(View.VISIBLE, pb.outterLayout.getVisibility());
	}

	@Test
	public void noShowTodayIsStoredForTheDayAndHonouredByTheNextShow() {
		PrimaryBanner pb = CyvilorAdvertise.pb;
		CyvilorAdvertise.ShowPrimaryBanner();
		serve(pb, APP);
		close(pb.bannerLayout);
		CyvilorAdvertise.ShowPrimaryBanner();
		settle();
		assertTrue("unticked: shows again", pb.isShown());

		// Ticking the box and then closing stores today's day of the year under NoShowUntil.
		pb.checkbutton.performClick();
		close(pb.bannerLayout);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		assertEquals(today, game.getSharedPreferences("CyvilorAdvertiseProperty", Context.MODE_PRIVATE).getInt("NoShowUntil", 0));
		CyvilorAdvertise.ShowPrimaryBanner();
		settle();
		assertFalse(pb.isShown());
	}
}
