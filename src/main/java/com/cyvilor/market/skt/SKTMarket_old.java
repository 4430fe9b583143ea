/*
 * Connects native payment requests to the IAPLib billing library and, when the activity is
 * restored with the ARM flag set, checks the app license through the bound ARM service. InitMarket
 * configures the library once, and each payment request records product and transaction IDs in
 * statics and sends a Puchase message to mHandler, which opens the purchase dialog. The library
 * reports back through mClientListener, whose callbacks become native complete, cancel or fail
 * calls. A failed license check stores a message in resMsg and shows dialog 0, which finishes the
 * activity when closed.
 */
package com.cyvilor.market.skt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;
import com.cyvilor.activity.CyvilorSKTActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.skt.arm.aidl.IArmService;

public class SKTMarket_old extends CyvilorSKTActivity implements
		NativeFunction.MarketEventListener {
	/**
	 * Non-null only while a bind is held; releaseService clears it together with service.
	 */
	private ArmServiceConnection armCon;
	private IArmService service;
	private String resMsg;

	/**
	 * Passed into IAPLibSetting as they are; nothing in this class assigns them, so they stay null
	 * and 0.
	 */
	String BP_IP = null;

	int BP_Port = 0;

	/**
	 * Set by the first InitMarket call that sees a non-null app ID, even when IAPLibInit throws,
	 * so setup runs at most once.
	 */
	boolean bInitMarket = false;

	/**
	 * Static, so shared by every instance; read by mHandler to open the purchase dialog and by
	 * onItemAuthInfo.
	 */
	public static String PID = null;

	public static String TID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("SKTMarket", "*Frame - onCreate");
		super.onCreate(savedInstanceState);

		NativeFunction.setMarketListener(this);

		InitMarket();

		// The ARM check runs only on a restore whose bundle holds SKT_ARM_EXCUTE as true; a
		// missing key reads as false.
		if (savedInstanceState != null) {
			// ARM initialization (additional authentication)
			if (savedInstanceState.getBoolean("SKT_ARM_EXCUTE")) {
				if (!runService()) { // ARM failed
					resMsg = "ARM \uc5f0\ub3d9\uc2e4\ud328";
					showDialog(0);
				}
			}
		}
	}

	@Override
	public void OnMarketEvent(int event) {

	}

	public void InitMarket() {
		// Both request methods call this first, so with a null app ID the flag stays false, setup
		// is retried on the next request, and the current one fails with code 0.
		if (bInitMarket == false) {
			if (ApplicationProperty.MarketAppID != null) {
				IAPLibSetting IAPSetting = new IAPLibSetting();

				IAPSetting.AppID = ApplicationProperty.MarketAppID;
				IAPSetting.BP_IP = BP_IP;
				IAPSetting.BP_Port = BP_Port;
				IAPSetting.ClientListener = mClientListener;

				try {
					IAPLibInit(IAPSetting);
				} catch (Exception e) {
					e.printStackTrace();
				}

				bInitMarket = true;
			}
		}
	}

	/**
	 * Stores the paycode as PID with TID cleared; the handler reads these statics rather than the
	 * message object.
	 */
	@Override
	public void OnRequestPayment(String paycode) {
		InitMarket();

		if (bInitMarket == true) {
			Message m;

			m = new Message();
			m.obj = new String(paycode);
			m.what = Puchase;
			PID = new String(paycode);
			TID = null;
			Log.w("SKTMarket", "*OnRequestPayment paycode = " + paycode);

			mHandler.sendMessage(m);
		} else {
			// Error
			NativeFunction.nativePuchaseFail(0);
		}
	}

	@Override
	public void OnRequestPaymentTransation(String paycode, String transation) {
		// Same as OnRequestPayment except that the transaction ID is kept in TID for the purchase
		// dialog.
		InitMarket();

		if (bInitMarket == true) {
			Message m;

			m = new Message();
			m.obj = new String(paycode);
			m.what = Puchase;
			PID = new String(paycode);
			TID = new String(transation);
			Log.w("SKTMarket", "*OnRequestPayment paycode = " + paycode);

			mHandler.sendMessage(m);
		} else {
			// Error
			NativeFunction.nativePuchaseFail(0);
		}
	}

	@Override
	public void StartDRM() {

	}

	/**
	 * On connect, wraps the binder once, runs the ARM check for the app ID and releases the
	 * binding afterwards on every path: result 1 starts the game through CyvilorSystem.onGameInit,
	 * any other result fills resMsg and shows the dialog, and an exception shows a generic
	 * message.
	 */
	class ArmServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			if (service == null) {
				service = IArmService.Stub.asInterface((IBinder) boundService);
			}
			try {

				int res = service.executeArm(ApplicationProperty.MarketAppID);
				if (res == 1) { // License verified, start the game
					CyvilorSystem.onGameInit();

				} else {
					switch (res) { // On failure the dialog finishes the activity
					case -268435447:// (09)
						resMsg = "\uc0c1\ud488 \uad6c\ub9e4\ub0b4\uc5ed \ud655\uc778\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\uc790\uc138\ud55c \uc0ac\ud56d\uc740 \uace0\uac1d\uc13c\ud130\ub85c \ubb38\uc758 \ubc14\ub78d\ub2c8\ub2e4.(09)";
						break;
					case -268435448:// (08)
						resMsg = "\uc77c\uc2dc\uc801\uc778 \uc7a5\uc560\ub85c \ub77c\uc774\uc120\uc2a4 \ubc1c\uae09\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\uc7a0\uc2dc\ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc694.(08)";
						break;
					case -268435446:// (0A)
						resMsg = "Tstore \ubbf8\uac00\uc785\ub41c \ub2e8\ub9d0\uc785\ub2c8\ub2e4.\uac00\uc785 \ud6c4 \uc774\uc6a9\uc744 \ud574\uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.(0A)";
						break;
					case -268435442:// (0E)
						resMsg = "\uc77c\uc2dc\uc801\uc778 \uc7a5\uc560\ub85c \ub77c\uc774\uc120\uc2a4 \ubc1c\uae09\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\uc7a0\uc2dc\ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc694.(0E)";
						break;
					case -268435444: // (0C)
						resMsg = "\uc77c\uc2dc\uc801\uc778 \uc7a5\uc560\ub85c \ub77c\uc774\uc120\uc2a4 \ubc1c\uae09\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\uc7a0\uc2dc\ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc694.(0C)";
						break;
					case -268435443:// (0D)
						resMsg = "\uc5b4\ud50c\ub9ac\ucf00\uc774\uc158\uc758 \ub77c\uc774\uc120\uc2a4 \uc815\ubcf4 \ud655\uc778\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\uc790\uc138\ud55c \uc0ac\ud56d\uc740 \uace0\uac1d\uc13c\ud130\ub85c \ubb38\uc758 \ubc14\ub78d\ub2c8\ub2e4.(0D)";
						break;
					case -268435438:// (12)
						resMsg = "\uc5b4\ud50c\ub9ac\ucf00\uc774\uc158\uc758 \uc815\ubcf4 \ud655\uc778\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\uc790\uc138\ud55c \uc0ac\ud56d\uc740 \uace0\uac1d\uc13c\ud130\ub85c \ubb38\uc758 \ubc14\ub78d\ub2c8\ub2e4.(12)";
						break;
					case -268435439:// (11)
						resMsg = "\ud578\ub4dc\ud3f0 \ubc88\ud638\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.USIM \uc7a5\ucc29\uc5ec\ubd80 \ud655\uc778 \ubc0f USIM \uc7a0\uae08\uc774 \ub41c \uacbd\uc6b0 \ud574\uc81c\ub97c \ud574\uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. (11)";
						break;
					case -268435437:// (13)
						resMsg = "\ud578\ub4dc\ud3f0\uc5d0\uc11c \ub370\uc774\ud0c0\ud1b5\uc2e0(3G, WIFI)\uc774 \ub418\uace0 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\ud578\ub4dc\ud3f0\uc758 \ub370\uc774\ud130 \ud1b5\uc2e0 \uc124\uc815\ubd80\ubd84\uc744 \ud655\uc778 \ud6c4 \uc7ac \uc2e4\ud589\uc744 \ud574 \uc8fc\uc2ed\uc2dc\uc694. (13)";
						break;
					case -268435436:// (14)
						resMsg = "Tstore \uc804\uc6a9\ud504\ub85c\uadf8\ub7a8\uc774 \uc124\uce58 \ub418\uc5b4 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.Tstore \uc804\uc6a9\ud504\ub85c\uadf8\ub7a8\uc744 \uc124\uce58\ud558\uc2e0 \ud6c4 \uc7ac \uc2e4\ud589\uc744 \ud574 \uc8fc\uc2ed\uc2dc\uc694. (14)";
						break;
					case -268435452:// (04)
						resMsg = "\uc77c\uc2dc\uc801\uc778 \uc7a5\uc560\ub85c \ub77c\uc774\uc120\uc2a4 \ubc1c\uae09\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\uc7a0\uc2dc\ud6c4\uc5d0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2ed\uc2dc\uc694.(04)";
						break;
					// Unknown codes get the result appended by Integer.toHexString, which prints
					// negative values as eight hex digits in two's complement.
					default:
						resMsg = "\uc54c\uc218\uc5c6\ub294 \uc5d0\ub7ec\uac00 \ubc1c\uc0dd \ud588\uc2b5\ub2c8\ub2e4. \uacb0\uacfc \ucf54\ub4dc="
								+ Integer.toHexString(res);
						break;
					}
					showDialog(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Released here because the return below skips the release after the try.
				releaseService();
				resMsg = "\uc11c\ube44\uc2a4 \uc2e4\ud589 \uc2e4\ud328";
				showDialog(0);
				return;
			}
			releaseService();
		}

		/**
		 * Only the interface is dropped; armCon stays set, so runService will not bind again until
		 * releaseService runs.
		 */
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}

	}

	/**
	 * Binds only when no connection is held and returns true if bindService accepts; a call while
	 * one is held, a refused bind or an exception ends in releaseService and false.
	 */
	private boolean runService() { // Returns whether the ARM service could be bound
		try {
			if (armCon == null) {
				armCon = new ArmServiceConnection();
				boolean conRes = bindService(new Intent(IArmService.class
						.getName()), armCon, Context.BIND_AUTO_CREATE);
				if (conRes) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseService();
		return false;
	}

	/**
	 * A repeat call does nothing, because armCon is cleared after unbinding.
	 */
	private void releaseService() {
		if (armCon != null) {
			unbindService(armCon);
			armCon = null;
			service = null;
		}
	}

	/**
	 * What codes for mHandler; Puchase is the only one sent within this class.
	 */
	public static final int ExitApplication = 99;

	public static final int Puchase = 1;

	public static final int ItemAuth = 2;

	public static final int WholeAuth = 3;

	public static final int ItemUse = 4;

	/**
	 * Built during construction on the thread that creates the activity, so messages are handled
	 * on that thread's looper. For Puchase it opens the dialog from the PID and TID statics; the
	 * other codes take the product ID from msg.obj.
	 */
	@SuppressWarnings("unused")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.w("SKTMarket", "*handleMessage - Message :" + msg);
			if (msg.what == Puchase) {
				String productID = (String) msg.obj;

				popPurchaseDlg(PID, null, TID, null);

			} else if (msg.what == ItemAuth) {
				String productID = (String) msg.obj;

				sendItemAuth(productID);
			} else if (msg.what == WholeAuth) {
				sendItemWholeAuth();
			} else if (msg.what == ItemUse) {
				String productID = (String) msg.obj;
				sendItemUse(productID);
			}

		}
	};

	// SKT Market

	protected Dialog onCreateDialog(int id) {
		// Every dialog ID gets the same alert showing resMsg, which must be set before the first
		// showDialog(0) because the activity keeps the built dialog. Confirming or cancelling
		// finishes the activity, and the key listener consumes every key, so Back cannot dismiss
		// it.
		return new AlertDialog.Builder(this).setTitle("\uc54c \ub9bc").setMessage(resMsg)
				.setPositiveButton("\ud655\uc778",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						finish();
					}
				})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() {

					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				}).create();
	}

	/**
	 * Turns library callbacks into native calls: purchase completion reports success, each dialog
	 * cancel, dismissal or dialog error reports a cancel, and onError passes its first argument as
	 * the fail code. The query callbacks only show toasts.
	 */
	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {

		public Boolean onItemQueryComplete() {
			Log.w("SKTMarket", "*onItemQueryComplete");

			return true;
		}

		public void onItemPurchaseComplete() {
			Log.w("SKTMarket", "*onItemPurchaseComplete");
			
			NativeFunction.nativePuchaseComplete();
		}

		public void onWholeQuery(ItemAuth[] item) {
			Log.w("SKTMarket", "*onWholeQuery");
			
			String strOut = "";
			// An empty array gives an empty toast; each item adds a line "pId : pName".
			int n = item.length;

			for (int i = 0; i < n; ++i) {
				strOut = strOut + item[i].pId + " : " + item[i].pName + "\n";
			}

			ShowToast(getApplicationContext(), strOut);
		}

		public void onItemUseQuery(ItemUse item) {
			Log.w("SKTMarket", "*onItemUseQuery");
			
			String strOut = "";
			strOut = strOut + item.pId + " : " + item.pName + " : " + item.pCount;

			ShowToast(getApplicationContext(), strOut);
		}

		public void onItemAuthInfo(ItemAuthInfo item) {

			Log.w("SKTMarket", "*onItemAuthInfo");
			

			String strOut = "";

			// Uses the static PID, not an ID taken from item.
			strOut = strOut + PID + " : " + item.pCount + " : " + new String(item.pExpireDate);

			ShowToast(getApplicationContext(), strOut);

			if (null != item.pToken)
				Log.i("Sample", new String(item.pToken));

		}

		public void onError(int arg, int arg1) {
			Log.w("SKTMarket", "*onError" + arg);
			
			switch (arg) {
			default:
				NativeFunction.nativePuchaseFail(arg);
				break;
			}
		}

		public void onDlgError() {
			Log.w("SKTMarket", "*onDlgError");
			
			NativeFunction.nativePuchaseCancel();
		}

		public void onDlgPurchaseCancel() {
			Log.w("SKTMarket", "*onDlgPucgaseCancel");
			
			NativeFunction.nativePuchaseCancel();
		}

		public void onDlgAutoPurchaseInfoCancel() {
			NativeFunction.nativePuchaseCancel();
		}

		public void onJoinDialogCancel() {

			NativeFunction.nativePuchaseCancel();
		}

		public void onPurchaseDismiss() {

			NativeFunction.nativePuchaseCancel();
		}
	};

	/**
	 * Shows msg as a long toast; the listener callbacks pass the application context.
	 */
	public void ShowToast(Context c, String msg) {

		Log.w("SKTMarket", "*ShowToast");
		
		Toast toast = Toast.makeText(c, msg, Toast.LENGTH_LONG);
		toast.show();
	}
}
