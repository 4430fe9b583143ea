/*
 * Android activity built on IAPActivity whose callbacks call the superclass and notify the static
 * CyvilorSystem, passing itself in onCreate. Most callbacks also write a log line under TAG.
 * CyvilorSystem is started after the framework, paused and stopped before it, and destroyed after
 * it. Key presses go to CyvilorSystem.Updater once one is set; until then, Menu and Back are
 * handled here. Activity results reach the superclass only when CyvilorSystem leaves them
 * unhandled.
 */
package com.cyvilor.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyvilor.CyvilorSystem;
import com.feelingk.iap.IAPActivity;

/**
 * Same forwarding as CyvilorActivity on top of IAPActivity, except CyvilorSystem resumes before the
 * framework's onResume.
 */
public class CyvilorSKTActivity extends IAPActivity {
    /**
     * Same value as CyvilorActivity's tag, so log lines from this class carry that tag as well.
     */
    public static String TAG = "CyvilorActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.w(TAG, "*Frame - onCreate");
		super.onCreate(savedInstanceState);

    	// CyvilorSystem receives this activity only after super.onCreate has set it up.
    	CyvilorSystem.onCreate(this, savedInstanceState); 
    }
       
    @Override
	protected void onRestart() { 
    	Log.w(TAG, "*Frame - onRestart");
    	super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.w(TAG, "*Frame - onStart");
	    super.onStart();
	    
	    CyvilorSystem.onStart();   
	}

	@Override
	protected void onResume() {
		Log.w(TAG, "*Frame - onResume");
	    // CyvilorSystem resumes before super.onResume here, the reverse of CyvilorActivity.
	    CyvilorSystem.onResume();	   	
	    super.onResume();
	}

	@Override
	protected void onPause() {
		Log.w(TAG, "*Frame - onPause");
		CyvilorSystem.onPause();   
    	super.onPause();
	}

	@Override
	protected void onStop() {
		Log.w(TAG, "*Frame - onStop");
    	CyvilorSystem.onStop(); 
		super.onStop();
	}

	@Override
	protected void onDestroy() {    	
    	Log.w(TAG, "*Frame - onDestroy");
		super.onDestroy();
		
    	// Torn down last, after the superclass has finished its own destruction.
    	CyvilorSystem.onDestroy();   
	} 
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.w(TAG, "*Frame - onWindowFocusChanged " + hasFocus);
    	super.onWindowFocusChanged(hasFocus);
    	if(hasFocus)   CyvilorSystem.onGainFocus();
    	else            CyvilorSystem.onLoseFocus();
    }

    public void onConfigurationChanged(Configuration newConfig) {
    	Log.w(TAG, "*Frame - onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Only portrait and landscape notify CyvilorSystem; any other orientation value, such as
        // undefined, is ignored.
        switch(newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
            	CyvilorSystem.onOrientationUpdate();
            	break;
            case Configuration.ORIENTATION_LANDSCAPE:
            	CyvilorSystem.onOrientationUpdate();
            	break;
                
            default:
            	break;
        } 
    }    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.w(TAG, "*Frame - onKeyDown " + event.getKeyCode() );
    
		// Starts as true, so Menu and Back count as handled and are not passed to the framework.
		boolean ret = true;    
	   
	    // Before an updater exists, Back is turned into an event for CyvilorSystem and Menu is
	    // consumed; other keys go to the framework.
	    if ( CyvilorSystem.Updater == null )
	    {
	    	if(keyCode == KeyEvent.KEYCODE_MENU)
	    	{
				Log.w(TAG, "KeyEvent KEYCODE_MENU" );
			}
			else if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				Log.w(TAG, "KeyEvent KEYCODE_BACK" );
				CyvilorSystem.onPushEvent(2, -22, 0);
			}
			else
			{
				ret = super.onKeyDown(keyCode, event);
			}
	    
	    	return ret;
		}
		
		// Once an updater exists it sees every key first; the superclass gets the key only when
		// the updater returns false, and otherwise true is returned.
		if (CyvilorSystem.Updater.onKeyDown(keyCode, event) == false)
		{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
    
		
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Log.w(TAG, "*Frame - onTouchEvent " + event );
    	// Touches are only logged; handling is left to the superclass.
    	return super.onTouchEvent(event);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	// The framework handles the result only when CyvilorSystem reports it did not.
    	if(!CyvilorSystem.onActivityResult(requestCode, resultCode, data))
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}  
}
