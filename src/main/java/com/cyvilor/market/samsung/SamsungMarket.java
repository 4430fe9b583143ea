/*
 * Passes purchase requests from native code to the Samsung Plasma billing SDK. onCreate registers
 * the activity as market listener, keeps it in the static Me and builds a handler and a runnable.
 * OnRequestPayment hands the paycode to SamsungBillRequest, which saves it in statics and posts
 * the runnable. The runnable splits the query into group and item IDs, creates a Plasma instance
 * and requests the purchase. The result arrives at onPurchaseItemFinished, which turns it into a
 * native complete, cancel or fail call.
 */
package com.cyvilor.market.samsung;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorActivity;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;

public class SamsungMarket extends CyvilorActivity implements
		NativeFunction.MarketEventListener, PlasmaListener {
	private static final String TAG = "SamsungMarket";

	/**
	 * Set in onCreate and used by the static SamsungBillRequest to reach the handler; it is null
	 * until an instance has been created.
	 */
	private static SamsungMarket Me = null;

	private Handler BillHandler;

	private Runnable BillRunnable;

	// PLASMA SDK
	private Plasma PlasmaBill = null;

	/**
	 * Handed from SamsungBillRequest to BillRunnable, which reads them when it runs, not when it
	 * is posted, so a second request posted before the first runs makes both runs use the second
	 * query.
	 */
	private static String BillParam_Query = "";

	private static int BillParam_Flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w(TAG, "*Frame - onCreate");

		super.onCreate(savedInstanceState);

		NativeFunction.setMarketListener(this);

		Me = this;

		BillHandler = new Handler();

		BillRunnable = new Runnable() {
			public void run() {
				String _Query = BillParam_Query;

				int _Flag = BillParam_Flag;

				// The first character is the separator: <sep>groupId<sep>itemId<sep>
				char Division = _Query.charAt(0);

				// Reads from index 1 up to the next separator for the group ID, then on to the
				// following separator for the item ID; "|grp|item|" gives group "grp" and item
				// "item", and anything after the third separator is ignored. The query needs at
				// least three separators, or charAt throws StringIndexOutOfBoundsException.
				int i = 0;
				String _ItemGroupID = "";
				while (true) {
					i++;
					if (_Query.charAt(i) == Division)
						break;
					_ItemGroupID += _Query.charAt(i);
				}

				String _ItemID = "";
				while (true) {
					i++;
					if (_Query.charAt(i) == Division)
						break;
					_ItemID += _Query.charAt(i);
				}

				NativeFunction
						.AddLog("SamsungMarket.SamsungBillRequest()->run() - ItemGroupID: "
								+ _ItemGroupID);
				NativeFunction
						.AddLog("SamsungMarket.SamsungBillRequest()->run() - ItemID: "
								+ _ItemID);

				// A new Plasma is made for each request, bound to the parsed group ID, with this
				// activity as listener so the result reaches onPurchaseItemFinished; the request
				// ID passed is 0.
				PlasmaBill = new Plasma(_ItemGroupID, SamsungMarket.this);
				PlasmaBill.setPlasmaListener(SamsungMarket.this);
				PlasmaBill.setDeveloperFlag(_Flag);
				PlasmaBill.requestPurchaseItem(0, _ItemID);
			}
		};

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/*
	 * API
	 */

	public static int SamsungBillRequest(String _Query, int _Flag) {
		// Needs onCreate to have run, since it dereferences Me; it returns 1 whatever the outcome,
		// because the purchase itself happens later on the handler.
		BillParam_Query = _Query;
		BillParam_Flag = _Flag;
		// Handler post
		Me.BillHandler.post(Me.BillRunnable);

		return 1;
	}

	//
	// MarketEventListener - Functions
	//

	@Override
	public void OnMarketEvent(int event) {

	}

	@Override
	public void OnRequestPayment(String paycode) {
		Log.w(TAG, "*OnRequestPayment - " + paycode);

		SamsungBillRequest(paycode, 0);
	}

	@Override
	public void OnRequestPaymentTransation(String paycode, String transation) {

	}

	@Override
	public void StartDRM() {
	}

	@Override
	public void onItemInformationListReceived(int requestId, int statusCode,
			ArrayList<ItemInformation> itemInformationList) {
	}

	/**
	 * Formats the price with two decimals when the currency has pennies and none otherwise, then
	 * puts the unit before or after it: 1.5 with pennies and "$" in front gives "$1.50", while
	 * 1200 without pennies and "KRW" after gives "1200KRW". String.format uses the default locale,
	 * so the decimal mark can vary.
	 */
	private String getPriceStringWithCurrencyUnit(ItemInformation itemInfo) {
		String priceFormatString;

		if (itemInfo.getCurrencyUnitHasPenny())
			priceFormatString = "%.2f";
		else
			priceFormatString = "%.0f";

		String resultPriceString = String.format(priceFormatString,
				itemInfo.getItemPrice());
		StringBuffer resultPriceStringBuffer = new StringBuffer();

		if (itemInfo.getCurrencyUnitPrecedes()) {
			resultPriceStringBuffer.append(itemInfo.getCurrencyUnit());
			resultPriceStringBuffer.append(resultPriceString);
		} else {
			resultPriceStringBuffer.append(resultPriceString);
			resultPriceStringBuffer.append(itemInfo.getCurrencyUnit());
		}

		return resultPriceStringBuffer.toString();
	}

	/**
	 * Logs the item details only when the SDK supplies them, then maps statusCode: 0 reports
	 * completion, 100 a cancel, and each listed error code a failure with the negated status, so
	 * 9000 gives -9000; any other code reaches no native callback.
	 */
	public void onPurchaseItemFinished(int requestId, int statusCode,
			PurchasedItemInformation purchasedItemInformation) {
		NativeFunction
				.AddLog("SamsungMarket.onPurchaseItemFinished() - Begin("
						+ purchasedItemInformation + ")");

		if (purchasedItemInformation != null) {
			NativeFunction
					.AddLog("SamsungMarket.onPurchaseItemFinished() - ItemName: "
							+ purchasedItemInformation.getItemName()
							+ ", Price: "
							+ getPriceStringWithCurrencyUnit(purchasedItemInformation)
							+ ", ItemID: "
							+ purchasedItemInformation.getItemId()
							+ ", PaymentID: "
							+ purchasedItemInformation.getPaymentId()
							+ ", PurchaseDate: "
							+ String.valueOf(purchasedItemInformation
									.getPurchaseDate()));
		}

		NativeFunction
				.AddLog("SamsungMarket.onPurchaseItemFinished() - End");

		int result = -statusCode;
		String errorMsg = "Unknown Error(" + statusCode + ")";

		switch (statusCode) {
		case 0:
			NativeFunction.nativePuchaseComplete();
			break;
		case 100:
			NativeFunction.nativePuchaseCancel();
			break;
		case 200:
		case 4002:
		case 9000:
		case 9200:
		case 9201:
		case 9203:
		case 9205:
		case 9207:
		case 9211:
			NativeFunction.nativePuchaseFail(result);
			break;
		}

	}

	@Override
	public void onPurchasedItemInformationListReceived(int requestId,
			int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList) {

	}

}
