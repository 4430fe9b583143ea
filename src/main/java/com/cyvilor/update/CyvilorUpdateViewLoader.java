/*
 * Implements NativeFunction.CyvilorLoaderListener by building a CyvilorUpdateView from Init's
 * arguments and returning it as a plain Object for the caller to cast.
 */
package com.cyvilor.update;

import android.app.Activity;

import com.cyvilor.NativeFunction;

public class CyvilorUpdateViewLoader implements NativeFunction.CyvilorLoaderListener 
{
	@Override
	public Object Init(Activity mContext, NativeFunction.CyvilorUpdateResultListener result, final String strSystemDomain, final String[] strServiceDomains, final String[] strServiceDomainComments, final String[] strServiceIDs, final String strCyviLorFolder, final String strAppPath, final long lRemainServerSpace, final boolean bFullMode, final boolean bCautionPopup, final boolean bEventPopup) 
	{
		// Every argument is passed through unchecked and in the same order, so null strings or
		// arrays reach the constructor as given.
		return new CyvilorUpdateView(mContext, result, strSystemDomain, strServiceDomains, strServiceDomainComments, strServiceIDs, strCyviLorFolder, strAppPath, lRemainServerSpace, bFullMode, bCautionPopup, bEventPopup); 
	}
}
