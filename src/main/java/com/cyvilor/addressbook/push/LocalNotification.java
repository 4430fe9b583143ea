/*
 * Schedules, cancels and delivers local reminders through the alarm service, then shows each one
 * either as a status-bar notification or as an alert activity. Start registers a broadcast alarm
 * that carries the message text under the Msg extra. When the alarm fires, onReceive reads that
 * text back and picks how to show it from the shared static TestMode and from whether this app's
 * package owns the top activity. GetNotification builds a custom RemoteViews layout found by
 * resource name, and ShowAlertDialog launches AlertActivity; both take their title from
 * _GetAppName.
 */
package com.cyvilor.addressbook.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalNotification extends BroadcastReceiver 
{
	/**
	 * onReceive reads this to choose the display: ALERT always opens the alert activity, NOTI
	 * always posts a notification, and NONE posts one only when the app is in the background.
	 */
	public enum ETestMode
	{
		NONE,
		ALERT,
		NOTI,
	}
	/**
	 * Static and never assigned here, so it starts as null; null is not NONE, so onReceive then
	 * posts a notification even while the app is in front.
	 */
	public static ETestMode TestMode;
	
	/**
	 * Extra key under which Start stores the message text and onReceive reads it back.
	 */
	public static final String Msg = "Msg";
	
	public static final String Tag = "LocalNotification"; 
	
	static public boolean IsForeground(Context context) 
	{
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Checks only the top activity of the most recent task; the app counts as foreground when
	    // that activity's package equals this context's package.
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	    return cn.getPackageName().equals(context.getPackageName());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.d(Tag, " onReceive  " + context + "    " + intent.getExtras().getString (Msg));
		
		String sMsg = intent.getExtras().getString(Msg);
		boolean isForeground = true; // foreground
		
		if (TestMode == ETestMode.ALERT)
		{
			ShowAlertDialog(context, sMsg);
		}
		else
		{
			// foreground이고 NONE일 경우 상태바를 띄우지 않음.
			isForeground = IsForeground (context);
			
			if (!isForeground || TestMode != ETestMode.NONE)
			{
				NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				Intent sendIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				
				// The fixed id -1 means each new notification replaces the previous one instead of
				// stacking.
				notiManager.notify(-1, GetNotification (context, sendIntent, sMsg));
			}	
		}
	}
	
	static public void Start (Activity context, int id, int second, String msg)
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, LocalNotification.class);
		intent.putExtra(Msg, msg);
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT); //요청코드 id이다. 요청코드가 같지않으면 알람을 집어막으로 등록될 것이다.
		// The L suffix keeps the millisecond math in long; for example, second = 90 fires 90000 ms
		// after now and wakes the device if it is asleep.
		am.set (AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000L), sender);
	}
	
	static public void Cancel (Activity context, int id)
	{
		// Extras are not part of PendingIntent matching, so this bare intent with the same id
		// finds the alarm that Start set for that id.
		Intent intent = new Intent(context, LocalNotification.class);										
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);										
										
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	static private String _GetAppName(Context context)
	{
		final PackageManager pm = context.getPackageManager();

		PackageManager packageService = context.getPackageManager();
		Intent intent = packageService.getLaunchIntentForPackage(context.getPackageName());
		ComponentName cn = intent.getComponent();

		ActivityInfo ati;
		// Uses the launcher activity's label, and falls back to the application label if that
		// activity cannot be resolved.
		try
			{ ati = pm.getActivityInfo(cn, 0);	}
		catch (final PackageManager.NameNotFoundException e)	{ return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString(); }
		
		String sTitle = ati.loadLabel(pm).toString();
		
		if(sTitle == null) 	sTitle = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		
		return sTitle;
	}

	static public Notification GetNotification(Context context, Intent sendIntent, String sMsg) 
	{
		String packageName = context.getPackageName();
		
		Resources R = context.getResources();

		// 패키지에서 아이콘 가져옴. 스트링으로 get resource 회피
		int iconID = context.getApplicationInfo().icon;
		
		// View ids are looked up by name at runtime rather than through generated resource
		// constants, so the layout must define these exact names.
		int notiIconID=R.getIdentifier("noti_icon", "id", packageName);
		int notiTitleID=R.getIdentifier("noti_title", "id", packageName);
		int notiDayID=R.getIdentifier("noti_day", "id", packageName);
		int notiMsgID=R.getIdentifier("noti_msg", "id", packageName);
		
		// 노티 레이아웃
		int notificationLayoutID = R.getIdentifier("custom_notification_layout", "layout", packageName);
				
		RemoteViews rView = new RemoteViews(packageName, notificationLayoutID); 
		rView.setImageViewResource(notiIconID, iconID);		

		String sTitle = _GetAppName(context);
		
		rView.setTextViewText(notiTitleID, sTitle);

		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		rView.setTextViewText(notiDayID, sdFormat.format(new Date()));
		rView.setTextViewText(notiMsgID, sMsg);
		
		Notification notification = new Notification(
				iconID, sTitle, System.currentTimeMillis());
		
		
		// Tapping dismisses the notification and opens the app's launch intent; the default sound
		// plays when it is posted.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		PendingIntent pint = PendingIntent.getActivity(context, 0, sendIntent, 0);
		
		notification.contentIntent = pint;

		notification.contentView = rView;
		
		return notification;
	}
	
	static public void ShowAlertDialog(Context context, String sMsg)
	{
		String sTitle = _GetAppName(context);

		// 다이알로그 팝팝
		Intent popupIntent = new Intent(context, AlertActivity.class); 
		
		popupIntent.putExtra("pushType", CyvilorGCMIntentService.PUSH_EVENT_RUNAPP);
		popupIntent.putExtra("titleName", sTitle);
		popupIntent.putExtra("pushMsg", sMsg);
		popupIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		
		// A one-shot PendingIntent, sent at once, starts AlertActivity in its own task; if the
		// send fails, the error is only logged.
		PendingIntent pie = PendingIntent.getActivity(context, 0, popupIntent, PendingIntent.FLAG_ONE_SHOT);
		
		try {		Log.e("GCM", "!!!!!!!!!! Dialog  Msg"); pie.send();				Log.e("GCM", "222222222222222222222 Dialog Msg");		} 
		catch (Exception e) 	{ Log.d("GCM", "AlertDialog's PendingIndent Error : " + e); }
	}
}
