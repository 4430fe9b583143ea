package com.cyvilor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

/**
 * The bridge to the native engine: the engine's entry points (native methods) and the listeners
 * through which the engine calls back into Java. Each listener is kept in a static field that the
 * engine reads; the Java side registers itself with the setters.
 */
public class NativeFunction {
	static String TAG = "NativeFunction";

	//======================================================================================================================//
	/// Listeners the engine calls
	public interface SystemEventListener
	{
		public boolean GetUseHardwareAccelrate();
		public void SetUseHardwareAccelerate(boolean bUse);
		public int GetBatteryLevel();
		public float GetScreenBrightness();
		public void SetScreenBrightness(float fUpdateValue);
		public void OnExitApplication();
		public String GetPhoneNumber();
		public void OnURLOpen(String url);
	}

	public interface CyvilorPopupWebViewListener
	{
		public void onCanceled();
		public void onFailed();
		public void onSucceeced();
	}

	public interface CyvilorUpdateResultListener
	{
		public void UpdateResult(int ResultCode, String ResultString);
	}

	public interface CyvilorLoaderListener
	{
		public Object Init(Activity mContext, CyvilorUpdateResultListener result, String strSystemDomain, String[] strServiceDomains, String[] strServiceDomainComments, String[] strServiceIDs, String strCyviLorFolder, String strAppPath, long lRemainServerSpace, boolean bFullMode, boolean bCautionPopup, boolean bEventPopup);
	}

	public interface CyvilorViewListener
	{
		public View getView();
		public void pauseThread();
		public void resumeThread();
		public void closeThread();
		public void process(String param);
	}

	public interface MarketEventListener
	{
		public void OnMarketEvent(int event);
		public void OnRequestPayment(String paycode);
		public void OnRequestPaymentTransation(String paycode, String transation);
		public void StartDRM();
	}

	public interface GoogleMarketListener
	{
		public String GetSignature();
		public String GetSignedData();
		public void SetResult(String rsignedData, String rsignature);
	}

	public interface RenderEventListener
	{
		public void BeginRender();
		public void SwapBuffer();
		public int PrevWork();
		public void PostWork();
		public void SetTimer(int miliseconds);
		public void ForceResume();
	}

	public interface FrameEventListener
	{
		public void ShowBanner(int l, int t, int w, int h, String url, boolean bUseLocalResource, boolean bOverrideURL);
		public void HideBanner();
		public void ReleaseBanner();
		public void ShowAdmob(int l, int t, int time);
		public void HideAdmob();
		public void ShowCauly(int left, int top, int width, int height, int time);
		public void HideCauly();
		public void ShowAdam(int left, int top, int width, int height, int time);
		public void HideAdam();
		public int GetAdState();
	}

	public interface CyvilorTapjoyListener
	{
		public void SetAppEnabled();
		public void RunFeaturedApp(String userID);
		public void RunMarketPlace(String userID);
	}

	public interface BillingServiceListener
	{
		public void SetStoreInfo(String StoreName, String StoreNameEng, String StoreDomain);
		public void AuthOnly(String userIdx, String deviceID, String platformCode);
		public void KSPayWithAuth(String userIdx, String deviceID, String platformCode, String gameID, String appType, String itemID, int payType, String payCode, String itemFlag, String storeID);
		public void KSPay(String StoreId, String GoodName, String Amount, String OrderName, String OrderNumber, String ResultPage, int PayType);
		public boolean BokuPay(String MerchantID, String ApiKey, String ServiceID, String MerchantName, String Description, String RowRef, String Currency, String Price, String TestCode, boolean IsDebugMode);
	}

	/** Work handed to the render thread, run by the GL view's PrevWork. */
	public interface NativeMessage
	{
		public void Run();
	}

	public static MessageQueue<NativeMessage> queue = new MessageQueue<NativeMessage>();

	public static SystemEventListener 			systemListener 			= null;
	public static CyvilorPopupWebViewListener 	popupWebViewListener 	= null;
	public static MarketEventListener 			marketListener 			= null;
	public static GoogleMarketListener 			googleMarketListener 	= null;
	public static RenderEventListener 			renderListener 			= null;
	public static FrameEventListener 			frameListener 			= null;
	public static CyvilorTapjoyListener 		tapjoyListener 			= null;
	public static BillingServiceListener 		billingServiceListener 	= null;

	public static void setSystemListener(SystemEventListener l) { systemListener = l; }
	public static void setCyvilorPopupWebViewListener(CyvilorPopupWebViewListener l) { popupWebViewListener = l; }
	public static void setMarketListener(MarketEventListener l) { marketListener = l; }
	public static void setGoogleMarketListener(GoogleMarketListener l) { googleMarketListener = l; }
	public static void setRenderEventListener(RenderEventListener l) { renderListener = l; }
	public static void setFrameEventListener(FrameEventListener l) { frameListener = l; }
	public static void setCyvilorTapjoyListener(CyvilorTapjoyListener l) { tapjoyListener = l; }
	public static void setBillingServiceListener(BillingServiceListener l) { billingServiceListener = l; }

	//======================================================================================================================//
	/// Calls the Java side makes on behalf of the engine
	public static void AddLog(String log)
	{
		Log.i(TAG, log);
	}

	public static void OnExitApplication()
	{
		if(systemListener != null)
			systemListener.OnExitApplication();
	}

	public static String GetPhoneNumber()
	{
		if(systemListener != null)
			return systemListener.GetPhoneNumber();

		return null;
	}

	public static void RunUri(String url)
	{
		if(systemListener != null)
			systemListener.OnURLOpen(url);
	}

	public static void StartDRM()
	{
		if(marketListener != null)
			marketListener.StartDRM();
	}

	public static void SetTapjoyAppEnabled()
	{
		if(tapjoyListener != null)
			tapjoyListener.SetAppEnabled();
	}

	public static boolean IsApkInstalled(String packageName)
	{
		try {
			CyvilorSystem.GetActivity().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void UninstallMyself()
	{
		Activity activity = CyvilorSystem.GetActivity();
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName()));
		activity.startActivity(intent);
	}

	//======================================================================================================================//
	/// Engine entry points
	public static native void nativeInit();
	public static native void nativeRender();
	public static native void nativeResize(int width, int height);
	public static native void nativeInvaildateAllTexture();
	public static native void nativeDone();

	public static native void nativeResumeAudio();
	public static native void nativePauseAudio();
	public static native void nativeResumeClet();
	public static native void nativePauseClet();

	public static native void nativeSetDeviceResolution(int width, int height);
	public static native void nativeSetPackageSourcePath(String path);
	public static native void nativeSetPrivateInternalDocumentDirectory(String path);
	public static native void nativeSetExternalResourceDirectory(String path);
	public static native void nativeSetPublicExternalSharedDirectory(String path);
	public static native void nativeSetExternalRootDirectory(String path);

	public static native void nativeHandleEvent(int type, int arg1, int arg2, int arg3, int arg4);
	public static native boolean nativeKSPayResult(int result);
	public static native boolean nativeBoKuResult(int result);
	public static native void nativeSMSSendResult(boolean bSucceed, String phoneNumber);
	public static native void nativeLMSSendResult(boolean bSucceed, String phoneNumber);
	public static native void nativeCyvilorCerficationResult(int result);

	public static native void nativePuchaseComplete();
	public static native void nativePuchaseCompleteForKT(String transation, String payCode, String item);
	public static native void nativePuchaseCompleteForSKT(String txid, String signdata);
	public static native void nativePuchaseFail(int error);
	public static native void nativePuchaseCancel();

	public static native String nativeGetAdmobID();
	public static native String nativeGetCaulyID();
	public static native String nativeGetAdamID();
}
