/*
 * Callback that receives the printer, an event type, a result code and a status snapshot.
 */
package com.epson.epos2.printer;

public interface LFCSendCompleteListener
{
	void onSendComplete(LFCPrinter printer, int eventType, int code, LFCPrinterStatusInfo statusInfo);
}
