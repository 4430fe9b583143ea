package com.cyvilor.billing;

import static com.cyvilor.market.MarketScreen.engine;
import static com.cyvilor.market.MarketScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.boku.mobile.api.PaymentActivity;
import com.cyvilor.ApplicationProperty.eMarketType;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.billing.kspay.KSPayWeb;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CyvilorBillingServiceTest {

	Activity game;

	@Before
	public void setUp() throws Exception {
		// The paid flag is static, and bokuResultReachesTheEngine sets it.
		PaymentActivity.setPaid(false);
		game = start(eMarketType.Google);
	}

	Intent next() {
		Intent intent = shadowOf(game).getNextStartedActivity();
		// Every billing call in these tests must open KSPayWeb.
		assertEquals(KSPayWeb.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void authOnlyAndKSPayWithAuthStartKSPayWebWithTheirExtras() {
		NativeFunction.billingServiceListener.AuthOnly("u7", "dev7", "A");
		Intent auth = next();
		assertEquals("u7", auth.getStringExtra("UserIDX"));
		assertEquals("dev7", auth.getStringExtra("DeviceID"));
		// authFlag is "1" for auth only and "2" for a payment.
		assertEquals("1", auth.getStringExtra("authFlag"));

		// The type index picks payType: 0 is Credit, 1 is VirtualAccount.
		String[] payTypes = { "Credit", "VirtualAccount" };
		for (int type = 0; type < 2; type++) {
			NativeFunction.billingServiceListener.KSPayWithAuth("u7", "dev7", "A", "g1", "and", "i9", type, "p5", "f", "s3");
			Intent pay = next();
			assertEquals("2", pay.getStringExtra("authFlag"));
			assertEquals(payTypes[type], pay.getStringExtra("payType"));
			assertEquals("i9", pay.getStringExtra("itemID"));
			assertEquals("s3", pay.getStringExtra("storeID"));
		}
	}

	@Test
	public void kspayOrderReachesTheKSPayWebPageWithThePayMethodOfItsType() {
		// Types 0, 1 and 2 map to these sndPaymethod strings, in order.
		String[] methods = { "1000000000", "0100000000", "0000010000" };
		for (int type = 0; type < 3; type++) {
			NativeFunction.billingServiceListener.KSPay("store1", "gem", "1100", "kim", "o-1", "http://billing.example/r", type);
			Intent pay = next();
			assertEquals(methods[type], pay.getStringExtra("sndPaymethod"));
			assertEquals("store1", pay.getStringExtra("sndStoreid"));
			assertEquals("1100", pay.getStringExtra("sndAmount"));
		}

		NativeFunction.billingServiceListener.KSPay("store1", "gem & gold", "1100", "kim", "o-1", "http://billing.example/r", 0);
		KSPayWeb web = Robolectric.buildActivity(KSPayWeb.class, next()).setup().get();
		// Child 1 of the content view is the payment WebView.
		String page = shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(1)).getLastLoadedUrl();
		// The order is form-encoded: "gem & gold" becomes "gem+%26+gold".
		for (String order : new String[] { "sndStoreid=store1&", "sndAmount=1100&", "sndPaymethod=1000000000&", "sndGoodname=gem+%26+gold&" })
			assertTrue(page, page.contains(order));
	}

	@Test
	public void kspayWebResultReachesTheEngineThroughTheMessageQueue() {
		NativeFunction.billingServiceListener.KSPayWithAuth("u7", "dev7", "A", "g1", "and", "i9", 0, "p5", "f", "s3");
		Intent pay = next();
		for (String title : new String[] { "Success", "Error" }) {
			ActivityController<KSPayWeb> web = Robolectric.buildActivity(KSPayWeb.class, pay).setup();
			WebView view = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(1);
			// The URL is built from the extras in this order, each field ending in '&'.
			assertEquals("http://billing.example/?UserIDX=u7&DeviceID=dev7&authFlag=2&platform=A&GameID=g1&appType=and&itemID=i9"
					+ "&payType=Credit&payCode=p5&itemFlag=f&rtType=android&storeID=s3&", shadowOf(view).getLastLoadedUrl());
			// A "Success" title gives result 1 and "Error" gives 0, each given once the close URL
			// finishes the page.
			shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "KsnetSample://close");
			assertTrue(web.get().isFinishing());
			web.pause().stop().destroy();
		}
		// Results are queued and reach the engine only when onPopAllTouchEvent drains them.
		assertTrue(engine("nativeKSPayResult").isEmpty());
		CyvilorSystem.onPopAllTouchEvent();
		assertEquals(Arrays.asList("nativeKSPayResult(1)", "nativeKSPayResult(0)"), engine("nativeKSPayResult"));
	}

	@Test
	public void bokuResultReachesTheEngine() {
		for (boolean paid : new boolean[] { true, false }) {
			PaymentActivity.setPaid(paid);
			// The empty row-ref argument is left out of the intent.
			assertTrue(NativeFunction.billingServiceListener.BokuPay("m1", "k1", "sv1", "Studio", "gem", "", "KRW", "1100", "", false));
			ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
			assertEquals(CyvilorBillingService.BOKUPAY_RESULT, started.requestCode);
			assertEquals("m1", started.intent.getStringExtra("com.boku.mobile.android.merchant-id"));
			assertFalse(started.intent.hasExtra("com.boku.mobile.android.row-ref"));
			Activity boku = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
			// Passes Boku's result back to the game as the system would.
			shadowOf(game).receiveResult(started.intent, shadowOf(boku).getResultCode(), shadowOf(boku).getResultIntent());
		}
		// backed out: no result intent, or one without the result code
		shadowOf(game).callOnActivityResult(CyvilorBillingService.BOKUPAY_RESULT, Activity.RESULT_CANCELED, null);
		shadowOf(game).callOnActivityResult(CyvilorBillingService.BOKUPAY_RESULT, Activity.RESULT_CANCELED, new Intent());
		CyvilorSystem.onPopAllTouchEvent();
		// Paid gives 1; unpaid and both backed-out cases give 0.
		assertEquals(Arrays.asList("nativeBoKuResult(1)", "nativeBoKuResult(0)", "nativeBoKuResult(0)", "nativeBoKuResult(0)"), engine("nativeBoKuResult"));
	}

	@Test
	public void apkUpdateResultExitsTheApp() {
		// Any APKUPDATE_RESULT, even a cancel with no data, finishes the game.
		shadowOf(game).callOnActivityResult(CyvilorBillingService.APKUPDATE_RESULT, Activity.RESULT_CANCELED, null);
		assertTrue(game.isFinishing());
	}
}
