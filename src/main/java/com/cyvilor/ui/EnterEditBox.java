/*
 * An EditText that, when ApplicationProperty.UseHardwareAccelerate is set, paints itself into an
 * offscreen bitmap instead of onto the screen canvas and then draws that bitmap as a textured GL
 * quad. draw() fills the bitmap through UpdateBitmap() and sets bUpdated, while drawTexture()
 * calls updateTexture(), which uploads the bitmap only once such a draw has happened and otherwise
 * asks for a redraw and skips the frame. Done, Next and Send editor actions are pushed to
 * CyvilorSystem.onPushEvent instead of being handled by TextView.
 */
package com.cyvilor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class EnterEditBox extends EditText implements TextView.OnEditorActionListener
{
	public Bitmap bitmap					= null;
	/**
	 * Set to true by UpdateBitmap; updateTexture only assigns false when it is already false, so
	 * once set it stays true and every later updateTexture call re-uploads the bitmap.
	 */
	boolean bUpdated 						= false;

	/**
	 * GL texture name, where 0 means none has been generated yet; updateTexture generates one on
	 * its first successful call.
	 */
	int texture 							= 0;
	int [] textures 						= new int[1];
	/**
	 * Four 2D vertices in triangle-strip order: top-left, top-right, bottom-left, bottom-right,
	 * with uv following the same order.
	 */
	float[] pos								= new float[8];
	float[] uv								= new float[8];

	public EnterEditBox(Context context) 
	{
		super(context);
		// The bitmap exists before the first draw, and the view registers as its own editor-action
		// listener.
		CreateBitmap();
		setOnEditorActionListener(this);
	}
	
	/**
	 * Does nothing if a bitmap already exists. The width is the smallest power of two from 1 to
	 * 1024 that is at least the screen width, and the height is fixed at 128: a 720 px screen
	 * gives 1024, a 480 px screen gives 512, and a 1440 px screen matches nothing, so it keeps the
	 * default of 1024.
	 */
	public void CreateBitmap()
	{
		if (bitmap == null) 
		{
			int width = 1024;
			int height = 128;
			
			for (int i = 1; i <= 1024; i *= 2)
			{
				if (i >= ApplicationProperty.iScreenWidth) 
				{
					width = i;
					break;
				}
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// In accelerated mode nothing is drawn on the supplied canvas; the content goes only to
		// the bitmap.
		if (ApplicationProperty.UseHardwareAccelerate)
			UpdateBitmap();
		else
			super.draw(canvas); 
	}

	public void UpdateBitmap()
	{
		CreateBitmap();
		// Clearing to transparent first keeps stale glyphs from earlier text out of the new frame.
		bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvasBitmap = new Canvas(bitmap);
		// Shifts drawing left by the horizontal scroll offset, so with the text scrolled by 200 px
		// the content at x=200 lands at bitmap x=0.
		canvasBitmap.translate(-computeHorizontalScrollOffset(), 0);
		super.draw(canvasBitmap);
		
		bUpdated = true; 
	}

	/**
	 * Returns false when gl is null, when the bitmap has to be created, or when no draw has filled
	 * it yet. In that last case a redraw is posted 100 ms later so that draw() can run
	 * UpdateBitmap. Otherwise the whole bitmap is uploaded, after the texture is created and
	 * configured on the first call.
	 */
	public boolean updateTexture(GL10 gl)
	{
		boolean bUpdateTexture = true;
		if (gl != null)
		{
			if (bitmap == null || bUpdated == false)
			{
				if (bitmap == null)
				{
					CreateBitmap();
				}
				else
				{
					// postInvalidateDelayed can be called from the GL thread, unlike invalidate.
					postInvalidateDelayed(100);
					bUpdated = false;
				}
				return false;
			}
			
			if (texture == 0)
			{
				gl.glGenTextures(1, textures, 0);		
				texture = textures[0];
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);						
			}
			else
			{
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			}
		}
		else
		{
			bUpdateTexture = false;
		}
		return bUpdateTexture;
	}
	
	/**
	 * Forgets the bitmap and the texture name without deleting the GL texture. Because bUpdated is
	 * left as it is, the first call after the bitmap is recreated may upload the new bitmap before
	 * any draw has filled it.
	 */
	public void clearTexture()
	{
		bitmap = null; 
		texture = 0; 
	}
	
	public void drawTexture(GL10 gl)
	{
		if (ApplicationProperty.UseHardwareAccelerate && updateTexture(gl))
		{
			float fLeft, fRight, fTop, fBottom, fWidth, fHeight;
			
			// getLeft, getTop and the rest are in the parent's coordinates, so the quad covers the
			// view's on-screen rectangle with y growing downward.
			fLeft = getLeft();
			fRight = getRight();
			fTop = getTop();
			fBottom = getBottom();
			fWidth = getWidth();
			fHeight = getHeight();
			
	        pos[0] = pos[4] = fLeft;
	        pos[1] = pos[3] = fTop;
	        pos[2] = pos[6] = fRight;
	        pos[5] = pos[7] = fBottom;
	        
	        uv[0] = uv[4] = 0.0f;
	        uv[1] = uv[3] = 0.0f;	        
	        // Samples only the part of the bitmap the view occupies: a 720x96 view in a 1024x128
	        // bitmap gives u = 720/1024 ≈ 0.70 and v = 96/128 = 0.75.
	        uv[2] = uv[6] = fWidth / (float)bitmap.getWidth();
	        uv[5] = uv[7] = fHeight / (float)bitmap.getHeight();

	        // a float has 4 bytes so we allocate for each coordinate 4 bytes
	        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pos.length * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	     
	        ByteBuffer bytebufferuv = ByteBuffer.allocateDirect(uv.length * 4);
	        bytebufferuv.order(ByteOrder.nativeOrder());

	        FloatBuffer bFloatBuffer = byteBuffer.asFloatBuffer();
	        bFloatBuffer.put(pos);
	        // put() leaves the position at the end, and GL reads from the current position, so it
	        // must be reset to 0.
	        bFloatBuffer.position(0);
	        
	        FloatBuffer uFloatBufferuv = bytebufferuv.asFloatBuffer();
	        uFloatBufferuv.put(uv);
	        uFloatBufferuv.position(0);

			// Texturing and both client states stay enabled after this draw returns.
			gl.glEnable(GL10.GL_TEXTURE_2D);

	        // bind the previously generated texture
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

	        gl.glActiveTexture(GL10.GL_TEXTURE0);

	        // Enable the vertex and texture state
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, bFloatBuffer);
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uFloatBufferuv); 
	        // Set GL_BLEND mode
	        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        // Draw the vertices as triangle strip
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, pos.length / 2);   			
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Logs at error level and returns false so TextView's default handling goes on. It runs
		// only through super.onEditorAction, which is reached for actions other than Done, Next
		// and Send.
		Log.e("EnterEditBox", "onEditorAction KeyEvent" + event);
		return false;
	}

	@Override
	public void onEditorAction(int actionCode) 
	{
		// Next is folded into Done, so both push the same event.
		if (actionCode == EditorInfo.IME_ACTION_NEXT)
			actionCode = EditorInfo.IME_ACTION_DONE; 
		
		// Done and send are forwarded to the native side as events
		if (actionCode == EditorInfo.IME_ACTION_DONE) 
		{
			// Done and Send never reach super.onEditorAction, so TextView's own handling for them
			// does not run.
			CyvilorSystem.onPushEvent(2, -5, 0);
		} 
		else if (actionCode == EditorInfo.IME_ACTION_SEND) 
		{
			CyvilorSystem.onPushEvent(2, -10, 0);
		} 
		else
		{
			super.onEditorAction(actionCode);
		}
	}
	
	@Override
	public void onBeginBatchEdit() 
	{
		super.onBeginBatchEdit();
	}
	
	@Override
	public void onEndBatchEdit() 
	{
		super.onEndBatchEdit();
		// After the IME finishes a batch of edits, invalidating triggers draw(), which refreshes
		// the bitmap the GL texture is built from.
		if (ApplicationProperty.UseHardwareAccelerate)
			invalidate(); 	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onCommitCompletion(CompletionInfo text) 
	{
		super.onCommitCompletion(text);
	}
	
	
}
