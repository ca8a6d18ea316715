package com.dallerix.apelib.in_appbilling;

/**
 * The outcome of a billing call: a response code, 0 for success, with a message.
 */
public class	IabResult
	{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
		{
		mResponse = response;
		mMessage = message;
		}

	public boolean isSuccess()
		{
		return mResponse == IabHelper.RESPONSE_OK;
		}

	public boolean isFailure()
		{
		return !isSuccess();
		}

	@Override
	public String toString()
		{
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
		}
	}
