package com.cyvilor;

import android.app.Activity;
import android.util.Log;

import com.cyvilor.addressbook.Cyvilor;

import java.util.List;

/**
 * Bridges the optional address-book library to native code. Each static entry point logs or
 * silently drops the call until an instance has been built, and each listener callback forwards
 * its result to a native method.
 */
public class Addon implements Cyvilor.EventListener  
{	
	static String TAG = Addon.class.getSimpleName();
	static Addon Me = null;
	
	public Addon(Activity act,String addonAppID)
	{
		// The library is probed by name so this class still runs when it is absent; Sync is only
		// called when it loads.
		if( checkAddon("com.cyvilor.addressbook.Cyvilor" ) == true )
		{
			Cyvilor.Sync(act,addonAppID,ApplicationProperty.CyvilorAddressBook_Devmode,this);
		}
		
		// Set even when the library is missing, so the static entry points go on to call Cyvilor
		// after this constructor has run.
		Me = this;
	}
	
	/**
	 * Returns true only when the named class can be loaded by Class.forName; any other failure of
	 * that call propagates.
	 */
	private boolean checkAddon( String addon )
	{
		boolean result = false;
		
		try{
			Class.forName ( addon );
			result = true;
		}
		catch( ClassNotFoundException e){
			result = false;
		}
		
		return result;
	}
	
	public static void SyncMe()
	{
		if( Me != null )
		{
			Cyvilor.SyncMe();
		}
		else
		{
			Log.e(TAG, "Addon is not ready");
		}
	}
	
	/**
	 * Unlike its siblings, this drops the call without logging when no instance exists.
	 */
	public static void SyncPushIdRegistOnly()
	{
		if( Me != null )
		{
			Cyvilor.SyncPushIdRegistOnly();
		}
	}
	
	public static void SyncGameInfo(byte[] gameInfoBinaray)
	{
		if( Me != null )
		{
			Cyvilor.SyncGameInfo(gameInfoBinaray);
		}
		else
		{
			Log.e(TAG, "Addon is not ready");
		}
	}
	
	public static void SyncAddress()
	{
		if( Me != null )
		{
			Cyvilor.SyncAddress();
		}
		else
		{
			Log.e(TAG, "Addon is not ready");
		}
	}
	
	public static void SendSMS(String number, String msg)
	{
		if( Me != null )
		{
			Cyvilor.SyncSendSMS(number, msg);
		}
		else
		{
			Log.e(TAG, "Addon is not ready");
		}
	}

    public static void SendPush(String pushId, String msg)
    {
    	if( Me != null )
		{
    		Cyvilor.SyncSendPush(pushId, msg);
		}
		else
		{
			Log.e(TAG, "Addon is not ready");
		}
    }

    public static void SetPushBlock(boolean bPushBlock)
    {
    	if( Me != null )
		{
    		Cyvilor.SyncSetPushBlock(bPushBlock);
		}
		else
		{
			Log.e(TAG, "Addon is not ready");
		}
    }
	
	@Override
	public void InitComplete(boolean bSucceed, UserData myData)
	{
		// Throwable is caught so a missing or failing native method cannot escape into the calling
		// library.
		try {
			nativeInitComplete( bSucceed, myData );
		} catch (Throwable e) {
		  e.printStackTrace();
		}
	}

	@Override
	public void GameInfoResult(boolean bSucceed)
	{
		try {
			nativeGameInfoResult( bSucceed );
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 전화번호부 얻어 왔을때 받는 Callback
	 * @param  userList 단말에서 얻은 전화번호부 리스트
	 * @param  bSucceed 전화번호부 얻기에 성공했는지 실패했는지 여부
	 */ 
	@Override
	public void AddressListResult(boolean bSucceed, List<UserData> userList)
	{
		try {
			// A null userList throws here and is swallowed by the catch, so native code gets no
			// call at all.
			nativeAddressListResult( bSucceed, userList.toArray() );
		} catch (Throwable e) {
	      e.printStackTrace();
		}
	}
	
	@Override
	public void SMSResult(String phoneNumber, boolean bSucceed)
	{
		try {
			nativeSMSResult( bSucceed, phoneNumber );
		} catch (Throwable e) {
	      e.printStackTrace();
		}
	}
	
	@Override
	public void PushResult(String pushId, boolean bSucceed)
	{
		try {
			nativePushResult( bSucceed, pushId );
		} catch (Throwable e) {
	      e.printStackTrace();
		}
	}
	
    @Override
    public void SetPushBlockResult(boolean bSucceed)
    {
        try {
            nativeSetPushBlockResult( bSucceed );
        } catch (Throwable e) {
          e.printStackTrace();
        }
    }
	
	/**
	 * LMS results reuse the SMS native callback, so native code cannot tell the two apart.
	 */
	@Override
	public void LMSResult(String phoneNumber, boolean bSucceed)
	{
		try {
			nativeSMSResult( bSucceed, phoneNumber );
		} catch (Throwable e) {
	      e.printStackTrace();
		}
	}
	
	static native void nativeInitComplete(boolean bSucceed, UserData myData);
	static native void nativeGameInfoResult(boolean bSucceed);
	static native void nativeAddressListResult(boolean bSucceed, Object[] userList );
	static native void nativeSMSResult(boolean bSucceed, String phoneNumber);
	static native void nativePushResult(boolean bSucceed, String pushId);
	static native void nativeSetPushBlockResult(boolean bSucceed);
}
