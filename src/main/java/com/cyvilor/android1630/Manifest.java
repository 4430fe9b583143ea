/*
 * Holds the app-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.cyvilor.android1630;

public final class Manifest 
{
	
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.cyvilor.android1630.permission.C2D_MESSAGE";
	}
}
