package com.cyvilor;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvilor.ad.CyvilorAdvertiseManager;
import com.cyvilor.graphic.BitmapSurfaceView;
import com.cyvilor.graphic.NativeGLSurfaceView;
import com.cyvilor.ui.EnterEditBox;

/**
 * The game screen, set as the activity's content view. AddViews puts the render surface, the
 * hidden edit box and the advertise manager on it when the game starts.
 */
public class CyvilorGraphic extends RelativeLayout {
	static String TAG = "CyvilorGraphic";

	public static EnterEditBox mEdit = null;

	final Activity activity;
	View mRenderView = null;
	CyvilorAdvertiseManager mAdvertiseManager = null;

	public CyvilorGraphic(Activity activity)
	{
		super(activity);
		this.activity = activity;
	}

	public void AddViews()
	{
		Log.w(TAG, "AddViews UseHardwareAccelerate = " + ApplicationProperty.UseHardwareAccelerate);

		if(ApplicationProperty.UseHardwareAccelerate)
			mRenderView = new NativeGLSurfaceView(activity);
		else
			mRenderView = new BitmapSurfaceView(activity);
		addView(mRenderView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mEdit = new EnterEditBox(activity);
		mEdit.setVisibility(View.INVISIBLE);
		addView(mEdit, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mAdvertiseManager = new CyvilorAdvertiseManager(activity, this);
	}

	public void onResume()
	{
		if(mRenderView instanceof GLSurfaceView)
			((GLSurfaceView) mRenderView).onResume();
	}

	public void onPause()
	{
		if(mRenderView instanceof GLSurfaceView)
			((GLSurfaceView) mRenderView).onPause();
	}
}
