/*
 * Java face of a native LFC printer handle. The public constructor sets up logging and the storage
 * path, then runs NativeInitializer.initializeNativeEnv by reflection. After that it creates the
 * native handle kept in mPrinterHandle, which connect, disconnect, sendLFCData and getStatus pass
 * to native calls. Native status codes other than 0 become Epos2Exception, and the CommonPrinter
 * helpers log each call, return and exception. The private on... methods forward events to
 * listeners, and those listeners can only be set once a handle exists. Transaction, pulse,
 * recover, reset and setInterval always throw status 15, and the logo methods do nothing.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.storage.ConnectionInfo;

import java.lang.reflect.Method;

public class LFCPrinter extends CommonPrinter
{
    public static final int EVENT_BATTERY_ENOUGH			= 10;

    public static final int EVENT_BATTERY_EMPTY				= 11;

    public static final int EVENT_REMOVAL_WAIT_PAPER		= 16;

    public static final int EVENT_REMOVAL_WAIT_NONE			= 17;

    public static final int BATTERY_LEVEL_0					= 0;
    public static final int BATTERY_LEVEL_1					= 1;
    public static final int BATTERY_LEVEL_2					= 2;
    public static final int BATTERY_LEVEL_3					= 3;
    public static final int BATTERY_LEVEL_4					= 4;
    public static final int BATTERY_LEVEL_5					= 5;
    public static final int BATTERY_LEVEL_6					= 6;

    public static final int TM_L100                         = 28;
    public static final int TM_L90LFC                       = 26;

    /**
     * Each listener stays null until its setter is called while a handle exists; finalize sets all
     * three back to null.
     */
    private LFCPrintCompleteListener mPrintCompleteListener;
    private LFCSendCompleteListener mSendCompleteListener;
    private LFCStatusChangeListener mStatusChangeListener;

	public LFCPrinter(int series, int lang, Context context) throws Epos2Exception
	{
		// The private no-argument constructor is empty, so all setup happens in the lines below.
		this();
		
		initializeOuputLogFunctions(context);

		ConnectionInfo.setStoragePath(context);

		outputLogCallFunction("LFCPrinter",
				series, lang, context);
			
		// A reflection failure is logged and printed but not rethrown, so handle creation still
		// runs afterwards.
		try {
			Class<?> initializerClass	= Class.forName("com.epson.epos2.NativeInitializer");
			Method initializeNativeEnv	= initializerClass.getDeclaredMethod("initializeNativeEnv", new Class[]{Context.class});
			
			initializeNativeEnv.setAccessible(true);
			initializeNativeEnv.invoke(initializerClass, new Object[]{context});
		}
		catch(Exception e) {
			outputException("LFCPrinter", e);
			e.printStackTrace();
		}

		mContext = context;
		
		// Throws Epos2Exception with the native status if handle creation fails, so no object is
		// returned to the caller.
		initializeLFCPrinterInstance(series, lang);

		outputLogReturnFunction("LFCPrinter", 0,
				series, lang, context);
	}
	
	private LFCPrinter()
	{
	}
	
	private void initializeLFCPrinterInstance(int printerSeries, int printerLang)
		throws Epos2Exception
	{
		// A one-element array serves as the out parameter through which native code hands back the
		// new handle.
		long[] handle = new long[1];
		
		int status = nativeEpos2CreateHandle(printerSeries, printerLang, handle);
		
		if (status != 0) {
			throw new Epos2Exception(status);
		}
		
		mPrinterHandle = handle[0];
		// Zeroing the array leaves mPrinterHandle as the only Java copy of the handle value.
		handle[0] = 0;
	}
	
    private void onLFCStatusChange(int eventType)
    {
    	outputLogCallFunction("onLFCStatusChange", eventType, this);
    	
    	// The event is logged as delivered only when a listener exists; the call and return are
    	// logged either way.
    	if( mStatusChangeListener != null ){
    		mStatusChangeListener.onLFCStatusChange(this,eventType);

            outputLogEvent("onLFCStatusChange",
                    "eventType->", eventType);
    	}
    	
    	outputLogReturnFunction("onLFCStatusChange", 0,
    			 eventType, this);
    }
    
    private void onPrintComplete(int eventType)
    {
    	outputLogCallFunction("onPrintComplete", eventType, this);
    	
    	if( mPrintCompleteListener != null ){
    		mPrintCompleteListener.onPrintComplete(this,eventType);

            outputLogEvent("onPrintComplete",
                    eventType);
    	}
    	
    	outputLogReturnFunction("onPrintComplete", 0,
    			 eventType, this);
    }
    
    private void onSendComplete(int eventType, int code, LFCPrinterStatusInfo statusInfo)
    {
    	// All status fields are read before the listener runs, and the event log uses those
    	// earlier values.
    	int printerStatusConnection	= statusInfo.getConnection();
    	int printerStatusOnline		= statusInfo.getOnline();
    	int lblCoverOpen			= statusInfo.getCoverOpen();
    	int lblPaper				= statusInfo.getPaper();
    	int lblPaperFeed			= statusInfo.getPaperFeed();
    	int lblPanelSwitch			= statusInfo.getPanelSwitch();
    	int lblWaitOnLine			= statusInfo.getOnline();
    	int recDrawer				= statusInfo.getDrawer();
    	int rtnErrStatus			= statusInfo.getErrorStatus();
    	int rtnAutoRecoverError		= statusInfo.getAutoRecoverError();
    	int recBuzzer				= statusInfo.getBuzzer();
    	int rtnAdapter				= statusInfo.getAdapter();
    	int rtnBatteryLevel			= statusInfo.getBatteryLevel();
    	int rtnRemovalWaiting		= statusInfo.getRemovalWaiting();

    	outputLogCallFunction("onSendComplete", eventType, code, statusInfo, this);
    	
    	if( mSendCompleteListener != null ){
    		mSendCompleteListener.onSendComplete(this,eventType,code,statusInfo);
    		
            outputLogEvent("onSendComplete",
                    "code->", code,
                    "connection->", printerStatusConnection,
                    "online->", printerStatusOnline,
                    "coverOpen->", lblCoverOpen,
                    "paper->", lblPaper,
                    "paperFeed->", lblPaperFeed,
                    "panelSwitch->", lblPanelSwitch,
                    "waitOnline->", lblWaitOnLine,
                    "drawer->", recDrawer,
                    "errorStatus->", rtnErrStatus,
                    "autoRecoverError->", rtnAutoRecoverError,
                    "buzzer->", recBuzzer,
                    "adapter->", rtnAdapter,
                    "batteryLevel->", rtnBatteryLevel,
                    "removalWaiting->", rtnRemovalWaiting
                    );
    	}
    	
    	outputLogReturnFunction("onSendComplete", 0,
                eventType, code, statusInfo, this);
    }
    
    /**
     * Like forcePulse, forceRecover, forceReset and setInterval, this always fails with status 15.
     */
    @Override
    public void beginTransaction()
		throws Epos2Exception
	{
		throw new Epos2Exception(15);
	}
    
    public void connect(String target, int timeout)
		throws Epos2Exception
	{
    	int status;
    	
    	outputLogCallFunction("connect", target, timeout);
    	
    	try {
	    	// A null target fails with status 1 before the handle is checked.
	    	if (target == null) {
	    		throw new Epos2Exception(1);
	    	}
			
			this.checkHandle();
			
			status = nativeEpos2Connect(mPrinterHandle, target, timeout, mContext);
			
			if (status != 0) {
				throw new Epos2Exception(status);
			}
			
			// After a successful connect, the inherited mInterval is passed to native code, and
			// the return value of that call is ignored.
			this.nativeEpos2SetInterval(mPrinterHandle, mInterval);
    	}
    	catch(Epos2Exception e)
    	{
    		// The failing status goes into the return log, and the same exception is rethrown to
    		// the caller.
    		outputException("connect", e);
    		outputLogReturnFunction("connect", e.getErrorStatus(),
    					target, timeout);
    		throw e;
    	}

    	outputLogReturnFunction("connect", 0,
				target, timeout);
	}
    
    public void disconnect()
		throws Epos2Exception
	{
    	int status;	
    	
    	outputLogCallFunction("disconnect");
    	
    	try {
    		this.checkHandle();
			
			status = nativeEpos2Disconnect(mPrinterHandle);
			
			if (status != 0) {
				throw new Epos2Exception(status);
			}
    	}
    	catch(Epos2Exception e)
    	{
    		outputException("disconnect", e);
    		outputLogReturnFunction("disconnect", e.getErrorStatus());
    		throw e;
    	}
    	
    	outputLogReturnFunction("disconnect", 0);
	}
    
    @Override
    public void endTransaction()
		throws Epos2Exception
	{
		throw new Epos2Exception(15);
	}
    
    @Override
    public void finalize()
    	throws Throwable
	{
    	outputLogCallFunction("finalize");

    	mStatusChangeListener	= null;
		mSendCompleteListener	= null;
		mPrintCompleteListener	= null;
		
		try {
			// Skipped when the handle is 0, as after an earlier finalize. Otherwise the handle is
			// disconnected, its command buffer cleared and the handle destroyed, in that order,
			// with every return code ignored.
			if (mPrinterHandle != 0) {
				nativeEpos2Disconnect(mPrinterHandle);
				nativeEpos2ClearCommandBuffer(mPrinterHandle);
				nativeEpos2DestroyHandle(mPrinterHandle);
				
				mPrinterHandle				= 0;
			}
		} finally {
			// super.finalize runs even if one of the native calls throws.
			super.finalize();
		}
		
		outputLogReturnFunction("finalize", 0);
	}
    
    @Override
    public void forcePulse(int drawer, int time, int interval)
		throws Epos2Exception
	{
		throw new Epos2Exception(15);
	}
    
    @Override
    public void forceRecover(int type)
		throws Epos2Exception
	{
		throw new Epos2Exception(15);
	}
    
    @Override
    public void forceReset(int type)
		throws Epos2Exception
	{
		throw new Epos2Exception(15);
	}
    
    @Override
    public int getInterval()
    {
    	return mInterval;
    }
    
    public String getAdmin()
    {
    	// Fixed empty result; no native call is made.
    	return "";
    }
   
    public String getLocation()
    {
    	return "";
    }
    
    public LogoKeyCode[] getLogoList()
    {
    	// Returns null rather than an empty array, so callers must check the result before
    	// iterating.
    	return null;
    }
    
    public LFCPrinterStatusInfo getStatus()
	{
		LFCPrinterStatusInfo printerStatusObj;

    	outputLogCallFunction("getStatus");
    	
		printerStatusObj = nativeEpos2GetStatus(mPrinterHandle);
		
		// A null status is logged with code 257 and still returned to the caller as null.
		if(printerStatusObj != null){
	    	outputLogReturnFunction("getStatus", 0,
	    			"connection->" + printerStatusObj.getConnection(),
	    			"online->" + printerStatusObj.getOnline(),
	    			"coverOpen->" + printerStatusObj.getCoverOpen(),
	    			"paper->" + printerStatusObj.getPaper(),
	    			"paperFeed->" + printerStatusObj.getPaperFeed(),
	    			"panelSwitch->" + printerStatusObj.getPanelSwitch(),
	    			"waitOnline->" + printerStatusObj.getOnline(),
	    			"drawer->" + printerStatusObj.getDrawer(),
	    			"errorStatus->" + printerStatusObj.getErrorStatus(),
	    			"autoRecoverError->" + printerStatusObj.getAutoRecoverError(),
	    			"buzzer->" + printerStatusObj.getBuzzer(),
	    			"adapter->" + printerStatusObj.getAdapter(),
	    			"batteryLevel->" + printerStatusObj.getBatteryLevel(),
	    			"removalWaiting->" + printerStatusObj.getRemovalWaiting());
		}else{
			outputLogReturnFunction("getStatus", 257);
		}

		return printerStatusObj;
	}
	
	
	public native int nativeEpos2Connect(long PrinterHandle, String Target,
			long TimeOut, Object Context);

	
	public native int nativeEpos2CreateHandle(int Series, int Lang,
			long[] pPrinter);
	
	public native int nativeEpos2DestroyHandle(long pPrinter);

	public native int nativeEpos2Disconnect(long pPrinter);

	public native String nativeEpos2GetAdmin(long pPrinter);

	public native String nativeEpos2GetLocation(long pPrinter);

	public native LFCPrinterStatusInfo nativeEpos2GetStatus(long pPrinter);

	public native int nativeEpos2SendLFCData(long pPrinter, long Delay,
			long DrainPulseOut);

    public void registerLogo(int keyCode1, int keyCode2, Bitmap bitmap,
			int x, int y, int width, int height, int color, int mode, int halftone, double brightness)
	{
    	// Accepts and ignores all arguments; no logo is stored.
    	return;
    }
        
    public void sendLFCData(int processingTime, int drainPulseOut)
		throws Epos2Exception
	{
		int status;
		
		outputLogCallFunction("sendLFCData", processingTime, drainPulseOut);
		
		try {
			this.checkHandle();
			
			// The int arguments widen to the long Delay and DrainPulseOut parameters of the native
			// call.
			status = nativeEpos2SendLFCData(mPrinterHandle, processingTime, drainPulseOut);
			
			if (status != 0) {
				throw new Epos2Exception(status);
			}
		}
		catch(Epos2Exception e)
		{
			outputException("sendLFCData", e);
			outputLogReturnFunction("sendLFCData", e.getErrorStatus(),
						processingTime, drainPulseOut);
			throw e;
		}
	}
    
    @Override
    public void setInterval(int interval)
		throws Epos2Exception
	{
		throw new Epos2Exception(15);
	}
   	
    public void setStatusChangeEventListener(LFCStatusChangeListener listener) 
	{
    	outputLogCallFunction("setStatusChangeEventListener", listener);
    	
		// Without a handle the listener is silently dropped, so listeners only take effect on a
		// fully constructed printer.
		if (mPrinterHandle == 0) {
			return;
		}
		
		mStatusChangeListener = listener;
	}
	
    public void setSendCompleteEventListener(LFCSendCompleteListener listener)
	{
    	outputLogCallFunction("setSendCompleteEventListener", listener);
    	
    	if (mPrinterHandle == 0) {
			return;
		}
		
		mSendCompleteListener = listener;
	}
    
    public void setPrintCompleteEventListener(LFCPrintCompleteListener listener)
	{
    	outputLogCallFunction("setPrintCompleteEventListener", listener);
    	
    	if (mPrinterHandle == 0) {
			return;
		}
		
		mPrintCompleteListener = listener;
	}
	
    public void unregisterAllLogo()
	{
    	return;
    }
    
    public void unregisterLogo(int keyCode1, int keyCode2)
	{
    	return;
    }
}
