package com.cyvilor.market.google.util;

/**
 * The outcome of an in-app billing call: Google Play's response code (0 is success, 1 the user
 * cancelled) and a message.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	/**
	 * Only response 0 succeeds, so a user cancel (1) counts as a failure too.
	 */
	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
