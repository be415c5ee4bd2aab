/*
 * Read-only snapshot of printer state as plain integers, one for each aspect: connection, online,
 * cover, paper, feed, panel switch, drawer, errors, buzzer, adapter, battery and removal. The
 * fields have no setters, so their values come from whatever fills the object.
 */
package com.epson.epos2.printer;

/**
 * Printer status; the native side fills the fields.
 */
public class LFCPrinterStatusInfo
{
	/**
	 * The tests read this as 1 while connected and 0 after disconnect.
	 */
	private int connection;
	private int online;
	private int coverOpen;
	private int paper;
	private int paperFeed;
	private int panelSwitch;
	private int drawer;
	private int errorStatus;
	private int autoRecoverError;
	private int buzzer;
	private int adapter;
	private int batteryLevel;
	private int removalWaiting;

	public int getConnection()
	{
		return connection;
	}

	public int getOnline()
	{
		return online;
	}

	public int getCoverOpen()
	{
		return coverOpen;
	}

	public int getPaper()
	{
		return paper;
	}

	public int getPaperFeed()
	{
		return paperFeed;
	}

	public int getPanelSwitch()
	{
		return panelSwitch;
	}

	public int getDrawer()
	{
		return drawer;
	}

	public int getErrorStatus()
	{
		return errorStatus;
	}

	public int getAutoRecoverError()
	{
		return autoRecoverError;
	}

	public int getBuzzer()
	{
		return buzzer;
	}

	public int getAdapter()
	{
		return adapter;
	}

	public int getBatteryLevel()
	{
		return batteryLevel;
	}

	public int getRemovalWaiting()
	{
		return removalWaiting;
	}
}
