package com.cyvilor.addressbook.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlertActivity extends Activity	{
	
	/**
	 * Shows the push as a dialog, then plays the default notification sound once the dialog is up.
	 */
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setBackgroundDrawable(null);

		Log.w("GCMAlertActivity", "AlertActivity OnCreate");

		final Bundle bundle = getIntent().getExtras();
		// A missing pushType falls back to the plain run-app action.
		final int pushType = bundle.getInt("pushType", CyvilorGCMIntentService.PUSH_EVENT_RUNAPP);
		String titleName = bundle.getString("titleName");
		final String pushMsg = bundle.getString("pushMsg");
		String sURLIcon = bundle.getString("URLIcon");

		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(titleName).setMessage(pushMsg);

		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
				boolean isSuccess = false;
				// Back both cancels the dialog and closes this activity, so no empty window is
				// left behind.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dlg.cancel();
					finish();
					isSuccess = true;
				}

				return isSuccess;
			}
		});

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String sURL;
				// The three URL types all open the "URL" extra with ACTION_VIEW; it is only added
				// by the sender when non-empty, and without it OK only closes the alert.
				switch (pushType) {
					case CyvilorGCMIntentService.PUSH_EVENT_RUNAPP:
							Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
							startActivity(LaunchIntent);
						break;
					case CyvilorGCMIntentService.PUSH_EVENT_URL_HTTP:
					case CyvilorGCMIntentService.PUSH_EVENT_URL_MARKET:
					case CyvilorGCMIntentService.PUSH_EVENT_BANNER:
						sURL = bundle.getString("URL");
						Log.e("AlertActivity", "sURL  " + sURL);
						if (sURL != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(sURL));
							startActivity(intent);
						}
						break;
				}

				// Closes the activity for every type, including unknown ones that do nothing.
				finish();
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alertDialog = alert.create();
		// Set on the dialog, not the builder, so a downloaded icon can still reach it once it is up.
		setIcon(alertDialog, sURLIcon);
		alertDialog.show();

		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(this, notification);
		if (r != null) {
			r.setStreamType(AudioManager.STREAM_NOTIFICATION);
			r.play();
		}
	}

	/**
	 * Shows the app's own launcher icon at once and downloads the icon on its own thread (network
	 * access on the main thread throws); once loaded it replaces the launcher icon, and on null or
	 * any failure the launcher icon stays.
	 */
	private void setIcon(final AlertDialog alert, final String sURLIcon) {
		Log.e("GCM", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ " + sURLIcon);
		if(sURLIcon != null) {
			new Thread(new Runnable() {
				public void run() {
					HttpURLConnection conn = null;
					try {
						Log.e("AlertActivity", "sURLIcon  " + sURLIcon);
						int MAX_BUFFER_SIZE = 10*1024;
						URL imageURL = new URL(sURLIcon);
						conn = (HttpURLConnection)imageURL.openConnection();
						BufferedInputStream bStream = new BufferedInputStream(conn.getInputStream(), MAX_BUFFER_SIZE);

						final Bitmap bitmap = BitmapFactory.decodeStream(bStream);
						if (bitmap == null)
							throw new IOException("Not an image: " + sURLIcon);
						runOnUiThread(new Runnable() {
							public void run() {
								alert.setIcon(new BitmapDrawable(bitmap));
							}
						});

						bStream.close();
						Log.e("GCM", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 222222222222" + sURLIcon);
					}catch (Exception e) {
						Log.e("AlertActivity", "!!!!!!!!!!  SetURLIcon  " + e);
					} finally {
						if (conn != null)
							conn.disconnect();
					}
				}
			}).start();
		}

		Log.e("GCM", "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 3333333333333333333333" + sURLIcon);
		int iconID = getApplicationInfo().icon;
		alert.setIcon(iconID);

	}
}
