package com.cyvilor.addressbook;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvilor.addressbook.packet.NetString;
import com.cyvilor.addressbook.packet.Packet;
import com.cyvilor.addressbook.packet.Request;
import com.cyvilor.addressbook.push.CyvilorGCMIntentService;
import com.cyvilor.addressbook.push.GCMRegistrar;
import com.cyvilor.addressbook.push.LocalNotification;
import com.cyvilor.addressbook.push.Push;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The address book for one game: the device's own record, its contacts, the game info and the
 * push id go to the address-book server as Packet requests; SMS/LMS go through SmsManager and
 * pushes to friends through Push. Every Sync* method blocks, Cyvilor runs them on their own
 * threads, and each reports through the listener.
 */
public class Core
{
	static final String TAG = "AddressBookCore";

	static final String LIVE_HOST = "addressbook.studio.example";
	static final String DEV_HOST = "addressbook-dev.studio.example";
	static final int PORT = 9300;
	static final int TIMEOUT = 10000;
	static final int MAX_REPLY = 4 * 1024 * 1024;
	/** Characters per LMS part: a UCS-2 part of a multipart SMS holds 67, whatever the text. */
	static final int LMS_PART = 67;

	static final String PREFERENCES = "CyvilorAddressBook";
	static final String PREF_UUID = "uuid";
	static final String PREF_PUSH_BLOCK = "pushBlock";
	static final String PLATFORM_ID = "Android";

	static Core instance = null;
	static int sentSeq = 0;

	final Activity activity;
	final String gameId;
	final String host;
	final Cyvilor.EventListener listener;
	final SharedPreferences pref;
	String countryCode;

	/**
	 * Keeps one Core for the app: a later call replaces it. The device's record is synced on a new
	 * thread (InitComplete), and push registration starts here.
	 */
	public static synchronized Core CoreInstance(Activity activity, String gameId, boolean bDev, Cyvilor.EventListener listener)
	{
		instance = new Core(activity, gameId, bDev, listener);
		return instance;
	}

	Core(Activity activity, String gameId, boolean bDev, Cyvilor.EventListener listener)
	{
		this.activity = activity;
		this.gameId = gameId;
		this.host = bDev ? DEV_HOST : LIVE_HOST;
		this.listener = listener;
		this.pref = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		countryCode = Locale.getDefault().getCountry();
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getSimCountryIso() != null && tm.getSimCountryIso().length() == 2)
			countryCode = tm.getSimCountryIso();
		countryCode = countryCode.toUpperCase(Locale.US);
		Packet.SetISO(countryCode);
		Log.i(TAG, "Core " + gameId + " server " + host + ":" + PORT + " country " + countryCode);

		new Thread()
		{
			public void run()
			{
				SyncMe();
			}
		}.start();

		try
		{
			new Push(activity, new Push.Event()
			{
				@Override
				public void onPushId(final String pushId)
				{
					new Thread()
					{
						public void run()
						{
							RegistPushId(pushId);
						}
					}.start();
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "Push init failed: " + e);
		}
	}

	/**
	 * Sends the device's number, name and block flag, then reads back its record (games, this
	 * game's info). InitComplete gets the local number and name even when the server fails.
	 */
	public void SyncMe()
	{
		Cyvilor.EventListener.UserData data = new Cyvilor.EventListener.UserData();
		data.phoneNumber = GetMyPhoneNumber();
		data.name = GetMyName();
		data.blockPush = pref.getBoolean(PREF_PUSH_BLOCK, false);

		boolean bSuccess = false;
		Request set = NewRequest(Request.SET_MYADDRESS).Add(data.phoneNumber).Add(data.name).Add(data.blockPush);
		if (Call(set) != null)
		{
			Request get = NewRequest(Request.GET_MYADDRESS);
			ByteBuffer reply = Call(get);
			if (reply != null)
			{
				data.phoneNumber = new NetString(reply).toString();
				data.name = new NetString(reply).toString();
				data.gameList = new NetString(reply).toString();
				data.gameInfoBinaray = ReadBytes(reply);
				data.blockPush = reply.get() != 0;
				data.thisGameUser = true;
				bSuccess = true;
			}
		}
		listener.InitComplete(bSuccess, data);
	}

	/**
	 * Sends the stored GCM registration id again; nothing happens when there is none yet.
	 */
	public void SyncPushIdRegistOnly()
	{
		String pushId = SynGetPushId();
		if (pushId == null || pushId.length() == 0)
			Log.w(TAG, "SyncPushIdRegistOnly: no push id registered yet");
		else
			RegistPushId(pushId);
	}

	public void SyncGameInfo(byte[] info)
	{
		listener.GameInfoResult(Call(NewRequest(Request.SET_INFOSTR).Add(info)) != null);
	}

	/**
	 * Reads the phone's contacts, stores them on the server as this device's friends and asks
	 * which of them play this game. No contacts gives an empty list at once.
	 */
	public void SyncAddress()
	{
		Map<String, Cyvilor.EventListener.UserData> contacts = ReadContacts();
		List<Cyvilor.EventListener.UserData> list = new ArrayList<Cyvilor.EventListener.UserData>();
		if (contacts == null)
		{
			listener.AddressListResult(false, list);
			return;
		}
		list.addAll(contacts.values());
		if (list.isEmpty())
		{
			listener.AddressListResult(true, list);
			return;
		}

		Request set = NewRequest(Request.SET_FRIENDADDRESS).Add(list.size());
		Request get = NewRequest(Request.GET_FRIENDADDRESS).Add(list.size());
		for (Cyvilor.EventListener.UserData user : list)
		{
			set.Add(user.phoneNumber).Add(user.name);
			get.Add(user.phoneNumber);
		}

		boolean bSuccess = false;
		if (Call(set) != null)
		{
			ByteBuffer reply = Call(get);
			if (reply != null)
			{
				int count = reply.getInt();
				for (int i = 0; i < count; i++)
				{
					Cyvilor.EventListener.UserData user = contacts.get(new NetString(reply).toString());
					boolean thisGameUser = reply.get() != 0;
					String gameList = new NetString(reply).toString();
					byte[] gameInfo = ReadBytes(reply);
					boolean blockPush = reply.get() != 0;
					if (user != null)
					{
						user.thisGameUser = thisGameUser;
						user.gameList = gameList;
						user.gameInfoBinaray = gameInfo;
						user.blockPush = blockPush;
					}
				}
				bSuccess = true;
			}
		}
		listener.AddressListResult(bSuccess, list);
	}

	public void SyncSendSMS(String phoneNumber, String msg)
	{
		SendMessage(phoneNumber, msg, false);
	}

	public void SyncSendLMS(String phoneNumber, String msg)
	{
		SendMessage(phoneNumber, msg, true);
	}

	/**
	 * Asks the server for the friend's push id and posts the message to it with this device's name
	 * as the title; fails when the friend has none, blocks pushes or the post fails.
	 */
	public void SyncSendPush(String phoneNumber, String msg)
	{
		boolean bSuccess = false;
		ByteBuffer reply = Call(NewRequest(Request.GET_PUSHID).Add(phoneNumber));
		if (reply != null)
		{
			String pushId = new NetString(reply).toString();
			boolean blockPush = reply.get() != 0;
			if (pushId.length() == 0)
				Log.w(TAG, "SyncSendPush: " + phoneNumber + " has no push id");
			else if (blockPush)
				Log.w(TAG, "SyncSendPush: " + phoneNumber + " blocks pushes");
			else
			{
				bSuccess = Push.Post(gameId, String.valueOf(CyvilorGCMIntentService.PUSH_EVENT_RUNAPP), msg, GetMyName(), pushId, null);
			}
		}
		listener.PushResult(phoneNumber, bSuccess);
	}

	/**
	 * Keeps the flag in the preferences (SyncMe sends it from there) and sends it to the server.
	 */
	public void SyncPushBlock(boolean bPushBlock)
	{
		pref.edit().putBoolean(PREF_PUSH_BLOCK, bPushBlock).commit();
		Request set = NewRequest(Request.SET_MYADDRESS).Add(GetMyPhoneNumber()).Add(GetMyName()).Add(bPushBlock);
		listener.SetPushBlockResult(Call(set) != null);
	}

	/**
	 * A device id made once from ANDROID_ID (random when there is none) and kept in the preferences.
	 */
	public synchronized String GetUUID()
	{
		String uuid = pref.getString(PREF_UUID, null);
		if (uuid == null)
		{
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && androidId.length() > 0)
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
			else
				uuid = UUID.randomUUID().toString();
			pref.edit().putString(PREF_UUID, uuid).commit();
		}
		return uuid;
	}

	public String SynGetPushId()
	{
		return GCMRegistrar.getRegistrationId(activity);
	}

	public void StartLocalNotification(int iNotiId, int nSecond, String msg)
	{
		LocalNotification.Start(activity, iNotiId, nSecond, msg);
	}

	public void CancelLocalNotification(int iNotiId)
	{
		LocalNotification.Cancel(activity, iNotiId);
	}

	void RegistPushId(String pushId)
	{
		Log.i(TAG, "RegistPushId " + pushId);
		Call(NewRequest(Request.SET_PUSHID).Add(pushId));
		Push.Regist(GetUUID(), activity.getPackageName(), countryCode, PLATFORM_ID, gameId, pushId);
	}

	/**
	 * Every request starts with the game id and this device's id.
	 */
	Request NewRequest(short packetType)
	{
		return new Request(packetType).Add(gameId).Add(GetUUID());
	}

	/**
	 * Sends one request on its own connection and returns the reply positioned after its header,
	 * or null when the connection fails or the server answers an error.
	 */
	ByteBuffer Call(Request request)
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, PORT), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			ByteBuffer bb = request.WritePacket();
			out.write(bb.array(), 0, bb.limit());
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			if (length < 2 || length > MAX_REPLY)
			{
				Log.e(TAG, "Bad reply length " + length);
				return null;
			}
			byte[] body = new byte[length];
			in.readFully(body);
			ByteBuffer reply = ByteBuffer.wrap(body);
			return request.RecvPacket(reply).bSucceed ? reply : null;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Call to " + host + ":" + PORT + " failed: " + e);
			return null;
		}
		finally
		{
			try { socket.close(); } catch (Exception e) {}
		}
	}

	static byte[] ReadBytes(ByteBuffer bb)
	{
		byte[] data = new byte[bb.getInt()];
		bb.get(data);
		return data;
	}

	/**
	 * Digits only, so "010-1234-5678" and "01012345678" are the same number.
	 */
	static String Normalize(String number)
	{
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	String GetMyPhoneNumber()
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			return Normalize(tm.getLine1Number());
		}
		catch (Exception e)
		{
			Log.w(TAG, "No phone number: " + e);
			return "";
		}
	}

	/**
	 * The owner's profile name, or the device model when there is none.
	 */
	String GetMyName()
	{
		Cursor c = null;
		try
		{
			c = activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
					new String[] { ContactsContract.Profile.DISPLAY_NAME }, null, null, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null)
				return c.getString(0);
		}
		catch (Exception e)
		{
			Log.w(TAG, "No profile name: " + e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return Build.MODEL;
	}

	/**
	 * Contacts with a phone number by normalized number, first name kept; null when the contacts
	 * cannot be read.
	 */
	Map<String, Cyvilor.EventListener.UserData> ReadContacts()
	{
		Cursor c = null;
		try
		{
			c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null);
			if (c == null)
			{
				Log.e(TAG, "Contacts are not available");
				return null;
			}
			Map<String, Cyvilor.EventListener.UserData> contacts = new LinkedHashMap<String, Cyvilor.EventListener.UserData>();
			while (c.moveToNext())
			{
				String number = Normalize(c.getString(1));
				if (number.length() == 0 || contacts.containsKey(number))
					continue;
				Cyvilor.EventListener.UserData user = new Cyvilor.EventListener.UserData();
				user.phoneNumber = number;
				user.name = c.getString(0) == null ? "" : c.getString(0);
				contacts.put(number, user);
			}
			return contacts;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Reading contacts failed: " + e);
			return null;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Sends through SmsManager (an LMS as a multipart message of LMS_PART pieces) and reports
	 * once: success when every part's sent intent comes back RESULT_OK, failure on the first other
	 * result or after 15 seconds.
	 */
	void SendMessage(final String phoneNumber, String msg, final boolean bLMS)
	{
		if (phoneNumber == null || phoneNumber.length() == 0 || msg == null || msg.length() == 0)
		{
			Report(phoneNumber, bLMS, false);
			return;
		}

		final String action;
		synchronized (Core.class)
		{
			action = "com.cyvilor.addressbook." + (bLMS ? "LMS_SENT." : "SMS_SENT.") + (++sentSeq);
		}
		final SentReceiver receiver = new SentReceiver(phoneNumber, bLMS, action);
		activity.registerReceiver(receiver, new IntentFilter(action));
		receiver.timer.schedule(new TimerTask()
		{
			public void run()
			{
				Log.i(TAG, action + " timed out");
				receiver.Done(false);
			}
		}, 15 * 1000);

		try
		{
			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> parts = new ArrayList<String>();
			int partSize = bLMS ? LMS_PART : msg.length();
			for (int i = 0; i < msg.length(); i += partSize)
				parts.add(msg.substring(i, Math.min(msg.length(), i + partSize)));
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++)
				sentIntents.add(PendingIntent.getBroadcast(activity, i, new Intent(action).putExtra("parts", parts.size()), 0));

			if (parts.size() > 1)
				sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
			else
				sms.sendTextMessage(phoneNumber, null, msg, sentIntents.get(0), null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Sending to " + phoneNumber + " failed: " + e);
			receiver.Done(false);
		}
	}

	/**
	 * Counts the sent intents of one message; reports once, on the last part, the first failure or
	 * the timeout.
	 */
	class SentReceiver extends BroadcastReceiver
	{
		final String phoneNumber;
		final boolean bLMS;
		final String action;
		final Timer timer = new Timer(true);
		int received = 0;
		boolean done = false;

		SentReceiver(String phoneNumber, boolean bLMS, String action)
		{
			this.phoneNumber = phoneNumber;
			this.bLMS = bLMS;
			this.action = action;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean bOk = getResultCode() == Activity.RESULT_OK;
			Log.i(TAG, action + " " + phoneNumber + " result " + getResultCode());
			synchronized (this)
			{
				received++;
				if (bOk && received < intent.getIntExtra("parts", 1))
					return;
			}
			Done(bOk);
		}

		void Done(boolean bOk)
		{
			synchronized (this)
			{
				if (done)
					return;
				done = true;
			}
			timer.cancel();
			try { activity.unregisterReceiver(this); } catch (Exception e) {}
			Report(phoneNumber, bLMS, bOk);
		}
	}

	void Report(String phoneNumber, boolean bLMS, boolean bSuccess)
	{
		if (bLMS)
			listener.LMSResult(phoneNumber, bSuccess);
		else
			listener.SMSResult(phoneNumber, bSuccess);
	}
}
