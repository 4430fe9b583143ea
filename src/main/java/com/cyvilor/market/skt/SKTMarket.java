/*
 * Routes native purchase requests to an InAppPurchase helper built in onCreate with the market app
 * ID and the event handler e. OnRequestPaymentTransation runs RequestPurchase on the UI thread,
 * and e.onPurchaseResult reports success with the transaction ID and signed data, or a failure
 * with code 0.
 */
package com.cyvilor.market.skt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorActivity;

public class SKTMarket extends CyvilorActivity implements
		NativeFunction.MarketEventListener {
	InAppPurchase iap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("SKTMarket", "*Frame - onCreate");

		super.onCreate(savedInstanceState);

		NativeFunction.setMarketListener(this);

		iap = new InAppPurchase(ApplicationProperty.MarketAppID, this, e);
	}

	@Override
	protected void onDestroy() {
		iap.onExit();

		super.onDestroy();
	}

	@Override
	public void OnMarketEvent(int event) {

	}

	/**
	 * Requests without a transaction ID do nothing here; only OnRequestPaymentTransation starts a
	 * purchase.
	 */
	@Override
	public void OnRequestPayment(String paycode) {

	}

	@Override
	public void OnRequestPaymentTransation(final String paycode,
			final String transation) {
		Log.v("SKTMarket", "*OnRequestPayment paycode = "+paycode);
		runOnUiThread(new Runnable() {
			public void run() {
				iap.RequestPurchase(paycode, transation);
			}
		});
	}

	@Override
	public void StartDRM() {

	}

	/**
	 * Initialized during construction, before onCreate runs, so it is non-null when passed to
	 * InAppPurchase.
	 */
	InAppPurchase.Event e = new InAppPurchase.Event() {
        @Override
        public void onPurchaseResult(boolean bSucceed, String txid, String signdata) {
            if(bSucceed) {
            	NativeFunction.nativePuchaseCompleteForSKT(txid, signdata);
            } else {
            	NativeFunction.nativePuchaseFail(0);
            }
        }
    };
    
    public void ShowToast(Context c, String msg) {

		Log.w("SKTMarket", "*ShowToast");
		Toast toast = Toast.makeText(c, msg, Toast.LENGTH_LONG);
		toast.show();
	}
}
