/*
 * State codes and the show/hide contract for a banner. The loading-failed and closed states reuse
 * 0, the not-ready value, so a state code alone cannot tell those three apart.
 */
package com.cyvilor.ad;

public interface Banner {

	// Banner State
	public static final int BANNER_STATE_NOT_READY = 0;
	
	public static final int BANNER_STATE_ON_LOADING = 1;
	
	public static final int BANNER_STATE_LOADING_FAILED = BANNER_STATE_NOT_READY;
	
	public static final int BANNER_STATE_READY_FOR_SHOW = 2;
	
	public static final int BANNER_STATE_ON_SHOWING = 3;
	
	public static final int BANNER_STATE_SHOWEN = 4;
	
	public static final int BANNER_STATE_ON_CLOSEING = 5;
	
	public static final int BANNER_STATE_CLOSED = BANNER_STATE_NOT_READY;
	
	public int getBannerState();
	
	public void Show();
	
	public void Hide();
	
	public boolean isShown();
	
	public boolean isLoading();
	
}
