package com.cyvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.cyvilor.activity.LauncherActivity;
import com.cyvilor.callback.CallbackCore;
import com.cyvilor.callback.ICallback;
import com.cyvilor.graphic.BitmapSurfaceView;
import com.cyvilor.graphic.NativeGLSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's start and the engine bridge, with the engine stand-in loaded from java.library.path.
 * One graphics mode for the class: a JVM loads the engine into one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyvilorSystemTest {

	ActivityController<? extends Activity> controller;
	Activity activity;

	@Before
	public void startGame() throws Exception {
		// Each test starts with hardware acceleration on, so the game view holds a
		// NativeGLSurfaceView; only softwareRenderingDrawsTheEngineFrame starts a second game with
		// it off.
		startGame(true);
	}

	void startGame(boolean hardware) throws Exception {
		controller = launchGame(hardware);
		activity = controller.get();
	}

	/** Starts the app as a user does, with the game started at once (no update, engine from java.library.path). */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> launchGame(boolean hardware) throws Exception {
		// The flags and the preference are set before the launcher runs because the game reads
		// them while it starts: true gives a NativeGLSurfaceView, false a BitmapSurfaceView.
		ApplicationProperty.bForceDoNotRunUpdate = true;
		ApplicationProperty.bForceUseIncludeLibaray = true;
		RuntimeEnvironment.getApplication().getSharedPreferences(ApplicationProperty.RegisteryName, 0).edit()
				.putBoolean("UseHardwareAccelerate", hardware).commit();
		// Clearing the log here leaves engine() with only the calls made by this launch.
		ShadowLog.clear();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The target class comes from the launcher's own intent, so the test follows whichever
		// activity the launcher picks for the market.
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
	}

	/**
	 * Keeps only "NativeFunction" messages that start with "engine: ", in logged order;
	 * substring(8) drops that 8-character prefix, so "engine: nativeDone()" becomes
	 * "nativeDone()".
	 */
	static List<String> engine() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeFunction"))
			if (item.msg.startsWith("engine: "))
				calls.add(item.msg.substring(8));
		return calls;
	}

	/**
	 * The game view is the first child of the content frame.
	 */
	CyvilorGraphic graphic() {
		return (CyvilorGraphic) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void gameInitLoadsTheEngineAndAddsTheGameView() {
		assertTrue(CyvilorSystem.bLoadLibaray);
		List<String> calls = engine();
		assertTrue(calls.toString(), calls.contains("nativeSetDeviceResolution(" + ApplicationProperty.iScreenWidth + "," + ApplicationProperty.iScreenHeight + ")"));
		assertTrue(calls.contains("nativeSetPackageSourcePath(" + activity.getPackageResourcePath() + ")"));
		assertTrue(calls.contains("nativeSetPrivateInternalDocumentDirectory(" + activity.getApplicationInfo().dataDir + ")"));
		assertTrue(calls.contains("nativeSetExternalResourceDirectory(" + CyvilorSystem.property.ResDestPath + ")"));
		assertTrue(new File(ApplicationProperty.FontPath, "NanumGothic.ttf").length() > 0);

		CyvilorGraphic graphic = graphic();
		assertTrue(graphic.getChildAt(0) instanceof NativeGLSurfaceView);
		assertEquals(View.INVISIBLE, CyvilorGraphic.mEdit.getVisibility());
		assertNotNull(NativeFunction.frameListener);
	}

	@Test
	public void lifecycleReachesTheEngine() {
		final List<String> seen = new ArrayList<String>();
		// The callback is added after setup, so it never sees create; the expected list starts at
		// pause.
		CallbackCore.AddObject(new ICallback() {
			public void onCreate(Context c) { seen.add("create"); }
			public void onRestart(Context c) { seen.add("restart"); }
			public void onStart(Context c) { seen.add("start"); }
			public void onResume(Context c) { seen.add("resume"); }
			public void onPause(Context c) { seen.add("pause"); }
			public void onStop(Context c) { seen.add("stop"); }
			public void onDestroy(Context c) { seen.add("destroy"); }
		});
		// Drops the startup calls so the assertion below sees only lifecycle calls.
		ShadowLog.clear();
		controller.pause().stop();
		assertFalse(CyvilorSystem.fmodDevice.bStarted);
		controller.start().resume();
		assertTrue(CyvilorSystem.fmodDevice.bStarted);
		// Losing focus pauses audio only, so the expected list ends with a single
		// nativePauseAudio().
		activity.onWindowFocusChanged(false);
		assertEquals("[nativePauseAudio(), nativePauseClet(), nativeResumeAudio(), nativeResumeClet(), nativePauseAudio()]", engine().toString());

		activity.finish();
		controller.pause();
		// Idling the main looper lets the finish complete: nativeDone() must be the last engine
		// call and bLoadLibaray is cleared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nativeDone()", engine().get(engine().size() - 1));
		assertFalse(CyvilorSystem.bLoadLibaray);
		assertEquals("[pause, stop, start, resume, destroy, pause]", seen.toString());
	}
	@Test
	public void inputIsQueuedScaledAndDeliveredToTheEngine() {
		View surface = graphic().getChildAt(0);
		// Contents twice the screen size double every coordinate: a touch at (10,20) reaches the
		// engine as (20,40).
		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth * 2;
		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight * 2;
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Distinct pointer ids make the engine see two pointers; the last two numbers of each
		// event are that pointer's previous scaled position, 0,0 for a pointer not seen before.
		ids[1].id = 1;
		ids[0].id = 0;
		at[0].x = 15; at[0].y = 25; at[1].x = 100; at[1].y = 50;
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		surface.dispatchTouchEvent(move);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 16, 26, 0));
		// Back gives nativeHandleEvent(2,-22), IME_ACTION_NEXT (2,-5) and IME_ACTION_SEND (2,-10),
		// in that order.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CyvilorGraphic.mEdit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		CyvilorGraphic.mEdit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		CyvilorSystem.onPushKsPayResult(1);
		CyvilorSystem.onPushBillResult(0);
		final List<String> ran = new ArrayList<String>();
		EventQueue.PushEvent(new EventQueue.NativeCallBack() { public void NativeRun() { ran.add("event"); } });
		NativeFunction.queue.add(new NativeFunction.NativeMessage() { public void Run() { ran.add("message"); } });
		// Everything above is only queued; clearing the log here proves that PrevWork alone
		// delivers it.
		ShadowLog.clear();

		// The pay results go ahead of the input queued before them, and the EventQueue callback
		// runs before the NativeFunction message.
		assertEquals(1, ((NativeGLSurfaceView) surface).PrevWork());
		assertEquals("[nativeKSPayResult(1), nativeBoKuResult(0), nativeHandleEvent(23,20,40,20,40), nativeHandleEvent(26,30,50,20,40),"
				+ " nativeHandleEvent(26,200,100,0,0), nativeHandleEvent(24,32,52,30,50), nativeHandleEvent(2,-22,0,0,0),"
				+ " nativeHandleEvent(2,-5,0,0,0), nativeHandleEvent(2,-10,0,0,0)]", engine().toString());
		assertEquals("[event, message]", ran.toString());
	}

	/** A key pressed while the update system has no view yet (its Start not run or failed) goes to the activity. */
	@Test
	public void keyWithoutAnUpdateViewGoesToTheActivity() {
		// A fresh update object whose Start never ran has no view, so onKeyDown must still report
		// the key as handled.
		CyvilorSystem.Updater = new CyvilorActivityUpdate(activity, new CyvilorActivityUpdate.UpdateProperty());
		try {
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		} finally {
			// Updater is static and would otherwise reach the tests that run after this one.
			CyvilorSystem.Updater = null;
		}
	}

	@Test
	public void softwareRenderingDrawsTheEngineFrame() throws Exception {
		startGame(false);
		// Contents equal to the screen mean no scaling; FillBuffer's third argument is the width
		// times 2, the row length at two bytes per RGB_565 pixel, e.g. 320 wide gives 640.
		ApplicationProperty.iContentsWidth = ApplicationProperty.iScreenWidth;
		ApplicationProperty.iContentsHeight = ApplicationProperty.iScreenHeight;
		View surface = graphic().getChildAt(0);
		assertTrue(surface instanceof BitmapSurfaceView);
		// The queued event must reach the engine before the first FillBuffer, which the log order
		// below checks.
		CyvilorSystem.onPushEvent(2, -22, 0);
		ShadowLog.clear();
		android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight, android.graphics.Bitmap.Config.ARGB_8888);
		// The expected colour is whatever Bitmap makes of these two RGB_565 bytes, so no converted
		// ARGB value is written into the test.
		android.graphics.Bitmap engineColour = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.RGB_565);
		engineColour.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(new byte[] { 0x2b, 0x1a }));
		// Each draw asks the engine to fill again, giving exactly two FillBuffer calls, and both
		// frames must show the engine's colour at the centre.
		for (int frame = 0; frame < 2; frame++) {
			// Starting each frame from white means a draw that left the bitmap untouched shows up
			// as a mismatch.
			screen.eraseColor(android.graphics.Color.WHITE);
			surface.draw(new android.graphics.Canvas(screen));
			assertEquals(engineColour.getPixel(0, 0), screen.getPixel(ApplicationProperty.iScreenWidth / 2, ApplicationProperty.iScreenHeight / 2));
		}
		assertEquals("nativeHandleEvent(2,-22,0,0,0)", engine().get(0));
		assertEquals(3, engine().size());
		for (String fill : engine().subList(1, 3))
			assertTrue(fill, fill.startsWith("FillBuffer(" + ApplicationProperty.iContentsWidth + "," + ApplicationProperty.iContentsHeight + "," + ApplicationProperty.iContentsWidth * 2 + ","));

		shadowOf(surface).clearWasInvalidated();
		// The sleep gives the timer time to fire off the main thread; idling then runs the
		// invalidation it posted.
		NativeFunction.renderListener.SetTimer(5);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(surface).wasInvalidated());
	}

	@Test
	public void messageQueueKeepsOrderAndClears() {
		MessageQueue<String> queue = new MessageQueue<String>();
		queue.add("a");
		// add and addLast both append at the tail, so "a" and then "b" come out first-in
		// first-out.
		queue.addLast("b");
		assertEquals("a", queue.poll());
		queue.add("c");
		assertEquals("b", queue.poll());
		queue.clear();
		assertTrue(queue.isEmpty());
		// poll on an empty queue returns null instead of throwing.
		assertEquals(null, queue.poll());
	}
}
