package com.cyvilor;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Holds process-wide settings as static fields, filled from app resources when the Application is
 * created. Until onCreate runs, every field holds the initializer shown here.
 */
public class ApplicationProperty extends Application {
	final static String Tag="ApplicationProperty";
	
	public static String CyvilorAdvertise_AppId = null;

	// 전화번호부 및 SMS 전송
	public static String CyvilorAddressBook_AppId = null;
	public static boolean CyvilorAddressBook_Devmode = false;

	public static boolean bShowApplicationPropertyLog = false;
	public static int ArmResult = 0;
	/**
	 * -1 marks "not yet known"; nothing in this class assigns these four values.
	 */
	public static int iContentsWidth = -1;
	public static int iContentsHeight = -1;
	public static int iScreenWidth = -1;
	public static int iScreenHeight = -1;
	public static String DisplayOrientation = "Landscape";
	/**
	 * The default disagrees with DisplayOrientation's "Landscape" until LoadProperty runs.
	 * LoadProperty then always sets both, because its own default is also "Landscape".
	 */
	public static eDisplayOrientation Orientation = eDisplayOrientation.Portrait;
	public static String AppName = "ApplicationName";
	public static String NativeLibName = "CyvilorLib";
	public static String RegisteryName = "CyvilorPref";
	public static boolean UseHardwareAccelerate = false;

	// UpdateSystem 관련
	public static boolean bUseUpdateSystem=false;
	public static String UpdateSystem_Domain = "nowcdn.co.kr";
	/**
	 * Single-entry placeholders; when the update system is enabled they are replaced and can
	 * become null if the array resource is missing.
	 */
	public static String[] UpdateSystem_Subdomain = {"{default}"};
	public static String[] UpdateSystem_SubdomainComment = {""};
	public static String[] UpdateSystem_Service = {"{default}"};
	public static String UpdateSystem_ExternalDownloadPathName = "Cyvilor";
	public static boolean UpdateSystem_bCautionPopup = true;	// 업데이트 관련 팝업창 보일것인가?
	public static boolean bForceUseIncludeLibaray=false;
	public static boolean bForceDoNotRunUpdate=false;
	public static boolean bAlertNotWifi = true;
	public static String UpdateSystem_DownloadHeader = null;
	public static String UpdateSystem_UpdateBoardImageFile = "r00000000n.updateboard.png";
    public static String UpdateSystem_UpdateBoardEventImageFile;
    public static String UpdateSystem_UpdateBoardEventOkImageFile;
    public static String UpdateSystem_UpdateBoardEventOkTextFile;
    
	// Market 관련	
	public static boolean bUseDRM = false;
	public static boolean bPassDRM = false;
	public static eMarketType MarketType = eMarketType.Unknown;
	public static String TargetMarket=null;
	public static boolean bMarketTestMode = false;

	public static String MarketAppID = null;

	// 광고 시스템 관련
	public static String AdmobID = null;
	public static String CaulyID = null;
	public static String AdamID = null;
	public static boolean bUseTapjoy=false;
	public static String TapjoyID = null;
	public static String TapjoySecrectKey = null;
	public static boolean bTapjoyForceLoad=false;

	public static Drawable icon = null;
	
	// 업데이트 보드에 이벤트 팝업창 보일지 말지 여부
	public static boolean UpdateSystem_bEventPopup = false; 	
	public static String FontPath = null;
	
	static Resources res;
	static Activity _activity;
	
	final Application _app;
	
	public enum eDisplayOrientation  
	{                    
		Portrait,
		Landscape,
	} 
	
	public enum eMarketType                  
	{                    
		Google,
		SKT,
		KT,
		LGU,
		Samsung,
		HSP,
		Unknown,
	} 
	
	public ApplicationProperty()
	{
		Log.w(Tag,"Init");
		// Kept so the resource helpers can use the package name of this instance.
		_app = this;
	}

	@Override
	public void onCreate()
	{	
		Log.w(Tag,"onCreate");
		// Must come before LoadProperty, because every resource helper reads res.
		res = getResources();
		LoadProperty();
		
		super.onCreate();
	}

	@Override
	public void onTerminate()
	{
		Log.w(Tag,"onTerminate");
		super.onTerminate();
	}
	
	// 실제 값을 리소스에서 읽어와서 데이터 등록하는 부분..
	private void LoadProperty()
	{
		// Later names fall back to AppName, so this assignment must come first; e.g. without
		// NativeLibName, NativeLibName equals app_name.
		AppName = getString("app_name", _app.getPackageName());
		NativeLibName =  getString("NativeLibName", AppName);
		RegisteryName =  getString("RegisteryName", AppName);
		DisplayOrientation =getString("DisplayOrientation", "Landscape"); 

		if( DisplayOrientation != null )
		{
			// Any other value leaves Orientation unchanged, at its Portrait default.
			if( DisplayOrientation.equalsIgnoreCase( "Landscape" ) == true )
			{
				Orientation = eDisplayOrientation.Landscape;
			}
			else if( DisplayOrientation.equalsIgnoreCase( "Portrait" ) == true )
			{
				Orientation = eDisplayOrientation.Portrait;
			}
		}
		
		bUseUpdateSystem = getBoolean("bUseUpdateSystem", false);
		
		// Update settings are read only when enabled; otherwise the field initializers remain.
		if( bUseUpdateSystem == true )
		{
			// These one-argument getters return null for a missing resource and overwrite the
			// defaults, including "nowcdn.co.kr" and the "{default}" arrays.
			UpdateSystem_Domain = getString("UpdateSystem_Domain");
			UpdateSystem_Subdomain = getStringArray("UpdateSystem_Subdomain") ;
			UpdateSystem_SubdomainComment = getStringArray("UpdateSystem_SubdomainComment") ;
			UpdateSystem_Service = getStringArray("UpdateSystem_Service") ;
			UpdateSystem_ExternalDownloadPathName = getString("UpdateSystem_ExternalDownloadPathName");
			// The one-argument getBoolean logs a warning when the key is missing and returns
			// false.
			bForceUseIncludeLibaray = getBoolean("bForceUseIncludeLibaray");
			bForceDoNotRunUpdate = getBoolean("bForceDoNotRunUpdate");
			UpdateSystem_DownloadHeader = getString("UpdateSystem_DownloadHeader");
			UpdateSystem_UpdateBoardImageFile = getString("UpdateSystem_UpdateBoardImageFile", "updateboard.png");
			UpdateSystem_bCautionPopup = getBoolean( "UpdateSystem_bCautionPopup", true );
			UpdateSystem_bEventPopup = getBoolean( "UpdateSystem_bEventPopup", false );
			if( UpdateSystem_bEventPopup == true )
			{
				UpdateSystem_UpdateBoardEventImageFile = getString("UpdateSystem_UpdateBoardEventImageFile", "updateboard_event.png");
				UpdateSystem_UpdateBoardEventOkImageFile = getString("UpdateSystem_UpdateBoardEventOkImageFile", "updateboard_event_ok.png");
				UpdateSystem_UpdateBoardEventOkTextFile = getString("UpdateSystem_UpdateBoardEventOkTextFile", "updateboard_event_ok.txt");
			}
		}
		
		TargetMarket = getString("TargetMarket", "NoMarket");
		// TargetMarket is never null here because of the "NoMarket" default; unmatched names leave
		// MarketType as Unknown.
		if(TargetMarket.equalsIgnoreCase("Google"))
		{
			MarketType = eMarketType.Google;
		}
		else if(TargetMarket.equalsIgnoreCase("SKT"))
		{
			MarketType = eMarketType.SKT;
		}
		else if(TargetMarket.equalsIgnoreCase("KT"))
		{
			MarketType = eMarketType.KT;
		}
		else if(TargetMarket.equalsIgnoreCase("LGU"))
		{
			MarketType = eMarketType.LGU;
		}
		else if(TargetMarket.equalsIgnoreCase("Samsung"))
		{
			MarketType = eMarketType.Samsung;
		}
		else if(TargetMarket.equalsIgnoreCase("HSP"))
		{
			MarketType = eMarketType.HSP;
		}
		
		bMarketTestMode = getBoolean("bMarketTestMode", false);
		MarketAppID = getString("MarketAppID");
		
		// 광고 시스템
		AdmobID = getString("AdmobID");
		CaulyID = getString("CaulyID");
		AdamID = getString("AdamID");
		
		bUseTapjoy=getBoolean("bUseTapjoy", false);
		if( bUseTapjoy == true )
		{
			TapjoyID = getString("TapjoyID");
			TapjoySecrectKey = getString("TapjoySecrectKey");
			// The resource value is read and then always replaced by true.
			bTapjoyForceLoad = getBoolean("bTapjoyForceLoad", true );
			bTapjoyForceLoad = true;
		}
		
		// Ad and address-book IDs are read only when their library classes are present.
		if(checkClass( "com.cyvilor.ad.CyvilorAdvertise" ) == true )
		{
			CyvilorAdvertise_AppId = getString("CyvilorAdvertise_AppId");
			if( CyvilorAdvertise_AppId == null )
			{
				Log.w(Tag,"CyvilorAdvertiseSystem.jar - CyvilorAdvertise_AppId is null");
				Log.w(Tag,"CyvilorAdvertiseSystem.jar - set up property CyvilorAdvertise_AppId");
			}
		}
		
		if(checkClass( "com.cyvilor.addressbook.Cyvilor" ) == true )
		{
			CyvilorAddressBook_AppId = getString("CyvilorAddressBook_AppId");
			if( CyvilorAddressBook_AppId == null )
			{
				Log.w(Tag,"CyvilorAddressBookSystem.jar - CyvilorAddressBook_AppId is null");
				Log.w(Tag,"CyvilorAddressBookSystem.jar - set up property CyvilorAddressBook_AppId");
			}
			else
			{
				// Devmode is read only when an app ID exists. The resource fallback is true, but
				// the field default stays false when the ID is missing.
				CyvilorAddressBook_Devmode = getBoolean("CyvilorAddressBook_Devmode", true );
			}
		}	
		
		icon = getDrawable("icon");
		
		// Defaults to true, so the full property dump is logged unless the resource turns it off.
		bShowApplicationPropertyLog = getBoolean("bShowApplicationPropertyLog", true);
		
		if( bShowApplicationPropertyLog == true )
			DebugLog();
	}
	
	/**
	 * Returns false only on ClassNotFoundException; other errors propagate.
	 */
	private boolean checkClass(final String className)  
	{
	    boolean found = true;
	    
	    try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
		   found = false;
		}
	    
	    return found;
	}

	private String getString( String key )
	{
		String value = null;
		
		int id = GetResourceId( key, "string" );
		if( id != 0 )
		{
			// A resource that exists but holds an empty string yields "" rather than the default.
			value =   res.getString(id);
		}
		
		return value;
	}
	
	private String getString( String key, String defaultValue )
	{
		String value = defaultValue;
		
		int id = GetResourceId( key, "string" );
		if( id != 0 )
		{
			value =   res.getString(id);
		}
		
		return value;
	}
	
	private boolean getBoolean( String key )
	{
		boolean value = false;
		
		int id = GetResourceId( key, "bool" );
		if( id != 0 )
		{
			value =   res.getBoolean(id);
		}
		else
		{
			Log.w(Tag,"getBoolean key["+key+"] is not setup so we set up false");
			Log.i( "ApplicationProperty", "프로퍼티 설정에서 ["+key+"] 값을 설정해주세요." );
		}
		
		return value;
	}
	
	private boolean getBoolean( String key, boolean defaultValue )
	{
		boolean value = defaultValue;
		
		int id = GetResourceId( key, "bool" );
		if( id != 0 )
		{
			value =   res.getBoolean(id);
		}
		else
		{
			Log.w(Tag,"getBoolean key["+key+"] is not setup so we decide it to " + defaultValue );
			Log.i( "ApplicationProperty", "프로퍼티 설정에서 ["+key+"] 값을 설정해주세요." );
		}
		
		return value;
	}
	
	private String[] getStringArray( String key )
	{
		String[] value = null;
		
		int id = GetResourceId( key, "array" );
		if( id != 0 )
		{
			value =   res.getStringArray(id);
		}
		
		return value;
	}
	
	private Drawable getDrawable( String key )
	{
		Drawable value = null;
		
		int id = GetResourceId( key, "drawable" );
		if( id != 0 )
		{
			value =   res.getDrawable(id);
		}
		
		return value;
	}
	
	/**
	 * Returns a resource id; 0 means no resource with that name and type
	 * was found.
	 */
	private int GetResourceId( String key, String type )
	{
		return res.getIdentifier( key, type, _app.getPackageName() );
	}
	
	public static void DebugLog()
	{
		String TAG = "ApplicationProperty";
		Log.w(TAG,"AppName = " + AppName );
		Log.w(TAG,"NativeLibName  = " + NativeLibName );
		Log.w(TAG,"RegisteryName  = " + RegisteryName );
		
		Log.w(TAG,"bUseUpdateSystem  = " + bUseUpdateSystem);
		if( bUseUpdateSystem == true )
		{
			Log.w(TAG,"UpdateSystem_Domain  = " +  UpdateSystem_Domain );
			// Indexes the comment and service arrays by the subdomain count, so all three arrays
			// must be non-null and at least as long as the subdomain array.
			for(int n=0;n<UpdateSystem_Subdomain.length;n++)
			{
				Log.w(TAG,"UpdateSystem_Subdomain["+n+"]  = " +  UpdateSystem_Subdomain[n] );
				Log.w(TAG,"UpdateSystem_SubdomainComment["+n+"]  = " +  UpdateSystem_SubdomainComment[n] );
				Log.w(TAG,"UpdateSystem_Service["+n+"]  = " +  UpdateSystem_Service[n] );
			}
			Log.w(TAG,"UpdateSystem_ExternalDownloadPathName  = " + UpdateSystem_ExternalDownloadPathName );
			Log.w(TAG,"UpdateSystem_DownloadHeader = " + UpdateSystem_DownloadHeader );
			Log.w(TAG,"bForceUseIncludeLibaray  = " + bForceUseIncludeLibaray );
			Log.w(TAG,"bForceDoNotRunUpdate  = " + bForceDoNotRunUpdate );
			Log.w(TAG,"UpdateSystem_CautionPopup = " + UpdateSystem_bCautionPopup );
			Log.w(TAG,"UpdateSystem_bEventPopup = " + UpdateSystem_bEventPopup );
			if( UpdateSystem_bEventPopup == true )
			{
				Log.w(TAG,"UpdateSystem_UpdateBoardEventImageFile = " + UpdateSystem_UpdateBoardEventImageFile );
				Log.w(TAG,"UpdateSystem_UpdateBoardEventOkImageFile = " + UpdateSystem_UpdateBoardEventOkImageFile );
				Log.w(TAG,"UpdateSystem_UpdateBoardEventOkTextFile = " + UpdateSystem_UpdateBoardEventOkTextFile );
			}
		}

		Log.w(TAG,"TargetMarket  = " + TargetMarket );
		Log.w(TAG,"MarketAppID  = " + MarketAppID );
		Log.w(TAG,"AdmobID  = " + AdmobID );
		Log.w(TAG,"CaulyID  = " + CaulyID );
		Log.w(TAG,"AdamID  = " + AdamID );
		
		Log.w(TAG,"bUseTapjoy  = " + bUseTapjoy );
		if( bUseTapjoy == true )
		{
			Log.w(TAG,"TapjoyID  = " + TapjoyID );
			// 비밀 키 값은 로그에 남기지 않는다
			Log.w(TAG,"TapjoySecrectKey  = " + ( TapjoySecrectKey != null ? "****" : null ) );
			Log.w(TAG,"bTapjoyForceLoad  = " + bTapjoyForceLoad );
		}
	}
}
