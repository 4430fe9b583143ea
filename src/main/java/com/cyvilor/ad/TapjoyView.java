/*
 * Connects native-side ad requests to the Tapjoy SDK. The constructor registers this object as
 * NativeFunction's Tapjoy listener. Each listener method, when bUseTapjoy is set, posts a coded
 * message to mHandler, which makes the SDK call: connect, open the offer wall, or request a
 * featured app. A featured-app reply arrives in getFeaturedAppResponse, which shows the
 * full-screen ad, and a failure is only logged.
 */
package com.cyvilor.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.NativeFunction;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;

import java.util.Hashtable;

public class TapjoyView implements NativeFunction.CyvilorTapjoyListener, TapjoyFeaturedAppNotifier {
	Activity _activity;
	View adView;
	String displayText = "";
	TextView tapjoySDKVersionView;
	TextView pointsTextView;

	boolean update_text = false;
	boolean earnedPoints = false;
	boolean update_display_ad = false;
	
	/**
	 * Message codes that mHandler maps to TapjoyInit, TapjoyRunFeaturedApp and
	 * TapjoyRunMarketPlace; other codes are ignored.
	 */
	final int INIT				= 200;
	final int RUN_FEATURED_APP 	= 100;
	final int RUN_MARKET_PLACE 	= 101;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this object, so the
	 * SDK calls run there whatever thread the listener is called on.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.w("GoogleTapjoy","*handleMessage - Message :" + msg);
			if(msg.what==RUN_FEATURED_APP)
				TapjoyRunFeaturedApp((String)msg.obj);
			else if(msg.what==RUN_MARKET_PLACE)
				TapjoyRunMarketPlace((String)msg.obj);
			else if(msg.what==INIT)
				TapjoyInit();
		}
	};

	String currency_name;
	int point_total;

	final String AppID;
	final String SecretKey;
	
	public TapjoyView(Activity activity, String AppID, String SecretKey) {
		_activity = activity;
		this.AppID = AppID;
		this.SecretKey = SecretKey;
		NativeFunction.setCyvilorTapjoyListener( this );
		
		// The listener is registered first, so calls routed through NativeFunction from here on
		// can reach this instance.
		if( ApplicationProperty.bTapjoyForceLoad ){
			NativeFunction.SetTapjoyAppEnabled();
		}
	}
	
	@Override
	public void SetAppEnabled(){
		if(ApplicationProperty.bUseTapjoy){
			Message msg = new Message();
			msg.what = INIT;
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void RunFeaturedApp(String userID){
		if(ApplicationProperty.bUseTapjoy){
			Message msg = new Message();
			msg.what = RUN_FEATURED_APP;
			// The user id travels in msg.obj and is cast back to String in handleMessage; a null
			// id makes new String throw here.
			msg.obj = new String(userID);
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void RunMarketPlace(String userID){
		if(ApplicationProperty.bUseTapjoy){
			Message msg = new Message();
			msg.what = RUN_MARKET_PLACE;
			msg.obj = new String(userID);
			mHandler.sendMessage(msg);
		}
	}
	
	private void TapjoyInit(){
		TapjoyLog.enableLogging(true);
		Hashtable<String, String> flags = new Hashtable<String, String>();
		// Only the SKT market adds store_name=skt; other markets send an empty flag table.
		if(ApplicationProperty.MarketType == ApplicationProperty.eMarketType.SKT)
			flags.put("store_name", "skt");
			
		TapjoyConnect.requestTapjoyConnect(_activity.getApplicationContext(), AppID, SecretKey, flags);
	};

	private void TapjoyRunMarketPlace(String userID) {
		TapjoyLog.enableLogging(true);
		Hashtable<String, String> flags = new Hashtable<String, String>();
		if(ApplicationProperty.MarketType == ApplicationProperty.eMarketType.SKT)
			flags.put("store_name", "skt");
			
		// The request comes first; the user id is then set on the shared connect instance before
		// the offer wall is opened.
		TapjoyConnect.requestTapjoyOffer(_activity.getApplicationContext(), AppID, SecretKey, flags);
		TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);	
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}
	
	private void TapjoyRunFeaturedApp(String userID) {
		TapjoyLog.enableLogging(true);
		Hashtable<String, String> flags = new Hashtable<String, String>();
		if(ApplicationProperty.MarketType == ApplicationProperty.eMarketType.SKT)
			flags.put("store_name", "skt");
			
		TapjoyConnect.requestTapjoyOffer(_activity.getApplicationContext(), AppID, SecretKey, flags);
		TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
		TapjoyConnect.getTapjoyConnectInstance().setFeaturedAppDisplayCount(10000);
		// Passing this as the notifier routes the reply to getFeaturedAppResponse or
		// getFeaturedAppResponseFailed.
		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this);
	} 

    /** Called when the featured app API has responded with data. */
    @Override
    public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApObject){
        
        //Invoking this action shows the full screen ad featured app offer
        Log.i("Tapjoy", "Displaying Full Screen Ad..");
        // The returned object is not examined; any successful reply leads straight to the
        // full-screen ad.
        TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
    }
    /** Called when the featured app API has responded with an error.*/
    @Override
    public void getFeaturedAppResponseFailed(String error){
        Log.i("Tapjoy", "No Full Screen Ad to display: "+error);
    }



}
