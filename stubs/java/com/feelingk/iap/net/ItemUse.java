/* Stand-in for the feelingk IAP library's item use answer (SKT T store): not the vendor's code. */
package com.feelingk.iap.net;

public class ItemUse
{
	public String pId;
	public String pName;
	public int pCount;

	public ItemUse(String id, String name, int count)
	{
		pId = id;
		pName = name;
		pCount = count;
	}
}
