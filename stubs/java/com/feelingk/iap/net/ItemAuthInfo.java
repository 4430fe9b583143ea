/* Stand-in for the feelingk IAP library's item right (SKT T store): not the vendor's code. */
package com.feelingk.iap.net;

public class ItemAuthInfo
{
	public int pCount;
	public byte[] pExpireDate;
	public byte[] pToken;

	public ItemAuthInfo(int count, byte[] expireDate, byte[] token)
	{
		pCount = count;
		pExpireDate = expireDate;
		pToken = token;
	}
}
