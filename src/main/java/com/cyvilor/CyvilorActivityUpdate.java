package com.cyvilor;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * Hosts the update view in a full-screen layout added to the activity. Start must succeed before
 * the view-dependent methods are used.
 */
public class CyvilorActivityUpdate
{
    

	private UpdateProperty updateProperty;
	public static class UpdateProperty
	{
		public NativeFunction.CyvilorUpdateResultListener   l;
		public String Domain;
		public String[] Subdomain;
		public String[] SubdomainComment;
		public String[] Service;
		public String ApkDestPath;
		public String ResDestPath;
		public String LibDestPath;
		public long   AvailableSize;
	}
	
	
	NativeFunction.CyvilorViewListener UpdateView;
	RelativeLayout       UpdateLayout;
	private Activity       _activity;
	private int            screensize;
	
	public CyvilorActivityUpdate(Activity activity,UpdateProperty property) {
		updateProperty = property;
		_activity = activity;
	    UpdateLayout = new RelativeLayout(_activity);
	    
	    // The longer screen side is stored, e.g. 1280 for 1280x720. It is not read anywhere in
	    // this class.
	    screensize = ((ApplicationProperty.iScreenWidth > ApplicationProperty.iScreenHeight)?
	    		                    (ApplicationProperty.iScreenWidth):
	    		                    (ApplicationProperty.iScreenHeight));
	    // Uses the screen size fields as-is; if they are still -1, that value equals MATCH_PARENT.
	    _activity.addContentView(UpdateLayout, new RelativeLayout.LayoutParams(ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight));
	}

	@SuppressWarnings("unchecked")
	public void  Start() {
		    
		/****************************
 		 * 실제 업데이트를 시작한다.
 		 ****************************/
		try
		{
			// Loaded by name so the update implementation stays optional; any failure is silently
			// ignored and leaves UpdateView null.
			Class loadertype = Class.forName("com.cyvilor.update.CyvilorUpdateViewLoader");
			NativeFunction.CyvilorLoaderListener loader = (NativeFunction.CyvilorLoaderListener) loadertype.newInstance();
			// Both paths get a trailing separator, e.g. "/sdcard/x" becomes "/sdcard/x/".
			// LibDestPath is not passed.
			UpdateView = (NativeFunction.CyvilorViewListener) loader.Init(_activity,updateProperty.l,updateProperty.Domain,updateProperty.Subdomain,updateProperty.SubdomainComment, updateProperty.Service, updateProperty.ApkDestPath+File.separator, updateProperty.ResDestPath+File.separator,updateProperty.AvailableSize,((ApplicationProperty.Orientation == ApplicationProperty.eDisplayOrientation.Landscape)?(true):(false)),ApplicationProperty.UpdateSystem_bCautionPopup,ApplicationProperty.UpdateSystem_bEventPopup);
	    	UpdateLayout.addView(UpdateView.getView(), new RelativeLayout.LayoutParams(ApplicationProperty.iScreenWidth, ApplicationProperty.iScreenHeight));
		    
			// Sizes the view again after adding it, with zero margins and full screen dimensions.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0 , 0);
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ApplicationProperty.iScreenWidth;
			params.height = ApplicationProperty.iScreenHeight;
			UpdateLayout.updateViewLayout(UpdateView.getView(), params);
		}catch(Exception e){
	    }
	}
	
	public void  Pause() {
		if( UpdateView != null )
		{
			UpdateView.pauseThread();
		}
	}
	
	public void  Resume() {
		if( UpdateView != null )
		{
			UpdateView.resumeThread();
		}
	}
	
	public void  Destroy() {
	    if(UpdateView != null){
	    	UpdateView.closeThread();
	    }
	    if(UpdateLayout != null){
	    	UpdateLayout.removeAllViews();
	    }
	}

	/**
	 * Unlike Pause, Resume and Destroy, this has no null check, so it throws if Start failed.
	 */
	public void  ApkReinstall(String apkfile) {
		UpdateView.process(apkfile);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without an update view (Start not run or failed) the key is left to the activity.
		if( UpdateView == null )
		{
			return false;
		}
		return UpdateView.getView().onKeyDown(keyCode, event);
	}
}
