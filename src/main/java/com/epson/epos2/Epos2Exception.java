/*
 * Wraps the integer status of a failed printer call so a caller can read it back through
 * getErrorStatus.
 */
package com.epson.epos2;

/**
 * Carries the status of a failed printer call.
 */
public class Epos2Exception extends Exception
{
	private final int mErrorStatus;

	public Epos2Exception(int status)
	{
		super("status " + status);
		mErrorStatus = status;
	}

	public int getErrorStatus()
	{
		return mErrorStatus;
	}
}
