package com.cyvilor.market.skt;

import static com.cyvilor.market.MarketScreen.engine;
import static com.cyvilor.market.MarketScreen.idle;
import static com.cyvilor.market.MarketScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;

import com.bellevik.elgardus.R;
import com.cyvilor.ApplicationProperty;
import com.cyvilor.ApplicationProperty.eMarketType;
import com.cyvilor.NativeFunction;
import com.skt.iap.StorePayment;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SKTMarketTest {

	@Before
	public void setUp() {
		StorePayment.setPaid(false);
		// MarketAppID is static and this class nulls it, so it is restored before each test.
		ApplicationProperty.MarketAppID = RuntimeEnvironment.getApplication().getString(R.string.MarketAppID);
	}

	@Test
	public void unpaidPurchaseAndOneWithoutMarketAppIdFail() throws Exception {
		// Runs two purchases in one test: the resource app id while unpaid, then no app id. Both
		// must fail with 0, and the calls add up in the log.
		for (String appId : new String[] { ApplicationProperty.MarketAppID, null }) {
			ApplicationProperty.MarketAppID = appId;
			start(eMarketType.SKT);
			NativeFunction.marketListener.OnRequestPaymentTransation("0900001234", "tid-1");
			idle();
		}
		assertEquals(Arrays.asList("nativePuchaseFail(0)", "nativePuchaseFail(0)"), engine("nativePuchase"));
	}

	@Test
	public void paidPurchaseCompletesWithTxidAndSigndata() throws Exception {
		StorePayment.setPaid(true);
		start(eMarketType.SKT);
		NativeFunction.marketListener.OnRequestPaymentTransation("0900001234", "tid-1");
		idle();
		List<String> calls = engine("nativePuchase");
		assertEquals(1, calls.size());
		// On completion the engine gets a 36-character transaction id and Base64 sign data.
		assertTrue(calls.get(0), calls.get(0).matches("nativePuchaseCompleteForSKT\\([-0-9a-f]{36},[A-Za-z0-9+/=]+\\)"));
	}

	/** Robolectric refuses the implicit ARM bind (a target-16 host would bind it), so the check is refused at bind time. */
	@Test
	public void oldScreenRefusedByArmShowsTheReasonAndFinishes() {
		// The old screen is built directly without the launcher, so the update flag has to be set
		// here.
		ApplicationProperty.bForceDoNotRunUpdate = true;
		Bundle saved = new Bundle();
		// Restoring with this key set makes the screen run the ARM check during creation.
		saved.putBoolean("SKT_ARM_EXCUTE", true);
		SKTMarket_old market = Robolectric.buildActivity(SKTMarket_old.class).setup(saved).get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("ARM \uc5f0\ub3d9\uc2e4\ud328", shadowOf(dialog).getMessage().toString());
		// Confirming the reason dialog is what finishes the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(market.isFinishing());
	}
}
