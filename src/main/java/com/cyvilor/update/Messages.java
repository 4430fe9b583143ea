package com.cyvilor.update;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up strings in the com.cyvilor.update.messages bundle, which is loaded once when the class
 * initializes.
 */
public class Messages 
{
	private static final String BUNDLE_NAME = "com.cyvilor.update.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private Messages() 
	{
	}

	public static String getString(String key) 
	{
		try 
		{
			return RESOURCE_BUNDLE.getString(key);
		} 
		catch (MissingResourceException e) 
		{
			// A missing key does not throw; it comes back wrapped in exclamation marks, so "title"
			// becomes "!title!".
			return '!' + key + '!';
		}
	}
}
