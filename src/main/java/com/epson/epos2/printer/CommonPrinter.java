/*
 * Base for the printer classes. It loads the native library when the class first initialises, and
 * it holds the native handle and interval that subclasses pass to the native calls. Its log
 * helpers write to the Android debug log only once initializeOuputLogFunctions has run. Subclasses
 * call checkHandle before native work, so a zero handle becomes status 5 before any native call is
 * reached.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.util.Log;

import com.epson.epos2.Epos2Exception;

import java.util.Arrays;

/**
 * Base of the printer classes: the native handle, the interval and the call log.
 */
public abstract class CommonPrinter
{
	static {
		// Runs once, when the class initialises. If the library cannot be found, loadLibrary
		// throws, the class fails to initialise and no printer object can be made.
		System.loadLibrary("epos2");
	}

	public static final String LOG_TAG = "Epos2Printer";

	/**
	 * The interval, in milliseconds, that connect passes to the native layer.
	 */
	public static final int DEFAULT_INTERVAL = 3000;

	/**
	 * Zero means no native printer is attached, and checkHandle tests for exactly that value.
	 */
	protected long mPrinterHandle = 0;
	protected Context mContext = null;
	protected int mInterval = DEFAULT_INTERVAL;

	private boolean mLogEnabled = false;

	/**
	 * Throws status 5 when the printer has no native handle.
	 */
	protected void checkHandle()
		throws Epos2Exception
	{
		if (mPrinterHandle == 0) {
			throw new Epos2Exception(5);
		}
	}

	/**
	 * The log calls write nothing until this has run.
	 */
	protected void initializeOuputLogFunctions(Context context)
	{
		mLogEnabled = true;
	}

	protected void outputLogCallFunction(String function, Object... args)
	{
		// Each helper checks the flag before building its message, so no string concatenation or
		// array formatting happens while logging is off.
		if (mLogEnabled) {
			Log.d(LOG_TAG, function + " call " + Arrays.toString(args));
		}
	}

	protected void outputLogReturnFunction(String function, int status, Object... args)
	{
		if (mLogEnabled) {
			Log.d(LOG_TAG, function + " return " + status + " " + Arrays.toString(args));
		}
	}

	protected void outputLogEvent(String function, Object... args)
	{
		if (mLogEnabled) {
			Log.d(LOG_TAG, function + " event " + Arrays.toString(args));
		}
	}

	protected void outputException(String function, Exception e)
	{
		if (mLogEnabled) {
			Log.e(LOG_TAG, function + " exception " + e);
		}
	}

	public abstract void beginTransaction() throws Epos2Exception;

	public abstract void endTransaction() throws Epos2Exception;

	public abstract void forcePulse(int drawer, int time, int interval) throws Epos2Exception;

	public abstract void forceRecover(int type) throws Epos2Exception;

	public abstract void forceReset(int type) throws Epos2Exception;

	public abstract int getInterval();

	public abstract void setInterval(int interval) throws Epos2Exception;

	protected native int nativeEpos2SetInterval(long printerHandle, int interval);

	protected native int nativeEpos2ClearCommandBuffer(long printerHandle);
}
