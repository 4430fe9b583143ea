package com.cyvilor.market.google;

import static com.cyvilor.market.MarketScreen.engine;
import static com.cyvilor.market.MarketScreen.idle;
import static com.cyvilor.market.MarketScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.cyvilor.ApplicationProperty.eMarketType;
import com.cyvilor.NativeFunction;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleMarketTest {

	Application app = RuntimeEnvironment.getApplication();
	PlayBillingStandIn play = new PlayBillingStandIn(app);

	@Before
	public void setUp() {
		// The paid flag is static, so it is reset before every test. Otherwise a paid run would
		// carry into the next test.
		PlayBillingStandIn.setPaid(false);
	}

	void registerPlay() {
		// Without this registration the billing bind fails, which is the case
		// withoutPlayBillingThePurchaseFails checks.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play);
	}

	/** The engine asks for an item; the buy screen Play opens answers; its result comes back to the market screen. */
	Intent buy(GoogleMarket market) {
		NativeFunction.marketListener.OnRequestPaymentTransation("gem_100", "tx-1");
		// The buy screen is built from the intent the market screen started, so it sees that
		// request's extras.
		Activity buyScreen = Robolectric.buildActivity(PlayBillingStandIn.BuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Intent data = shadowOf(buyScreen).getResultIntent();
		// The result is delivered with request code 10001. The market screen only handles the
		// purchase if the code matches.
		shadowOf(market).callOnActivityResult(10001, shadowOf(buyScreen).getResultCode(), data);
		idle();
		return data;
	}

	@Test
	public void paidPurchaseIsConsumedAndItsSignatureKept() throws Exception {
		registerPlay();
		PlayBillingStandIn.setPaid(true);
		Intent data = buy(start(eMarketType.Google));

		assertEquals(Arrays.asList("nativePuchaseComplete()"), engine("nativePuchase"));
		assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), NativeFunction.googleMarketListener.GetSignature());
		assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), NativeFunction.googleMarketListener.GetSignedData());
		// A consumed purchase leaves the owned list empty. The first argument is the billing API
		// version.
		assertTrue("consumed", play.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception {
		registerPlay();
		buy(start(eMarketType.Google));
		assertEquals(Arrays.asList("nativePuchaseCancel()"), engine("nativePuchase"));
	}

	@Test
	public void withoutPlayBillingThePurchaseFails() throws Exception {
		start(eMarketType.Google);
		NativeFunction.marketListener.OnRequestPaymentTransation("gem_100", "tx-1");
		idle();
		// With no billing service bound, the engine gets failure -1 instead of a cancel.
		assertEquals(Arrays.asList("nativePuchaseFail(-1)"), engine("nativePuchase"));
	}
}
