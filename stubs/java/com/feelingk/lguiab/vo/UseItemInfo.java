/* Stand-in for the feelingk LGU in-app billing library's item use answer: not the vendor's code. */
package com.feelingk.lguiab.vo;

public class UseItemInfo
{
	private final String mPid;
	private final String mName;
	private final int mCnt;

	public UseItemInfo(String pid, String name, int cnt)
	{
		mPid = pid;
		mName = name;
		mCnt = cnt;
	}

	public String getPid()
	{
		return mPid;
	}

	public String getProductName()
	{
		return mName;
	}

	public int getCnt()
	{
		return mCnt;
	}
}
