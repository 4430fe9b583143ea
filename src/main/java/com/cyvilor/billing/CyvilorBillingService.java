/*
 * Starts payment flows for native code by turning each request into an Intent and launching it
 * from the activity returned by CyvilorSystem.GetActivity. The constructor registers the instance
 * as NativeFunction's billing listener, and the static initializer calls getInstance when the
 * class loads, so these callbacks are wired as soon as the class is first used. KSPay-style
 * requests open KSPayWeb with extras built from the arguments plus the stored store information.
 * BokuPay launches the provider's activity for a result, which onActivityResult turns into a
 * success flag for CyvilorSystem.onPushBillResult.
 */
package com.cyvilor.billing;

import android.content.Intent;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.Singleton;
import com.cyvilor.billing.kspay.KSPayWeb;
import com.boku.mobile.api.IntentProvider;

public class CyvilorBillingService extends Singleton implements NativeFunction.BillingServiceListener {
	/**
	 * Defaults sent by KSPayStart: the email is always empty here, while SetStoreInfo replaces the
	 * three store fields.
	 */
	String sndEmail = "";
	String sndMobile = "이동전화";
	String StoreName = "스튜디오";
	String StoreNameEng = "Studio";
	String StoreDomain = "http://www.studio.example/";
	
	/**
	 * Pay type codes matched by KSPay and KSPayWithAuth; KSPayWithAuth has no case for PhoneSMS.
	 */
	static final int Credit = 0;
	static final int VirtualAccount = 1;
	static final int PhoneSMS = 2; 
	
	/**
	 * BOKUPAY_RESULT and APKUPDATE_RESULT are the request codes that onActivityResult handles.
	 */
	public static final int KSPAY_RESULT = 1; // 왜 여기에 있지?
	public static final int BOKUPAY_RESULT = 9002; // 왜 여기에 있지?
	public static final int APKUPDATE_RESULT = 9005; // 왜 여기에 있지?
	
	/**
	 * Holds the most recently built intent; each payment method overwrites it before launching.
	 */
	Intent intent;  // 이녀석은 멤버로 있는게 바이럴 조심

	static {
		getInstance();
	}

	public CyvilorBillingService () {
		NativeFunction.setBillingServiceListener(this);
	}
	
	@Override
	public void SetStoreInfo (String StoreName, String StoreNameEng, String StoreDomain) {
		this.StoreName = StoreName;
		this.StoreNameEng = StoreNameEng;
		this.StoreDomain = StoreDomain;		
	}
	
	@Override
	public void AuthOnly (String userIdx, String deviceID, String platformCode) {
		intent = new Intent(CyvilorSystem.GetActivity().getApplicationContext(), KSPayWeb.class);	
		intent.putExtra("UserIDX", userIdx);
		intent.putExtra("DeviceID", deviceID);
		intent.putExtra("authFlag", "1");
		CyvilorSystem.GetActivity().startActivity(intent);
	}

	// 에러 처리 안되어 있음 -.- 
	@Override
	public void KSPayWithAuth (String userIdx, String deviceID, String platformCode, String gameID, String appType, String itemID, int payType, String payCode, String itemFlag, String storeID) {
		intent = new Intent(CyvilorSystem.GetActivity().getApplicationContext(), KSPayWeb.class);	
		
		intent.putExtra("UserIDX", userIdx);
		intent.putExtra("DeviceID", deviceID);
		intent.putExtra("authFlag", "2");
		intent.putExtra("platform", platformCode);
		intent.putExtra("GameID", gameID);
		intent.putExtra("appType", appType);
		intent.putExtra("itemID", itemID);
		
		// Any payType other than Credit or VirtualAccount adds no payType extra, and the activity
		// still starts.
		switch (payType) {
		case Credit:
			intent.putExtra("payType", "Credit");
			break;
		case VirtualAccount:
			intent.putExtra("payType", "VirtualAccount");
			break;
		}
		intent.putExtra("payCode", payCode);
		intent.putExtra("itemFlag", itemFlag);
		intent.putExtra("rtType", "android");
		intent.putExtra("storeID", storeID);
		
		CyvilorSystem.GetActivity().startActivity(intent);
	}
	
	@Override
	public void KSPay (String StoreId, String GoodName, String Amount, String OrderName, String OrderNumber, String ResultPage, int PayType) 
	{
		// Each supported pay type maps to a fixed sndPaymethod string; any other PayType starts no
		// activity.
		switch (PayType) {
		case Credit:
			KSPayStart (StoreId, GoodName, Amount, OrderName, OrderNumber, ResultPage, "1000000000");
			break;
		case VirtualAccount:
			KSPayStart (StoreId, GoodName, Amount, OrderName, OrderNumber, ResultPage, "0100000000");
			break;
		case PhoneSMS:
			KSPayStart (StoreId, GoodName, Amount, OrderName, OrderNumber, ResultPage, "0000010000");
			break;
		}
	}

	public void KSPayStart (String StoreId, String GoodName, String Amount, String OrderName, String OrderNumber, String ResultPage, String Paymethod) 
	{
		intent = new Intent(CyvilorSystem.GetActivity().getApplicationContext(), KSPayWeb.class);	
		intent.putExtra("sndStoreid", StoreId);
		intent.putExtra("sndOrdername", OrderName);
		intent.putExtra("sndOrdernumber", OrderNumber);
		intent.putExtra("sndAmount", Amount);
		intent.putExtra("sndGoodname", GoodName); 
		intent.putExtra("sndEmail", sndEmail);	
		// The mobile number comes from NativeFunction at launch time, not from the sndMobile
		// field.
		intent.putExtra("sndMobile", NativeFunction.GetPhoneNumber());
		intent.putExtra("sndPaymethod", Paymethod);									
		intent.putExtra("sndReply", ResultPage);
		intent.putExtra("sndInteresttype", "NONE");
		// Fixed KSPayWeb settings: the installment list, card display, goods type, call type,
		// return type and currency are the same on every call.
		intent.putExtra("sndInstallmenttype", "0:2:3:4:5:6:7:8:9:10:11:12");
		intent.putExtra("sndStoreName", StoreName);
		intent.putExtra("sndStoreNameEng", StoreNameEng);
		intent.putExtra("sndStoreDomain", StoreDomain);
		intent.putExtra("sndShowcard", "I,M");
		intent.putExtra("sndGoodType", "1");
		intent.putExtra("sndCallType", "1");
		intent.putExtra("sndRtType", "android");
		intent.putExtra("sndCurrencytype", "WON");
		
		
		// kspayweb 액티비티를 실행을 해서 ksnet 결제
		CyvilorSystem.GetActivity().startActivity(intent);
	}

	@Override
	public boolean BokuPay(String MerchantID, String ApiKey, String ServiceID,
			String MerchantName, String Description, String RowRef,
			String Currency, String Price, String TestCode, boolean IsDebugMode) 
	{
		NativeFunction.AddLog("CyvilorSystem.BokuPay() - BokuPay");
		intent = IntentProvider.newIntent(CyvilorSystem.GetActivity().getApplicationContext());
		
		// Required parameters
		intent.putExtra("com.boku.mobile.android.merchant-id", MerchantID);
		intent.putExtra("com.boku.mobile.android.api-key", ApiKey);
		intent.putExtra("com.boku.mobile.android.service-id", ServiceID);
		intent.putExtra("com.boku.mobile.android.sub-merchant-name", MerchantName);
		intent.putExtra("com.boku.mobile.android.product-description", Description);
		
		// Optional Boku fields are added only when non-empty, while the required ones above are
		// always set, even when empty.
		if(RowRef.length() > 0)  // Optional parameters
			intent.putExtra("com.boku.mobile.android.row-ref", RowRef);
		
		if(Currency.length() > 0)  // Optional parameters
			intent.putExtra("com.boku.mobile.android.currency", Currency);
				
		if(Price.length() > 0)  // Optional parameters
			intent.putExtra("com.boku.mobile.android.price-inc-salestax", Price);
						
		if(TestCode.length() > 0)  // Optional parameters
			intent.putExtra("com.boku.mobile.android.test-msisdn", TestCode);
		
		intent.putExtra("com.boku.mobile.android.debug-logs", IsDebugMode);
		
		NativeFunction.AddLog("CyvilorSystem.BokuPay() - startActivityForResult");

		CyvilorSystem.GetActivity().startActivityForResult(intent, BOKUPAY_RESULT);
		// Always returns true; the payment outcome arrives later through onActivityResult with
		// BOKUPAY_RESULT.
		return true;
	}
	
	/**
	 * Returns true when requestCode is one this class handles, so the caller can tell whether the
	 * result was consumed.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode,
			Intent data) 
	{
		boolean ret = false;
		
		if (requestCode == BOKUPAY_RESULT) // BOKU Activity Result
		{
			ret = true;
			// A missing result intent is replaced with an empty one, so the extras below read as
			// null instead of failing.
			if (data == null) data = new Intent();
			String bokuResultCode = data.getStringExtra("com.boku.mobile.android.result-code");
			String bokuResultMessage = data.getStringExtra("com.boku.mobile.android.result-message");
			String bokuTrxID = data.getStringExtra("com.boku.mobile.android.transaction-id");
			
			NativeFunction.AddLog("CyvilorSystem.onActivityResult() - [BOKUPAY] Code:" + bokuResultCode + ", Message:" + bokuResultMessage + ", BokuTrxID:" + bokuTrxID);

			// A Boku code of "0" maps to 1 (success); a null code or any other numeric code maps
			// to 0.
			int result = bokuResultCode != null && Integer.parseInt(bokuResultCode)==0 ? 1: 0; // result가 1이면 성공..ㅠㅠ
			
			CyvilorSystem.onPushBillResult (result);			
		}
		else if (requestCode == APKUPDATE_RESULT)
		{
			ret = true;
			NativeFunction.AddLog("CyvilorActivity.onActivityResult(APKUPDATE_RESULT, " + resultCode + ") ApkReinstall Canceled!");
			// Any result for the APK update request is treated as a cancelled reinstall, and the
			// application exits.
			NativeFunction.OnExitApplication(); 
		}
		
		return ret;
	}

}
