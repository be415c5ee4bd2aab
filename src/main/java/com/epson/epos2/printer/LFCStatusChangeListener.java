/*
 * Callback that receives the printer and an event type, such as EVENT_REMOVAL_WAIT_PAPER.
 */
package com.epson.epos2.printer;

public interface LFCStatusChangeListener
{
	void onLFCStatusChange(LFCPrinter printer, int eventType);
}
