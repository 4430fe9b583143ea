/*
 * Static helpers that write a message to both the Android warning log and standard output, and
 * that read device memory figures through ActivityManager.
 */
package com.cyvilor;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class SystemService {
    public static void log(String msg) {
        Log.w("SystemService", msg);
        System.out.println(msg);
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo mi = null;

        try {
            mi = new ActivityManager.MemoryInfo();
            
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            activityManager.getMemoryInfo(mi);
            
            log("Memory = " + mi.availMem);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception makes the method return null, so callers must check the result.
            mi = null;
        }
        return mi;
    }
    
    static {
		try {
			// When the class loads, standard output is sent to a file named Debug.txt, a relative
			// path, so later log calls also write there.
			System.setOut(new PrintStream("Debug.txt"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }
}
