/*
 * Shows a web page inside a scroll view. The Activity constructor builds an InnerWebView that
 * grows to its content height, and setUpWebView clears the cache and loads a URL into it. Link
 * taps are routed either to load in place or to open externally after one second while an ad click
 * is recorded. Script alerts and confirms become modal dialogs titled with the app name. When
 * bUseGL is set, draw also paints the view into an offscreen bitmap, and a GL renderer that calls
 * onRender gets it uploaded by updateTexture and drawn as a textured quad by drawTexture.
 */
package com.cyvilor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.ad.CyvilorAdvertiseManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

public class CyvilorWebView extends ScrollView{
	static String TAG = "CyvilorWebView";
	static final RelativeLayout.LayoutParams FILL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	static Timer timer = new Timer(true);
	private InnerWebView mWebView;
	private Activity mContext = null;
	RelativeLayout.LayoutParams mPopupViewParams  = null;
	RelativeLayout.LayoutParams mWebViewParams  = null;

	/**
	 * bUseGL turns on the offscreen copy in draw. bNeedUpdate marks a redrawn bitmap that should
	 * be uploaded again. texture holds the GL texture name, where 0 means none has been created
	 * yet.
	 */
	boolean bUseGL = false;
	boolean bNeedUpdate = false;
	Bitmap bitmap = null;
	Bitmap buffer = null;
	int texture = 0;
	int[] textures = new int[1];
	/**
	 * Four corners of two floats each, in triangle-strip order: top-left, top-right, bottom-left,
	 * bottom-right.
	 */
	float[] pos = new float[8];
	float[] uv = new float[8];

	private ProgressDialog mSpinner;
	/**
	 * Only this constructor builds the web view and the spinner. The AttributeSet constructors
	 * leave mWebView null, so setUpWebView and goBack need an instance made here. The w by h
	 * buffer is allocated only if bUseGL is already true once Create returns.
	 */
	public CyvilorWebView(Activity context,int w, int h)
	{
		super(context);
		Create(context, w, h);
		if( bUseGL )
			buffer = Bitmap.createBitmap( w,h, Bitmap.Config.ARGB_8888 );
	}

    public CyvilorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CyvilorWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLayout (boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed,l,t,r,b);
        Log.i(TAG, "onLayout changed" + changed + "[" + l + "," + t + "," + r + "," + b + "]" );
    }
    @Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i(TAG, "onSizeChanged [" + w + "," + h + "," + oldw + "," + oldh + "]" );
    }

	@Override
	public void draw(Canvas canvas)
	{
		// The view is first drawn normally. With GL on, the same canvas is then pointed at an
		// offscreen bitmap and the view is drawn into it a second time.
		super.draw( canvas );
		if( bUseGL )
		{
			if( buffer != null )
			{
				canvas.setBitmap( buffer );
				super.draw( canvas );
				// With hardware acceleration set, the w by h buffer is scaled to a 512 by 512
				// copy, and that copy is the bitmap updateTexture uploads.
				if( ApplicationProperty.UseHardwareAccelerate ) bitmap = Bitmap.createScaledBitmap(buffer, 512, 512, true);
				bNeedUpdate = true;
			}
			else
			if( bitmap != null )
			{
				canvas.setBitmap( bitmap );
				super.draw( canvas );
				bNeedUpdate = true;
			}
		}
	}
	public void onRender(GL10 gl,int l,int t,int w,int h)
	{
		drawTexture( gl, l, t, w,h );
		return;
	}
	public void UpdateBitmap()
	{
	}
	/**
	 * Returns false, so nothing is drawn, when there is no GL context or no bitmap yet. The first
	 * successful call creates the texture with linear filtering and edge clamping and uploads the
	 * bitmap. Later calls upload again only when bNeedUpdate is set.
	 */
	public boolean updateTexture(GL10 gl)
	{
		if( gl == null) return false;
		UpdateBitmap();
		if( bitmap == null) return false;
		if( texture == 0 )
		{
			gl.glGenTextures(1, textures, 0);
			texture = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND );
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
		}
		else
		{
			if( bNeedUpdate )
			{
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture );
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0 );
				bNeedUpdate = true;
			}
		}
		return true;
	}
	/**
	 * Once the texture name is forgotten, the next updateTexture creates and uploads a new
	 * texture.
	 */
	public void clearTexture()
	{
		texture = 0;
	}
	public void drawTexture(GL10 gl,int l,int t,int w,int h)
	{
		if( !updateTexture( gl ) ) return;

		float left		= getLeft();
		float right	= getRight();
		float top		= getTop();
		float bottom= getBottom();
		float width	= getWidth();
		float height	= getHeight();

		// x runs from left + right to right + right, and y runs from top to bottom. For example,
		// left 0, right 100, top 0, bottom 50 gives x from 100 to 200 and y from 0 to 50, and uv
		// maps the bitmap's corners (0,0) to (1,1) onto these points.
		pos[0] = left		+right;	pos[4] = pos[0]; pos[1] = top;			pos[3] = pos[1];
		pos[2] = right	+right;	pos[6] = pos[2]; pos[5] = bottom;	pos[7] = pos[5];

		uv[0] = 0; uv[4] = uv[0]; uv[1] = 0; uv[3] = uv[1];
		uv[2] = 1; uv[6] = uv[2]; uv[5] = 1; uv[7] = uv[5];

		// The GL pointer calls read the arrays through direct buffers in native byte order, 4
		// bytes per float. New buffers are allocated on every draw.
		ByteBuffer vbb = ByteBuffer.allocateDirect( pos.length * 4 );
		vbb.order(ByteOrder.nativeOrder());
		ByteBuffer uvb = ByteBuffer.allocateDirect( uv.length  * 4 );
		uvb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(pos); vertexBuffer.position(0);
		FloatBuffer uvBuffer = uvb.asFloatBuffer();
		uvBuffer.put(uv); uvBuffer.position(0);
		// Point to our vertex buffer
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glActiveTexture(GL10.GL_TEXTURE0);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * mContext must be an Activity, because the spinner and the script dialogs use it as their
	 * window context.
	 */
	void Create(Activity context, int w, int h)
	{
		mContext = context;
		mSpinner = new ProgressDialog(mContext);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		setFadingEdgeLength(0);
		setBackgroundColor(Color.TRANSPARENT);
		setBackgroundResource(0);
		CreateWebview(w,h);
		setBackgroundDrawable(null);
		setFocusable(true);
	}

	void CreateWebview(int w,int h)
	{
		mWebViewParams = new RelativeLayout.LayoutParams(0,0);
		mWebViewParams.leftMargin = 0;
		mWebViewParams.topMargin = 0;
		// Full width with content height lets the web view grow with its page, so the enclosing
		// scroll view does the vertical scrolling.
		mWebViewParams.width = LayoutParams.MATCH_PARENT;
		mWebViewParams.height = LayoutParams.WRAP_CONTENT;
		mWebView = new InnerWebView(mContext);
		mWebView.setWebViewClient(new PopupWebViewClient());
		mWebView.setWebChromeClient(new PopupWebViewChromClient());
		mWebView.setVisibility(View.VISIBLE);
		mWebView.requestFocus();
		addView(mWebView, mWebViewParams);
	}

	private class PopupWebViewChromClient extends WebChromeClient
    {
		public String displayTitle	= ApplicationProperty.AppName;

    	@Override
		public void onReceivedTitle(WebView view, String title)
		{
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			new AlertDialog.Builder(mContext)
					.setTitle(displayTitle)
					.setMessage(message)
					.setPositiveButton( android.R.string.ok, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
									mWebView.requestFocus();
								}
							})
					.setCancelable( false )
					.create().show();
			return true;
		};

		/**
		 * OK resolves the script's confirm() to true through result.confirm(), and Cancel resolves
		 * it to false through result.cancel(). The page waits until one of them is pressed.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
		{
			new AlertDialog.Builder(mContext)
					.setTitle(displayTitle)
					.setMessage( message )
					.setPositiveButton( android.R.string.ok, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
									mWebView.requestFocus();
								}
							})
					.setNegativeButton( android.R.string.cancel, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
									mWebView.requestFocus();
								}
							})
					.setCancelable( false )
					.create()
					.show();
			return true;
		};
    }
    /**
     * Forced URLs and the banner URL load in this web view. Any other URL is opened externally by
     * the shared timer one second later, after mWebAdClicked and mWebAdClickTime are set. The
     * final return true keeps the web view from following the link on its own.
     */
    private class PopupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url )
        {
        	Log.i("PopupWebViewClient", "shouldOverrideUrlLoading : " + url + "|" +CyvilorAdvertiseManager.bForceOverrideURL);
			if( CyvilorAdvertiseManager.bForceOverrideURL || url.equals( CyvilorAdvertiseManager.bannerURL ) )
			{
				view.loadUrl( url );
			}
			else
			{
				CyvilorSystem.GetActivity().runOnUiThread(new Runnable() 
				{
				    public void run()
				    {
				    	timer.schedule ( new TimerTask() {    			 
							public void run() {
								CyvilorAdvertiseManager.mWebAdClickTime = System.currentTimeMillis();
								CyvilorAdvertiseManager.mWebAdClicked = true;
								Uri uri = Uri.parse(url);
				    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				    			try {
				    				CyvilorSystem.GetActivity().startActivity(intent);
				    			} catch (ActivityNotFoundException e) {
				    				Log.w(TAG, "No app opens " + url);
				    			}
							}
						}, 1000);
				    }
				});
			}
			return true;
        }

		public void onLoadResource (WebView view, String url)
		{
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	mSpinner.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            String title = mWebView.getTitle();
			if (title != null && title.length()>0) {
			}
            mSpinner.dismiss();
			// For a URL that has a fragment, this scroll view moves to the x and y that the
			// InnerWebView reports through xpos and vpos.
			if( url.contains("#") )
			{
				String[] temp = url.split("#");
				int x = ((InnerWebView)view).xpos();
				int y = ((InnerWebView)view).vpos();
				scrollTo( x, y );
			}
        }
    }
    
    /**
     * clearCache(true) also drops cached files on disk, so each call fetches the page again.
     */
    public void setUpWebView( String url )
	{
		mUrl = url;
		mWebView.clearCache( true );
		mWebView.loadUrl( mUrl );
	}
	String mUrl = null;

	/**
	 * Goes back only when the web view is on screen and has history; otherwise it does nothing.
	 */
	public void goBack()
	{
		if( mWebView.isShown() && mWebView.canGoBack() )
		{
			mWebView.goBack();
		}
	}
}
