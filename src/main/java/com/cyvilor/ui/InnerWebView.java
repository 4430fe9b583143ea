/*
 * A WebView set up with JavaScript enabled and wide-viewport, overview-mode layout, hidden when it
 * is created, whose drawing cache is scaled into a 512x512 bitmap and drawn as a textured GL quad.
 * drawTexture calls updateTexture, which rebuilds the bitmap from the drawing cache on every call
 * and uploads it, skipping the draw when no cache is available. draw() always renders normally,
 * and the vertex y values are flipped against the screen height.
 */
package com.cyvilor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvilor.ApplicationProperty;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class InnerWebView extends WebView
{
	/**
	 * Replaced on every updateTexture call, and null when no drawing cache was available.
	 */
	public Bitmap bitmap					= null;
	/**
	 * GL texture name, where 0 means none has been generated yet.
	 */
	int texture 							= 0;
	int [] textures 						= new int[1];
	/**
	 * Four 2D vertices in triangle-strip order: top-left, top-right, bottom-left, bottom-right,
	 * with uv following the same order.
	 */
	float[] pos								= new float[8];
	float[] uv								= new float[8];

	public InnerWebView(Context context)
	{
		super(context);
		WebSettings websettings = getSettings(); 
		websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		websettings.setJavaScriptCanOpenWindowsAutomatically(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setSupportZoom(false);
		websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Wide viewport together with overview mode lays a page out at its own viewport width and
		// zooms it out to fit the view.
		websettings.setUseWideViewPort(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setLoadWithOverviewMode(true);
		setVisibility(INVISIBLE);
		setScrollbarFadingEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFocusable(true); 
	}
	
	/**
	 * vpos and xpos expose the protected scroll-offset computations to callers outside the view.
	 */
	public int vpos()
	{
		return computeVerticalScrollOffset(); 
	}
	
	public int xpos()
	{
		return computeHorizontalScrollOffset(); 
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas); 
	}

	/**
	 * Enables the drawing cache with a transparent background, then stretches whatever cache
	 * exists to 512x512 without keeping the aspect ratio: a 1080x600 view is scaled by about 0.47
	 * horizontally and 0.85 vertically.
	 */
	public void UpdateBitmap()
	{
		setDrawingCacheEnabled(true);
		setDrawingCacheBackgroundColor(Color.TRANSPARENT); 
		if (isDrawingCacheEnabled())
		{
			if (getDrawingCache() != null)
				bitmap = Bitmap.createScaledBitmap(getDrawingCache(), 512, 512, true);
			else
				bitmap = null;
		}
		else
			bitmap = null;
	}

	/**
	 * Returns false when gl is null or no cache bitmap could be made. Otherwise it creates and
	 * configures the texture on the first call, or rebinds it on later calls, and uploads the
	 * freshly scaled bitmap each time.
	 */
	public boolean updateTexture(GL10 gl)
	{
		boolean bUpdateTexture = true;
		if (gl != null)
		{
			UpdateBitmap();
			if (bitmap == null)
			{
				bUpdateTexture = false; 
			}
			else
			{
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
		}
		else
		{
			bUpdateTexture = false;
		}
		return bUpdateTexture;
	}
	
	/**
	 * Only forgets the texture name, so the next update generates a new one; the old GL texture is
	 * not deleted here.
	 */
	public void clearTexture()
	{
		texture = 0; 
	}
	
	public void drawTexture(GL10 gl)
	{
		if(updateTexture(gl))
		{
			float fLeft, fRight, fTop, fBottom, fWidth, fHeight;
			
			fLeft = getLeft();
			fRight = getRight();
			fTop = getTop();
			fBottom = getBottom();
			fWidth = getWidth();
			fHeight = getHeight();
			
	        pos[0] = pos[4] = fLeft;
	        // Y is mirrored against the screen height: with a 1280 px screen, top 100 and bottom
	        // 700 become y = 1180 and y = 580.
	        pos[1] = pos[3] = ApplicationProperty.iScreenHeight - fTop;
	        pos[2] = pos[6] = fRight;
	        pos[5] = pos[7] = ApplicationProperty.iScreenHeight - fBottom;
	        
	        uv[0] = uv[4] = 0.0f;
	        uv[1] = uv[3] = 0.0f;	        
	        // The full 0–1 range is used because the bitmap is already scaled to the view.
	        uv[2] = uv[6] = 1.0f;
	        uv[5] = uv[7] = 1.0f;

	        // a float has 4 bytes so we allocate for each coordinate 4 bytes
	        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pos.length * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	     
	        ByteBuffer bytebufferuv = ByteBuffer.allocateDirect(uv.length * 4);
	        bytebufferuv.order(ByteOrder.nativeOrder());

	        FloatBuffer bFloatBuffer = byteBuffer.asFloatBuffer();
	        bFloatBuffer.put(pos);
	        bFloatBuffer.position(0);
	        
	        FloatBuffer uFloatBufferuv = bytebufferuv.asFloatBuffer();
	        uFloatBufferuv.put(uv);
	        uFloatBufferuv.position(0);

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
}
