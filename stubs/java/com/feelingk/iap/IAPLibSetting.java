/* Stand-in for the feelingk IAP library's settings (SKT T store): not the vendor's code. */
package com.feelingk.iap;

public class IAPLibSetting
{
	public String AppID;
	public String BP_IP;
	public int BP_Port;
	public IAPLib.OnClientListener ClientListener;
}
