/* Stand-in for the feelingk IAP library's purchased-item record (SKT T store): not the vendor's code. */
package com.feelingk.iap.net;

public class ItemAuth
{
	public String pId;
	public String pName;

	public ItemAuth(String id, String name)
	{
		pId = id;
		pName = name;
	}
}
