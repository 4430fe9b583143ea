/* Stand-in for the feelingk LGU in-app billing library's item right: not the vendor's code. */
package com.feelingk.lguiab.vo;

public class ProductItemInfo
{
	private final String mPid;
	private final String mName;
	private final String mEndDate;

	public ProductItemInfo(String pid, String name, String endDate)
	{
		mPid = pid;
		mName = name;
		mEndDate = endDate;
	}

	public String getPid()
	{
		return mPid;
	}

	public String getProductName()
	{
		return mName;
	}

	/** yyyyMMdd */
	public String getEndDate()
	{
		return mEndDate;
	}
}
