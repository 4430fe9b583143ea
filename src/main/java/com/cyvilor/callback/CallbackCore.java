/*
 * A single instance forwards each lifecycle call to every ICallback in a shared static list, in
 * the order they were added. AddObject and RemoveObject lock the class, while the forwarding
 * methods lock the instance. A callback that adds or removes objects while a call is being
 * forwarded makes the LinkedList iterator throw ConcurrentModificationException.
 */
package com.cyvilor.callback;

import android.content.Context;

import java.util.LinkedList;

public final class CallbackCore implements ICallback{

	/**
	 * The constructor stores itself in _instance. Instance() creates that object the first time it
	 * is called.
	 */
	private CallbackCore() {
		_instance = this;
	}
	
	public static CallbackCore Instance() {
		if(_instance == null)
			new CallbackCore();
	
		return _instance;
	}
	
	/**
	 * Duplicates are kept, so an object added twice gets each call twice. RemoveObject removes
	 * only one occurrence.
	 */
	public static synchronized void AddObject(ICallback callbackObject) {
		if(callbackList != null)
			callbackList.add(callbackObject);
	}
	
	public static synchronized void RemoveObject(ICallback callbackObject) {
		if(callbackList != null)
			callbackList.remove(callbackObject);
	}
	
	// ICallback
	@Override
	public synchronized void onCreate(Context context) {
		
		for(ICallback object : callbackList) {
			object.onCreate(context);
		}
	}
	
	@Override
	public synchronized void onRestart(Context context) {
		
		for(ICallback object : callbackList) {
			object.onRestart(context);
		}
		
	}
	@Override
	public synchronized void onStart(Context context) {
		
		for(ICallback object : callbackList) {
			object.onStart(context);
		}
		
	}
	@Override
	public synchronized void onResume(Context context) {
		
		for(ICallback object : callbackList) {
			object.onResume(context);
		}
		
	}
	@Override
	public synchronized void onPause(Context context) {
		
		for(ICallback object : callbackList) {
			object.onPause(context);
		}
	}
	@Override
	public synchronized void onStop(Context context) {
		
		for(ICallback object : callbackList) {
			object.onStop(context);
		}
	}
	@Override
	public synchronized void onDestroy(Context context) {
		
		for(ICallback object : callbackList) {
			object.onDestroy(context);
		}
	}

	static CallbackCore _instance = null;
	static LinkedList<ICallback> callbackList = new LinkedList<ICallback>();
}
