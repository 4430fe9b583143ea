/*
 * Lifecycle hooks, each given a Context. CallbackCore forwards every call to the objects
 * registered with it.
 */
package com.cyvilor.callback;

import android.content.Context;

public interface ICallback {
	
	public void onCreate(Context context);
	public void onRestart(Context context);
	public void onStart(Context context);
	public void onResume(Context context);
	public void onPause(Context context);
	public void onStop(Context context);
	public void onDestroy(Context context);
}
