/*
 * Hosts the OpenGL ES 1.x surface that drives a native renderer. Frames are drawn only on request,
 * so a shared daemon Timer calls requestRender, either once after 10 ms from BeginRender or
 * periodically from SetTimer. Each frame first handles pending touch events and queued native
 * messages in PrevWork, then runs the native render, then PostWork draws the edit overlay. The
 * current GL10 is kept in the static gl1, which PostWork needs. When the surface is created again,
 * font, native and overlay textures are dropped and the native side is set up again.
 */
package com.cyvilor.graphic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorGraphic;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.Font;
import com.cyvilor.NativeFunction;
import com.cyvilor.ad.CyvilorAdvertiseManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class NativeGLSurfaceView extends GLSurfaceView implements NativeFunction.RenderEventListener, GLSurfaceView.Renderer {
	
	/**
	 * Set on every surface creation and every frame. PostWork reads it, so PostWork must only run
	 * after onDrawFrame or onSurfaceCreated.
	 */
	public static GL10 gl1 = null;
	/**
	 * Static, so every instance shares one render timer. BeginRender and SetTimer both replace or
	 * reuse it.
	 */
	static Timer timer = null;
	
	public EGL10 		Ref_egl;
	public EGLDisplay 	Ref_display;
	public EGLSurface 	Ref_surface;
	
	public NativeGLSurfaceView(Context context) {
		
		super(context);
		
		Log.w("NativeGLSurfaceView", "*GLSurfaceView - NativeGLSurfaceView");
		Ref_egl 	= null;
		Ref_display = null;
		Ref_surface = null;
		
		// Asks for 8 bits per RGBA channel with no depth or stencil buffer, to match the RGBA_8888
		// holder format.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		getHolder().setFormat(PixelFormat.RGBA_8888);
		setRenderer(this);
		// With WHEN_DIRTY nothing is drawn unless requestRender is called, which is why the timer
		// exists.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// Comes after setRenderer because requestRender needs the render thread that setRenderer
		// starts.
		BeginRender();
		
		NativeFunction.setRenderEventListener(this);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	CyvilorSystem.onPushTouchEvent(event);
        return true;
    }
    
    /**
     * Schedules only one render request, 10 ms later, and only if no timer exists yet. Continuous
     * frames need SetTimer.
     */
    public void BeginRender() { 
    	if(timer == null) {
	    	final TimerTask tt = new TimerTask() {
	    	    @Override
	    	    public void run() {
	    	        requestRender();
	    	    }
	    	};
			
			// A daemon timer thread does not keep the process alive.
			timer = new Timer(true); 
			timer.schedule(tt,10);
    	}
    }
    
    public void SwapBuffer() {
    	// Does nothing until all three EGL references have been assigned.
    	if(Ref_egl != null && Ref_display != null && Ref_surface != null)
    		Ref_egl.eglSwapBuffers(Ref_display, Ref_surface);
    }
    
    /**
     * Returns -1 when the activity is finishing, 0 when bForceReturn is set, otherwise 1.
     * onDrawFrame stops only on a negative result, so 0 still renders.
     */
    public int PrevWork() {
    	
    	if(CyvilorSystem.GetActivity().isFinishing())
    		return -1;
		//--------------------------------------------------------
		//	system work		
		//--------------------------------------------------------
		if(CyvilorSystem.bForceReturn)
			return 0;
		
		// Touch events are delivered on the GL thread before queued messages run.
		CyvilorSystem.onPopAllTouchEvent();
		
		try {
			if(!NativeFunction.queue.isEmpty())
			{
				NativeFunction.NativeMessage event = NativeFunction.queue.poll();
				// Draining until poll returns null also runs messages added while draining, within
				// this frame.
				while(event != null) {
					event.Run();
					
					event = NativeFunction.queue.poll();
				}
			}
		} catch (Exception e) {
			// The failed message is already polled; the ones after it stay queued for the next frame.
			Log.e("NativeGLSurfaceView", "*GLSurfaceView - PrevWork message failed", e);
		}		
		
		return 1;
    }

    public void PostWork() {
    	// The push and pop pair keeps the overlay's identity matrix from changing the native
    	// renderer's matrix state.
    	gl1.glPushMatrix();
    	gl1.glLoadIdentity();
    	// Resets the viewport to the full screen size stored in ApplicationProperty, in case
    	// native rendering changed it.
    	gl1.glViewport(0, 0, ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight);
    	
    	// edit
    	if(CyvilorGraphic.mEdit != null && CyvilorGraphic.mEdit.getVisibility() == View.VISIBLE)
    		CyvilorGraphic.mEdit.drawTexture(gl1);
    	
    	// popup web view
    	if(CyvilorAdvertiseManager.mPopupWebView2 != null && CyvilorAdvertiseManager.mPopupWebView2.getVisibility() == View.VISIBLE)
    	{
    	}
    	
    	// Ad
    	if(CyvilorAdvertiseManager.mBannerView != null && CyvilorAdvertiseManager.mBannerView.getVisibility() == View.VISIBLE)
    	{
    	}

    	gl1.glPopMatrix();
    	
    	return;
    }
    
    private void TestDraw(GL10 gl) {
    	
    	float 	left 	= 50.f;
    	float 	top 	= 50.f;
    	float 	right 	= 250.f;
    	float 	bottom 	= 250.f;
    	
    	float[] pos 	= new float[2*4];;
    	float[] color 	= new float[4*4];
    	
    	pos[0 * 2] 		= left; 	pos[0 * 2 + 1] 	= top; 			// 0,0
    	pos[1 * 2] 		= right; 	pos[1 * 2 + 1] 	= top; 			// 1,0
    	pos[2 * 2] 		= left; 	pos[2 * 2 + 1] 	= bottom; 		// 0,1
    	pos[3 * 2] 		= right; 	pos[3 * 2 + 1] 	= bottom; 		// 1,1
    		
    	color[0 * 4 + 0] = 1.f; 	color[0 * 4 + 1] = 0.f; color[0 * 4 + 2] = 0.f; color[0 * 4 + 3] = 1.f; // 0,0
    	color[1 * 4 + 0] = 0.f; 	color[1 * 4 + 1] = 1.f; color[1 * 4 + 2] = 0.f; color[1 * 4 + 3] = 1.f; // 1,0
    	color[2 * 4 + 0] = 1.f; 	color[2 * 4 + 1] = 1.f; color[2 * 4 + 2] = 1.f; color[2 * 4 + 3] = 1.f; // 0,1
    	color[3 * 4 + 0] = 0.f; 	color[3 * 4 + 1] = 0.f; color[3 * 4 + 2] = 1.f; color[3 * 4 + 3] = 1.f; // 1,1
    	
        ByteBuffer vbb 	= ByteBuffer.allocateDirect(pos.length   * 4);
        vbb.order(ByteOrder.nativeOrder());
        
        ByteBuffer colorb 	= ByteBuffer.allocateDirect(color.length * 4);
        colorb.order(ByteOrder.nativeOrder());

        FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(pos);
        vertexBuffer.position(0);
        
        FloatBuffer colorBuffer = colorb.asFloatBuffer();
        colorBuffer.put(color);
        colorBuffer.position(0);
        
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);  
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer); 
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
    }

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Stored before PrevWork so that message handlers and PostWork use this frame's GL10.
		gl1 = gl;
		
		if(PrevWork() < 0)
			return;
		if(CyvilorSystem.bLoadLibaray)
		{
			NativeFunction.nativeRender();
		}
		
    	
		PostWork();
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.w("CyvilorActivity", "*Renderer - onSurfaceChanged");
			
		// The new size is passed on only after the native library has loaded.
		if(CyvilorSystem.bLoadLibaray)
			NativeFunction.nativeResize(width, height);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		Log.w("CyvilorActivity", "*Renderer - onSurfaceCreated" + config);
		
		String extensions	= ""+gl.glGetString(GL10.GL_EXTENSIONS);
		
		Log.w("CyvilorActivity", "*Renderer - onSurfaceCreated extensionsList " + extensions);
        
		// A new surface means a new GL context, so textures made in the old context must be
		// dropped and rebuilt.
		Font.invalidateAllFontBuffers();
		
		if(CyvilorSystem.bLoadLibaray)
		{
			NativeFunction.nativeInvaildateAllTexture();
			NativeFunction.nativeInit();
		}
		
		gl1 = gl;
		
		if(CyvilorGraphic.mEdit != null)
			CyvilorGraphic.mEdit.clearTexture();
		
		if(CyvilorAdvertiseManager.mBannerView != null)
			CyvilorAdvertiseManager.mBannerView.clearTexture();
		
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,  GL10.GL_FASTEST);
		
	}
	
	int iFrameSec 	= 0;
	int iLastTime 	= 0;
	
	/**
	 * Restarts the timer only when the period changes. For example, SetTimer(50) twice creates one
	 * timer with up to 20 render requests per second, and the second call changes nothing.
	 */
	public void SetTimer(int miliseconds)
	{
		if(iFrameSec != miliseconds) {
			
			iFrameSec = miliseconds;
			final TimerTask tt = new TimerTask() {
	    	    @Override
	    	    public void run() {
	    	        requestRender();
	    	    }
	    	};

	    	if(timer != null)
	    		timer.cancel();
	    	
			timer = new Timer(true); 
			// The first request comes after one full period, then one each period.
			timer.scheduleAtFixedRate(tt,iFrameSec,iFrameSec); 
		}
	}
	
    public void ForceResume() {
    	SetTimer(50);
    }
}
