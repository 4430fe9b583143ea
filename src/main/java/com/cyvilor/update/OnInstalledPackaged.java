/*
 * Single-method callback that receives a package name and an integer return code.
 */
package com.cyvilor.update;

public interface OnInstalledPackaged 
{
	public void packageInstalled(String packageName, int returnCode);
}
