/*
 * Shows a full-screen Android update screen and drives the update around it. The constructor
 * settles which package to use, either from a saved options file or from a single-choice dialog,
 * then starts a background download thread and a 50 ms repaint timer. The thread works through
 * CyvilorUpdate (check, load screen images, wait for the drawing code's storage and caution check,
 * download). It reports each outcome by setting ExitRunnableCode and posting ExitRunnable, which
 * shows a dialog or calls the result listener on the UI thread. The updater reports progress
 * through static methods guarded by DownloadSync; onDrawLauncher reads those values to draw
 * progress bars, and RunProgress also updates a status-bar notification.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.NativeFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view is its own CyvilorViewListener, so the host reaches it through getView,
 * pause/resume/close and process. Most state is static, so static progress and timeout calls from
 * the updater and the dialog listeners share it with the running instance.
 */
public class CyvilorUpdateView extends View implements NativeFunction.CyvilorViewListener
{
 //=====================================================================================================
 //                                          Screen Size
 //=====================================================================================================
 static int UXREAL, UYREAL, UXVIRT, UYVIRT;
 /**
  * UX and UY turn a virtual coordinate into a real pixel, for example landscape UX[240] =
  * 800*240/480 = 400. Here UXVIRT is still 0, so each array has one element until the static block
  * below calls RotateLandscape(true) and replaces them.
  */
 static int[] UX = new int[UXVIRT+1];
 static int[] UY = new int[UYVIRT+1];
 static { RotateLandscape(true); }
 //=====================================================================================================
 //                          Notification Confirm
 //=====================================================================================================
 public static NotificationManager NotiManager = null;
 /**
  * Notification state is built in onDrawLauncher once the storage check passes. RunProgress
  * refreshes it and closeNotification clears it, so a null NotiManager means no notification is
  * active.
  */
 public static Notification Noti = null;
 public static PendingIntent PendIntent = null;
 public static Activity ActivityForNoti = null;
 public static int IconIDForNoti = -1;
 public static String AppNameForNoti = "";
 /**
  * -1 matches no real number or percent, so the first RunProgress after setup always posts the
  * notification.
  */
 public static int LastNotiNumber = -1, LastNotiPercent = -1;
 //=====================================================================================================
 //                                          Launcher Member(Image)
 //=====================================================================================================
  protected Bitmap BG;
  /**
   * The event images are loaded by the download thread only when the event popup is enabled;
   * drawing and touch handling test them for null before use.
   */
  protected Bitmap EventBG;
  protected Bitmap EventOK;
  /**
   * Off-screen buffer at the real resolution (800x480 or 480x800); onDrawLauncher always paints
   * into it and onDraw scales it to the view.
   */
  Bitmap LauncherBitmap = null;
  Canvas LauncherCanvas = null;
 //=====================================================================================================
 //                                          Launcher Member(Logic)
 //=====================================================================================================
  protected NativeFunction.CyvilorUpdateResultListener Listener;
  protected CyvilorUpdate Update;
  /**
   * Set only when the options check on CyvilorUpdate (IsFirstWriteSD) is true. It is cleared by
   * tapping the event OK button, which switches drawing to the progress screen.
   */
  protected boolean EnableCautionPopup;
  protected boolean EnableEventPopup;
  /**
   * Smoothed bar widths in virtual units that chase the real progress each frame; see the easing
   * in onDrawLauncher.
   */
  protected float ProgressAni;
  protected float ProgressAniSum;
  /**
   * Frame counter that drives the pulsing bar colour.
   */
  protected int ColorAni;
  protected Paint Color;
  /**
   * Top-left of the OK button in EventBG pixel coordinates, read from the first two lines of the
   * event text resource and scaled to the canvas when drawn or hit-tested.
   */
  protected int EventOK_X;
  protected int EventOK_Y;
  /**
   * True while a finger is down inside the OK button; the button image is hidden then to show the
   * press.
   */
  protected boolean IsPushEventOK;
 //=====================================================================================================
 //                                          Package Selector Member
 //=====================================================================================================
 protected static int PackChoice;
 protected static Object PackSync;
 protected static boolean PackChoiceDone;
 protected static String[] PackSubdomain;
 protected static String[] PackService;
 protected static Activity PackActivity;
 //=====================================================================================================
 //                                          Launcher Method(Available)
 //=====================================================================================================
 public CyvilorUpdateView(Activity activity, NativeFunction.CyvilorUpdateResultListener listener,
                         String domain, String[] subdomain, String[] subdomaincomment, String[] service, String apkfolder, String resfolder, long availablesize,
                         boolean bLandscape, boolean bCautionPopup, boolean bEventPopup)
 {
  // Must run first for the view's Context.
  super(activity);
  // Sets the real and virtual sizes before anything else, because the launcher bitmap at the end
  // is created from UXREAL and UYREAL.
  RotateLandscape(bLandscape);
  Listener = listener;
  Update = new CyvilorUpdate(activity, domain, apkfolder, resfolder, availablesize);
  EnableCautionPopup = bCautionPopup;
  // Example: bEventPopup true but IsFirstWriteSD false gives no event screen.
  EnableEventPopup = (Update.IsFirstWriteSD()) ? bEventPopup : false;
  ProgressAni = 0;
  ProgressAniSum = 0;
  ColorAni = 0;
  Color = new Paint();
  Color.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
  Color.setAntiAlias(true);
  EventOK_X = 0;
  EventOK_Y = 0;
  IsPushEventOK = false;
  // Starts unresolved; PackChoiceDone starts true so the download thread only waits when the
  // dialog below is actually shown.
  PackChoice = -1;
  PackSync = new Object();
  PackChoiceDone = true;
  PackSubdomain = subdomain;
  PackService = service;
  PackActivity = activity;
  // With fewer than two subdomains there is nothing to choose, so index 0 is used without reading
  // the file or asking.
  if (subdomain.length < 2)
   PackChoice = 0;
  else
  {
   // The saved choice lives in the app's private data directory, so it survives restarts.
   File subfile = new File(activity.getApplicationInfo().dataDir+"/"+"cyvilor_options.inf");
   if (subfile.exists())
   {
    try
    {
     // cyvilor_options.inf stores two records, subdomain then service. Each record is one length
     // byte followed by that many bytes of the string, in the same layout the Select button
     // writes.
     FileInputStream input = new FileInputStream(subfile);
     byte[] TempSize = new byte[1];
     input.read(TempSize, 0, 1);
     byte[] SelectedSubdomainBytes = new byte[TempSize[0]];
     input.read(SelectedSubdomainBytes, 0, SelectedSubdomainBytes.length);
     input.read(TempSize, 0, 1);
     byte[] SelectedServiceBytes = new byte[TempSize[0]];
     input.read(SelectedServiceBytes, 0, SelectedServiceBytes.length);
     input.close();
     String SelectedSubdomain = new String(SelectedSubdomainBytes);
     String SelectedService = new String(SelectedServiceBytes);
     NativeFunction.AddLog("cyvilor_options.inf:SelectedSubdomain===>"+SelectedSubdomain);
     NativeFunction.AddLog("cyvilor_options.inf:SelectedService===>"+SelectedService);
     // Stops at the first entry whose subdomain and service both match; a saved pair that no
     // longer appears leaves PackChoice at -1.
     for (int i=0; PackChoice==-1 && i<PackSubdomain.length; i++)
      if (SelectedSubdomain.compareTo(PackSubdomain[i])==0 && SelectedService.compareTo(PackService[i])==0)
       PackChoice = i;
    }
    catch (Exception e)
    {
     // A short or unreadable file only logs and falls through to the dialog.
     NativeFunction.AddLog("CyvilorUpdate.CyvilorUpdateView() Read cyvilor_subdomain.inf="+e.getMessage());
    }
   }
   // No usable saved choice: preselect item 0 and block the download thread until the user
   // confirms.
   if (PackChoice == -1)
   {
    PackChoice = 0;
    PackChoiceDone = false;
    AlertDialog.Builder Alert = new AlertDialog.Builder(activity);
    Alert.setCancelable(false);
    Alert.setTitle(Messages.getString("CyvilorUpdateView.SelectPackage"));
    Alert.setSingleChoiceItems(subdomaincomment, PackChoice, new DialogInterface.OnClickListener()
                                 { public void onClick(DialogInterface dialog, int whichButton) { PackChoice = whichButton; } });
    Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Select"), new DialogInterface.OnClickListener()
                                 { public void onClick(DialogInterface dialog, int whichButton)
                                   {
                                    dialog.dismiss();
                                    // Writes the same length-prefixed subdomain/service records
                                    // that the constructor reads, so the choice is reused next
                                    // launch.
                                    File subfile = new File(PackActivity.getApplicationInfo().dataDir+"/"+"cyvilor_options.inf");
                                    try
                                    {
                                     FileOutputStream output = new FileOutputStream(subfile);
                                     byte[] TempSize = new byte[1];
                                     byte[] PackSubdomainBytes = PackSubdomain[PackChoice].getBytes();
                                     TempSize[0] = (byte) PackSubdomainBytes.length;
                                     output.write(TempSize, 0, 1);
                                     output.write(PackSubdomainBytes, 0, PackSubdomainBytes.length);
                                     byte[] PackServiceBytes = PackService[PackChoice].getBytes();
                                     TempSize[0] = (byte) PackServiceBytes.length;
                                     output.write(TempSize, 0, 1);
                                     output.write(PackServiceBytes, 0, PackServiceBytes.length);
                                     output.close();
                                    }
                                    catch (Exception e)
                                    {
                                     NativeFunction.AddLog("CyvilorUpdate.CyvilorUpdateView() Write cyvilor_subdomain.inf="+e.getMessage());
                                    }
                                    // Set even if writing failed, so the download thread continues
                                    // with the chosen index either way.
                                    synchronized(PackSync) { PackChoiceDone = true; }
                                   } });
    Alert.show();
   }
  }
  // Resets the shared progress counters; the download thread started below reads them straight
  // away.
  DownloadPos = 0; DownloadPosSum = 0; DownloadPosSumReal = 0; DownloadLen = 0; DownloadLenReal = 0; DownloadLenSum = 0; DownloadNumber = 0; DownloadCount = 0;
  DownloadName = ""; DownloadTitle = "";
  // A non-cancelable ProgressDialog is used as a message overlay for errors; ErrorRunnable shows
  // or hides it.
  DownloadErrorDialog = new ProgressDialog(activity);
  DownloadErrorDialog.setCancelable(false);
  DownloadErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  DownloadErrorDialog.setMessage("");
  DownloadErrorMessage = "";
  DownloadLauncherName = "";
  DownloadBegin = 0; DownloadPause = 0;
  DownloadVisible = false; DownloadIsPopupShow = false; DownloadIsPopupWait = false; DownloadCheckDone = false; DownloadDoneByDraw = false;
  DownloadSync = new Object();
  TimeOutSync = new Object();
  TimeOutConnection = null;
  TimeOutBegin = -1;
  MyHandler = new Handler();
  // Acts only while no exit is pending (sentinel -9999). A non-empty message shows the overlay,
  // and an empty one dismisses it.
  ErrorRunnable = new Runnable() { public void run()
  {
   if (ExitRunnableCode == -9999)
   {
    DownloadErrorDialog.setMessage(DownloadErrorMessage);
    if (DownloadErrorMessage.length() > 0)
    {
     if (!DownloadErrorDialog.isShowing()) DownloadErrorDialog.show();
    }
    else if (DownloadErrorDialog.isShowing()) DownloadErrorDialog.dismiss();
   }
  }};
  // Daemon so it never keeps the process alive; started last because it reads fields assigned
  // above (Handler, syncs, Update, pack arrays).
  DownloadThread.setDaemon(true);
  DownloadThread.setPriority(Thread.MAX_PRIORITY);
  DownloadThread.start();
  // Every 50 ms the timer posts InvalidateRunnable to the main thread, which both repaints and
  // checks the receive timeout.
  DownloadTimer.schedule(DownloadAnimation, 0, 50);
  LauncherBitmap = Bitmap.createBitmap(UXREAL, UYREAL, Bitmap.Config.ARGB_8888);
  LauncherCanvas = new Canvas(LauncherBitmap);
 }
 //=====================================================================================================
 //                                          Launcher Method(Auxiliary)
 //=====================================================================================================
 public static void RotateLandscape(boolean bLandscape)
 {
  // Landscape uses 800x480 real and 480x320 virtual pixels; portrait swaps each pair.
  UXREAL = (bLandscape)?800:480;
  UYREAL = (bLandscape)?480:800;
  UXVIRT = (bLandscape)?480:320;
  UYVIRT = (bLandscape)?320:480;
  // Length VIRT+1 so the far edge index is valid. Integer division floors, for example landscape
  // UX[1] = 800/480 = 1.
  UX = new int[UXVIRT+1];
  UY = new int[UYVIRT+1];
  for (int x=0; x<UX.length; x++) UX[x] = UXREAL*x/UXVIRT;
  for (int y=0; y<UY.length; y++) UY[y] = UYREAL*y/UYVIRT;
 }
 //=====================================================================================================
 //                                          CyvilorViewListener interface
 //=====================================================================================================
 public View getView() { return this; }
 /**
  * Records when the pause began and asks the updater to sleep while the thread is still alive.
  */
 public void pauseThread() { synchronized(DownloadSync) { DownloadPause = System.currentTimeMillis(); } if (DownloadThread.isAlive()) Update.DoSleep = true; }
 /**
  * Moves DownloadBegin forward by the paused span so speed ignores the pause, for example begin
  * 1000, pause 5000, resume 8000 gives begin 4000.
  */
 public void resumeThread() { synchronized(DownloadSync) { DownloadBegin = DownloadBegin+System.currentTimeMillis()-DownloadPause; } if (DownloadThread.isAlive()) Update.DoSleep = false; }
 /**
  * Stops the repaint timer and only requests a stop of the download thread; that thread checks
  * DoBreak and clears it itself when it finishes.
  */
 public void closeThread() { DownloadTimer.cancel(); if (DownloadThread.isAlive()) Update.DoBreak = true; }
 /**
  * Passes the host's parameter to CyvilorUpdate.ApkReinstallRequest with a second argument of 0.
  */
 public void process(String param) { CyvilorUpdate.ApkReinstallRequest(param, 0); }
 /**
  * Cancels the notification by the same id that RunProgress posts under and nulls the fields, so
  * later RunProgress calls post nothing.
  */
 public static void closeNotification() { if (NotiManager != null) { NotiManager.cancel(7979); NotiManager = null; Noti = null; PendIntent = null; } }
 //=====================================================================================================
 //                          Event
 //=====================================================================================================
 public boolean onKeyDown(int keyCode, KeyEvent event)
 {
		 // The back key is always consumed, even when it is ignored; other keys go to View.
		 boolean result = true;
		 NativeFunction.AddLog("CyvilorUpdateView.onKeyDown() keyCode="+keyCode);
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
		  // Back only works once the event screen is up or the download check is done, and only if
		  // no exit is already pending; -2 leads to the exit confirmation.
		  if ((EnableEventPopup || DownloadCheckDone) && ExitRunnableCode == -9999)
		  {
		   ExitRunnableCode = -2;
			  MyHandler.post(ExitRunnable);
		  }
		 }
		 else result = super.onKeyDown(keyCode, event);
		 return result;
 }
 //=====================================================================================================
 //                                          Download Thread
 //=====================================================================================================
 protected static int DownloadPos, DownloadPosSum, DownloadPosSumReal, DownloadLen, DownloadLenReal, DownloadLenSum, DownloadNumber, DownloadCount; 
 protected static String DownloadName, DownloadTitle, DownloadLauncherName;
 protected static ProgressDialog DownloadErrorDialog;
 protected static String DownloadErrorMessage;
 protected static long DownloadBegin, DownloadPause;
 /**
  * DownloadCheckDone and DownloadDoneByDraw are handshakes set by the drawing code and polled by
  * the download thread.
  */
 protected static boolean DownloadVisible, DownloadIsPopupShow, DownloadIsPopupWait, DownloadCheckDone, DownloadDoneByDraw;
 protected static Object DownloadSync;
 protected Thread DownloadThread = new Thread(new Runnable() { @Override
 public void run()
 {
  NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Begin");
                                // Wait until a package has been chosen in the selection dialog
                                boolean ProcessPackChoiceDone = PackChoiceDone;
                                while (!ProcessPackChoiceDone)
                                {
                                 try { Thread.sleep(500); } catch (Exception e) {}
                                 synchronized(PackSync) { ProcessPackChoiceDone = PackChoiceDone; }
                                }
                                // Runs only after the choice is final, so the index is the
                                // confirmed one.
                                Update.SetOption(PackSubdomain[PackChoice], PackService[PackChoice]);

  // A false check skips the download and exits with the updater's own code.
  if (Update.CheckDownload())
  {
   if (Update.IsLastError())
   {
    ErrorProgress(Messages.getString("CyvilorUpdateView.FailUpdate"));
   }
   else
   {
    // Each screen image is certified and then decoded in turn; any failure shows the GUI-failure
    // message and stops the chain, leaving IsLastError set.
    String ResNameBG = Update.CertifyResFile(Update.GetSubjectName(),
                                             "r00000000n."+ApplicationProperty.UpdateSystem_UpdateBoardImageFile,
                                             -1, -1, false, true);
    if (Update.IsLastError())
    {
     ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
    }
    else
    {
     BG = BitmapFactory.decodeFile(ResNameBG);
     // Without the event popup the storage check in onDrawLauncher may start at once; with it, the
     // check waits until every event resource has loaded.
     if (!EnableEventPopup)
      DownloadIsPopupShow = true;
     else
     {
      String ResNameEventBG = Update.CertifyResFile(Update.GetSubjectName(),
                                                    "r00000000n."+ApplicationProperty.UpdateSystem_UpdateBoardEventImageFile,
                                                    -1, -1, false, true);
      if (Update.IsLastError())
      {
       ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
      }
      else
      {
       EventBG = BitmapFactory.decodeFile(ResNameEventBG);
       String ResNameEventOK = Update.CertifyResFile(Update.GetSubjectName(),
                                                     "r00000000n."+ApplicationProperty.UpdateSystem_UpdateBoardEventOkImageFile,
                                                     -1, -1, false, true);
       if (Update.IsLastError())
       {
        ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
       }
       else
       {
        EventOK = BitmapFactory.decodeFile(ResNameEventOK);
        String ResNameEventOK_TXT = Update.CertifyResFile(Update.GetSubjectName(),
                                                          "r00000000n."+ApplicationProperty.UpdateSystem_UpdateBoardEventOkTextFile,
                                                          -1, -1, false, true);
        if (Update.IsLastError())
        {
         ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
        }
        else
        {
         File EventOK_TXT = new File(ResNameEventOK_TXT);
         if (!EventOK_TXT.exists())                                                                                                                                                                                                                                                             
         {
          ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
         }
         else
         {
          try
          {
           FileInputStream input = new FileInputStream(EventOK_TXT);
           BufferedReader reader = new BufferedReader(new InputStreamReader(input));
           // The first line is X and the second Y; a missing or non-numeric line lands in the
           // catch.
           EventOK_X = Integer.valueOf(reader.readLine());
           EventOK_Y = Integer.valueOf(reader.readLine());
           input.close();
           DownloadIsPopupShow = true;
          }
          catch (Exception e)
          {
           ErrorProgress(Messages.getString("CyvilorUpdateView.FailGUI"));
          }
         }
        }
       }
      }
     }
    }
   }

   // Set even after an error so drawing leaves the plain checking screen.
   DownloadVisible = true;

   // Any earlier failure ends the thread with code -1 (connection error dialog).
   if (Update.IsLastError())
   {
    if (ExitRunnableCode == -9999)
    {
     ExitRunnableCode = -1;
     MyHandler.post(ExitRunnable);
    }
    NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(1)");
   }
   else
   {
    // Phase A's result decides whether phase B runs after the user's check; an error here ends
    // with -1.
    boolean IsVaildCreateDownloadA = Update.CreateDownloadA();
    if (Update.IsLastError())
    {
     if (ExitRunnableCode == -9999)
     {
      ExitRunnableCode = -1;
      MyHandler.post(ExitRunnable);
     }
     NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(3)");
    }
    else
    {
     NativeFunction.AddLog("CyvilorUpdateView() Waiting DownloadCheckDone...Begin");
     // Waits for onDrawLauncher to confirm enough space and, if enabled, the caution dialog;
     // DownloadCheckDone is set nowhere else.
     boolean ProcessCheckDone = DownloadCheckDone;
     while (!ProcessCheckDone)
     {
      try { Thread.sleep(500); } catch (Exception e) {}
      synchronized(DownloadSync) { ProcessCheckDone = DownloadCheckDone; }
     }
     NativeFunction.AddLog("CyvilorUpdateView() Waiting DownloadCheckDone...End");
     if (IsVaildCreateDownloadA)
     {
      Update.CreateDownloadB();
      if (Update.IsLastError())
      {
       if (ExitRunnableCode == -9999)
       {
        ExitRunnableCode = -1;
        MyHandler.post(ExitRunnable);
       }
       NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(4)");
       // Returns before the flag reset at the end, unlike the other error paths.
       return;
      }
     }

     // Speed in onDrawLauncher is measured from this moment.
     synchronized(DownloadSync) { DownloadBegin = System.currentTimeMillis(); }
     Update.RunDownload();
     if (Update.IsLastError())
     {
      if (ExitRunnableCode == -9999)
      {
       ExitRunnableCode = -1;
       MyHandler.post(ExitRunnable);
      }
     }
     else
     {
      // DoBreak means closeThread asked to stop, so no result is posted.
      if (!Update.DoBreak)
      {
       // Waits until a frame has drawn the completed bars, set in onDrawLauncher, before reporting
       // success.
       boolean ProcessDoneByDraw = false;
       while (!ProcessDoneByDraw)
       {
        NativeFunction.AddLog("CyvilorUpdateView() Waiting DownloadDoneByDraw...");
        try { Thread.sleep(500); } catch (Exception e) {}
        synchronized(DownloadSync) { ProcessDoneByDraw = DownloadDoneByDraw; }
       }
       if (ExitRunnableCode == -9999)
       {
        ExitRunnableCode = 1;
        MyHandler.post(ExitRunnable);
       }
      }
     }

     // Clears the pause and stop requests once the thread has finished with them.
     Update.DoSleep = false;
     Update.DoBreak = false;

     NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended");
    }
   }
  }
  else
  {
   if (ExitRunnableCode == -9999)
   {
    // The updater's sent code is used unless it is still the -9999 sentinel, which maps to 0.
    ExitRunnableCode = (Update.LastSendedExitCode()==-9999)?0:Update.LastSendedExitCode();
    MyHandler.post(ExitRunnable);
   }
   NativeFunction.AddLog("CyvilorUpdateView() DownloadThread Ended(2)");
  }
 }});
 //=====================================================================================================
 //                                          TimeOut
 //=====================================================================================================
 protected static Object TimeOutSync;
 protected static HttpURLConnection TimeOutConnection;
 protected static long TimeOutBegin;
 /**
  * Registering a connection starts a 10 s clock; InvalidateRunnable disconnects it when the clock
  * runs out.
  */
 public static void ResetTimeOut(HttpURLConnection Connection) { synchronized(TimeOutSync) { TimeOutConnection = Connection; TimeOutBegin = System.currentTimeMillis(); } }
 /**
  * ClearTimeOut stops the clock.
  */
 public static void ClearTimeOut() { synchronized(TimeOutSync) { TimeOutConnection = null; TimeOutBegin = -1; } }
 //=====================================================================================================
 //                                          Message Handler
 //=====================================================================================================
 protected static Handler MyHandler;

 protected Runnable InvalidateRunnable = new Runnable() { public void run()
 {
  postInvalidate();
  // Checked on every 50 ms tick, for example begin 0 and now 10001 exceeds 10000; disconnect
  // aborts a blocked read on the download thread.
  synchronized(TimeOutSync) { if ((TimeOutConnection!=null) && (TimeOutBegin!=-1) && (10000<System.currentTimeMillis()-TimeOutBegin)) { NativeFunction.AddLog("##### Recv TimeOut(10000) #####"); TimeOutConnection.disconnect(); TimeOutConnection = null; TimeOutBegin = -1; } }
 }};
 /**
  * -9999 means no exit pending. Every path that posts ExitRunnable first checks for it, so only
  * the first outcome is handled. Codes: 1 done, 0 from a false check, -1 error, -2 back key, -3
  * service denied, -4 reinstall, -5 storage.
  */
 protected int ExitRunnableCode = -9999;
 protected Runnable ExitRunnable = new Runnable() { public void run()
 {
  NativeFunction.AddLog("##### ExitRunnable #####");
  // Hides any error overlay before showing a result dialog.
  DownloadErrorDialog.setMessage("");
	 if (DownloadErrorDialog.isShowing()) DownloadErrorDialog.dismiss();
	 if (ExitRunnableCode == 1)
	 {
	  NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(1)");                                                                                                                                 /** Update Complete */
   // Reports success together with the result of CertifyApkInstall.
   Listener.UpdateResult(1, Update.CertifyApkInstall());
	 }
	 else if (ExitRunnableCode == 0)
	 {
	  NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(0)");
	  Listener.UpdateResult(0, Update.CertifyApkInstall());
	 }
	 else if (ExitRunnableCode == -1) /** Connection Error */
	 {
	  AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
	  Alert.setCancelable(false);
	  Alert.setTitle(Messages.getString("CyvilorUpdateView.ConnectError"));
	  Alert.setMessage(Messages.getString("CyvilorUpdateView.FailConnect"));
	  Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
	   dialog.dismiss();
	   NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-1)");
	   // Each listener call is preceded by closeNotification so no progress notification outlives
	   // the screen.
	   closeNotification();
    Listener.UpdateResult(-1, "");
	  }});
	  Alert.show();
	 }
	 else if (ExitRunnableCode == -2)
	 {
	  AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
	  Alert.setCancelable(false);
	  Alert.setTitle(Messages.getString("CyvilorUpdateView.Exit"));
	  if (EnableEventPopup)
	   Alert.setMessage("\uc885\ub8cc\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
	  else
	   Alert.setMessage(Messages.getString("CyvilorUpdateView.ExitWhileDownloading"));
	  Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
	   // When the event screen was showing, calls DoEnableFirstWriteSD before exiting.
	   if (EnableEventPopup) Update.DoEnableFirstWriteSD();
	   dialog.dismiss();
	   // Stops the repaint timer and requests a download stop before reporting -2.
	   closeThread();
	   NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-2)");
                                                                                    closeNotification();
    Listener.UpdateResult(-2, "");
	  }});
	  Alert.setNegativeButton(Messages.getString("CyvilorUpdateView.Cancel"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
		  dialog.dismiss();
		  resumeThread();
		  // Cancelling resets the sentinel so the back key can ask again.
		  ExitRunnableCode = -9999;
	  }});
	  // The download is paused while the question is open.
	  pauseThread();
	  Alert.show();
	 }
	 else if (ExitRunnableCode == -3) /** Service Denied Notification */
	 {
	  AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
	  Alert.setCancelable(false);
	  Alert.setTitle(Messages.getString("CyvilorUpdateView.LatestUpdate"));
	  Alert.setMessage(Messages.getString("CyvilorUpdateView.ServiceDenied"));
	  Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
	   dialog.dismiss();
	   // Confirming opens the URI the updater sent with its exit; both buttons report -3.
	   NativeFunction.RunUri(Update.LastSendedExitParam());
	   NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-3)");
	   closeNotification();
    Listener.UpdateResult(-3, "");
	  }});
	  Alert.setNegativeButton(Messages.getString("CyvilorUpdateView.Cancel"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
		  dialog.dismiss();
		  NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-3)");
		  closeNotification();
  Listener.UpdateResult(-3, "");
	  }});
	  Alert.show();
	 }
	 else if (ExitRunnableCode == -4) /** Apk Reinstall Notification */
	 {
	  AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
	  Alert.setCancelable(false);
	  Alert.setTitle(Messages.getString("CyvilorUpdateView.ApplicationVersionError"));
	  Alert.setMessage(Messages.getString("CyvilorUpdateView.AlreadyInstalled"));
	  Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
	   dialog.dismiss();
	   closeNotification();
	   // Confirming uninstalls the app without calling the listener; only Cancel reports -4.
	   NativeFunction.UninstallMyself();
	  }});
	  Alert.setNegativeButton(Messages.getString("CyvilorUpdateView.Cancel"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
		  dialog.dismiss();
		  NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-4)");
		  closeNotification();
  Listener.UpdateResult(-4, "");
	  }});
	  Alert.show();
	 }
	 else if (ExitRunnableCode == -5) /** Storage Space Excess */
	 {
	  AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
	  Alert.setCancelable(false);
	  Alert.setTitle(Messages.getString("CyvilorUpdateView.ExitIntall"));
	  // The shortfall is rounded up to whole MB, for example a shortfall of 3 MB plus 1 byte shows
	  // 4.
	  Alert.setMessage(Messages.getString("CyvilorUpdateView.NotEnoughSpace")+((Update.GetResSize()-Update.GetAvailableSize()+1048575)/1048576)+Messages.getString("CyvilorUpdateView.Space"));
	  Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
	  {
	   dialog.dismiss();
	   closeThread();
	   NativeFunction.AddLog("CyvilorUpdateView() Call UpdateResult(-5)");
	   closeNotification();
    Listener.UpdateResult(-5, "");
	  }});
	  Alert.show();
	 }
 }};
 protected static Runnable ErrorRunnable;
 //=====================================================================================================
 //                                          Download Timer
 //=====================================================================================================
 protected Timer DownloadTimer = new Timer();
 /**
  * Runs on the Timer thread and only posts, so the repaint and timeout work run on the main
  * thread.
  */
 protected TimerTask DownloadAnimation = new TimerTask() { public void run() { MyHandler.post(InvalidateRunnable); } };
 //=====================================================================================================
 //                                          Download Launcher
 //=====================================================================================================
 public static void SetLauncherVersion(String Version) { synchronized(DownloadSync) { DownloadLauncherName = "BiLauncher "+Version; } }
 /**
  * Starts a phase: total length and item count set, all positions zeroed, current name cleared.
  */
 public static void ResetProgress(String Title, int LenSum, int Count) { synchronized(DownloadSync) { DownloadPos = 0; DownloadPosSum = 0; DownloadPosSumReal = 0; DownloadLen = 0; DownloadLenReal = 0; DownloadLenSum = LenSum; DownloadNumber = 0; DownloadCount = Count; DownloadName = ""; DownloadTitle = Title; } }
 public static void RunProgress(int Pos, int Len, String Name, boolean IsNewProgress, boolean IsRealProgress) { synchronized(DownloadSync)
 {
                                // A new item first rolls the previous item's length into the sums
                                // and advances the number.
                                if (IsNewProgress) { DownloadPosSum += DownloadLen; DownloadPosSumReal += DownloadLenReal; DownloadNumber++; }
                                DownloadPos = Pos; DownloadLen = Len; DownloadLenReal = (IsRealProgress)?Len:0; DownloadName = Name;
                                if (DownloadLenSum > 0)
                                {
                                 // Example: PosSum 600, Pos 150, LenSum 1000 gives 75. It is
                                 // skipped when LenSum is 0.
                                 int NotiPercent = (int) ((double)100*(((double)DownloadPosSum)+DownloadPos)/DownloadLenSum);
                                 // The notification is reposted only when the item number or whole
                                 // percent changes, so throttling follows visible steps.
                                 if ((LastNotiNumber != DownloadNumber) || (LastNotiPercent != NotiPercent))
                                 {
                                  LastNotiNumber = DownloadNumber; LastNotiPercent = NotiPercent;
                                  if (NotiManager != null)
                                  {
                                   if (NotiPercent < 100)
                                   {
                                    // Shows items as (Number-1)/(Count-1), leaving out item 1, for
                                    // example Number 3, Count 5 reads 2/4(75%).
                                    Noti.setLatestEventInfo(ActivityForNoti, AppNameForNoti, (DownloadNumber-1)+"/"+(DownloadCount-1)+"("+NotiPercent+"%)", PendIntent);
                                    NotiManager.notify(7979, Noti);
                                   }
                                   else closeNotification();
                                  }
                                 }
                                }
 } }
 /**
  * Copies every progress field so RollbackProgress can restore the same moment.
  */
 public static void BackupProgress() { synchronized(DownloadSync) { BackupPos = DownloadPos; BackupPosSum = DownloadPosSum; BackupPosSumReal = DownloadPosSumReal; BackupLen = DownloadLen; BackupLenReal = DownloadLenReal; BackupLenSum = DownloadLenSum; BackupNumber = DownloadNumber; BackupCount = DownloadCount; BackupName = DownloadName; BackupTitle = DownloadTitle; } }
 protected static int BackupPos, BackupPosSum, BackupPosSumReal, BackupLen, BackupLenReal, BackupLenSum, BackupNumber, BackupCount;
 protected static String BackupName, BackupTitle;
 public static void RollbackProgress() { synchronized(DownloadSync) { DownloadPos = BackupPos; DownloadPosSum = BackupPosSum; DownloadPosSumReal = BackupPosSumReal; DownloadLen = BackupLen; DownloadLenReal = BackupLenReal; DownloadLenSum = BackupLenSum; DownloadNumber = BackupNumber; DownloadCount = BackupCount; DownloadName = BackupName; DownloadTitle = BackupTitle; } }
 /**
  * Callable from any thread; the dialog is touched only through the handler. An empty message
  * hides it.
  */
 public static void ErrorProgress(String Message) { DownloadErrorMessage = Message; MyHandler.post(ErrorRunnable); }
 protected void onDrawLauncher(Canvas canvas)
 {
  int sx, sy;

  boolean IsRunUnzip = Update.IsRunUnzip();
  int Progress, ProgressSum, ProgressNumber, ProgressCount, ProgressSpeedReal;
  String ProgressName, ProgressTitle, ProcessLauncherName;
  boolean ProgressVisible, IsPopupShow, IsPopupWait, IsComplete, IsCompleteSum, IsDeleteProcess, IsDeleteProcessDone;
  // All shared values are copied under the lock once; the rest of the frame draws from the copies.
  synchronized(DownloadSync) { IsComplete = (DownloadPos==DownloadLen); IsCompleteSum = ((DownloadPosSum+DownloadPos)==DownloadLenSum); IsDeleteProcess = ((DownloadLenSum==0)&&(DownloadCount>0)&&(DownloadLen==0)); IsDeleteProcessDone = (IsDeleteProcess && (DownloadPos==1));
                               IsPopupShow = DownloadIsPopupShow; IsPopupWait = DownloadIsPopupWait;
                               // The bar's inner width is UXVIRT-86 virtual units, 394 in
                               // landscape; Pos 50 of Len 100 gives 197. A zero length draws
                               // nothing.
                               Progress = (int) (((DownloadLen==0)?0:((double)(UXVIRT-80-6)*DownloadPos/DownloadLen)));
                               // While unzipping, the total bar follows the unzip percent instead
                               // of byte counts.
                               ProgressSum = (int) ((IsRunUnzip)?(((double)(UXVIRT-80-6)*Update.UnzipPercent()/100)):((DownloadLenSum==0)?0:((double)(UXVIRT-80-6)*(DownloadPosSum+DownloadPos)/DownloadLenSum)));
                               ProgressNumber = DownloadNumber; ProgressCount = DownloadCount; ProgressName = DownloadName; ProgressTitle = DownloadTitle; ProcessLauncherName = DownloadLauncherName; ProgressVisible = DownloadVisible;
                               int SpanBySecond = (int) ((System.currentTimeMillis()-DownloadBegin)/1000);
                               // Bytes per second over real items plus the current position; 0 in
                               // the first second.
                               ProgressSpeedReal = (SpanBySecond>0)?((DownloadPosSumReal+DownloadPos)/SpanBySecond):0;
  }

  // Eases 10% toward the target each frame, for example 0 toward 100 gives 10, 19, 27.1. It jumps
  // straight there when the target drops or the item is complete.
  ProgressAni = (((Progress<ProgressAni) || IsComplete)?Progress:((1*Progress+9*ProgressAni)/10));
  ProgressAniSum = (((ProgressSum<ProgressAniSum) || (IsCompleteSum && Update.IsZipDone()))?ProgressSum:((1*ProgressSum+9*ProgressAniSum)/10));
  ColorAni++;

  // Without a visible state or background image, only the checking message is drawn.
  if (ProgressVisible && (BG!=null))
  {
		 // The event screen covers everything and returns early, so the launcher name and the flag
		 // write-back at the end do not run while it shows.
		 if (EnableEventPopup && (EventBG!=null) && (EventOK!=null))
		 {
		  canvas.drawBitmap(EventBG, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		  // Button rectangle scaled from EventBG pixels to canvas pixels; the same formula is used
		  // for hit-testing in onTouchEvent.
		  if (!IsPushEventOK) canvas.drawBitmap(EventOK, null, new Rect(EventOK_X*canvas.getWidth()/EventBG.getWidth(), EventOK_Y*canvas.getHeight()/EventBG.getHeight(), (EventOK_X+EventOK.getWidth())*canvas.getWidth()/EventBG.getWidth(), (EventOK_Y+EventOK.getHeight())*canvas.getHeight()/EventBG.getHeight()), null);
		  return;
		 }
		 else
		 {
	   Color.setARGB(224, 0, 0, 0);
			 canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), Color);
			 // Centres the real-size layout; on the launcher buffer, whose size is UXREAL by
			 // UYREAL, sx and sy are 0.
			 sx = (canvas.getWidth()-UXREAL)/2; sy = (canvas.getHeight()-UYREAL)/2; canvas.drawBitmap(BG, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null); canvas.translate(sx, sy);

	   Color.setTextSize(UX[14]);

	   Color.setARGB(255, 0, 0, 0);
			 if (ProgressTitle.length() > 0)
			 {
	    String NameString = ProgressTitle;
	    if (ProgressName.length() > 0)
	    {
	     String TargetName = ProgressName;
	     // Names longer than 7 characters are cut to 5 plus two dots, for example "texture.pak"
	     // shows as "textu..".
	     if (7 < ProgressName.length()) TargetName = ProgressName.substring(0, 5)+"..";
	     // In a delete phase the size is left out and the deleting text appears once the position
	     // reaches 1.
	     if (IsDeleteProcess) NameString += "("+TargetName+((IsDeleteProcessDone)?Messages.getString("CyvilorUpdateView.Deleting"):")");
	     else NameString += "("+TargetName+", "+(DownloadPos/1024)+"KB)";
	    }
	    Rect NameBound = new Rect(); Color.getTextBounds(NameString, 0, NameString.length(), NameBound);
	    canvas.drawText(NameString, UX[40], UY[UYVIRT-90-5], Color);
	   }
			 else canvas.drawText(Messages.getString("CyvilorUpdateView.ReadyForDownload"), UX[40], UY[UYVIRT-90-5], Color);

	   canvas.drawText(Messages.getString("CyvilorUpdateView.StausSituation")+((IsRunUnzip)?Messages.getString("CyvilorUpdateView.Decompression"):""), UX[40], UY[UYVIRT-50-5], Color);

			 if (ProgressCount > 0)
			 {
	    String CountString;
	    if (IsDeleteProcess) CountString = ProgressNumber+"/"+ProgressCount;
	    else CountString = (((ProgressNumber==1)?"APK":((ProgressNumber-1)+"/"+(ProgressCount-1)))+"("+(int)(100*(((double)DownloadPosSum)+DownloadPos)/DownloadLenSum)+"%)")+"  "+(DownloadLenSum/1048576)+"MB";
	    Rect CountBound = new Rect(); Color.getTextBounds(CountString, 0, CountString.length(), CountBound);
	    canvas.drawText(CountString, UX[UXVIRT-40]-CountBound.width(), UY[UYVIRT-50-5], Color);
	   }

			 // |ColorAni%10 - 5| gives a 0..5 triangle wave for pulsing, held at 5 once complete.
			 int AniValue = ((IsComplete)?5:((ColorAni%10)-5)); if (AniValue < 0) AniValue = -AniValue;
			 int AniValueSum = ((IsCompleteSum && Update.IsZipDone())?5:((ColorAni%10)-5)); if (AniValueSum < 0) AniValueSum = -AniValueSum;

	   int DrawY = UYVIRT-90; // PrgBar
	   Color.setARGB(255, 76, 94, 120); canvas.drawRect(UX[40], UY[DrawY], UX[UXVIRT-40], UY[DrawY+20], Color);
	   Color.setARGB(255, 255, 255, 255); canvas.drawRect(UX[42], UY[DrawY+2], UX[UXVIRT-40-2], UY[DrawY+20-2], Color);
	   Color.setARGB(255, 62, 48, 34); canvas.drawRect(UX[43], UY[DrawY+3], UX[UXVIRT-40-3], UY[DrawY+20-3], Color);
	   // Brightness scales from 15/20 to 20/20 of the base colour, for example red 88 to 118. The
	   // fill spans x 43 to 43+ProgressAni, so a full bar ends at UXVIRT-43, the inner frame edge.
	   Color.setARGB(255, (15+AniValue)*118/20, (15+AniValue)*175/20, (15+AniValue)*252/20); canvas.drawRect(UX[43], UY[DrawY+3], UX[(int)ProgressAni+43], UY[DrawY+20-3], Color);
	   DrawY = UYVIRT-50; // SumPrgBar
	   Color.setARGB(255, 76, 94, 120); canvas.drawRect(UX[40], UY[DrawY], UX[UXVIRT-40], UY[DrawY+15], Color);
	   Color.setARGB(255, 255, 255, 255); canvas.drawRect(UX[42], UY[DrawY+2], UX[UXVIRT-40-2], UY[DrawY+15-2], Color);
	   Color.setARGB(255, 62, 48, 34); canvas.drawRect(UX[43], UY[DrawY+3], UX[UXVIRT-40-3], UY[DrawY+15-3], Color);
	   // Yellow-ish while unzipping, orange-ish while downloading.
	   if (IsRunUnzip) Color.setARGB(255, (15+AniValueSum)*249/20, (15+AniValueSum)*226/20, (15+AniValueSum)*72/20);
	   else Color.setARGB(255, (15+AniValueSum)*249/20, (15+AniValueSum)*139/20, (15+AniValueSum)*72/20);
	   canvas.drawRect(UX[43], UY[DrawY+3], UX[(int)ProgressAniSum+43], UY[DrawY+15-3], Color);

    canvas.translate(-sx, -sy);

    if (IsPopupShow)
    {
     int ResSize = Update.GetResSize();
     long AvailableSize = Update.GetAvailableSize();
     // Runs once both sizes are known (not -1); IsPopupWait makes it one-shot and is written back
     // at the end of the frame.
     if (!IsPopupWait && -1<ResSize && -1L<AvailableSize)
     {
      NativeFunction.AddLog("##### IsPopupShow(true) >>> "+ResSize+" >>> "+AvailableSize+" #####");
      IsPopupWait = true;
      // Too little space posts -5 and never sets DownloadCheckDone.
      if (AvailableSize < ResSize)
      {
       NativeFunction.AddLog("##### IsPopupShow(2) >>> "+ResSize+" >>> "+AvailableSize+" #####");
       if (ExitRunnableCode == -9999)
       {
        NativeFunction.AddLog("##### IsPopupShow(2-1) #####");
        ExitRunnableCode = -5;
        MyHandler.post(ExitRunnable);
       }
      }
      else
      {
       // With the caution popup, the download waits for its Confirm; without it, the download is
       // released at once.
       if (EnableCautionPopup)
       {
        AlertDialog.Builder Alert = new AlertDialog.Builder(Update.MyActivity);
        Alert.setCancelable(false);
        Alert.setTitle(Messages.getString("CyvilorUpdateView.NoticeTitle"));
        Alert.setMessage(Messages.getString("CyvilorUpdateView.Notice1")+(Update.IsNeedZIPDown()?(Messages.getString("CyvilorUpdateView.Notice2")+(ResSize/1048576)+Messages.getString("CyvilorUpdateView.Notice3")):""));
        Alert.setPositiveButton(Messages.getString("CyvilorUpdateView.Confirm"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
        {
         dialog.dismiss();
         synchronized(DownloadSync) { DownloadCheckDone = true; }
        }});
        Alert.show();
       }else{
        synchronized(DownloadSync) { DownloadCheckDone = true; }
       }
       NativeFunction.AddLog("##### NotiManager ##### Begin");
       ActivityForNoti = Update.MyActivity;
       // Looks up a drawable named icon and a string named app_name in the app's package for the
       // notification.
       IconIDForNoti = getResources().getIdentifier("icon", "drawable", ActivityForNoti.getPackageName());
       AppNameForNoti = getResources().getString(getResources().getIdentifier("app_name", "string", ActivityForNoti.getPackageName()));
       NotiManager = (NotificationManager) ActivityForNoti.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
       Noti = new Notification(IconIDForNoti, AppNameForNoti, System.currentTimeMillis());
       // Ongoing and auto-cancel; tapping opens NotificationConfirm.
       Noti.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
       Intent UserIntent = new Intent(ActivityForNoti, NotificationConfirm.class);
       PendIntent = PendingIntent.getActivity(ActivityForNoti, 0, UserIntent, 0);
       // Forces the first RunProgress to post.
       LastNotiNumber = -1; LastNotiPercent = -1;
       NativeFunction.AddLog("##### NotiManager ##### Begin");
      }
     }
    }

		 }
  }
  else
  {
	  Color.setARGB(224, 0, 0, 0);
		 canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), Color);
	  Color.setTextSize(25); Color.setARGB(255, 128, 128, 128);
   String LauncherMessage = Messages.getString("CyvilorUpdateView.CheckUpdate");
   Rect LauncherMessageBound = new Rect(); Color.getTextBounds(LauncherMessage, 0, LauncherMessage.length(), LauncherMessageBound);
	  canvas.drawText(LauncherMessage, (canvas.getWidth()-LauncherMessageBound.width())/2,
                                  (canvas.getHeight()+LauncherMessageBound.height())/2, Color);
  }

  if (ProcessLauncherName.length() > 0)
  {
   Color.setTextSize(UX[14]);
   // Faint label: white over the dark checking screen, black over the background image.
   if (!ProgressVisible || (BG==null)) Color.setARGB(32, 255, 255, 255);
   else Color.setARGB(32, 0, 0, 0);
   Rect LauncherNameBound = new Rect(); Color.getTextBounds(ProcessLauncherName, 0, ProcessLauncherName.length(), LauncherNameBound);
   canvas.drawText(ProcessLauncherName, canvas.getWidth()-LauncherNameBound.width()-UX[40], canvas.getHeight()-UY[15], Color);
  }

  synchronized(DownloadSync) { DownloadIsPopupWait = IsPopupWait;
                               // Once the check is done, the popup request is cleared;
                               // DownloadDoneByDraw becomes true only for a real phase that is
                               // complete and fully unzipped.
                               if (DownloadCheckDone && DownloadIsPopupShow) DownloadIsPopupShow = false;
                               if ((ProgressCount > 0) && IsCompleteSum && Update.IsZipDone()) DownloadDoneByDraw = true;
  }
 }
 //=====================================================================================================
 //                                          Draw Method
 //=====================================================================================================
 protected void onDraw(Canvas canvas)
 {
  // Clears the buffer, draws at the fixed real resolution and scales it to the view with bitmap
  // filtering.
  LauncherCanvas.drawARGB(255, 0, 0, 0);
  onDrawLauncher(LauncherCanvas);
  canvas.drawBitmap(LauncherBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
 }
 @Override
 public boolean onTouchEvent(MotionEvent event)
 {
  // Returning false outside the event screen lets touches pass through.
  if (!EnableEventPopup || (EventBG==null) || (EventOK==null)) return false;

	 // Converts view coordinates to buffer coordinates to match the drawn button rectangle.
	 int x = (((int)event.getX())*LauncherCanvas.getWidth()/getWidth());
	 int y = (((int)event.getY())*LauncherCanvas.getHeight()/getHeight());
	 boolean IsInRect = (((EventOK_X*LauncherCanvas.getWidth()/EventBG.getWidth()<=x) && (EventOK_Y*LauncherCanvas.getHeight()/EventBG.getHeight()<=y) && (x<(EventOK_X+EventOK.getWidth())*LauncherCanvas.getWidth()/EventBG.getWidth()) && (y<(EventOK_Y+EventOK.getHeight())*LauncherCanvas.getHeight()/EventBG.getHeight())));
  switch (event.getAction()&MotionEvent.ACTION_MASK)
  {
   case MotionEvent.ACTION_DOWN:
   case MotionEvent.ACTION_MOVE:
    // The press state follows the finger, so sliding off the button cancels it.
    if (IsInRect) IsPushEventOK = true; else IsPushEventOK = false;
    break;
   case MotionEvent.ACTION_UP:
    // Releasing inside after a press dismisses the event screen; the next frame draws the progress
    // screen.
    if (IsInRect && IsPushEventOK)
    {
     IsPushEventOK = false;
     EnableEventPopup = false;
    }
    break;
  }
  return true;
 }
}
