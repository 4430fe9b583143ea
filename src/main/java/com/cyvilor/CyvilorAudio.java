package com.cyvilor;

/**
 * The engine's audio: paused when the window loses focus and resumed when it gets it back.
 */
public class CyvilorAudio {

	public void onResume()
	{
		if(CyvilorSystem.bLoadLibaray)
			NativeFunction.nativeResumeAudio();
	}

	public void onPause()
	{
		if(CyvilorSystem.bLoadLibaray)
			NativeFunction.nativePauseAudio();
	}
}
