/*
 * Exposes a static facade over a single Core object created by Sync(), which must be called before
 * any other method. Sync() also sets the log TAG. Each other method first checks that core exists;
 * if it does not, it logs an error and does nothing. Most calls then start a fresh background
 * thread that invokes the matching Core method, so they return at once. CyvilorCode() and
 * GetPushId() instead call Core directly and return its value, or null when core is unset. The
 * EventListener given to Sync() is handed straight to Core.
 */
package com.cyvilor.addressbook;

import android.app.Activity;
import android.util.Log;

import java.util.List;

public class Cyvilor 
{		
	static String TAG = null;
	/**
	 * Declared but never assigned or read by any method here.
	 */
	static Cyvilor instance = null;
	/**
	 * Shared by every method; stays null until Sync() runs, which is what each null check tests.
	 */
	static Core core = null;
	
	
	/**
	 * Calling this again replaces core with whatever Core.CoreInstance returns for the new
	 * arguments; the listener is only passed through to Core.
	 */
	public static synchronized void Sync(Activity activity, String gameId, boolean bDev, EventListener listener)
	{
		TAG = Cyvilor.class.getSimpleName();
		core = Core.CoreInstance(activity, gameId, bDev, listener);
	}
	
	
	public static synchronized void SyncMe()
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{
			// The class lock is held only while checking core and starting the thread, not while
			// core.SyncMe() runs, so overlapping calls can run Core methods at the same time on
			// separate threads.
			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncMeThread - start");
					core.SyncMe();
					Log.i(TAG, "SyncMeThread - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void SyncPushIdRegistOnly()
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{
			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncPushIdRegistOnly Thread - start");
					core.SyncPushIdRegistOnly();
					Log.i(TAG, "SyncPushIdRegistOnly Thread - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void SyncGameInfo(byte[] infoStr)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{
			// A final local is needed so the anonymous thread can capture the parameter; only the
			// reference is copied, so changes the caller makes to the array before the thread
			// reads it are visible to Core.
			final byte[] info = infoStr;
			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncGameInfo - start");
					core.SyncGameInfo(info);
					Log.i(TAG, "SyncGameInfo - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void SyncAddress()
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{
			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncAddressThread - start");
					core.SyncAddress();
					Log.i(TAG, "SyncAddressThread - end");
				}
			};
			Sync.start();
		}	
	}
	
	/**
	 * phoneNumber and msg are final so the thread body can capture them; the same pattern holds
	 * for the other argument-taking methods.
	 */
	public static synchronized void SyncSendSMS(final String phoneNumber, final String msg)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{

			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncSendSMS - start");
					core.SyncSendSMS(phoneNumber, msg);
					Log.i(TAG, "SyncSendSMS - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void SyncSendLMS(final String phoneNumber, final String msg)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{

			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncSendLMS - start");
					core.SyncSendLMS(phoneNumber, msg);
					Log.i(TAG, "SyncSendLMS - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void SyncSendPush(final String phoneNumber, final String msg)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{

			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncSendPush - start");
					core.SyncSendPush(phoneNumber, msg);
					Log.i(TAG, "SyncSendPush - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void SyncSetPushBlock(final boolean bPushBlock)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{

			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "SyncSetPushBlock - start");
					// Core's method is named SyncPushBlock, not SyncSetPushBlock, unlike the
					// public method name.
					core.SyncPushBlock(bPushBlock);
					Log.i(TAG, "SyncSetPushBlock - end");
				}
			};
			Sync.start();
		}
	}
	
	
	/**
	 * Runs on the caller's thread and returns Core.GetUUID(), or null when Sync() has not been
	 * called.
	 */
	public static synchronized String CyvilorCode()
	{
		String ret = null;
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
			ret = core.GetUUID();
		return ret;
	}
	
	/**
	 * Synchronous like CyvilorCode(); null when core is not set.
	 */
	public static synchronized String GetPushId()
	{
		String ret = null;
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
			ret = core.SynGetPushId();
		return ret; 
	}
	
	/**
	 * nSecond is passed to Core unchanged; no range check is made here.
	 */
	public static synchronized void StartLocalNotification(final int iNotiId, final int nSecond, final String msg)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{

			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "StartLocalNotification - start");
					core.StartLocalNotification(iNotiId, nSecond, msg);
					Log.i(TAG, "StartLocalNotification - end");
				}
			};
			Sync.start();
		}
	}
	
	public static synchronized void CancelLocalNotification(final int iNotiId)
	{
		if(core == null)
			Log.e(TAG, "It was not initlized. Call Sync() First.");
		else
		{

			Thread Sync = new Thread()
			{
				public void run()
				{
					Log.i(TAG, "CancelLocalNotification - start");
					core.CancelLocalNotification(iNotiId);
					Log.i(TAG, "CancelLocalNotification - end");
				}
			};
			Sync.start();
		}
	}
	
	
	public interface EventListener
	{
		/**
		 * Every field starts as an empty string, empty array or false rather than null.
		 */
		public class UserData
		{
			public String phoneNumber = "";
			public String name = "";
			
			public String gameList = "";
			public byte[] gameInfoBinaray = {};
			
			public boolean blockPush = false;
			public boolean thisGameUser = false;
	    }
		
		public abstract void InitComplete(boolean bSuccess, Cyvilor.EventListener.UserData data_);
		
		public abstract void AddressListResult(boolean bSuccess, List<Cyvilor.EventListener.UserData> list_);
		public abstract void GameInfoResult(boolean bSuccess);
		public abstract void SMSResult(String phoneNumber, boolean bSuccess);
		public abstract void LMSResult(String phoneNumber, boolean bSuccess);
		public abstract void PushResult(String phoneNumber, boolean bSuccess);
		public abstract void SetPushBlockResult(boolean bSuccess);
	
	}
	
}
