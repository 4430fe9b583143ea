/*
 * Shows frames drawn by native code in an Android view. Timer ticks post invalidate() to the UI
 * thread, and each onDraw lazily allocates a contents-sized RGB_565 bitmap and byte buffer, drains
 * queued touches, has FillBuffer write pixels into the buffer's array, then copies them to the
 * bitmap and stretches it to the screen. Touches go the other way, queued in CyvilorSystem for the
 * next frame.
 */
package com.cyvilor.graphic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFunction;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class BitmapSurfaceView extends View implements NativeFunction.RenderEventListener{
	
	/**
	 * Shared by every instance; SetTimer cancels and replaces it whenever the frame period
	 * changes.
	 */
	static Timer timer = new Timer(true);
	
	private Bitmap surfaceBitmap = null;
	
	private ByteBuffer surfaceBuffer = null;
	
	/**
	 * Current redraw period in milliseconds; stays zero until SetTimer gets a different value.
	 */
	int iFrameSec = 0;
	
	/**
	 * RGB_565 packs a pixel into two bytes, so a 320x240 contents area needs a 153600-byte buffer
	 * with a 640-byte stride.
	 */
	private final int byteperpixel = 2;
	
	public BitmapSurfaceView( Context context)
	{
		super( context );
		
		// Base for the elapsed milliseconds passed to FillBuffer on each frame.
		mStartTime = System.currentTimeMillis();
		
		NativeFunction.setRenderEventListener(this);
		
		BeginRender();
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
		
		// Nothing is drawn once the activity is finishing or a forced return is flagged.
		if ( !CyvilorSystem.GetActivity().isFinishing() && !CyvilorSystem.bForceReturn)
		{
			if (surfaceBitmap == null)
			{
				surfaceBitmap = Bitmap.createBitmap(ApplicationProperty.iContentsWidth, 
						ApplicationProperty.iContentsHeight, Bitmap.Config.RGB_565);
				surfaceBuffer = ByteBuffer.allocate(ApplicationProperty.iContentsWidth * ApplicationProperty.iContentsHeight * byteperpixel);
			}
			
			// Touch events queued since the last frame are drained before the native code renders.
			CyvilorSystem.onPopAllTouchEvent();
			
			FillBuffer( surfaceBuffer.array(), ApplicationProperty.iContentsWidth, 
					ApplicationProperty.iContentsHeight, 
					ApplicationProperty.iContentsWidth * byteperpixel, System.currentTimeMillis()- mStartTime );
			
			// copyPixelsFromBuffer reads from the buffer's position and moves it past the pixels;
			// FillBuffer writes the backing array directly, so the buffer is rewound every frame.
			surfaceBuffer.rewind();
			surfaceBitmap.copyPixelsFromBuffer(surfaceBuffer);
			
			// A null source rect takes the whole bitmap, and filtering smooths the scaling from
			// contents size to screen size.
			canvas.drawBitmap(surfaceBitmap, null, 
					new Rect(0, 0, ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight),
					new Paint(Paint.FILTER_BITMAP_FLAG) );
			
		}


    }

	@Override
    public boolean onTouchEvent(MotionEvent e)
    {
        Log.w("CyvilorActivity", "*GLSurfaceView - onTouchEvent orginal : " + e);
        CyvilorSystem.onPushTouchEvent(e);
        
        // Returning true consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }
	
	@Override
	public void BeginRender() {

		
		// Schedules a single invalidate 10 ms later, and only when no timer exists yet.
		if (timer == null)
		{
			TimerTask t = new TimerTask()
			{
				@Override
				public void run() {
					
					// TimerTask runs on the timer's background thread, so invalidate is posted to
					// the UI thread.
					CyvilorSystem.GetActivity().runOnUiThread( 
							new Runnable() 
							{
								public void run() 
								{	
									invalidate();
								}
							});
				}
			};
			
			timer = new Timer( true );
			timer.schedule( t, 10 );
		}
	}

	@Override
	public void SwapBuffer() {
		
	}
	
	@Override
	public int PrevWork() {
		
		// Returns -1 when the activity is finishing or a forced return is set; otherwise prepares
		// the same bitmap and buffer as onDraw, drains touches and returns 0.
		if ( CyvilorSystem.GetActivity().isFinishing() || CyvilorSystem.bForceReturn)
		{
			return -1;
		}

		if (surfaceBitmap == null)
		{
			surfaceBitmap = Bitmap.createBitmap(ApplicationProperty.iContentsWidth, 
					ApplicationProperty.iContentsHeight, Bitmap.Config.RGB_565);
			surfaceBuffer = ByteBuffer.allocate(ApplicationProperty.iContentsWidth * ApplicationProperty.iContentsHeight * byteperpixel);
		}
		
		CyvilorSystem.onPopAllTouchEvent();
		
		return 0;
	}
	
	
	@Override
	public void PostWork() {
		
	}
	
	@Override
	public void SetTimer(int _iFrameSec) {
		
		// An unchanged period does nothing, so repeated calls keep the running schedule.
		if (iFrameSec != _iFrameSec)
		{
			iFrameSec = _iFrameSec;
			
			TimerTask t = new TimerTask()
			{
				@Override
				public void run() {	
					
					CyvilorSystem.GetActivity().runOnUiThread( 
							new Runnable() 
							{
								public void run() 
								{	
									invalidate();
								}
							});
				}
			};
			
			// Cancelling first stops the old period's ticks from invalidating alongside the new
			// ones.
			if ( timer != null )
			{
				timer.cancel();
			}
			
			timer = new Timer( true );
			// First tick after one period, then every iFrameSec ms; 33 gives about 30 redraws a
			// second.
			timer.scheduleAtFixedRate( t, iFrameSec, iFrameSec );
		}	
	}
	
	@Override
	public void ForceResume() {
		
	}
	
    /* Filled by the native renderer with RGB_565 pixels; stride is in bytes. */
    public native void FillBuffer( byte[] t_Array, int width, int height, int stride, long mss);
    

    
    private long mStartTime;
	
}
