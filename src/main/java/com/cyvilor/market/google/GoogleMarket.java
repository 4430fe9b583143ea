/*
 * Activity that links the native side's purchase requests to Google in-app billing. It registers
 * itself as both market listeners in onCreate and starts the billing helper. A native payment
 * request launches a purchase on the UI thread. A success stores the receipt and signature and
 * reports completion, and the native side reads them back through GetSignature and GetSignedData.
 * Failure and cancel are reported back to native code on the UI thread.
 */
package com.cyvilor.market.google;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorActivity;

public class GoogleMarket extends CyvilorActivity 
						  implements 
						  			NativeFunction.MarketEventListener,
						  			NativeFunction.GoogleMarketListener{
	
    private static final String TAG = "GoogleMarket";
	
	/**
	 * Both start empty, so the getters return "" until a purchase succeeds or SetResult runs.
	 */
	private String signedData = "";
	private String signature  = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.w(TAG,"*Frame - onCreate");
    	
        super.onCreate(savedInstanceState);
        
        NativeFunction.setMarketListener(this);
        NativeFunction.setGoogleMarketListener(this);
        
        // Starts asynchronous billing setup. Puchase uses the helper created here, so this must
        // run first.
        GoogleInAppPuchase.Init(this,null);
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
        // The helper is disposed before the activity tears down.
        GoogleInAppPuchase.onDestroy();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // Billing results go to the helper first, and only results it does not handle reach the
        // superclass.
        if (!GoogleInAppPuchase.onActivityResult(requestCode,resultCode,data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    

	public void OnRequestPayment(String paycode) {
		Log.w(TAG, "*OnRequestPayment - " + paycode);
	}
	
	public void StartDRM()
	{
    }
	
	// this event is not used
	public void OnMarketEvent(int event) {
	}
	
	/**
	 * paycode is used as the product SKU and transation as the developer payload.
	 */
	public void OnRequestPaymentTransation(String paycode, String transation)
	{
		final String sku 			= paycode;
		final String developerPayload 	= transation;
		
		// Launching the purchase flow starts an activity, so it runs on the UI thread.
		CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				GoogleInAppPuchase.Puchase(sku, developerPayload, new GoogleInAppPuchase.PuchaseResoponse()
				{

					@Override
					public void onSuccess(String resultsignature, String recept) {
						
						Log.i(TAG, "signature = " + resultsignature + ", recept = " + recept);
						
						// Stored before notifying native code, so that its later getter calls see
						// this purchase.
						signedData 	= new String(recept);
						signature	= new String(resultsignature);
						
						NativeFunction.nativePuchaseComplete();
					}

					@Override
					public void onFail(String cause) {
						
						Log.e(TAG, cause);
						
						CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Every failure cause is reported to native code as -1, and the
								// text goes only to the log.
								NativeFunction.nativePuchaseFail(-1);
							}
						});
					}

					@Override
					public void onCancel() {
						
						CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NativeFunction.nativePuchaseCancel();
							}
						});
					}
				});
			}
		});
	}

	@Override
	public String GetSignature() {
		Log.w(TAG, "GetSignature : " + signature);
		return signature;
	}

	@Override
	public String GetSignedData() {
		Log.w(TAG, "GetSignedData : " + signedData);
		return signedData;
	}

	@Override
	public void SetResult(final String rsignedData, final String rsignature) {
		
		CyvilorSystem.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				signature 	= rsignature;
				signedData 	= rsignedData;
				
				NativeFunction.nativePuchaseComplete();
			}
		});
		
	}
}
