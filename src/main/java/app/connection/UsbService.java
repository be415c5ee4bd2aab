/*
 * Opens a bulk USB link to one attached device through Android's UsbManager and moves bytes over
 * it. connect2 runs ConnectTask on the base class executor to find a device with one of two vendor
 * ids and a matching interface, claim it and pick its bulk endpoints. Only when both endpoints are
 * found does it mark the state connected and start IoThread, which polls the IN endpoint and hands
 * data to storeReceived. write2 pushes outgoing data through the same thread object's write. The
 * connection, interface and endpoints are shared fields that reset closes and clears on failure or
 * disconnect.
 */
package app.connection;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Process;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.log.LogService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class UsbService extends ConnectionBase {

    /**
     * Devices with either of these two vendor ids are examined; findInterface skips all others.
     */
    public final int vendorId = 5380;
    public final int altVendorId = 3471;
    /**
     * An interface is used only when all three of class, subclass and protocol match.
     */
    public final int interfaceClass = 7;
    public final int interfaceSubclass = 1;
    public final int interfaceProtocol = 2;

    /**
     * Created on each successful connect; reset interrupts and clears it, and write2 returns 1006
     * while it is null.
     */
    public IoThread ioThread;
    public UsbManager usbManager = null;
    /**
     * Set only by ConnectTask and read by IoThread; reset releases, closes and nulls it.
     */
    public UsbDeviceConnection connection = null;
    public UsbInterface usbInterface = null;
    public UsbEndpoint outEndpoint = null;
    public UsbEndpoint inEndpoint = null;

    /**
     * Reused across connects; setAddress replaces its target before each submit.
     */
    public ConnectTask connectTask;

    /**
     * Constructor
     */
    public UsbService(Context context) {
        super(context);
        connectTask = new ConnectTask();
        reset();
    }

    @Override
    public int connect2(String serialNo, int portNo, int timeout, boolean secure) {
        // The whole connect runs under the service lock, so it cannot interleave with write2 or
        // the locked part of disconnect.
        synchronized (this) {
            LogService.LogI( 2, "USBService", ""
                    + "++ connect(address : " + serialNo
                    + ", port : " + portNo
                    + ", timeout : " + timeout
                    + ", secure : " + secure
                    + ") ++");

            // reset, which the constructor calls, fetches the manager, so it stays null only when
            // that lookup gave nothing or threw.
            if ( this.usbManager == null ) {
                LogService.LogE( 2, "USBService", "USB is not available" );
                return 202;
            }

            if ( getState() == 2 ) {
                LogService.LogE( 2, "USBService", "Device already opened");
                return 1;
            }

            resetKeepingHandlers();

            connectTask.setAddress( serialNo );
            Boolean result = false;
            try {
                setState(1);

                // A positive timeout bounds the wait in milliseconds; on expiry get throws
                // TimeoutException, which is logged below, result stays false and the connect
                // fails. Zero or a negative timeout waits without limit.
                if(timeout > 0) {
                    result = executor.submit(connectTask).get(timeout, TimeUnit.MILLISECONDS);
                } else {
                    result = executor.submit(connectTask).get();
                }
            }
            catch (Exception e) {
                LogService.LogE( 2, "USBService", "Connection fail : " + e);
            } finally {
                shutdownExecutor();
                // The endpoints are checked as well, since call can return true without setting
                // them, for example when no device matches. Any failure goes through reset, which
                // closes whatever the task opened.
                if (!result || this.outEndpoint == null || this.inEndpoint == null) {
                    reset();
                    return 1000;
                }
            }

            this.connectionLost = false;
            setState(2);
            // The event is posted only after state 2 is set, with connectionLost false.
            this.postEvent(1000, this.connectionLost);

            // The reader starts after state 2 is set, because its loop returns at once in any
            // other state.
            ioThread = new IoThread();
            ioThread.start ();

            // Send a single zero byte once the connection is up
            write2( new byte[]{0x00} );
        }
        return 0;
    }

    @Override
    public int disconnect() {
        // This unlocked check lets calls on an unconnected service return without waiting for the
        // lock.
        if(getState() != 2) {
            LogService.LogE( 1, "USBService", "Device not connected" );
            return 1006;
        }

        synchronized (this) {
            // Checked again under the lock, since another thread may have disconnected meanwhile.
            if(getState() != 2) {
                return 1006;
            }
            LogService.LogD(2, "USBService", "Disconnect to " + address);
            // State goes to 0 before reset, so IoThread, which checks for state 2 each pass and in
            // its handler, stops instead of reporting another loss.
            setState(0);

            this.postEvent(1001, this.connectionLost);

            reset();
            return 0;
        }
    }

    /**
     * Runs on the executor thread and writes its findings straight into the outer fields
     * connection, usbInterface and the endpoints, which connect2 reads after get returns.
     */
    public class ConnectTask implements Callable<Boolean> {
        public String address;

        public ConnectTask() {
        }

        public void setAddress(String addr) {
            LogService.LogI( 3, "USBService", "++ setAddress( " + addr + " )++");
            this.address = addr;
        }

        /**
         * Returns the first interface in index order whose class, subclass and protocol all match,
         * or null when the vendor id is neither accepted value or nothing matches.
         */
        public final UsbInterface findInterface( UsbDevice usbDevice ) {

            if(usbDevice.getVendorId() == vendorId || usbDevice.getVendorId() == altVendorId ) {
                UsbInterface intf;
                int interfaceCount = usbDevice.getInterfaceCount();
                for (int i = 0; i < interfaceCount; i++) {
                    intf = usbDevice.getInterface(i);
                    if (intf.getInterfaceClass() == interfaceClass && intf.getInterfaceSubclass() == interfaceSubclass
                            && intf.getInterfaceProtocol() == interfaceProtocol )
                    {
                        return intf;
                    }
                }
            }
            return null;
        }

        @Override
        public Boolean call() {
            try {
                // Stays -1 unless the address has four characters; -1 cannot equal a real 16-bit
                // product id, so product id matching is then off.
                int productId = -1;

                /* A four-character address is read as a hexadecimal product id */
                if(this.address != null && this.address.length() == 4) {
                    byte[] productIdBytes = BXLHelper.HexStr2Hex(address);
                    // The first byte becomes the high half and the second the low half: bytes 0x12
                    // and 0x34 give (0x12 << 8) | 0x34 = 0x1234, or 4660.
                    productId = (BXLHelper.toUnsigned(productIdBytes[0]) << 8) | BXLHelper.toUnsigned(productIdBytes[1]);
                }

                if(this.address != null) {
                    for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                        LogService.LogI(3, "USBService", "-> device.getDeviceName() : " + usbDevice.getDeviceName());
                        // Only this branch matches on device name or product id. The null-address
                        // branch takes any device with a matching vendor and interface.
                        if (usbDevice.getDeviceName().equals(address) || usbDevice.getProductId() == productId) {
                            // If the matched device has no usable interface, the search stops
                            // instead of trying other devices.
                            usbInterface = this.findInterface(usbDevice);
                            if (usbInterface == null) {
                                break;
                            }

                            // Skips a device whose name matched a four-character address but whose
                            // product id differs.
                            if(productId != -1 && productId != usbDevice.getProductId() ) {
                                continue;
                            }

                            // A device without permission ends the search with false; permission
                            // is not requested here.
                            if (!usbManager.hasPermission(usbDevice)) {
                                LogService.LogE(3, "USBService", "Has not given permission to UsbDevice : " + usbDevice.getProductId());
                                return false;
                            }

                            connection = usbManager.openDevice(usbDevice);
                            if (connection == null) {
                                LogService.LogE(1, "USBService", "USB open failed");
                                return false;
                            }

                            // Passing true forces the claim, detaching a kernel driver bound to
                            // the interface, as claimInterface defines.
                            if (!connection.claimInterface(usbInterface, true)) {
                                LogService.LogE(1, "USBService", "USB claim interface failed");
                                return false;
                            }

                            // The outer address becomes the product id as four upper-case hex
                            // digits, so 4660 gives PID_1234; IoThread matches product ids against
                            // this string.
                            UsbService.this.address = String.format("PID_%04X", usbDevice.getProductId());

                            // When an interface has several bulk endpoints in one direction, the
                            // last in index order is kept.
                            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                                UsbEndpoint ep = usbInterface.getEndpoint(i);
                                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        outEndpoint = ep;
                                    } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                        inEndpoint = ep;
                                    }
                                }
                            }

                            if (outEndpoint == null || inEndpoint == null) {
                                return false;
                            }
                            return true;
                        }
                    }
                } else {
                    // With no address, the first device that passes findInterface is used; one
                    // without permission ends the search rather than being skipped.
                    for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                        usbInterface = this.findInterface(usbDevice);
                        if (usbInterface == null) {
                            continue;
                        }

                        if(productId != -1 && productId != usbDevice.getProductId() ) {
                            continue;
                        }

                        if (!usbManager.hasPermission(usbDevice)) {
                            LogService.LogE(3, "USBService", "Has not given permission to UsbDevice : " + usbDevice.getProductId());
                            return false;
                        }

                        connection = usbManager.openDevice(usbDevice);
                        if (connection == null) {
                            LogService.LogE(1, "USBService", "USB open failed");
                            return false;
                        }

                        if (!connection.claimInterface(usbInterface, true)) {
                            LogService.LogE(1, "USBService", "USB claim interface failed");
                            return false;
                        }

                        UsbService.this.address = String.format("PID_%04X", usbDevice.getProductId());

                        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                            UsbEndpoint ep = usbInterface.getEndpoint(i);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    outEndpoint = ep;
                                } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                    inEndpoint = ep;
                                }
                            }
                        }

                        if (outEndpoint == null || inEndpoint == null) {
                            return false;
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Reached when no device matched; connect2 then fails on the null endpoints.
            return true;
        }
    }

    /**
     * Holds the receive loop and the chunked write; a new instance is made on each connect.
     */
    public class IoThread extends Thread {

        public IoThread() {
        }

        @Override
        public void run() {
            // One 2048-byte buffer is reused for every read.
            byte[] readBuff = new byte[2048];

            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while ( !Thread.currentThread().isInterrupted() ) {
                try {
                    if( inEndpoint == null || UsbService.this.getState() != 2) return;

                    // A timeout of 0 makes bulkTransfer wait without limit, so the thread blocks
                    // here until data arrives or the transfer fails.
                    int readLen = connection.bulkTransfer(inEndpoint, readBuff, readBuff.length, 0);
                    if ( readLen < 0) {
                        LogService.LogE(2, "USBService", "Fail to read from USB end point");
                        // A null serial after a failed read is taken as the device being gone,
                        // which disconnects whatever the product id.
                        if(connection != null && connection.getSerial() == null) {
                            LogService.LogE(2, "USBService", "USB connection loss getSerial() failed");
                            connectionLost = true;
                            disconnect();
                            return;
                        }

                        /* A failed read does not drop the connection for these product ids */
                        if(address.contains("0005")
                                || address.contains("008E")
                                || address.contains("008F")
                                || address.contains("0096")
                                ) {
                            // no process
                        } else {
                            connectionLost = true;
                            disconnect();
                            return;
                        }
                    } else if ( readLen > 0 ) {
                        // Only the first readLen bytes are copied out, so the copy stays valid
                        // after the buffer is reused.
                        final byte[] received = BXLHelper.Copy( readBuff, readBuff.length, 0, readLen );
                        if( received != null && received.length > 0 ) {

                            storeReceived( received );

                            LogService.DumpRx("[" + address + "->HOST]", received, received.length);
                            wipe(readBuff);
                        }
                    }
                    // Pauses 100 ms between reads; an interrupt during the pause throws
                    // InterruptedException and ends the loop.
                    Thread.sleep(100);

                } catch (Exception e) {
                    LogService.LogE(2, "USBService", "ReadThread Exception : " + e);
                    // Interruption, or a failure after the state has changed, just ends the reader.
                    // A failure while still connected marks the connection lost and disconnects.
                    if (e instanceof InterruptedException || UsbService.this.getState() != 2) {
                        break;
                    } else {
                        connectionLost = true;
                        disconnect();
                        break;
                    }
                }
            }
        }

        /**
         * Runs on the caller's thread, reached through write2 while it holds the service lock.
         * Returns 0 once all bytes are sent, 50 after a failed transfer or exception, and 4 when
         * the state leaves 2 midway.
         */
        public int write( final byte[] writedata ) {

            try {
                int index = 0;
                int len = 0;
                while( true ) {
                    // Sends at most maxPacketSize bytes per transfer: with 100 bytes and a size of
                    // 64, the first pass sends 64 from index 0 and the second sends 36 from index
                    // 64, ending at 100.
                    len = writedata.length - index <= maxPacketSize ? writedata.length - index : maxPacketSize;

                    // Each chunk waits up to 3000 ms; a negative result means the transfer failed.
                    int lenSend = connection.bulkTransfer(outEndpoint, writedata, index, len, 3000);
                    if (lenSend > 0) {
                        index += len;
                        if (index >= writedata.length){
                            LogService.DumpTx("[HOST->" + address + "]", writedata, writedata.length);
                            return 0;
                        } else {
                            // delayTime is slept only between chunks, not after the last one.
                            Thread.sleep(delayTime);
                        }
                    }
                    if (lenSend < 0) {
                        LogService.LogE(2, "USBService", "Write fail : -1");
                        connectionLost = true;
                        // disconnect locks the service, which write2 already holds; Java monitors
                        // are reentrant, so this does not block.
                        disconnect();
                        return 50;
                    }
                    // A lenSend of 0 neither advances nor fails, so the same chunk is tried again
                    // while the state stays 2.
                    if(UsbService.this.getState() != 2) {
                        LogService.LogE(2, "USBService", "Device connection loss");
                        return 4;
                    }
                }

            } catch(Exception e) {
                LogService.LogE(2, "USBService", "Write fail : " + e);
                connectionLost = true;
                disconnect();
                return 50;
            }
        }
    }

    /**
     * Called from the constructor, on failed connects and from disconnect, so it has to cope with
     * any mix of set and null fields. The interface is released before the connection closes, and
     * the finally block clears every field and calls the base reset even when a step throws.
     */
    @Override
    public void reset() {
        LogService.LogI(2, "USBService", "++ initializeResource() ++");
        try {
            if(usbManager == null) {
                usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            }

            // The reader is interrupted without waiting for it to finish.
            if(ioThread != null && ioThread.isAlive()) {
                ioThread.interrupt();
                ioThread = null;
            }

            if (connection != null && usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection = null;
            usbInterface = null;
            outEndpoint = null;
            inEndpoint = null;
            ioThread = null;
            super.reset();
        }
    }

    /**
     * Checks run in order under the lock: state not 2 or no reader gives 1006, null or empty data
     * gives 1004, and otherwise IoThread.write's result is returned. Holding the lock keeps the
     * locked part of disconnect from closing the connection mid-write.
     */
    @Override
    public int write2(byte[] data) {
        synchronized (this) {
            if(getState() != 2 ) {
                return 1006;
            }

            if(ioThread == null) {
                return 1006;
            }

            if( data == null || data.length == 0) {
                return 1004;
            }

            return ioThread.write( data );
        }
    }
}
