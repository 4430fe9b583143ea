package com.cyvilor.market.samsung;

import static com.cyvilor.market.MarketScreen.engine;
import static com.cyvilor.market.MarketScreen.idle;
import static com.cyvilor.market.MarketScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvilor.ApplicationProperty.eMarketType;
import com.cyvilor.NativeFunction;
import com.samsungapps.plasma.Plasma;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SamsungMarketTest {

	@Before
	public void setUp() {
		// Reset every test because the paid flag is static.
		Plasma.setPaid(false);
	}

	@Test
	public void queryNamesGroupAndItemAndAnUnpaidPurchaseIsCancelled() throws Exception {
		start(eMarketType.Samsung);
		// The request is |group|item| with a bar at each end. The two log checks below confirm how
		// it was split.
		NativeFunction.marketListener.OnRequestPayment("|100000012345|000000067890|");
		idle();
		List<String> log = new ArrayList<String>();
		// Reads the raw log instead of engine(), because the split only shows in the market's own
		// messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeFunction"))
			log.add(item.msg);
		assertTrue(log.contains("SamsungMarket.SamsungBillRequest()->run() - ItemGroupID: 100000012345"));
		assertTrue(log.contains("SamsungMarket.SamsungBillRequest()->run() - ItemID: 000000067890"));
		assertEquals(Arrays.asList("nativePuchaseCancel()"), engine("nativePuchase"));
	}

	@Test
	public void paidPurchaseCompletes() throws Exception {
		Plasma.setPaid(true);
		start(eMarketType.Samsung);
		NativeFunction.marketListener.OnRequestPayment("|100000012345|000000067890|");
		idle();
		assertEquals(Arrays.asList("nativePuchaseComplete()"), engine("nativePuchase"));
	}
}
