/*
 * Receives push messages and shows each one either as a popup AlertActivity dialog or as a status
 * bar notification. GCMInit must run first with an activity and an Event listener: if no
 * registration id is stored it registers with SEND_ID, otherwise it hands the stored id to the
 * listener; onRegistered later hands over a new id the same way. onMessage reads the Msg, Flag,
 * Title, URL and URLIcon extras. It picks a dialog when the home screen or the alert popup is on
 * top, and a notification otherwise. The static helpers build custom-layout RemoteViews and
 * download icons over HTTP on the calling thread.
 */
package com.cyvilor.addressbook.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CyvilorGCMIntentService extends GCMBaseIntentService {
    /**
     * Receives the registration id, either the stored one from GCMInit or a new one from
     * onRegistered.
     */
    public static interface Event {

        public abstract void onPushId(String PushID);
    }

    public final static String SEND_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Each constructor overwrites the static Ins, so it refers to the most recently created
     * instance.
     */
    public CyvilorGCMIntentService(){
        this(SEND_ID);
        Ins = this;
    }

    public CyvilorGCMIntentService(String senderId) {
        super(senderId);
        Ins = this;
    }

    public static CyvilorGCMIntentService Ins = null;
    public final static String Tag = "GCM";

    /**
     * Set only by GCMInit; onRegistered calls pushEvent without a null check, so GCMInit must have
     * run before registration completes.
     */
    static Event pushEvent;
    public static Activity _activity = null;

    public final static int MAX_BITMAP_BUFFER_SIZE = 10240;

    /**
     * These are the values of the push's Flag extra, and AlertActivity switches on the same
     * constants; any other value matches no case in onMessage.
     */
    public final static int PUSH_EVENT_RUNAPP        = 0;
    public final static int PUSH_EVENT_URL_HTTP      = 1;
    public final static int PUSH_EVENT_URL_MARKET    = 2;
    public final static int PUSH_EVENT_BANNER        = 4;
    public final static int PUSH_EVENT_GETPUSH       = -1;

    /**
     * Handler() binds to the looper of the thread that constructs the service, so toasts posted by
     * ShowMessage are shown on that thread rather than on the worker.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Toast.makeText(CyvilorGCMIntentService.this.getApplicationContext(), (String) msg.obj, 5000).show();
        }
    };

    public static void checkLayout(Context ctx) {
                try {
                    ctx.getResources().getIdentifier("custom_notification_layout", "layout", ctx.getPackageName());

                } catch (Exception e) {

                }
    }

    /**
     * An empty stored id means no registration, which triggers register. The listener then learns
     * the id only through onRegistered. Any exception from the device or manifest checks is caught
     * and only logged, so the caller is not told that init failed.
     */
    public static void GCMInit(Activity act, Event event) {
        _activity = act;
        pushEvent = event;

        Log.i(Tag, "@ GCMInit ");
        try {
            checkLayout(_activity);
            GCMRegistrar.checkDevice(_activity);
            GCMRegistrar.checkManifest(_activity);
            String sRegID = GCMRegistrar.getRegistrationId(_activity);
            if ("".equals(sRegID))   { GCMRegistrar.register(_activity, SEND_ID); }
            else {
                Log.d(Tag, "GCM RegID : "+sRegID);
                pushEvent.onPushId(sRegID);
            }
        }
        catch (Exception e) {
            Log.d(Tag, "Init Error Check : "+e);
        }
    }


    /**
     * Empty URL or icon strings are left out, so AlertActivity reads null for them and skips
     * opening a link or downloading an icon. The activity is started through a one-shot
     * PendingIntent, and a failed send is only logged.
     */
    private void ShowDialog(Context context, int flag, String sTitle, String sMsg, String sURL, String sURLIcon) {
        Intent popupIntent = new Intent(context, AlertActivity.class);

        popupIntent.putExtra("pushType", flag);
        popupIntent.putExtra("titleName", sTitle);
        popupIntent.putExtra("pushMsg", sMsg);

        if (sURL != null && sURL.length() > 0) {
            popupIntent.putExtra("URL", sURL);
        }
        if(sURLIcon != null && sURLIcon.length() > 0) {
            popupIntent.putExtra("URLIcon", sURLIcon);

        }

        popupIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        PendingIntent pie = PendingIntent.getActivity(context, 0, popupIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            Log.e("GCM", "!!!!!!!!!! Dialog  " + sMsg);

            pie.send();
        } catch (Exception e) {
            Log.d(Tag, "AlertDialog's PendingIndent Error : " + e);
        }
    }

    /**
     * Sets the image on view id noti_banner or noti_icon, downloading on the calling thread. With
     * no URL, the launcher icon is used and the result is true. When the download or decode fails,
     * a banner returns false and leaves the view untouched; any other case falls through to the
     * launcher icon and still returns true.
     */
    public static boolean SetIcon(Context context, RemoteViews rView, String sURLIcon, boolean isBanner) {
        int notiIconID = context.getResources().getIdentifier(isBanner ? "noti_banner" : "noti_icon", "id", context.getPackageName());

        if(sURLIcon != null && sURLIcon.length() > 0) {
            HttpURLConnection conn = null;
            try {
                int MAX_BUFFER_SIZE = 10*1024;
                URL imageURL = new URL(sURLIcon);
                conn = (HttpURLConnection)imageURL.openConnection();
                BufferedInputStream bStream = new BufferedInputStream(conn.getInputStream(), MAX_BUFFER_SIZE);

                Bitmap bitmap = BitmapFactory.decodeStream(bStream);
                if (bitmap == null)
                    throw new IOException("Not an image: " + sURLIcon);
                rView.setImageViewBitmap(notiIconID, bitmap);

                bStream.close();
                return true;
            }catch (Exception e) {
                Log.e("GCM", "!!!!!!!!!!  SetURLIcon  " + e);
                if(isBanner)
                return false;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        rView.setImageViewResource(notiIconID, context.getApplicationInfo().icon);
        return true;
    }

    /**
     * Prefers the launch activity's label and falls back to the application label when that
     * activity is not found.
     */
    public static String GetAppName(Context context){

        final PackageManager pm = context.getPackageManager();
        ComponentName componentName = pm.getLaunchIntentForPackage(context.getPackageName()).getComponent();

        ActivityInfo activityInfo;
        try {
            activityInfo = pm.getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        String app_name = activityInfo.loadLabel(pm).toString();

        if(app_name == null) {
            app_name =  context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
        return app_name;

    }


    /**
     * View ids are looked up by name at runtime, so custom_notification_layout must define
     * noti_title, noti_day, noti_msg and noti_icon. The day is today's date as yyyy-MM-dd, and
     * sTitle doubles as the ticker text. With request code 0 and no flags, the system may reuse an
     * existing PendingIntent for an equal intent rather than create a new one.
     */
    public static Notification GetNotification(Context context, Intent sendIntent, String sTitle, String sMsg, String sURLIcon) {
        String sPackageName = context.getPackageName();
        Resources R = context.getResources();
        int iconID = context.getApplicationInfo().icon;
        int notiTitleID = R.getIdentifier("noti_title", "id", sPackageName);
        int notiDayID = R.getIdentifier("noti_day", "id", sPackageName);
        int notiMsgID = R.getIdentifier("noti_msg", "id", sPackageName);
        int customRayoutID = R.getIdentifier("custom_notification_layout", "layout", sPackageName);

        RemoteViews rView = new RemoteViews(sPackageName, customRayoutID);
        SetIcon(context, rView, sURLIcon, false);

        rView.setTextViewText(notiTitleID, sTitle);
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
        rView.setTextViewText(notiDayID, sdFormat.format(new Date()));
        rView.setTextViewText(notiMsgID, sMsg);

        Notification notification = new Notification(iconID, sTitle, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, sendIntent, 0);
        notification.contentIntent = pendingIntent;
        notification.contentView = rView;


        return notification;
    }

    /**
     * Returns null when the banner image cannot be loaded, and onMessage then posts nothing. Only
     * the image view is filled; sMsg appears solely as ticker text.
     */
    private Notification GetBanner(Context context, Intent sendIntent, String sMsg, String sURLIcon) {
        Notification notification = null;
        String sPackageName = context.getPackageName();
        int iconID = context.getApplicationInfo().icon;

        int customRayoutID = context.getResources().getIdentifier("custom_notification_layout", "layout", sPackageName);

        RemoteViews rView = new RemoteViews(sPackageName, customRayoutID);
        if(SetIcon(context, rView, sURLIcon, true) == false)
            return notification;

        notification = new Notification(iconID, sMsg, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, sendIntent, 0);
        notification.contentIntent = pendingIntent;
        notification.contentView = rView;

        return notification;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Log.d(Tag, "Push Message intent: "+intent);

        // Only the RECEIVE action is handled here, while the extras loop at the end runs for every
        // intent.
        if ((intent.getAction()).equals("com.google.android.c2dm.intent.RECEIVE")) {
            String sPushMsg = intent.getExtras().getString("Msg");
            String sFlag = intent.getExtras().getString("Flag");
            String titleName = intent.getExtras().getString("Title");
            String sURLIcon = intent.getExtras().getString("URLIcon");
            int flag;
            // A missing Flag means RUNAPP, and a non-numeric one throws NumberFormatException. A
            // value such as 3 matches no case and only gets the toast, unless the dialog path
            // applies.
            if (sFlag != null) {
                flag = Integer.parseInt(sFlag);
            } else {
                flag = PUSH_EVENT_RUNAPP;
            }

            Log.d(Tag, "Push Message : " + sPushMsg + " \t// Flag : " + sFlag);

            Intent intentHome = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resHome = getPackageManager().resolveActivity(intentHome,0);

            // The top task's front activity decides the mode: either it belongs to the default
            // home app's package, or it is AlertActivity itself.
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            ComponentName taskComponentName = tasks.get(0).topActivity;
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();

            final boolean isHomeScreen = taskComponentName.getPackageName().equals(resHome.activityInfo.packageName);
            boolean isAlertType =  taskComponentName.getClassName().equals(AlertActivity.class.getName());
            // Show a popup dialog when the home screen or the alert popup is in front
            boolean isDialogType = (isHomeScreen || isAlertType);

            NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if(titleName == null || titleName.length() == 0) {
                titleName = GetAppName(context);
            }

            // In notification mode every type except banners also gets a toast, so non-banner
            // messages appear twice.
            if(isDialogType == false && flag != PUSH_EVENT_BANNER)
                ShowMessage(sPushMsg);

            // The notification id is the flag. A second URL_HTTP push therefore replaces the
            // first, while a RUNAPP push (id 0) sits alongside it.
            switch(flag) {
                case PUSH_EVENT_RUNAPP:
                    if(isDialogType) {
                        ShowDialog(context, flag, titleName, sPushMsg, null, sURLIcon);
                    } else {
                        Intent sendIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                        notiManager.notify(flag, GetNotification(context, sendIntent, titleName, sPushMsg, sURLIcon));
                    }
                    break;
                case PUSH_EVENT_URL_HTTP:
                case PUSH_EVENT_URL_MARKET:
                    String sURL = intent.getExtras().getString("URL");
                    if(isDialogType) {
                        ShowDialog(context, flag, titleName, sPushMsg, sURL, sURLIcon);
                    } else {
                        // Without a URL the notification's tap intent does nothing, as for a banner.
                        Intent sendIntent = sURL == null ? new Intent() : new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sURL));
                        notiManager.notify(flag, GetNotification(context, sendIntent, titleName, sPushMsg, sURLIcon));
                    }
                    break;
                case PUSH_EVENT_BANNER:
                {
                    // A banner without an icon URL shows nothing at all, because banners also skip
                    // the toast above.
                    if(sURLIcon == null) {
                        Log.e(Tag, "URLIcon is Null");
                        break;
                    }
                    String sURLB = intent.getExtras().getString("URL");
                    Intent bannerIntent = sURLB == null ? new Intent() : new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sURLB));
                    Notification noti = GetBanner(context, bannerIntent, sPushMsg, sURLIcon);
                    if(noti != null)
                        notiManager.notify(flag, noti);
                }
                break;
            }
        }

        // Every extra is logged by its toString().
        Bundle b = intent.getExtras();

        Iterator<String> it = b.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();

            String value = b.get(key).toString();

            Log.d(Tag, "onMessage. "+key+" : "+value);
        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d(Tag, "onRegistered. regId : "+regId);
        pushEvent.onPushId(regId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(Tag, "onError. errorId : "+errorId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(Tag, "onUnregistered. regId : "+regId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d(Tag, "onRecoverableError. errorId : "+errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * The worker thread only posts sMsg to handler; the toast itself is created on the handler's
     * thread.
     */
    public void ShowMessage(final String sMsg) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendMessage(Message.obtain(handler, 0, sMsg) );
            }
        });
        t.start();
    }

    /**
     * apply skips inflating the layout and returns a plain red Button instead.
     */
    class CustomRemoteViews extends RemoteViews {

        public CustomRemoteViews(String packageName, int layoutId) {
            super(packageName, layoutId);
        }

        @Override
        public View apply(Context context, ViewGroup parent) {

            Button button = new Button(context);
            button.setBackgroundColor(Color.RED);
            return button;
        }

    }
}
