/*
 * Callback that receives the printer and an event type. In the tests it fires after sendLFCData.
 */
package com.epson.epos2.printer;

public interface LFCPrintCompleteListener
{
	void onPrintComplete(LFCPrinter printer, int eventType);
}
