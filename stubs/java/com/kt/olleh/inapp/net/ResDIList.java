/* Stand-in for the KT olleh in-app billing library's digital item list: not the vendor's code. */
package com.kt.olleh.inapp.net;

import java.util.Vector;

public class ResDIList extends Response
{
	private final Vector<ResDIListRecord> mRecord;

	public ResDIList(Vector<ResDIListRecord> record)
	{
		mRecord = record;
	}

	public String getListNum()
	{
		return String.valueOf(mRecord.size());
	}

	public Vector<ResDIListRecord> getRecord()
	{
		return mRecord;
	}
}
