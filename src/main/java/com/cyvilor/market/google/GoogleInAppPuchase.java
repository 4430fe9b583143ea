package com.cyvilor.market.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.cyvilor.market.google.util.IabHelper;
import com.cyvilor.market.google.util.IabResult;
import com.cyvilor.market.google.util.Inventory;
import com.cyvilor.market.google.util.Purchase;

import java.util.List;

/**
 * Static wrapper around one IabHelper. It holds a single activity, a single helper and a single
 * pending success/fail callback.
 */
public class GoogleInAppPuchase {
    
	static final String 	TAG 		= "GoogleInAppPuchase";
    /**
     * Request code for the purchase flow. handleActivityResult uses it to recognise results
     * belonging to that flow.
     */
    static final int 		RC_REQUEST 	= 10001; 
    
    // The helper object
    static IabHelper mHelper;
    
    static Activity context;
    
	public static interface PuchaseResoponse
	{
		public void onSuccess(String signature, String receipt);
		public void onFail(String cause);
		public void onCancel();
	}
    
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs once setup succeeds. Every purchase still owned is consumed, and the multi-consume
        // listener ignores the outcome, so these never reach callbackresoponse.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure())
            {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // consume any purchases still owned
            List<Purchase> plist = inventory.getAllPurchases();
            if(!plist.isEmpty())
            {
            	mHelper.consumeAsync(plist, mConsumeMultiFinishedListener);
            }
        }
    };
    
    static final IabHelper.OnConsumeMultiFinishedListener 
    mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
		}
	};
	
	/**
	 * Holds only the callback of the latest Puchase call. A second call before consumption
	 * finishes replaces it, and the earlier caller gets no success or fail.
	 */
	static PuchaseResoponse callbackresoponse = null;
	
    static final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Success is reported only after the item is consumed, passing the purchase signature and
        // original JSON. A null callback drops the result silently.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                
                if(callbackresoponse!=null)
                	callbackresoponse.onSuccess(purchase.getSignature(), purchase.getOriginalJson());

            }   else {
            	if(callbackresoponse!=null)
            		callbackresoponse.onFail(result.toString());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
	
	public static void Init(Activity ctx, String publickey)
	{
		context = ctx;
        
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(context, publickey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    return;
                }
                
                // setup succeeded; query owned items
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
	/**
	 * Cancel and failure go straight to this call's callback. Success goes through consumption and
	 * callbackresoponse.
	 */
	public static void Puchase(final String prouductid, final String developerPayload, final PuchaseResoponse callback)
	{
		callbackresoponse = callback;

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
            {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                // response code 1: user cancelled
                if (result.getResponse() == 1) {
                	callback.onCancel();
                    return;
                }
                else
                if (result.isFailure()) {
                	callback.onFail(result.toString());
                    return;
                }
                else
	            if(result.isSuccess() && purchase != null)
	            {
	                Log.d(TAG, "Purchase successful. " + purchase.getSku());
	
	                mHelper.consumeAsync(purchase, mConsumeFinishedListener);    	
	            }
            }
        };
        
        // launch purchase flow; the result is returned through onActivityResult
        mHelper.launchPurchaseFlow(context, prouductid, developerPayload, RC_REQUEST, mPurchaseFinishedListener);                     
	}
	
	/**
	 * Needs Init to have run and onDestroy not yet; mHelper is dereferenced directly. Returns
	 * false when the helper did not handle the result.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so the caller handles it
        	return false;
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

        return true;
	}
	
	// Destroy helper service.
	public static void onDestroy()
	{
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
        // Cleared so a later Init starts from a fresh helper.
        mHelper = null;
	}
	
    // Something went wrong; log it and show an alert.
    static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }
    
    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
