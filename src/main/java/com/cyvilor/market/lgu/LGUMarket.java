/*
 * Bridges the native game's payment requests to an in-app purchase library through a dialog-based
 * purchase flow. OnRequestPayment first initializes the library lazily through InitMarket, then
 * posts a Puchase message to mHandler, which opens the purchase dialog with the stored setting.
 * The library reports back through mClientListener, which tells NativeFunction about completion,
 * failure with its result code, or cancellation. Query callbacks only log, and only in test mode.
 */
package com.cyvilor.market.lgu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorLGUActivity;
import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;

public class LGUMarket extends CyvilorLGUActivity implements NativeFunction.MarketEventListener 
{
	
	public static final int Puchase = 1;
	public static final int ItemAuth = 2;
	public static final int WholeAuth = 3;
	public static final int ItemUse = 4;
	public static final int ExitApplication = 99;
	
	/**
	 * Built once in InitMarket and reused by every purchase dialog; it stays null until
	 * initialization succeeds.
	 */
	private IAPLibSetting setting = null;
	/**
	 * These test server values are never assigned elsewhere, so the setting always receives a null
	 * address and a port string of "0".
	 */
	private String mTestBpIP = null; // 테스트할때 접속하는 BpIP
	private String mTestBpPort = String.valueOf(0); // 테스트 서버 Port
	private String mTestBpUri = null; // 테스트 BP 경로

	private String mTestBpData = null; // 테스트 BP DATA

	/**
	 * Holds the inverse of the test flag passed to InitMarket, so test mode yields false.
	 */
	private boolean serverType = false;
	/**
	 * Guards InitMarket so the library is initialized at most once per activity.
	 */
	boolean bInitMarket = false;
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.w("LGUMarket","*handleMessage - Message :"+msg);
			if(msg.what == Puchase)
			{
				String paycode = (String) msg.obj;
				// The dialog gets the app id, the paycode copied into msg.obj, the test path and
				// data (both null), and the shared setting.
				lguIABpopPurchaseDlg(LGUMarket.this, ApplicationProperty.MarketAppID, paycode, mTestBpUri, mTestBpData, setting);
			}else if(msg.what==ItemAuth)
			{
				String param = (String) msg.obj;
				lguIABsendItemAuth(param);
			}else if(msg.what==WholeAuth)
			{
			}else if(msg.what == ItemUse)
			{
				String param = (String) msg.obj;
				lguIABsendItemUse(param, ApplicationProperty.MarketAppID);
			}
		}
	};

	private LguIAPLib.OnClientListener mClientListener = new LguIAPLib.OnClientListener() {
		@Override
		public boolean lguIABonItemQueryComplete() {
			if(ApplicationProperty.bMarketTestMode)
				Log.e("LGUMarket","onItemQueryComplete!!");
			return true;
		}

			@Override
		public void lguIABonItemPurchaseComplete() {
			if(ApplicationProperty.bMarketTestMode)
				Log.e("LGUMarket","onItemPurchaseComplete!!");
			
			NativeFunction.nativePuchaseComplete();
		}

		@Override
		public void lguIABonError(int resultCode, int status) {
			if(ApplicationProperty.bMarketTestMode)
			{
				Log.e("LGUMarket",String.format("onError ResultCode=%d Status=%d", resultCode, status));
			}

			// Only resultCode reaches native code; status is only logged.
			NativeFunction.nativePuchaseFail(resultCode);
		}
		
		public void lguIABonWholeQuery(List<ProductItemInfo> list) {
			if(ApplicationProperty.bMarketTestMode)
			{
				Log.e("LGUMarket","onWholeQuery!!");
				String strOut = "value : ";
				
				for (ProductItemInfo e : list) {
					strOut += e.getPid() + " : " + e.getProductName() + "\n";
				}
			}
		}
		
		
		public void lguIABonItemUseQuery(UseItemInfo item) {
			if(ApplicationProperty.bMarketTestMode)
			{
				String strOut = "value : ";
				strOut += "ID :" + item.getPid() + "\n";
				strOut += "NAME: " + item.getProductName() + "\n";
				strOut += "COUNT: " + item.getCnt();
				Log.e("LGUMarket",strOut);
			}
		}
		
		
		public void lguIABonItemAuthInfo(ProductItemInfo item) {
			if(ApplicationProperty.bMarketTestMode)
			{
				String strOut = "[endDate]\n";
				// The end date must have at least eight characters: the first four are logged as
				// the year, the next two as the month and the next two as the day.
				strOut += "year : " + item.getEndDate().substring(0, 4) + "\n";
				strOut += "month : " + item.getEndDate().substring(4, 6) + "\n";
				strOut += "day : " + item.getEndDate().substring(6, 8);
				Log.e("LGUMarket",strOut);
			}
		}

		@Override
		public void lguIABonDlgPurchaseCancel() {
			if(ApplicationProperty.bMarketTestMode)
			{
				Log.e("LGUMarket","onDlgPurchaseCancel..!!");
			}
			NativeFunction.nativePuchaseCancel();
		}

		@Override
		public void lguIABonDlgClick() {
			if(ApplicationProperty.bMarketTestMode)
			{
				
			}
		}

		
		
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        // The native side gets this activity as its listener after the base activity's onCreate
        // has run, unlike the library itself, which waits until the first payment request.
        NativeFunction.setMarketListener(this);
    }

    public void InitMarket(boolean bTest)
	{
		if(bTest)
			serverType = false;
		else
			serverType = true;
		
		// If MarketAppID is null, bInitMarket stays false and later calls try again.
		if(bInitMarket == false && ApplicationProperty.MarketAppID != null)
		{
			// 1. IAPLibSetting 객체 생성하기
			setting = new IAPLibSetting(this, ApplicationProperty.MarketAppID, mTestBpIP, mTestBpPort, serverType, mClientListener);

	        // 2. 생성된 IAPLibSetting 객체로 IAPLib 라이브러리 초기화
			LguIAPLibInit(setting);
			bInitMarket = true;
		}
	}
	
	@Override
	public void OnRequestPayment(String paycode) 
	{
		// The test flag is passed on every request, but it only takes effect on the first
		// successful initialization.
		InitMarket(ApplicationProperty.bMarketTestMode);
		if(bInitMarket){
			if(ApplicationProperty.bMarketTestMode)
				Log.w("LGUMarket","*OnRequestPayment paycode = "+paycode);
			Message msg = new Message();
			msg.obj = new String(paycode);
			msg.what = Puchase;
			mHandler.sendMessage(msg);
		}else{
			// Without an initialized library the request fails at once with result code 0, and no
			// dialog is shown.
			NativeFunction.nativePuchaseFail(0);
		}
	}
	
	public void OnRequestPaymentTransation(String paycode, String transation) 
	{
		
	}
	
	public void StartDRM() {
		
	}

	
	public void OnMarketEvent(int event)
	{
		
	}    
}
