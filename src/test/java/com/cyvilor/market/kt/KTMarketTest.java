package com.cyvilor.market.kt;

import static com.cyvilor.market.MarketScreen.engine;
import static com.cyvilor.market.MarketScreen.idle;
import static com.cyvilor.market.MarketScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import apppoint.android.lib.IdentifyPoint;

import com.cyvilor.ApplicationProperty.eMarketType;
import com.cyvilor.NativeFunction;
import com.kt.olleh.inapp.KTInAppActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KTMarketTest {

	@Before
	public void setUp() {
		// Reset every test because the paid flag is static.
		KTInAppActivity.setPaid(false);
	}

	@Test
	public void unpaidPurchaseShowsTheErrorAndFails() throws Exception {
		start(eMarketType.KT);
		NativeFunction.marketListener.OnRequestPayment("51200000001");
		idle();
		assertEquals(Arrays.asList("nativePuchaseFail(0)"), engine("nativePuchase"));
		// An unpaid purchase does two things: it reports failure 0 to the engine and leaves an
		// error dialog up.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void paidPurchaseCompletesWithTransactionPaycodeAndItem() throws Exception {
		KTInAppActivity.setPaid(true);
		start(eMarketType.KT);
		NativeFunction.marketListener.OnRequestPayment("51200000001");
		idle();
		List<String> calls = engine("nativePuchase");
		assertEquals(1, calls.size());
		// The first argument is a 36-character transaction id. The requested code is passed as
		// both paycode and item.
		assertTrue(calls.get(0), calls.get(0).matches("nativePuchaseCompleteForKT\\([-0-9a-f]{36},51200000001,51200000001\\)"));
	}

	@Test
	public void marketEventRunsThePromotionCheck() throws Exception {
		KTMarket market = start(eMarketType.KT);
		NativeFunction.marketListener.OnMarketEvent(1);
		idle();
		// Event 1 runs the promotion check, which ends with a result code and a non-null message.
		assertEquals(IdentifyPoint.NOT_TARGET, market.resultCode);
		assertNotNull(market.resultMsg);
	}
}
