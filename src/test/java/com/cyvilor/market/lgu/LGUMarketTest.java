package com.cyvilor.market.lgu;

import static com.cyvilor.market.MarketScreen.engine;
import static com.cyvilor.market.MarketScreen.idle;
import static com.cyvilor.market.MarketScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellevik.elgardus.R;
import com.cyvilor.ApplicationProperty;
import com.cyvilor.ApplicationProperty.eMarketType;
import com.cyvilor.NativeFunction;
import com.cyvilor.billing.CyvilorBillingService;
import com.feelingk.lguiab.LguIAPLib;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LGUMarketTest {

	@Before
	public void setUp() {
		LguIAPLib.setPaid(false);
		// MarketAppID is static and one test nulls it, so it is restored from the resource before
		// each test.
		ApplicationProperty.MarketAppID = RuntimeEnvironment.getApplication().getString(R.string.MarketAppID);
	}

	void purchase() throws Exception {
		start(eMarketType.LGU);
		NativeFunction.marketListener.OnRequestPayment("Q0000012345");
		idle();
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception {
		purchase();
		assertEquals(Arrays.asList("nativePuchaseCancel()"), engine("nativePuchase"));
	}

	@Test
	public void paidPurchaseCompletes() throws Exception {
		LguIAPLib.setPaid(true);
		purchase();
		assertEquals(Arrays.asList("nativePuchaseComplete()"), engine("nativePuchase"));
	}

	@Test
	public void withoutMarketAppIdTheMarketIsNotInitialisedAndThePurchaseFails() throws Exception {
		ApplicationProperty.MarketAppID = null;
		purchase();
		// Without an app id the market is not initialised, and the engine sees failure 0 instead
		// of a cancel.
		assertEquals(Arrays.asList("nativePuchaseFail(0)"), engine("nativePuchase"));
	}

	@Test
	public void billingServiceIsTheEngineListenerOnceTheGameScreenStarts() throws Exception {
		start(eMarketType.LGU);
		// start runs through to the game screen, and the billing service is registered as listener
		// by then.
		assertTrue(NativeFunction.billingServiceListener instanceof CyvilorBillingService);
	}
}
