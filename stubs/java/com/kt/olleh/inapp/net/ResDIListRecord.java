/* Stand-in for the KT olleh in-app billing library's digital item record: not the vendor's code. */
package com.kt.olleh.inapp.net;

public class ResDIListRecord
{
	private final String mDiId;
	private final String mDiTitle;

	public ResDIListRecord(String diId, String diTitle)
	{
		mDiId = diId;
		mDiTitle = diTitle;
	}

	public String getDiID()
	{
		return mDiId;
	}

	public String getDiTitle()
	{
		return mDiTitle;
	}
}
