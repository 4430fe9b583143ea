/* Stand-in for KT's promotion check library (apppoint IdentifyPoint): not the vendor's code.
   It knows no promotion, so SVCCheck answers the callback at once with NOT_TARGET. */
package apppoint.android.lib;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

public class IdentifyPoint
{
	private static final String TAG = "IdentifyPoint";
	public static final int NOT_TARGET = -1;

	public interface OnResultCb
	{
		void OnResult(int resultCode, String resultMsg);
	}

	private final Context mContext;
	private String mLocale = "N";
	private OnResultCb mCb;

	public IdentifyPoint(Context context)
	{
		mContext = context;
	}

	public void setOpenAPI_LOCALE(String locale)
	{
		mLocale = locale;
	}

	public void setOnResultCb(OnResultCb cb)
	{
		mCb = cb;
	}

	/** SHA-256 of the device's ANDROID_ID, in hex. */
	public String getEncryptDeviceId()
	{
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(id).getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void SVCCheck(int service, int flags, String encryptDeviceId)
	{
		Log.i(TAG, "SVCCheck service=" + service + " flags=" + flags + " locale=" + mLocale + " device=" + encryptDeviceId);
		if (mCb != null)
			mCb.OnResult(NOT_TARGET, "no promotion for service " + service);
	}
}
