/*
 * Bridges the native game's purchase and promotion requests to the olleh in-app purchase library
 * and runs its app protection check. Native calls arrive through the MarketEventListener methods
 * and become Messages posted to mHandler, which then calls purchase or the IdentifyPoint check on
 * the handler's thread. Purchase outcomes come back through mInAppListener, which forwards them to
 * NativeFunction on the UI thread. The shared flag bPuchaseSuccess is cleared on each payment
 * request and set on success, so an error arriving after a success shows no popup. StartDRM either
 * blocks the app with an exit dialog or marks DRM as passed and starts the game.
 */
package com.cyvilor.market.kt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import apppoint.android.lib.IdentifyPoint;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorKTActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.ResDIList;
import com.kt.olleh.inapp.net.ResDIListRecord;
import com.kt.olleh.inapp.net.Response;
import com.kt.olleh.protection.ProtectionService;

import java.util.Vector;

public class KTMarket extends CyvilorKTActivity  implements NativeFunction.MarketEventListener
{
	
	
	public static final int Puchase = 1;//구매요청
	public static final int ItemAuth = 2;//아이템 구매 정보 조회
	public static final int WholeAuth = 3;//전체 구매 정보 조회(구독형)
	public static final int ItemUse = 4; //아이템 Use 정보 리스트(소모성)
	public static final int GetItemList = 5; ////아이템 전체 정보 리스트
	public static final int ExitApplication = 99; //마켓 종료
	final int KT_PROMOTION = 100;//코드 체크
	IdentifyPoint IdentifyPoint;
	int resultCode;
	String resultMsg;
	
	/**
	 * Receives results from the in-app library once init has registered it in onCreate.
	 */
	OnInAppListener mInAppListener = new OnInAppListener()
	{
		public void OnError(String code, String message) 
		{
			// The popup and the native failure report fire only while no purchase in the current
			// request has succeeded.
			Log.w("KTMarket","*OnError PhchaseResult("+bPuchaseSuccess+") Code = "+code+":"+message);
			//성공한 경우는 popup 안띠운다.
			if(bPuchaseSuccess == false ){
				ShowPopup(code,message);
				// Native callbacks are always posted to the UI thread rather than called from the
				// library's callback thread.
				CyvilorSystem.GetActivity().runOnUiThread(new Runnable(){       			
					public void run(){
						NativeFunction.nativePuchaseFail(0);
					}
				});	
			}
		}

		public void OnResultFileURL(String fileCode, String fileURL) 
		{
			
		}

		public void OnResultPurchase(final String transation, final String payCode, final String item) 
		{
			Log.w("KTMarket","*OnResultPurchase Transation = "+transation);
			//구매성공시 
			//구매성공 여부 flag 
			bPuchaseSuccess = true;
			CyvilorSystem.GetActivity().runOnUiThread(new Runnable(){       			
				public void run(){
					NativeFunction.nativePuchaseCompleteForKT(transation,payCode,item);
				}
			});	
		}

		public void OnResultAPI(String api_id, Response response) 
		{
			Log.w("KTMarket","*OnResultAPI - "+api_id);
			// Only the getAllDiList result is handled, and only by logging each record's id and
			// title; the cast assumes that API always answers with a ResDIList.
			if("getAllDiList".equals(api_id))
			{
				ResDIList diList = (ResDIList)response;
				String itemCount = diList.getListNum();
				Log.w("KTMarket","ItemCount = "+itemCount);
				Vector<ResDIListRecord> mRecord;
				mRecord = diList.getRecord();
				for(int i=0;i<mRecord.size();i++)
				{
					ResDIListRecord mLine = mRecord.get(i);
					String DiId =  mLine.getDiID();
					String DiTitle =  mLine.getDiTitle();
					Log.w("KTMarket","DiId = "+DiId+" DiTitle = "+DiTitle);
				}
			}
		}
		
		@Override
		public void OnResultOLDAPI(String arg0, String arg1) {
			
		}
	};
	
	boolean bPuchaseSuccess = false;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		Log.w("KTMarket","*Frame - onCreate");
		// The native side is given this activity as its listener, and init receives mInAppListener
		// before super.onCreate runs.
		NativeFunction.setMarketListener(this);
		init(mInAppListener);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void OnMarketEvent(int evt) 
	{
		if(ApplicationProperty.bMarketTestMode)
			Log.w("KTMarket","*OnMarketEvent - event = "+evt);
		// Every market event is turned into a KT_PROMOTION message whatever evt holds, so evt is
		// only logged.
		Message msg = new Message();
		msg.what = KT_PROMOTION;
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Created with the no-argument constructor, so messages are handled on the looper of the
	 * thread that constructs the activity.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.w("KTMarket","*handleMessage - Message :"+msg);
			if(msg.what == Puchase)
			{
				String paycode = (String) msg.obj;				
				// msg.obj is the paycode copied in OnRequestPayment.
				purchase(ApplicationProperty.MarketAppID, paycode );
			}else if(msg.what==ItemAuth)
			{
				String param = (String) msg.obj;	
			}else if(msg.what==WholeAuth)
			{
				
			}else if(msg.what == ItemUse)
			{
				String param = (String) msg.obj;	
			}else if(msg.what == GetItemList)//아이템 전체 정보 리스트
			{
				RunGetDIUsableList(); 
			}else if(msg.what == ExitApplication)//마켓 종료
			{
			}
			else if(msg.what == KT_PROMOTION){
				KT_IdentiyfyPoint();
			}
		}
	};
	
	public void KT_IdentiyfyPoint(){
		if(ApplicationProperty.bMarketTestMode)
			Log.w("KTMarket","*KT_IdentiyfyPoint");
		IdentifyPoint = new IdentifyPoint(this);
		IdentifyPoint.setOpenAPI_LOCALE("Y");
		IdentifyPoint.OnResultCb ro = new IdentifyPoint.OnResultCb(){
			public void OnResult(int resultCode, String resultMsg) {
				// The callback only records the latest result in the activity's fields; nothing in
				// this class reads them back.
				KTMarket.this.resultCode = resultCode;
				KTMarket.this.resultMsg = resultMsg;
				if(ApplicationProperty.bMarketTestMode)
					Log.w("KTMarket","IdentifyPoint.OnResult Code = "+resultCode+" Msg = "+resultMsg);
			}		   	
		};
		// The callback is attached before SVCCheck is called so that its result is delivered to
		// it.
		IdentifyPoint.setOnResultCb(ro);
		
		String EncryptDeviceId = IdentifyPoint.getEncryptDeviceId();		
		
		IdentifyPoint.SVCCheck(7,0x07,EncryptDeviceId);
		if(ApplicationProperty.bMarketTestMode)
			Log.w("KTMarket","*IdentifyPoint.SVCCheck(7,7,"+EncryptDeviceId+")");

	}
	
	 void ShowPopup(String code,String msg)
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("오류코드"+code);
		 builder.setMessage(msg);
		 
		 builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		 {
			 public void onClick(DialogInterface dialog, int which) 
			 {
				 dialog.dismiss();
			 }
		 });
		 
		 AlertDialog alertDlg = builder.create();
		 alertDlg.show();
		 
	 }
	
	public void RunGetDIUsableList(){
		getDIAllList(ApplicationProperty.MarketAppID);
	}

	public void OnRequestPayment(String paycode) {
		if(ApplicationProperty.bMarketTestMode)
			Log.w("KTMarket","*OnRequestPayment Paycode = "+paycode);
		Message msg = new Message();
		// Cleared for each new request so that an error for this purchase can show its popup
		// again.
		msg.obj = new String(paycode);
		msg.what = Puchase;
		mHandler.sendMessage(msg);	
		bPuchaseSuccess = false;
	}
	
	public void OnRequestPaymentTransation(String paycode, String transation) {
		
	}
	
	public void StartDRM() {
    	
    	// verifyApp turns any exception into -5, so ret is always a number that getReslutText can
    	// map.
    	int ret = verifyApp(this); // Return Success or Fail;
    	String message = getReslutText(ret);
    	Log.d("KT Protection Test", "결과값 : " + ret + "\n메시지 : " + message);
    	
    	
		// Only -1 blocks the app; every other code, including -3 and -5, falls through to the else
		// branch and starts the game.
		if(-1 == ret)
		{
			// -1   불법 복제 앱: 안내 후 종료
			AlertDialog.Builder builder = new AlertDialog.Builder(KTMarket.this);
		     
	        builder.setTitle("KT Protection Test Result");
	        builder.setMessage("결과값 : " + ret + "\n메시지 : " + message);
	        
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	               dialog.dismiss();
	               // The app exits only after the user dismisses the dialog.
	               NativeFunction.OnExitApplication();
	            }
	        });
	        
	        AlertDialog alertDlg = builder.create();
	        alertDlg.show();
	        
		}
		else
		{
			ApplicationProperty.bPassDRM = true;
			CyvilorSystem.onGameInit();
		}
    }
	
	/**
     * KTProtection 검증 실행하기   검증 함수
     */
    private int verifyApp(Context context) {
    	// Starts at 0, which getReslutText reports as a normal result.
    	int verifyResult = 0;
    	
    	ProtectionService protectionService = ProtectionService.getProtection();
    	try {
			verifyResult = protectionService.verifyApp(this);
		} catch (Exception e) {
			e.printStackTrace();
			
			verifyResult = -5;
		} catch (Throwable e) {
			e.printStackTrace();
			
			verifyResult = -5;
		}
    	
    	return verifyResult;
    }
    
    private String getReslutText(int resultCode){
    	// Codes outside 0 to -5 fall through the switch and return this empty string.
    	String str = "";
		switch(resultCode){
		case 0 :	 // 0 : 검증 완료 (정상)
			str = "정상";
			break;
			
		case -1 : // -1 : 불법복제 된 App
			str = "불법 복제 앱";
			break;
			
		case -2 : // 잘못된 Context
			str = "잘못된 Context";
			break;
						
		case -3 : // 올레 마켓 설치 안됨
			str = "올레 마켓 설치 안됨";
			break;
			
		case -4 : // 불법복제 기능 초기화 중
			str = "불법 복제 기능 초기화 중";
			break;
			
		case -5 : // 알 수 없는 오류
			str = "알 수 없는 오류";
			break;
		}
		
		return str;
    }
}
