/*
 * Bridges an Android activity to a native game library. The host activity forwards its lifecycle
 * calls to the static on* methods. onCreate builds the window, preferences and graphic/audio
 * objects, then either runs the update system or goes straight to onGameInit, which loads the
 * native library and hands it device paths. Touch events and payment results wait in two static
 * queues until onPopAllTouchEvent drains them into native calls. The singleton instance implements
 * the native listener interfaces and answers device queries, file extraction, SMS/LMS sending and
 * popup-web callbacks. Most methods read the static _activity, so onCreate must run first.
 */
package com.cyvilor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvilor.billing.CyvilorBillingService;
import com.cyvilor.callback.CallbackCore;
import com.cyvilor.login.FacebookManager;
import com.cyvilor.net.HttpCall;
import com.cyvilor.popup.CyvilorPopupWebDialog;
import com.facebook.android.Facebook;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fmod.FMODAudioDevice;

/**
 * One instance is held in _CyvilorSystem and is created by onCreate or GetInstance. Its
 * constructor registers it with NativeFunction, so native code reaches the instance methods below.
 * Lifecycle handling, the event queues and file helpers are static and work on that shared
 * instance.
 */
public class CyvilorSystem implements NativeFunction.SystemEventListener, NativeFunction.CyvilorPopupWebViewListener,
        NativeFunction.CyvilorUpdateResultListener {
	//======================================================================================================================//
	/// log
	static String TAG = "CyvilorSystem";

	//======================================================================================================================//
	/// 오브젝트관련
	private static CyvilorSystem 	_CyvilorSystem 	= null;	///< CyvilorSystem object.
	/**
	 * Set at the start of onCreate and read by nearly every method here, including the
	 * constructor; anything called before onCreate sees a null activity.
	 */
	private static Activity 		_activity     	= null;	///< Activity
	//======================================================================================================================//

	public static boolean externalMemoryAvailable() {
	    // True only for the fully mounted state. A read-only mount or removed media counts as
	    // unavailable, which makes both external size getters return -1.
	    return android.os.Environment.getExternalStorageState().equals(
	            android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes on the data partition, computed as available blocks times block size. The int
	 * values from StatFs are stored in long variables before multiplying, so 1,000,000 free blocks
	 * of 4096 bytes give 4,096,000,000 without int overflow.
	 */
	public static long getAvailableInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks * blockSize;
	}

	/**
	 * Same calculation as the available size but with the total block count, so space already in
	 * use is included.
	 */
	public static long getTotalInternalMemorySize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long totalBlocks = stat.getBlockCount();
	    return totalBlocks * blockSize;
	}

	/**
	 * Returns -1 when external storage is not mounted. onCreate calls it only after checking
	 * externalMemoryAvailable, so that value does not reach property.AvailableSize from there.
	 */
	public static long getAvailableExternalMemorySize() {
	    if (externalMemoryAvailable()) {
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
	        return availableBlocks * blockSize;
	    } else {
	        return -1;
	    }
	}

	public static long getTotalExternalMemorySize() {
	    if (externalMemoryAvailable()) {
	        File path = Environment.getExternalStorageDirectory();
	        StatFs stat = new StatFs(path.getPath());
	        long blockSize = stat.getBlockSize();
	        long totalBlocks = stat.getBlockCount();
	        return totalBlocks * blockSize;
	    } else {
	        return -1;
	    }
	}
	
	//======================================================================================================================//
	/// Event handler
	public static int 					LauncherCall		= 0xacec;			///< M2R과 Launcher간 CALL코드
	/**
	 * Created once when the class loads; onStart, onResume, onPause and onStop start, resume,
	 * pause and stop it in step with the activity.
	 */
	public static FMODAudioDevice		fmodDevice			= new FMODAudioDevice();
	
	/**
	 * Non-null only while an update run is active: onCreate creates and starts it, the lifecycle
	 * methods forward resume, pause and destroy to it, and handler h destroys and clears it once
	 * UpdateResult reports.
	 */
	public static CyvilorActivityUpdate 	Updater 			= null;
	/**
	 * Filled in by onCreate with server names, download paths and free space before the updater is
	 * built. onGameReady later reads LibDestPath and ResDestPath from it, and those are set only
	 * when the update system is enabled.
	 */
	public static CyvilorActivityUpdate.UpdateProperty	property 	= new CyvilorActivityUpdate.UpdateProperty();	
	static Addon 						addon				= null;
	/**
	 * Becomes true only after the native library loads in onGameReady, and is cleared on the UI
	 * thread right after nativeDone. Every native call in the lifecycle, queue and SMS code is
	 * gated on it.
	 */
	public static boolean               bLoadLibaray        = false;
    	
	/// Member variables
	public  String			PackageName;			///< Package Name
	/**
	 * APK path. extractFile and the other extract methods open it as a zip to read bundled assets
	 * and libraries, and it is passed to native code as the internal resource path.
	 */
	public  String			PackageSourcePath;		///< Packaging Data Path
	
	public CyvilorAudio				mAudioSystem 		= null;
	/**
	 * Created in onCreate and set as the activity's content view; it is resumed and paused with
	 * the activity and receives the game views in onGameStart.
	 */
	public CyvilorGraphic		    mGraphicSystem 		= null;	
	public CyvilorBillingService		mCyvilorBillingService 	= null;	
	
	/**
	 * The app's private data directory. It is the download base when no external storage is
	 * mounted, the native document directory, and the target of the asset extraction helpers.
	 */
	public String			DataFolder;				///< Data folder.
	public String			ResourceFolder;			///< Resource folder
    
    /**
     * Keeps the APK path passed to UpdateResult, so the handler can reinstall from it after the
     * message reaches h.
     */
    protected static String UpdateResultString = "";
    
    //======================================================================================================================//
    /// Facebook
	public static FacebookManager fbm = null;
	public static Facebook mFacebook = null;
	
	//======================================================================================================================//
	/// Touch inout handler
	static final int MaxTrace = 255;
	/**
	 * Touch and pushed events waiting for onPopAllTouchEvent. Input callbacks append to it, and
	 * the consumer drains it completely in one pass.
	 */
	static MessageQueue<NativeEventArg> eventQueue = new MessageQueue<NativeEventArg>();
	/**
	 * Last reported position for each pointer ID, in content coordinates. Up and drag events send
	 * these values as the previous position, so the arrays are indexed directly by the raw pointer
	 * ID and hold MaxTrace slots.
	 */
	static int		lx[] = new int[MaxTrace];
	static int		ly[] = new int[MaxTrace];
	static boolean	bTouch[] = new boolean[MaxTrace];
	
	/**
	 * Payment results waiting for the native side. onPopAllNativeMessage drains it at the start of
	 * each onPopAllTouchEvent call, so these results are delivered before touches.
	 */
	static MessageQueue<NativeEventArg> messageQueue = new MessageQueue<NativeEventArg>();
	
	//======================================================================================================================//
	/// 화면 밝기
	private static float fScreenBrightness;
	
	//======================================================================================================================//
	/// Rooting file path
	public static final String ROOT_PATH = "";	// 디바이스 루트 위치. 
	/**
	 * Checked by GetCheckLooting through RootFilesPath; if any one of them exists as a regular
	 * file, the check returns true.
	 */
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
    
	//======================================================================================================================//
	/**< SMS & LMS전송결과 인텐트 */
	static final int SMS_RESULT = 24719;
	/**
	 * Base action names. Each send appends an increasing counter, so the actions become SMS_SENT1,
	 * SMS_SENT2 and so on, and every message gets its own broadcast action and PendingIntent.
	 */
	final String SMS_SENT = "SMS_SENT";
	final String LMS_SENT = "LMS_SENT";
	/**
	 * Holds the return value of registerReceiver in SendSMSThread and is reset to null by that
	 * receiver. A new receiver and timeout are created only while this is null; the LMS pair works
	 * the same way.
	 */
	static Intent SMS_sender = null;
	static PendingIntent SMS_sentPI = null;
	static Intent LMS_sender = null;
	static PendingIntent LMS_sentPI = null;
	/**
	 * Shared by SMS and LMS sends, so the numbers in the two action families interleave rather
	 * than each starting from 1.
	 */
	static int iSentCount = 0;	///< 전송마다 결과 인텐트를 따로 만든다.
	
	//======================================================================================================================//
	/**< 환경 설정 변수 저장 */
	static SharedPreferences mPrefs;
	//======================================================================================================================//
	/**
	 * Constructor.
	 */
	public CyvilorSystem()
	{
		Log.d(TAG, "*CyvilorSystem() called...");
		
		this.PackageName = null;
		this.PackageSourcePath = null;
		// Registering here makes whichever code constructs the instance the native listener. The
		// GetMacAddress call below reads _activity, so construction needs onCreate to have stored
		// the activity first.
		NativeFunction.setSystemListener(this);    	
		NativeFunction.setCyvilorPopupWebViewListener(this);
			
		Log.i(TAG, "Mac:"+GetMacAddress());		
	}
	
	/**
	 * Lazily creates the singleton. onCreate checks and fills the same field, so both paths end up
	 * with one shared instance.
	 */
	protected static CyvilorSystem GetInstance()
	{
		if(_CyvilorSystem == null)
			_CyvilorSystem = new CyvilorSystem();
		
		return _CyvilorSystem;
	}
	
	public static Activity GetActivity()
	{
		return _activity;
	}
	
	//======================================================================================================================//
	/// Battery
    private int iBatteryLevel;
    
 
	//======================================================================================================================//
	/// Set rotate in application sightly
	public void RotateScreenOrientation(int degree)
	{
		// Only 0 and 270 have an effect, through setUpOrientationUpdate.
		setUpOrientationUpdate(degree);
	}
	
	//======================================================================================================================//
	/// Set revers rotate in application sightly
	public void ReverseScreenOrientation(){
		// Swaps the requested orientation with its reverse counterpart. Any other requested value,
		// such as unspecified or sensor, is left alone, and nothing happens below API 8.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){ // Android version 2.2 later.
			final int ori = _activity.getRequestedOrientation();
			switch(ori){
				
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
		}
	}   
	
	//======================================================================================================================//
	/// Sets screen orientation.
	/**
	 * @param iOrientation	 orientation value. orientation 값이 디바이스 자체 사용각도와 다를경우.. 스케일링 해주어야 하는데..
	 * 						일단.. 사용안함.
	 */	
	public static void setUpOrientationUpdate(int iOrientation)
	{		
		// 0 maps to portrait and 270 maps to landscape. Any other degree leaves the current
		// requested orientation unchanged.
		switch(iOrientation)
		{
		case 0:
			_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
			
		case 270:
			_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;			
		}		
	}
	
	//======================================================================================================================//
	/// Browsing orientation update
	public static void onOrientationUpdate()
    {
		// Re-reads the display size after a rotation, so the touch scaling in onPushTouchEvent
		// divides by the current width and height.
		ApplicationProperty.iScreenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
		ApplicationProperty.iScreenHeight = _activity.getWindowManager().getDefaultDisplay().getHeight();
    	
    	Log.d("onOrientationUpdate", "w:("+ApplicationProperty.iScreenWidth+") h:("+ApplicationProperty.iScreenHeight+")");
    }
	
	//======================================================================================================================//
	/// Initializes the window, preferences and update system
	public static void onCreate(final Activity activity, final Bundle savedInstanceState)
	{
        try
        {
			// Stored first because the CyvilorSystem constructor and every helper called below
			// read _activity.
			_activity = activity;
			
			/// Orientation
			switch(ApplicationProperty.Orientation)
			{
			// Any other configured Orientation value leaves the orientation declared for the
			// activity in effect.
			case Portrait:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
				
			case Landscape:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
			
			/// Full screen mode
			Window win = _activity.getWindow();
			// requestFeature has to run before setContentView, which happens further down in this
			// method; Android throws if content was already added.
			win.requestFeature(Window.FEATURE_NO_TITLE);	// No title
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Full screen
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Power save
			win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			
	        // Keeps the starting brightness; a value of -1 means the window follows the system
	        // setting.
	        fScreenBrightness = win.getAttributes().screenBrightness;
	        
	        // These sizes feed the content-size defaults in onGameReady and the touch scaling in
	        // onPushTouchEvent.
	        ApplicationProperty.iScreenWidth = _activity.getWindowManager().getDefaultDisplay().getWidth();
		    ApplicationProperty.iScreenHeight = _activity.getWindowManager().getDefaultDisplay().getHeight();
		    
			// Clears the per-pointer state, so a recreated activity does not report stale previous
			// positions.
			for(int i = 0; i < MaxTrace; ++i)
			{
				lx[i] = 0;	
				ly[i] = 0;
				bTouch[i] = false;
			}
			
			/// CyvilorSystem
			if(_CyvilorSystem == null)
				_CyvilorSystem = new CyvilorSystem();
			
			_CyvilorSystem.PackageName = _activity.getPackageName();
			_CyvilorSystem.PackageSourcePath = _activity.getPackageResourcePath();		
			_CyvilorSystem.DataFolder = _activity.getApplicationInfo().dataDir;
			
			// Preferences are read here and written back through mEditor. The writes are committed
			// only near the end of the method, after the update branch has added Subdomain and
			// Service.
			mPrefs = _activity.getSharedPreferences(ApplicationProperty.RegisteryName, 0);
			ApplicationProperty.UseHardwareAccelerate = mPrefs.getBoolean("UseHardwareAccelerate", true);
			ApplicationProperty.bPassDRM = mPrefs.getBoolean("PassDRM", false);
			
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putBoolean("UseHardwareAccelerate", ApplicationProperty.UseHardwareAccelerate);
			mEditor.putBoolean("PassDRM", ApplicationProperty.bPassDRM);

			_CyvilorSystem.mGraphicSystem = new CyvilorGraphic(_activity);
			_CyvilorSystem.mAudioSystem = new CyvilorAudio();
			_CyvilorSystem.mCyvilorBillingService = Singleton.getInstance(CyvilorBillingService.class);
			_activity.setContentView(_CyvilorSystem.mGraphicSystem);
			
			if(ApplicationProperty.bUseUpdateSystem)
			{		
				///////////////////////////////////////////////////////////////////
				/// Update system
				property.Domain = ApplicationProperty.UpdateSystem_Domain;
				
				// "{default}" in the first configured slot means the saved preference is used,
				// falling back to "banner"; otherwise the whole configured array is used. Its
				// first entry is saved at the end, so a configured value becomes the stored one
				// for later runs.
				if(ApplicationProperty.UpdateSystem_Subdomain[0].compareTo("{default}") != 0)
					property.Subdomain = ApplicationProperty.UpdateSystem_Subdomain;
				else
					property.Subdomain = new String[]{mPrefs.getString("Subdomain", "banner")};
				
				property.SubdomainComment = ApplicationProperty.UpdateSystem_SubdomainComment;
				
				// Same rule for the service name, with "latest" as the fallback.
				if(ApplicationProperty.UpdateSystem_Service[0].compareTo("{default}") != 0)
					property.Service = ApplicationProperty.UpdateSystem_Service;
				else
					property.Service = new String[]{mPrefs.getString("Service", "latest")};
				
				String downloadPath;
				long sizeAvailable;
				// With external storage, the stale res and update folders under the shared
				// external path are removed, and downloads go to the app-specific external
				// Downloads directory. Otherwise they go under DataFolder/download, and free space
				// is measured on the data partition.
				if (externalMemoryAvailable()) {
	            	String old_downloadPath = Environment.getExternalStorageDirectory() + File.separator + ApplicationProperty.UpdateSystem_ExternalDownloadPathName;
	            	CreateFolder(old_downloadPath);
	            	deleteRecursive(old_downloadPath + "/res");
	            	deleteRecursive(old_downloadPath + "/update");		// 새로 사용합니다. (예전 데이터 제거)
	            	downloadPath = _activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

	            	sizeAvailable = getAvailableExternalMemorySize();
	            } else {
	            	downloadPath = _CyvilorSystem.DataFolder + "/download";
	            	sizeAvailable = CyvilorSystem.getAvailableInternalMemorySize();
	            }
				
				// With download base B, APKs go to B/update, resources to B/res, and native
				// libraries to B/res/libs/armeabi; onGameReady adds -v7a to that last path on
				// ARMv7.
				property.ApkDestPath = downloadPath + "/update";
				property.ResDestPath = downloadPath + "/res";
				property.LibDestPath = property.ResDestPath + "/libs/armeabi";
				property.AvailableSize = sizeAvailable;
				
				// Save server address
				mEditor.putString("Subdomain", property.Subdomain[0]); // 도메인 결정
				mEditor.putString("Service", property.Service[0]); // 서비스명 결정
				// Registers the singleton as the updater's result listener, so completion arrives
				// in UpdateResult.
				property.l = _CyvilorSystem;
				///////////////////////////////////////////////////////////////////
				
				/// Update system
				if(ApplicationProperty.bForceDoNotRunUpdate)
				{
					onGameInit();	// Runs immediately
				}
				else
				{
					// Copies the board image from the APK assets into ResDestPath before the
					// updater starts; the three event files are copied only when the event popup
					// is enabled.
					extractFile("assets/"+ApplicationProperty.UpdateSystem_UpdateBoardImageFile, property.ResDestPath+"/"+ApplicationProperty.UpdateSystem_UpdateBoardImageFile);
					if(ApplicationProperty.UpdateSystem_bEventPopup){
						extractFile("assets/"+ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile, property.ResDestPath+"/"+ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile);
						extractFile("assets/"+ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile, property.ResDestPath+"/"+ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile);
						extractFile("assets/"+ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile, property.ResDestPath+"/"+ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile);
					}

					// 업데이트 사용여부
					Updater = new CyvilorActivityUpdate(_activity, property);		
					if(Updater != null)
		            {
		            	// The game is not initialized in this branch. Handler h calls onGameInit
		            	// later, once UpdateResult reports that no new APK is needed.
		            	Updater.Start();
		            }
				}		

			}
			else
			{
				onGameInit();	// Runs immediately
			}
			// Commits the flags and the server choices in one write. onGameInit, which may have
			// already run above, commits its own DRM flag separately.
			mEditor.commit();
			
			// The address-book addon is created only when an app id is configured.
			if(ApplicationProperty.CyvilorAddressBook_AppId != null)
			{
				addon = new Addon(_activity, ApplicationProperty.CyvilorAddressBook_AppId);
			}
			
			// CallbackCore receives the activity last, after the window, views and update flow are
			// set up.
			CallbackCore.Instance().onCreate(_activity);
        }
        catch(Exception ex)
        {
        	// Any exception skips the remaining setup steps and is only printed. That can leave
        	// the graphic and audio objects null, which the later on* methods check for.
        	ex.printStackTrace();
        }
	}
	
	/********************************************************************/
	private static boolean checkClass(String classString) 
	{
		// Returns whether a class with this name can be found. Class.forName also initializes the
		// class when it is found.
		boolean iClassFind = false;		
		
		try {			
			Class.forName(classString);
			iClassFind = true;
		} catch (ClassNotFoundException e) {
			iClassFind = false;
		}	
		
		return iClassFind;
	}
	
	/********************************************************************/
	public static void onRestart()
	{
		CallbackCore.Instance().onRestart(_activity);
	}
		
	/********************************************************************/
    public static void onStart()
    {
    	// The FMOD device is started before callbacks are notified.
    	if(fmodDevice != null) fmodDevice.start();
    	
    	CallbackCore.Instance().onStart(_activity);
    }
    
    /********************************************************************/
    public static void onResume()
    {
		// Order: the graphic view, the FMOD device and the updater first; then native audio and
		// the Clet, only when the library is loaded; CallbackCore last.
		if(_CyvilorSystem != null && _CyvilorSystem.mGraphicSystem != null)
			_CyvilorSystem.mGraphicSystem.onResume();
		
    	if(fmodDevice != null) fmodDevice.resume(GetActivity());
    	if(Updater != null) Updater.Resume();
    	
    	// Cleared on resume and set again at the end of onPause, so other code can tell whether
    	// the activity is currently paused.
    	bForceReturn = false;
    	
        if(bLoadLibaray)
        {	 
            NativeFunction.nativeResumeAudio();
             Log.w(TAG, "onResume");
            NativeFunction.nativeResumeClet();
        }
        
    	CallbackCore.Instance().onResume(_activity);    	
    }
    
    /********************************************************************/
    public static void onPause()
    {
    	if(_CyvilorSystem != null && _CyvilorSystem.mGraphicSystem != null)
    		_CyvilorSystem.mGraphicSystem.onPause();
    	
    	if(fmodDevice != null) fmodDevice.pause(GetActivity());
    	if(Updater != null) Updater.Pause();
    	
    	if(bLoadLibaray)
        {
            NativeFunction.nativePauseAudio();
            Log.w(TAG, "onPause");
            // When the activity is finishing, onDestroy is called from here, so the native side is
            // shut down at pause instead of only being paused.
            if(GetActivity().isFinishing()) // Activity가 Finish될경우. Clet를 삭제함.
            {
    			onDestroy();
            }
            else NativeFunction.nativePauseClet();
        }
    		
    	//NativeFuction 강제 return
    	bForceReturn = true;
    	
    	CallbackCore.Instance().onPause(_activity);
    }
    
    /********************************************************************/    
    public static void onGainFocus()
    {		
    	// Focus changes pause and resume only the CyvilorAudio object; the FMOD device is handled
    	// separately by the lifecycle methods.
    	if(_CyvilorSystem != null && _CyvilorSystem.mAudioSystem != null)
    		_CyvilorSystem.mAudioSystem.onResume();
    }
    
    /********************************************************************/        
    public static void onLoseFocus()
    {
    	if(_CyvilorSystem != null && _CyvilorSystem.mAudioSystem != null)
    		_CyvilorSystem.mAudioSystem.onPause();
    }
    
    /********************************************************************/
	public static void onStop()
    {
    	// Mirrors onStart: the FMOD device stops before callbacks are told.
    	if(fmodDevice != null) fmodDevice.stop();
    	
    	CallbackCore.Instance().onStop(_activity);
    }
        
    /********************************************************************/
    public static void onDestroy()
    {    	
    	// nativeDone is posted to the UI thread and clears bLoadLibaray there. Native calls gated
    	// on that flag therefore stop only after the posted runnable runs, not at this point.
    	if(Updater != null) Updater.Destroy();
    	
    	if(bLoadLibaray)
        {
            GetActivity().runOnUiThread(
                new Runnable(){

                public void run(){
                    Log.w(TAG, "onDestroy");
                    NativeFunction.nativeDone();
                    bLoadLibaray = false;
                }
                });
        }
    	
		CallbackCore.Instance().onDestroy(_activity);
    }
    
    /********************************************************************/
    public static void onGameInit()
    {
    	try
    	{
            // DRM runs only while it is enabled and not yet passed; the game is not started in
            // that branch. Otherwise a passed state is saved so later launches skip the check,
            // then the library is loaded and the views are added.
            if(ApplicationProperty.bUseDRM  == true  // DRM 사용여부
    				 && ApplicationProperty.bPassDRM == false) // 한번 통과 여부
    		{    			
    			NativeFunction.StartDRM();
    		}
    		else
    		{
    			if(ApplicationProperty.bPassDRM)
    			{
    				// DRM을 통과 했으므로 다시 검증하지 않는다.
    				// 쉐어드 프리퍼런스 수정
    		    	SharedPreferences.Editor mEditor = mPrefs.edit();
    		    	mEditor.putBoolean("PassDRM", ApplicationProperty.bPassDRM);
    		    	mEditor.commit();
    			}
    			
    			onGameReady();
    			onGameStart();
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Replaces dstPath with a byte copy of srcPath and creates its parent folders. If the source
     * is missing, nothing is copied, no error is raised and any older destination file stays in
     * place. A failed transfer is rethrown after both channels are closed, so the caller does not
     * go on to load a partial copy.
     */
    static void CopyFile(String srcPath, String dstPath) throws IOException
    {
    	File srcFile = new File( srcPath );
        File dstFile = new File( dstPath );
        
        Log.d("CopyFile", "src" + srcFile + "->" + "dst" + dstFile);
        
        if(srcFile.exists())
        {
	        if(dstFile.exists())
	        {
	        	dstFile.delete();
	        }
	        dstFile.getParentFile().mkdirs();	        
	        
	        FileChannel in = new FileInputStream( srcPath ).getChannel();
	        FileChannel out = new FileOutputStream( dstPath ).getChannel();
	     
	        try
	        {
	            in.transferTo(0, in.size(), out);
	        } catch (IOException e) {
	            e.printStackTrace();
	            throw e; // 덜 복사된 라이브러리를 로드하지 않는다.
	        } finally {
	            if (in != null) {
	            	in.close();
	            }
	            if (out != null) {
	            	out.close();
	            }
	        }
        }
    }
    
    private static void onGameReady() throws Exception
    {
    	// A content size of -1 means the content matches the screen. For example, a 720x1280
    	// screen with both values at -1 gives 720x1280 content, and touch scaling becomes 1:1.
    	if(ApplicationProperty.iContentsWidth == -1)
    		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth;
    	if(ApplicationProperty.iContentsHeight == -1)
    		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight;
    	
    	try
        {        	
        	// The bundled font is copied to dataDir/font/ on every start, replacing any earlier
        	// copy.
        	ApplicationProperty.FontPath = _activity.getApplicationInfo().dataDir + "/font" + File.separator;
        	
            String srcFontPath = "assets/NanumGothic.ttf";            	
        	String dstFontPath = ApplicationProperty.FontPath + "NanumGothic.ttf";
        	
            extractFile(srcFontPath, dstFontPath);
        	
        	if(ApplicationProperty.bUseUpdateSystem && !ApplicationProperty.bForceUseIncludeLibaray)
        	{     
        		String libFilePath;
                String dstLibPath;
        		
                // An os.arch containing 7, such as armv7l, selects the -v7a folder next to
                // armeabi. With NativeLibName set to game, the path becomes
                // .../res/libs/armeabi-v7a/libgame.so.
                if(System.getProperty("os.arch").contains("7"))
                	libFilePath = property.LibDestPath + "-v7a" + File.separator + "lib" + ApplicationProperty.NativeLibName + ".so";
                else
                	libFilePath = property.LibDestPath + File.separator + "lib" + ApplicationProperty.NativeLibName + ".so";                    
                
                // The downloaded library is copied into private storage under dataDir/gamelib, and
                // System.load takes that absolute path. A load failure throws
                // UnsatisfiedLinkError, which is caught below and leaves bLoadLibaray false.
                dstLibPath = _activity.getApplicationInfo().dataDir + "/gamelib" + File.separator + "lib" + ApplicationProperty.NativeLibName + ".so";
                
                CopyFile(libFilePath, dstLibPath);
                System.load(dstLibPath); // 진짜 업데이트된 GameLibrary를 Load한다.
        	}
        	else
        	{
        		// Otherwise the library packaged in the APK is loaded by its short name; for
        		// example, game resolves to libgame.so.
        		System.loadLibrary( ApplicationProperty.NativeLibName );
        	}
            
            // Set only after one of the two loads returns normally, because every native call
            // elsewhere is gated on this flag.
            bLoadLibaray = true;
        
	        String InternalResoucrePath;
	        String InternalDocumentPath;
	        String ExternalRootPath;
	        String ExternalSharedPath;
	        
	        InternalResoucrePath = _CyvilorSystem.PackageSourcePath;
	        InternalDocumentPath = _CyvilorSystem.DataFolder;
	        
	        if(ApplicationProperty.bUseUpdateSystem)
	        {
	        	ExternalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	        }	        
            else
            {
            	ExternalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            // Resolution and paths are pushed to native code right after loading, before
            // onGameStart adds the views.
            NativeFunction.nativeSetDeviceResolution(ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight);
            NativeFunction.nativeSetPackageSourcePath(InternalResoucrePath);
            NativeFunction.nativeSetPrivateInternalDocumentDirectory(InternalDocumentPath);
                        
	        if(ApplicationProperty.bUseUpdateSystem)
	        {		        	
		        // With updates, native code reads resources from the downloaded res folder and
		        // shares files through the external download folder. Without them, the external
		        // storage root also serves as the shared directory.
		        NativeFunction.nativeSetExternalResourceDirectory(property.ResDestPath);
		        ExternalSharedPath = Environment.getExternalStorageDirectory() + File.separator + ApplicationProperty.UpdateSystem_ExternalDownloadPathName;
	        }
	        else
	        {
	        	ExternalSharedPath = Environment.getExternalStorageDirectory().getAbsolutePath(); // 공유 디렉토리로 설정
	        }
	        NativeFunction.nativeSetPublicExternalSharedDirectory(ExternalSharedPath);
	        NativeFunction.nativeSetExternalRootDirectory(ExternalRootPath); // 외부 디렉토리 경로
	        
        }
        catch (UnsatisfiedLinkError e)
        {
        	Log.e(TAG, "GameLibrary \"" + ApplicationProperty.NativeLibName + "\" loading Failed. plz, Check up your setting or downloading files.");
        }
        catch (Exception e)
        {
        	/// 어플리케이션 동작 중 문제가 발생할 경우.
            e.printStackTrace();
        }
    }
    
    private static void onGameStart()
    {
    	// Adds the game views after the library load has been attempted; nothing is added when the
    	// graphic object was never created.
    	if(_CyvilorSystem.mGraphicSystem != null)
			_CyvilorSystem.mGraphicSystem.AddViews();
    }
    
    public static void onGameEnd() {}	/// 게임프로세스 종료시 호출.
	
	//======================================================================================================================//
    // 업데이트 시스템과 연계 Start

    public static boolean bForceReturn = false;
    
	/**
	 * Only posts to h, so game start, reinstall or exit happen on the thread that owns h. A
	 * negative code takes priority over any string: (-1, path) exits, (0, path) reinstalls, and
	 * (0, empty) starts the game.
	 */
	public void UpdateResult(int ResultCode, String ResultString){
		
		UpdateResultString = ResultString;
		if( ResultCode < 0 ) {
			// 업데이트 중 에러가 발생했다면 종료 시킨다.
			h.sendEmptyMessage(2);			
		} else if( UpdateResultString.length() > 0) {
			// APK 가 업데이트되었다면 업데이트 후 재시작한다.
			h.sendEmptyMessage(1);
		} else {
			// APK 가 업데이트 되지 않았다면 넘어간다.
			h.sendEmptyMessage(0); 
		}
	}
  
	/**
	 * Built with the no-argument constructor, so its messages run on the looper of the thread that
	 * created this instance, which is the main thread when onCreate creates it. Each branch
	 * destroys and clears Updater; the reinstall branch first uses it to launch the APK install.
	 */
	Handler h = new Handler(){
		@Override 
		public void handleMessage( Message msg ){
			if( msg.what == 0 ){
				Updater.Destroy();
				Updater = null;
				
				onGameInit();
				
			} else if( msg.what == 1 ) {
				Updater.ApkReinstall(UpdateResultString);
				Updater.Destroy();
				Updater = null;
			} else if( msg.what ==  2){
				Updater.Destroy();
				Updater = null;
				NativeFunction.OnExitApplication();
			}
		}
	};
	
	
    // 업데이트 시스템과 연계 End	
	//======================================================================================================================//
	
    /**
     * 터치 인풋 유니티 큐 처리.
     */        
    public static void onPopAllTouchEvent()
    {
        // Payment results are sent to native code before touch events on each call; EventQueue is
        // a separate type that is dispatched in between.
        onPopAllNativeMessage();
        
        EventQueue.dispatchEvent();
        
    	try
        {
            NativeEventArg event;
        	if(eventQueue.isEmpty() == false)
            {
                event = eventQueue.poll();
                while(event != null)
                {            	
	                // Events are still removed while the library is not loaded, so touches from
	                // before loading are discarded rather than delivered later.
	                if(bLoadLibaray) {    	 
	                  NativeFunction.nativeHandleEvent(event.type, event.arg1, event.arg2, event.arg3, event.arg4);
	                }                
                	event = eventQueue.poll();   
                }
            }
        }
        catch (Exception e)
        {
            Log.e("CyvilorSystem", "onPopAllTouchEvent : " + e.toString());
            
            // On any failure the remaining events are dropped; the queue is recreated only when it
            // is null.
            if(eventQueue == null)
            {
            	eventQueue = new MessageQueue<NativeEventArg>();
            }
            else
            {
            	eventQueue.clear();
            }
        }
    }
    
    /**
     * 터치 이벤트를 푸시한다.
     * @param iType 이벤트 타입
     * @param iX 이벤트 위치 x
     * @param iY 이벤트 위치 y
     */
    public static void onPushEvent(int iType, int iX, int iY)
    {
        // The three-argument form sends zeros as the previous position.
        eventQueue.addLast(new NativeEventArg(iType, iX, iY, 0, 0));
    }
    
    public static void onPushEvent(int iType, int iX, int iY, int iLX, int iLY)
    {
        eventQueue.addLast(new NativeEventArg(iType, iX, iY, iLX, iLY));    	
    }    

    /**
     * 터치 이벤트를 펑션 핸들러를 통해 사용자에게 푸시한다.
     * @param event 이벤트 핸들러.
     */
    public static void onPushTouchEvent(MotionEvent event)
    {
    	if(event != null)
    	{
	    	int actionEvent = event.getAction();
	    	int actionType = actionEvent&MotionEvent.ACTION_MASK;
	    	
	    	int actionPointerIndex;
	    	int actionPointerID;
	    	
	    	// API 8 and later give the pointer index directly. Earlier versions take the value
	    	// from the action bits and look the index up from it; a lookup miss gives -1, which
	    	// the check below filters out.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	    	{
	    		actionPointerIndex = event.getActionIndex();
	    		actionPointerID = event.getPointerId(actionPointerIndex);
	    	}
	    	else
	    	{
	    		actionPointerID = (actionEvent&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
	    		actionPointerIndex = event.findPointerIndex(actionPointerID);
			}
	    	    	
	    	if((actionPointerIndex >= 0) && (actionPointerID >= 0))
	    	{	
	    		// The cast applies to getX before the multiplication, so the pixel value is
	    		// truncated first and integer division rounds the scaled value down. For example,
	    		// x=540.7 on a 1080-wide screen with 720 content gives 540*720/1080 = 360.
	    		int iX = (int) event.getX(actionPointerIndex) * ApplicationProperty.iContentsWidth / ApplicationProperty.iScreenWidth;
	    		int iY = (int) event.getY(actionPointerIndex) * ApplicationProperty.iContentsHeight / ApplicationProperty.iScreenHeight;
	    		
		    	switch(actionType)
		    	{	    		
		    	case MotionEvent.ACTION_DOWN:
		    	case MotionEvent.ACTION_POINTER_DOWN:
		    		// A down event sends the same point as both current and previous position, and
		    		// records it for the later move or up.
		    		eventQueue.add(new NativeEventArg(23, iX, iY, iX, iY)); // touch down
		    		lx[actionPointerID] = iX;
		    		ly[actionPointerID] = iY;
		    		bTouch[actionPointerID] = true;
		    		break;
		    		
		    	case MotionEvent.ACTION_UP:
		    	case MotionEvent.ACTION_POINTER_UP:
		    		// An up event sends the last recorded position as the previous one, then
		    		// clears the pointer, so a reused ID starts fresh.
		    		eventQueue.add(new NativeEventArg(24, iX, iY, lx[actionPointerID], ly[actionPointerID])); // touch up
		    		lx[actionPointerID] = 0;
		    		ly[actionPointerID] = 0;
		    		bTouch[actionPointerID] = false;	    		
		    		break;
		    		
		    	case MotionEvent.ACTION_MOVE:
		    		// ACTION_MOVE carries all active pointers, so one drag event is queued per
		    		// pointer, each with its own previous position, which is then updated.
		    		int actionPointerCount = event.getPointerCount();
		    		int iId;
		    		for(int i = 0 ; i < actionPointerCount ; ++i)
		    		{
		    			iId = event.getPointerId(i);
		    			iX = (int) event.getX(i) * ApplicationProperty.iContentsWidth / ApplicationProperty.iScreenWidth;
		    			iY = (int) event.getY(i) * ApplicationProperty.iContentsHeight / ApplicationProperty.iScreenHeight;
		    			eventQueue.add(new NativeEventArg(26, iX, iY, lx[iId], ly[iId])); // touch drag
		    			lx[iId] = iX;
		    			ly[iId] = iY;
		    		}	    		
		    		break;
		    	}   	
	    	}
    	}
    }
    //======================================================================================================================//
    
     /**
     * C++에서 받은 이벤트를 펑션 핸들러를 통해 사용자에게 푸시한다.
     * @param event 이벤트 핸들러.
     */
    public static void onPopAllNativeMessage()
    {
    	try
        {
            NativeEventArg event;
        	// Only KSPAY_RESULT and BOKUPAY_RESULT are forwarded. Draining stops at the first
        	// event whose native call returns false, and at any other type, because bSendComplete
        	// stays false; the events behind it remain for the next call.
        	if(messageQueue.isEmpty() == false)
            {
                event = messageQueue.poll();
                
                while(event != null)
                {            	
                	boolean bSendComplete = false;
                	
	                if(event.type == CyvilorBillingService.KSPAY_RESULT) // KSPay result
	                {
	                	bSendComplete = NativeFunction.nativeKSPayResult(event.arg1);
	                }
	                else if(event.type == CyvilorBillingService.BOKUPAY_RESULT) // BoKu result
	                {
	                	bSendComplete = NativeFunction.nativeBoKuResult(event.arg1);
	                }
	                
	                if(bSendComplete)
	                	event = messageQueue.poll();
	                else
	                	event = null;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("CyvilorSystem", "onPopAllNativeMessage :" + e.toString());
            
            if(messageQueue == null)
            {
            	messageQueue = new MessageQueue<NativeEventArg>();
            }
            else
            {
            	messageQueue.clear();
            }
        }
    }
    
    public static void onPushKsPayResult(int iErrorCode)
    {
    	// Billing code pushes results here, and they reach native code on the next
    	// onPopAllTouchEvent, on the thread that drains the queues.
    	messageQueue.addLast(new NativeEventArg(CyvilorBillingService.KSPAY_RESULT, iErrorCode, 0, 0, 0));    	
    }
    
    public static void onPushBillResult(int iErrorCode)
    {
    	messageQueue.addLast(new NativeEventArg(CyvilorBillingService.BOKUPAY_RESULT, iErrorCode, 0, 0, 0));
    }
    
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	return CyvilorBillingService.onActivityResult(requestCode, resultCode, data);
    }
	
	/********************************************************************/	
	public static void showDataFileList(String path)
	{
		// Logs the name and size of each entry in DataFolder/path. listFiles returns null for a
		// missing or non-directory path, so the path must name an existing folder.
		String tempPath = GetInstance().DataFolder + File.separator + path;
		File dir = new File(tempPath);
        File flist[] = dir.listFiles();

		for (int i=0; i< flist.length; i++)
		{
		  Log.w("list", "file : " + path + File.separator + flist[i].getName() + "   size : " + flist[i].length());
		}
	}		
	
	/********************************************************************/
    /** 
     * 내부메모리에 에셋 파일을 추출함.
     */
	public static void extractFile(String srcFileName, String DestFilePath)
	{		
		// Reads srcFileName, an entry path inside the APK such as assets/x.png, and overwrites
		// DestFilePath with it in 8096-byte chunks. A missing entry is only logged and leaves any
		// existing destination in place; all exceptions are printed and swallowed. It reads
		// _CyvilorSystem.PackageSourcePath, so it works only after onCreate has set that.
		try
		{
            File DestFile = new File(DestFilePath);
            // mkdirs returns false both on failure and when the folders already exist, so its
            // result decides nothing here.
            if (DestFile.getParentFile().mkdirs()) {
            }
            
            byte[] bWriteByte = new byte[8096];
            
            ZipFile zipFile = new ZipFile(_CyvilorSystem.PackageSourcePath);
            ZipEntry entry = zipFile.getEntry(srcFileName);
            
            if (entry != null)
            {               
                InputStream input = zipFile.getInputStream(entry);
                BufferedInputStream bis = new BufferedInputStream(input, 8096);

                DestFile.delete();
                DestFile.createNewFile();
                
                OutputStream output = new FileOutputStream(DestFile);
                
                int iReadCount = bis.read(bWriteByte, 0, 8096);
                while(iReadCount > 0)
                {
                    output.write(bWriteByte, 0, iReadCount);
                    iReadCount = bis.read(bWriteByte, 0, 8096);
                }								

                output.close();
                bis.close();
            }
            else
            {
            	Log.d("extractFile", "("+srcFileName + ")File not Found");
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        } 
	}
	
	/**
	 * Copies lib/armeabi/filename from the APK into DataFolder/lib, unless a file there already
	 * has the entry's uncompressed size. After copying, the file's modified time is set to the
	 * entry time. A size match alone counts as up to date, so a changed library of identical
	 * length is not copied again.
	 */
	public void extractLib(String filename)
    {		
		try
		{
			File LibFile = new File(DataFolder + "/lib/" + filename);
			
			ZipFile file = new ZipFile(PackageSourcePath);
			ZipEntry entry = file.getEntry("lib/armeabi/" + filename);
			
			if(LibFile.exists())
			{
				Log.w("CyvilorActivity", "File M2R File size :" + LibFile.length());
				Log.w("CyvilorActivity", "Zip M2R File size :" + entry.getSize());
				if(LibFile.length() == entry.getSize())
				{				
					Log.w("CyvilorActivity", "File M2R File time :" + LibFile.lastModified());
					Log.w("CyvilorActivity", "Zip M2R File time :" + entry.getTime());
					
					file.close();
					return;
				}
			}
			InputStream is = file.getInputStream(entry);
            BufferedInputStream bis = new BufferedInputStream(is, 8096);
 
            System.out.println("Got the input stream...");
 
            LibFile.getParentFile().mkdirs();
            LibFile.createNewFile();
            OutputStream os = new FileOutputStream(LibFile);
 
            System.out.println("Got the output stream...");
 
            byte[] bWriteByte = new byte[8096];
            int length = bis.read(bWriteByte, 0, 8096);
            while (length > 0)
            {
                os.write(bWriteByte, 0, length);
                length = bis.read(bWriteByte, 0, 8096);
            }
            os.close();
            bis.close();
 
            System.out.println("Check File result");
            File newFile = LibFile;
            Log.w("CyvilorActivity", "File M2R File size :"+newFile.length());
			Log.w("CyvilorActivity", "Zip M2R File size :"+entry.getSize());
			Log.w("CyvilorActivity", "File M2R File time :"+newFile.lastModified());
			Log.w("CyvilorActivity", "Zip M2R File time :"+entry.getTime());
			newFile.setLastModified(entry.getTime());
			Log.w("CyvilorActivity", "File M2R File time set to:"+newFile.lastModified());
			file.close();
		} catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
	// APK 안의 모든 항목을 DataFolder/extractpath 아래로 추출 (이미 있는 파일은 건너뜀)
	public void extractAssetFileFromApk3(String assetPath, String extractpath)
	{
		try {
			byte[] buf = new byte[8096];
			ZipFile zip = new ZipFile(PackageSourcePath);

			Enumeration<?> en = zip.entries();

			while (en.hasMoreElements()) {				
				ZipEntry entry = (ZipEntry) en.nextElement();

				String filename = entry.getName();

				String filePath = DataFolder + File.separator + extractpath + File.separator + filename;
				
				File f = new File(filePath);
				
				if (entry.isDirectory()) {
					if (!f.exists()) {
						Log.w("Unzip", "Mkdir : " + filePath);
						f.mkdirs();
					}
					continue;
				}
				
				long compSize = entry.getCompressedSize();
				long orgSize = entry.getSize();

				if (filename.indexOf("/") != -1) {
					File dir = f.getParentFile();
					if (!dir.exists()) {
						if (!dir.mkdirs())
							throw new IOException("Unable to create folder " + dir);
					}
				}

				// Existence alone decides whether a file is skipped; an existing file is never
				// compared or overwritten.
				if (!f.exists()) {
					Log.i("Unzip", "Unzip Start : " + filePath);
					
	                InputStream is = zip.getInputStream(entry);
	                BufferedInputStream bis = new BufferedInputStream(is, 8096);
	 	                
	                f.createNewFile();
	                OutputStream os = new FileOutputStream(f);
	                
	                int length = bis.read(buf, 0, 8096);
	                while (length > 0)
	                {
	                    os.write(buf, 0, length);
	                    length = bis.read(buf, 0, 8096);
	                }
	                
	                os.close();
	                bis.close();
	                
	                Log.i("Unzip", "Unzip End : CompSize[" + compSize + "] -> OrgSize[" + orgSize + "]");
				}
			}
			zip.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 에셋 폴더를 재귀적으로 extractpath 아래로 추출한다. 폴더이면 true, 파일이면 false.
	public boolean extractAllAssetFileFromApk2(String assetPath, int depth, String extractpath) 
	{		
		try
        {
			byte[] buf = new byte[8096];
			
			String [] sList = _activity.getAssets().list(assetPath);
			
			if(sList.length!=0) {
				for(int i = 0; i < sList.length; i++)
				{
					String assetFilePath = "";
												
					if (depth == 0) {
						assetFilePath = sList[i];
					} else {
						assetFilePath = assetPath + "/" + sList[i];
					}
					
					Log.i("APKExtracter", "File  :" + assetFilePath);
					
					// nextList
					if (extractAllAssetFileFromApk2(assetFilePath, depth + 1, extractpath)) {
						Log.i("APKExtracter", "Folder  :" + assetFilePath);
						
						File file = new File(extractpath + "/" + assetFilePath);						
						
						if(!file.exists()) {
							Log.d("APKExtracter", "Mkdir :" + extractpath + "/" + assetFilePath);
							
							file.mkdir();
						}
					} 
					// thisFile
					else {						
						File file = new File(extractpath + "/" + assetFilePath);
						if(!file.exists()) {
							int size = 0;
							
				            InputStream is = _activity.getAssets().open(assetFilePath);
				            BufferedInputStream bis = new BufferedInputStream(is);
				            FileOutputStream fw = new FileOutputStream(extractpath + "/" +assetFilePath);

				            Log.d("APKExtracter", "File  :" + extractpath + "/" + assetFilePath);
				            
				            while( bis.available() > 0 )
				            {
				                int length = bis.read(buf);
				                if (length <= 0) break;
				                fw.write(buf, 0, length);
				                size += length;
				            }
				            
				            fw.close();
				            bis.close();
				            
				            Log.d("APKExtracter", "Complete : size = " + size);
						}
					}					
				}
			} else { // sList.length값 0일때 --> 파일일때 
				return false;
			}	
			
			return true;
        }
        catch (Exception e) {
        	e.printStackTrace();
       
        	return false;
        }
	}
	
	// 에셋 폴더의 파일을 DataFolder 아래로 추출 (이미 있는 파일은 건너뜀)
	private void extractAllAssetFileFromApk(String assetPath) 
	{		
		try
        {
			byte[] buf = new byte[8096];			
			
			String [] sList = _activity.getAssets().list(assetPath);	
			
			for(int i = 0; i < sList.length; i++)
			{
				Log.i("APKExtracter", "Test  :" + assetPath + "/" + sList[i]);
				
				// Only the listed name is used, so files land directly in DataFolder without the
				// assetPath folder.
				File file = new File(DataFolder + "/" + sList[i]);
				if(!file.exists())
				{
		            InputStream is = _activity.getAssets().open(assetPath +"/"+ sList[i]);
		            BufferedInputStream bis = new BufferedInputStream(is);
		            FileOutputStream fw = new FileOutputStream(DataFolder +"/"+sList[i]);
		            
		             Log.d("APKExtracter", "File  :" + sList[i]);
		             
		            while( bis.available() > 0 )
		            {
		                int length = bis.read(buf);
		                if (length <= 0) break;
		                fw.write(buf, 0, length);
		            }
		            
		            fw.close();
		            bis.close();
		            
		             Log.d("APKExtracter", "Complete");
				}
			}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
		
	}
	
	/**
	 * Follows the same size check, copy and timestamp steps as extractLib, but for
	 * assets/assetPath into DataFolder/assetPath. Parent folders are not created here, and only
	 * IOException is caught.
	 */
	private void extractAssetFileFromApk(String assetPath) {		
		String FilePath = DataFolder + "/" + assetPath;
		try {
							
			File LibFile = new File(FilePath);
			
			ZipFile file = new ZipFile(PackageSourcePath);
			ZipEntry entry = file.getEntry("assets/" + assetPath);
			
			if(LibFile.exists())
			{
				Log.w("CyvilorActivity", "File M2R File size :" + LibFile.length());
				Log.w("CyvilorActivity", "Zip M2R File size :" + entry.getSize());
				if(LibFile.length() == entry.getSize())
				{				
					Log.w("CyvilorActivity", "File M2R File time :" + LibFile.lastModified());
					Log.w("CyvilorActivity", "Zip M2R File time :" + entry.getTime());
					
					file.close();
					return;
				}
			}
			InputStream is = file.getInputStream(entry);
            BufferedInputStream bis = new BufferedInputStream(is, 8096);
 
            System.out.println("Got the input stream...");
 
            LibFile.createNewFile();
            OutputStream os = new FileOutputStream(LibFile);
 
            System.out.println("Got the output stream...");
 
            byte[] bWriteByte = new byte[8096];
            int length = bis.read(bWriteByte, 0, 8096);
            while (length > 0)
            {
                os.write(bWriteByte, 0, length);
                length = bis.read(bWriteByte, 0, 8096);
            }
            os.close();
            bis.close();
 
            System.out.println("Check File result");
            File newFile = LibFile;
            Log.w("CyvilorActivity", "File M2R File size :"+newFile.length());
			Log.w("CyvilorActivity", "Zip M2R File size :"+entry.getSize());
			Log.w("CyvilorActivity", "File M2R File time :"+newFile.lastModified());
			Log.w("CyvilorActivity", "Zip M2R File time :"+entry.getTime());
			newFile.setLastModified(entry.getTime());
			Log.w("CyvilorActivity", "File M2R File time set to:"+newFile.lastModified());
			file.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reaches android.os.FileUtils, which is not part of the public SDK, through reflection, and
	 * returns the status code of setPermissions. Reflection failures propagate to the caller as
	 * exceptions.
	 */
	public static int chmod(File path, int mode) throws Exception {
	    Class<?> fileUtils = Class.forName("android.os.FileUtils");
	    Method setPermissions = 
	        fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
	    return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
	}
	
    public static void CreateFolder(String path)
    {   	
    	File f = new File(path);
    	
    	if(!f.exists())
    	{
    		f.mkdirs();
    	}
    }
    
    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory; a missing path does nothing.
     */
    public static void deleteRecursive(String path)
    {
        File f = new File(path);
                
        if(f.exists())
        {
            Log.v("deleteRecursive", "File = " + path);

            if(f.isDirectory()) {
                String [] sub = f.list();

                for(String s : sub) {

                    deleteRecursive(path+"/"+s);
                }

                Log.d("deleteRecursive", "Delete Path = " + path);
                f.delete();
            }
            else if(f.isFile())
            {
                Log.d("deleteRecursive", "Delete File = " + path);
                f.delete();
            }
        }
    }
    
    public void CallVibration(int time_ms)
	{
		Vibrator v = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(time_ms);
	}
    
    public boolean GetAirplaneModeState()
	{
		try {
			// Any positive setting value counts as on; a missing setting is treated as off.
			if (android.provider.Settings.System.getInt(_activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) > 0) {
			    return true;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}	

		return false;
	}
    
    String macAddress = null;
	/**
	 * Caches the first non-null address in macAddress. While Wi-Fi returns no address, each call
	 * asks again.
	 */
	public String GetMacAddress()
    {
        if (macAddress != null)
            return macAddress;
        
        WifiManager wifiManager = (WifiManager)_activity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) macAddress = wifiInfo.getMacAddress();
        }
        
        return macAddress;
    }
    
	public String getLocalIpAddress() {
		String ip = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                
                if(intf.getDisplayName().startsWith("et")) // ethernet
                {
                	for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
	                        ip = inetAddress.getHostAddress().toString();
	                        return ip; // wifi보다 우선이므로 여기서 바로 return 한다.
	                    }
	                }
                }
                else // 일반적으로 wifi이겠지?
                {
	                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
	                        ip = inetAddress.getHostAddress().toString();
	                    }
	                }
                }
            }
            
            if(ip == null)
            	ip = "127.0.0.1";
            
            return ip;
        } catch (Exception ex) {
            return null;
        }
    }
	
	/**
	 * Built from the four path constants; GetCheckLooting turns it into File objects on every
	 * call.
	 */
	public String[] RootFilesPath = {
			ROOT_PATH + ROOTING_PATH_1,
			ROOT_PATH + ROOTING_PATH_2,
			ROOT_PATH + ROOTING_PATH_3,
			ROOT_PATH + ROOTING_PATH_4
	};
	
	private File[] createFiles(final String[] sfiles) {
		File[] rootingFiles = new File[sfiles.length];
		
		for (int i = 0; i < sfiles.length; i++) {
			rootingFiles[i] = new File(sfiles[i]);
		}
		
		return rootingFiles;
	}
	
	/**
	 * Returns true as soon as one entry exists as a regular file. Directories and null entries do
	 * not count, and an empty array gives false.
	 */
	private boolean checkRootingFiles(final File... file) {
		boolean result = false;

		for (File f : file) {
			if (f != null && f.exists() && f.isFile()) {
				result = true;
				break;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	public boolean GetCheckLooting()
	{
		return checkRootingFiles(createFiles(RootFilesPath));
	}
	
	public String GetCountryCode()
	{
		Locale locale = Locale.getDefault();
	    String sCountryCode = locale.getCountry();
	    
	    return sCountryCode;
	}
	
	/**
	 * Any exception, for example a missing phone-state permission, gives the model name instead of
	 * the device id.
	 */
	public String GetDeviceID()
	{
		String sDeviceCode = "";		
		
		try
		{
			TelephonyManager tm = (TelephonyManager) _activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			sDeviceCode = tm.getDeviceId();
		}
		catch(Exception ex)
		{
			sDeviceCode = Build.MODEL;
		}
	    
	    return sDeviceCode;		
	}
	
	/**
	 * Runs the request on a new thread so the caller is not blocked; nothing reports the outcome
	 * back.
	 */
	public void HttpCallSend(final String url, final String params, final String methodType)
    {
        Thread Sync = new Thread()
         {
             @Override
            public void run()
         {
                 Log.i(TAG, "HttpCall - start");
                 HttpCall.Send(url, params, methodType);
                 Log.i(TAG, "HttpCall - end");
             }
         };
         Sync.start();
    }
	
	/**
	 * Builds a UUID from hash codes: the high 64 bits come from the ANDROID_ID hash, and the low
	 * 64 bits from the device id hash shifted up 32 bits and ORed with the SIM serial hash.
	 * Concatenating with "" turns a null value into the text null, so missing values still hash.
	 * Any exception returns the literal "UDID".
	 */
	public String GetUDID()
    {
        String s = "UDID";

        try{
            TelephonyManager tm = (TelephonyManager) _activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

            String tmDevice, tmSerial, androidId;
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(_activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
            s = deviceUuid.toString();
        } catch (Exception e){}

        return s;
    }
	
	public boolean HasSim()
    {
		boolean bExist = false;
		try
		{
			TelephonyManager tm = (TelephonyManager) _activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			Log.w(TAG,"SimState = "+tm.getSimState());
			Log.w(TAG,"SimOperator = "+tm.getSimOperator());
			Log.w(TAG,"SimOperatorName = "+tm.getSimOperatorName());
			
			// Only SIM_STATE_READY counts. Absent, locked or unknown states, and any exception,
			// give false.
			bExist = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
		}
		catch(Exception ex){}
		
		return bExist;
    }
	
	public String GetPackageName()
    {
    	return _activity.getPackageName();
    }
			
	public String GetLanguageCode()
    {
		Locale locale = Locale.getDefault();
	    String sLanguage = locale.getLanguage();
	    
	    return sLanguage;
    }
	
	public String GetModelType()
    {
		String sModel = Build.MODEL;
	    
	    return sModel;
    }
	
	public String GetPhoneNumber()
    {
		String strNumber = "01000000000";
		
		TelephonyManager telManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			// When the telephony service exists, its answer replaces the default, so the result
			// can be null or empty when the SIM stores no number.
			strNumber = telManager.getLine1Number();
		}
      
		return strNumber;
    }
	
	public int GetRingerMode()
	{
		AudioManager am = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
		// The switch only logs; the raw AudioManager ringer constant is returned.
		switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp","Silent mode");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp","Vibrate mode");
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp","Normal mode");
                break;
        }
		
		return am.getRingerMode();
	}	
	
	public boolean IsEnableDataConnect()
	{
		TelephonyManager telManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
		// True only in DATA_CONNECTED; connecting or suspended states count as off.
		return telManager.getDataState() == TelephonyManager.DATA_CONNECTED;
	}
	
	public boolean IsEnableWifi()
	{
		  WifiManager wifiManager = (WifiManager) _activity.getSystemService(Context.WIFI_SERVICE);
		  
		  // Reports only that the Wi-Fi radio is on, not that a network is connected.
		  return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	public void OnExitApplication ()
	{
		// Posts finish to the UI thread, so this can be called from a non-UI thread; onPause then
		// sees isFinishing and shuts the native side down.
		_activity.runOnUiThread (new Runnable()
		{
			public void run()
			{
				Log.w("CyvilorActivity", "*finish ");
				_activity.finish();
			}
		});    	
	}
    
    public void OnMessage(String msg)
	{        
    	Log.w("CyvilorActivity", "*OnMessage : "+msg);		
	}
    
    public void OnURLOpen(String url)
	{
		Uri uri = Uri.parse(url);
		// The activity that handles ACTION_VIEW for the URL's scheme opens it.
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		_activity.startActivity(intent);
	}
    
    @SuppressWarnings("deprecation")
   	public String GetAddressLists()
    {
    	// Returns every phone row as name|phone| after a leading "|", sorted by display name. Rows
    	// (A, 1) and (B, 2) give "|A|1|B|2|". No rows give an empty string, and a contact with
    	// several numbers appears once per number.
    	Uri contactsUri = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    	String[] projection = new String[] {
    	    	android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    	    	android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
    	    	};

    	String[] selectionArgs = null;

    	String sortOrder = android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    	    	+ " COLLATE LOCALIZED ASC";

    	Cursor managedCursor = _activity.managedQuery(contactsUri, projection, null, 
    	    	                        selectionArgs, sortOrder);
    	    	                        
    	String temp = "";
    	String output = "";
    	String name = "";
    	String phone = "";
    	
    	if (managedCursor.moveToFirst() == true)
    	{
    		output += "|";
	    	do
	    	{
	    		name = managedCursor.getString(
	    				managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	    		phone = managedCursor.getString(
	    				managedCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
	    		
	    		temp = "| name : " + name + "| phone : " + phone + "|";
	    		Log.i("ADDRESS",temp);
	    		
	    		output += name;
	    		output += "|";
	    		output += phone;
	    		output += "|";
	    	}
	    	while(managedCursor.moveToNext());
	    }
    	
    	return output;
    }
    
	public void sendSMSonView(final String PhoneNumber, final String SMS)
    {
        // Opens the messaging app with the number and body filled in, and the user sends it. The
        // result comes back to the host activity with request code SMS_RESULT.
        Uri smsuri = Uri.fromParts("smsto", PhoneNumber, null); 
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsuri);
        smsIntent.putExtra("sms_body", SMS);              
        _activity.startActivityForResult(smsIntent, SMS_RESULT);
    }
		
	public void SendSMS(final String PhoneNumber, final String Message)
	{		
		// Runs on the UI thread, so the receiver registration and the send happen on the main
		// thread.
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				SendSMSThread(PhoneNumber, Message);				
			}
		});
	}
	
	private void SendSMSThread(final String PhoneNumber, final String Message)
	{
		SmsManager sms = SmsManager.getDefault();
		
		Log.i("CyvilorSystem", "PhoneNumber :" + PhoneNumber + " Message :" + Message);
		
		// Null or empty input fails at once without sending. Native code is told with the number,
		// or with a fixed string of eleven zeros when there is no number.
		if(PhoneNumber == null || PhoneNumber.length() == 0
		|| Message == null || Message.length() == 0)
		{	
			if(CyvilorSystem.bLoadLibaray) 
	        { 
		        // 메시지가 너무작으면 전송실패를 만들어 내야됨.
				if(PhoneNumber != null && PhoneNumber.length() > 0)
					NativeFunction.nativeSMSSendResult(false, PhoneNumber); 
				else
					NativeFunction.nativeSMSSendResult(false, "00000000000");
	        }			
			return;
		}
		
		// The counter makes each action unique, so PendingIntent.getBroadcast with the same
		// request code 0 still returns a separate intent for each message.
		final String sentAction = SMS_SENT + (++iSentCount);
		SMS_sentPI = PendingIntent.getBroadcast(_activity, 0, new Intent(sentAction), 0);
		
		if(SMS_sender == null)
		{		
			// After 15 seconds without a result, the timer broadcasts the same action with
			// GENERIC_FAILURE as the initial result code, so the receiver reports failure and
			// unregisters. The receiver cancels the timer when the real result arrives first. The
			// timer runs on a daemon thread.
			TimerTask tt = new TimerTask() 
			{
				public void run()
				{	
					Log.i(SMS_SENT, "[TimeOut:15sec][" + PhoneNumber +"][" + Message + "]");
					
					_activity.sendOrderedBroadcast(new Intent(sentAction), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null); // 실패를 알리고 수신기를 해제한다.
					cancel();
				}
			};
			final Timer timer = new Timer(true);
			timer.schedule(tt, 15 * 1000);
			
			SMS_sender = _activity.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{	
					// Matches only its own action; getResultCode reads the code set by the SMS
					// stack or by the timeout's ordered broadcast.
					if(intent != null && intent.getAction().equals(sentAction))
					{
						boolean bSucceed = false;
						String resultMsg = null;
						switch (getResultCode())
						{
							case Activity.RESULT_OK:
								resultMsg = "SMS sent";
								bSucceed = true;
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								resultMsg = "Generic failure";
								resultMsg =resultMsg + " ErrorCode :";
								// getResultExtras(true) creates an empty bundle when none was
								// sent, so the timeout path appends null instead of throwing.
								resultMsg =resultMsg + getResultExtras(true).getString("errorCode");
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								resultMsg = "No service";
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								resultMsg = "Null PDU";
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								resultMsg = "Radio off";
								break;					
						}
						
				    	if(CyvilorSystem.bLoadLibaray)
				        { 
				        	NativeFunction.nativeSMSSendResult(bSucceed, PhoneNumber);
				        }

						Log.i(SMS_SENT, "[" + resultMsg +"][" + PhoneNumber +"][" + Message + "]");
						
						if(bSucceed) Toast.makeText(_activity.getBaseContext(), resultMsg, Toast.LENGTH_SHORT).show(); 
						
						// Unregistering and clearing SMS_sender lets the next SendSMSThread
						// install a fresh receiver and timer.
						_activity.unregisterReceiver(this);
						SMS_sender = null;
						timer.cancel();
					}
				}
			}, new IntentFilter(sentAction));
		}
		
		try
		{
		  sms.sendTextMessage(PhoneNumber, null,
	                Message, SMS_sentPI, null);
		}
		catch(Exception ex)
		{
			Log.e("BioreSystem", "Exception Fail! PhoneNumber:" + PhoneNumber + " message:" + Message);
			ex.printStackTrace();
			// A send that throws reports failure through the same broadcast, so native code is
			// told and the receiver is removed.
			_activity.sendOrderedBroadcast(new Intent(sentAction), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null); // 실패를 알리고 수신기를 해제한다.
		}
		   
	}
		
	/**
     * LMS 전송결과를 받기위한 이벤트 핸들러.
     * @param receiver LMS전송 결과 콜백.
     */
		
	public void SendLMS(final String PhoneNumber, final String Message)
	{
		_activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				SendLMSThread(PhoneNumber, Message);				
			}
		});
	}
	
	/**
	 * Same flow as SendSMSThread, with the LMS names and nativeLMSSendResult, except that long
	 * text is split into parts.
	 */
	private void SendLMSThread(final String PhoneNumber, final String Message)
	{
		SmsManager sms = SmsManager.getDefault();
		
		Log.i("CyvilorSystem", "PhoneNumber :" + PhoneNumber + " Message :" + Message);
		
		if(PhoneNumber == null || PhoneNumber.length() == 0
		|| Message == null || Message.length() == 0)
		{
			if(CyvilorSystem.bLoadLibaray) 
	        { 
		        // 메시지가 너무작으면 전송실패를 만들어 내야됨.
				if(PhoneNumber != null && PhoneNumber.length() > 0)
					NativeFunction.nativeLMSSendResult(false, PhoneNumber); 
				else
					NativeFunction.nativeLMSSendResult(false, "00000000000");
	        }			
			return;
		}		
		
		final String sentAction = LMS_SENT + (++iSentCount);
		LMS_sentPI = PendingIntent.getBroadcast(_activity, 0, new Intent(sentAction), 0);
		
		if(LMS_sender == null)
		{			
			TimerTask tt = new TimerTask() 
			{
				public void run()
				{
					Log.i(LMS_SENT, "[TimeOut:15sec][" + PhoneNumber +"][" + Message + "]");
					
					_activity.sendOrderedBroadcast(new Intent(sentAction), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null); // 실패를 알리고 수신기를 해제한다.
					cancel();
				}
			};
			final Timer timer = new Timer(true);
			timer.schedule(tt, 15 * 1000);
			
			LMS_sender = _activity.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if(intent != null && intent.getAction().equals(sentAction))
					{
						boolean bSucceed = false;
						String resultMsg = null;
						switch (getResultCode())
						{
							case Activity.RESULT_OK:
								resultMsg = "LMS sent";
								bSucceed = true;
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								resultMsg = "Generic failure";
								resultMsg =resultMsg + " ErrorCode :";
								resultMsg =resultMsg + getResultExtras(true).getString("errorCode");
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								resultMsg = "No service";
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								resultMsg = "Null PDU";
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								resultMsg = "Radio off";
								break;
						}
						
				    	if(CyvilorSystem.bLoadLibaray)
				        { 
				        	NativeFunction.nativeLMSSendResult(bSucceed, PhoneNumber);
				        }

						Log.i(LMS_SENT, "[" + resultMsg +"][" + PhoneNumber +"][" + Message + "]");
						
						if(bSucceed) Toast.makeText(_activity.getBaseContext(), resultMsg, Toast.LENGTH_SHORT).show(); 
						
						_activity.unregisterReceiver(this);
						LMS_sender = null;
						timer.cancel();
					}
				}
			}, new IntentFilter(sentAction));
		}
		
		// Text needing several SMS parts goes out as one multipart send. Every part shares
		// LMS_sentPI, so whichever part's result arrives first is reported and unregisters the
		// receiver.
		ArrayList<String> alText = sms.divideMessage(Message);
		if (alText.size() > 1) {
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(
					alText.size());
			for (int index = 0; index < alText.size(); index++) {
				sentIntents.add(LMS_sentPI);
			}
			try
			{
				sms.sendMultipartTextMessage(PhoneNumber, null, alText, sentIntents, null);
			}
			catch(Exception ex)
			{
				Log.e("BioreSystem", "sendMultipartTextMessage Exception Fail! PhoneNumber:" + PhoneNumber + " message:" + Message);
				
				ex.printStackTrace();
				
				_activity.sendOrderedBroadcast(new Intent(sentAction), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null); // 실패를 알리고 수신기를 해제한다.
			}
		} else {	
			try
			{
				sms.sendTextMessage(PhoneNumber, null, Message, LMS_sentPI, null);
			}
			catch(Exception ex)
			{
				Log.e("BioreSystem", "sendTextMessage Exception Fail! PhoneNumber:" + PhoneNumber + " message:" + Message);
				
				
				ex.printStackTrace();
				
				_activity.sendOrderedBroadcast(new Intent(sentAction), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null); // 실패를 알리고 수신기를 해제한다.
			}
		}
		
	}
	
	public boolean CanUsePhoneFunctions()
	{
		// Phone features are considered usable exactly when HasSim reports a ready SIM.
		return HasSim();
	}
	    
	public void TaskClearAll(String exceptPackage)
	{
		Log.e("TaskClearAll", "exceptPackage name = " + exceptPackage);

		ActivityManager          am;
		List<ActivityManager.RunningServiceInfo> runningServicesList;		
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList;

		int maxNum = 255;		
		// Logs running services and processes on the calling thread, then shows a horizontal
		// progress dialog that cannot be cancelled and hands the work to TaskKiller.
		am = (ActivityManager)_activity.getSystemService(Activity.ACTIVITY_SERVICE);
		runningServicesList = am.getRunningServices(maxNum);
		
		// Service stats
		int iSize = runningServicesList.size();
		ActivityManager.RunningServiceInfo service;				
		
		for(int i = 0; i < iSize; ++i)
		{
			service = runningServicesList.get(i);
			
			Log.d("RunningServiceInfo", "service.getPackageName() = " + service.service.getPackageName() + " service.pid = " + service.pid + " service.process = " + service.process);
		}

		// ProcessInfo stats
		runningAppProcessesList = am.getRunningAppProcesses();
		iSize = runningAppProcessesList.size();
		ActivityManager.RunningAppProcessInfo Info;
		
		for(int i = 0; i < iSize; ++i)
		{
			Info = runningAppProcessesList.get(i);	
			
			Log.d("RunningAppProcessInfo", "processName = " + Info.processName);
		}
		
	    ProgressDialog mProgress = new ProgressDialog(_activity);
		mProgress.setMax(100);
		mProgress.setCancelable(false);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.show();

		new TaskKiller().execute(_activity, mProgress);		
	}

	/**
	 * In the background, for each running task whose top package is not this app, finds the
	 * process with the same name. If that process is in the background, it is killed,
	 * ActivityManager is asked to kill that package's background processes, and services running
	 * in that process are stopped.
	 */
	private class TaskKiller extends AsyncTask<Object, Integer, Long>
	{	
		Activity activity;
		ProgressDialog mProgress;
	    
	    @Override 
	    protected Long doInBackground(Object... params)
	    {
	    	activity = (Activity) params[0];
	    	mProgress = (ProgressDialog) params[1];
	    		    	
	    	ActivityManager          am;
			List<ActivityManager.RunningTaskInfo>	   runningRunningTaskInfoList;
			List<ActivityManager.RunningServiceInfo>   runningServicesList;
			List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList;

			am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
			runningRunningTaskInfoList = am.getRunningTasks(255);
			int iSize = runningRunningTaskInfoList.size();
			
			runningAppProcessesList = am.getRunningAppProcesses();
			int iAppSize = runningAppProcessesList.size();
			
			runningServicesList = am.getRunningServices(255);
			int iServiceSize = runningServicesList.size();
			
			String exceptPackage = activity.getPackageName();
			
			for(int i = 0; i < iSize; ++i)
			{
				ActivityManager.RunningTaskInfo Info = runningRunningTaskInfoList.get(i);
				Log.d("RunningTaskInfo", "topActivity.getPackageName() = " + Info.topActivity.getPackageName());
								
				if((exceptPackage.compareTo(Info.topActivity.getPackageName()) != 0)
				 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO))// ProCess kill
				{
					for(int j = 0; j < iAppSize; ++j)
					{
						ActivityManager.RunningAppProcessInfo AppInfo = runningAppProcessesList.get(j);
						
						if(AppInfo.processName.compareTo(Info.topActivity.getPackageName()) == 0)
						{
							Log.d("RunningTaskInfo", "processName = " + AppInfo.processName + " pid = " + AppInfo.pid + " important" +  AppInfo.importance + " reason pid" + AppInfo.importanceReasonPid);
							
							// Only background-importance processes are touched; foreground and
							// visible ones are only logged.
							if(AppInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) // BackGround
							{								
				                //Kill proces 
								android.os.Process.killProcess(AppInfo.pid);
								
						        //Kill Backgroud process
				                am.killBackgroundProcesses(Info.topActivity.getPackageName());
				                
				                for(int k = 0; k < iServiceSize; ++k)
								{
									ActivityManager.RunningServiceInfo service;				
									
									service = runningServicesList.get(k);
									
									if(service.process.compareTo(Info.topActivity.getPackageName()) == 0)
									{
										Log.d("RunningServiceInfo", "service.getPackageName() = " + service.service.getPackageName() + " service.pid = " + service.pid + " service.process = " + service.process);
										
										Intent it = new Intent().setComponent(service.service);
										try
										{
											// Services not exported to other apps throw
											// SecurityException here; it is printed and the loop
											// continues.
											_activity.stopService(it);
										}
										catch(SecurityException e) // 내보내지 않은 서비스는 멈출 수 없다
										{
											e.printStackTrace();
										}
				                	}
				                }
							}
						}
					}
				}
				else
				{
					Log.d("RunningTaskInfo", "Task kill failed || topActivity.getPackageName() = " + Info.topActivity.getPackageName());
				}
				
				// Reports progress after each task as a whole percent: 3 tasks give 33, 66 and
				// 100. With no tasks the loop never runs, so there is no division by zero.
				publishProgress((i + 1) * 100 / iSize);
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Runs on the UI thread and updates both the activity's window progress and the
			// dialog.
			_activity.setProgress(progress[0]);
			mProgress.setProgress(progress[0]);
			Log.d("ProgressTask", "Progress = " + progress[0] + "%");
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			mProgress.dismiss();
		}
	}
			
	/**
	 * Joins package names with chr and starts with chr: tasks a and b plus service c, joined with
	 * "|", give "|a|b|c|". Task top packages come first, then one entry per running service, so a
	 * package can appear more than once.
	 */
	public String GetRunApplicationPkgNameList(String chr)
	{
		String Result = new String();
		
		ActivityManager          am;
		List<ActivityManager.RunningTaskInfo>	   runningRunningTaskInfoList;
		List<ActivityManager.RunningServiceInfo>   runningServicesList;		
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList;

		am = (ActivityManager)_activity.getSystemService(Activity.ACTIVITY_SERVICE);		
		runningRunningTaskInfoList = am.getRunningTasks(255);
		int iSize = runningRunningTaskInfoList.size();
		
		runningAppProcessesList = am.getRunningAppProcesses();
		int iAppSize = runningAppProcessesList.size();
		
		runningServicesList = am.getRunningServices(255);
		int iServiceSize = runningServicesList.size();
		
		Result += chr;
		
		for(int i = 0; i < iSize; ++i)
		{
			ActivityManager.RunningTaskInfo Info = runningRunningTaskInfoList.get(i);
			Result = Result + Info.topActivity.getPackageName() + chr;			
		}
		
		for(int i = 0; i < iAppSize; ++i)
		{
			ActivityManager.RunningAppProcessInfo Info = runningAppProcessesList.get(i);
		}
		
		for(int i = 0; i < iServiceSize; ++i)
		{
			ActivityManager.RunningServiceInfo service = runningServicesList.get(i);	
			Result = Result + service.service.getPackageName() + chr;	
		}
		
		return Result;
	}
	    
    public void testPushRegister(){
		// 푸시 등록
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// Sends a C2DM REGISTER request that identifies this app through a broadcast
		// PendingIntent; the reply arrives as a REGISTRATION intent, which onReceive routes to
		// handleRegistration.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(_activity, 0, new Intent(), 0)); //boilerplate
		// REGISTER 의 회신을 받는다.
		_activity.startService(registrationIntent);

	}

	public void testPushUnregister(){
		// 푸시 등록 해제
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(_activity, 0, new Intent(), 0));
		_activity.startService(unregIntent);
	}

	public void onReceive(Context context, Intent intent) {

		// Only the REGISTRATION action is routed on; RECEIVE matches but starts no work.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
		}

	}

	private void handleRegistration(Context context, Intent intent) {
		// The extras are checked in order: error first, then unregistered, then the registration
		// id.
		String registration = intent.getStringExtra("registration_id"); 
		
		if (intent.getStringExtra("error") != null) {
			// Registration failed
		} else if (intent.getStringExtra("unregistered") != null) {
			// unregistration done
		} else if (registration != null) {
		}
	}
    
    //======================================================================================================================//
	/// 
	@Override
	public boolean GetUseHardwareAccelrate() {
		return ApplicationProperty.UseHardwareAccelerate;
	}

	@Override
	public void SetUseHardwareAccelerate(boolean bUse) {
		// Updates the in-memory flag and saves it at once, so onCreate on the next launch reads
		// the new value; the current graphic view is not rebuilt here.
		ApplicationProperty.UseHardwareAccelerate = bUse;
		
    	// 쉐어드 프리퍼런스 수정
    	SharedPreferences.Editor mEditor = mPrefs.edit();
    	mEditor.putBoolean("UseHardwareAccelerate", bUse);
    	mEditor.commit();
    	
    	Log.e(TAG, "*SetUseHardwareAccelerate UseHardwareAccelerate = " + ApplicationProperty.UseHardwareAccelerate);
	}

	@Override
	public int GetBatteryLevel() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery broadcast just returns its last
		// intent. The level is the raw value, not divided by EXTRA_SCALE, and -1 means the extra
		// was missing.
		Intent batteryStatus = _activity.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		
        return level;
	}
	
	@Override
	public float GetScreenBrightness()
	{
		Window win = _activity.getWindow();
		
        // Re-reads the window value on each call; -1 means no override, so the system brightness
        // applies.
        fScreenBrightness = win.getAttributes().screenBrightness;
        
        return fScreenBrightness;
	}
	
	@Override
	public void SetScreenBrightness(float fUpdateValue)
	{
		Window win = _activity.getWindow();
		
		WindowManager.LayoutParams params = win.getAttributes();
        // Affects only this window: a value from 0 to 1 overrides the brightness, and a negative
        // value goes back to the system setting. setAttributes applies the change immediately.
        params.screenBrightness = fUpdateValue;
        
        win.setAttributes(params);
	}
	   
    //======================================================================================================================//
	/// PopupWeb관련
	public void onCanceled()
    {
    	// Popup-web outcomes are passed to native code as codes: success is 1, cancel 2 and
    	// failure 3.
    	NativeFunction.nativeCyvilorCerficationResult(2);
    }

    public void onFailed()
    {
    	NativeFunction.nativeCyvilorCerficationResult(3);
    }

    public void onSucceeced()
    {
    	NativeFunction.nativeCyvilorCerficationResult(1);
    }
    
    static String tempUrl;
    public void CreateCyvilorPopupWebView(String url)
    {
    	// The URL is stored in the static tempUrl and read when the runnable runs on the UI
    	// thread, where the dialog is created.
    	tempUrl=url;
    	
    	_activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
		    	CyvilorPopupWebDialog bp = new CyvilorPopupWebDialog(_activity, tempUrl);
				bp.show();
			}
    	});
    }
    
    //======================================================================================================================//
	/// SMS 관련
	public class SendSmsObserver extends ContentObserver {

	    /**
	     * A ContentObserver whose callbacks only log; the Handler passed in decides which thread
	     * onChange runs on.
	     */
	    public SendSmsObserver(Handler handler) {
	        super(handler);
	    }

	    @Override
	    public boolean deliverSelfNotifications() {
	        Log.e(TAG, "ContentObserver - deliverSelfNotifications");
	        return super.deliverSelfNotifications();
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        super.onChange(selfChange);
	        Log.e("SendSmsObserver", "- onChange");
	    }
	}
}
//======================================================================================================================//
