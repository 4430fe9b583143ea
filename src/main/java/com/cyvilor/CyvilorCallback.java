/*
 * Starts PocketChange with a fixed app ID and test mode off when onStart runs.
 */
package com.cyvilor;

import com.cyvilor.ad.CyvilorPocketChange;

public class CyvilorCallback {
	
    public void onStart() {
    	CyvilorPocketChange.Initialize("YOUR_POCKETCHANGE_APP_ID", false);
    }
    
}
