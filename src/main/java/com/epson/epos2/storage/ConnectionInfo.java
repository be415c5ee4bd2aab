/*
 * Holds the app's private files directory path in a static field, which stays null until
 * setStoragePath runs.
 */
package com.epson.epos2.storage;

import android.content.Context;

/**
 * Keeps the app's files path for the connection layer.
 */
public class ConnectionInfo
{
	public static String storagePath = null;

	public static void setStoragePath(Context context)
	{
		storagePath = context.getFilesDir().getPath();
	}
}
