/* Stand-in for FMOD's Android audio device (org.fmod), not FMOD's code: it keeps the state the
 * app sets (started, paused) so the lifecycle calls run; there is no audio output here. */
package org.fmod;

import android.app.Activity;
import android.util.Log;

public class FMODAudioDevice {
	public boolean bStarted = false;
	public boolean bPaused = false;

	public void start() { bStarted = true; Log.i("FMODAudioDevice", "start"); }

	public void stop() { bStarted = false; Log.i("FMODAudioDevice", "stop"); }

	public void pause(Activity activity) { bPaused = true; Log.i("FMODAudioDevice", "pause"); }

	public void resume(Activity activity) { bPaused = false; Log.i("FMODAudioDevice", "resume"); }
}
