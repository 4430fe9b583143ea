/* Stand-in for SKT's ARM licence service interface (an AIDL interface the app binds to): not the
   vendor's code. Nothing here can vouch for the app's licence, so it always refuses: any bound
   ARM service reads as one whose executeArm answers T_STORE_NOT_INSTALLED; a null binder reads as
   no service (null), as an AIDL asInterface does. */
package com.skt.arm.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IArmService extends IInterface
{
	/** The code SKTMarket_old shows as "(14)": the T store program is not installed. */
	int T_STORE_NOT_INSTALLED = -268435436;

	int executeArm(String appId) throws RemoteException;

	public static class Stub extends Binder implements IArmService
	{
		public static IArmService asInterface(IBinder obj)
		{
			// obj is ignored; generated AIDL would proxy calls to it.
			return obj == null ? null : new Stub();
		}

		@Override
		public int executeArm(String appId)
		{
			return T_STORE_NOT_INSTALLED;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
