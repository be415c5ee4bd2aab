/*
 * Wraps a native TCP socket that is addressed by a slot index into a 64-entry table shared by all
 * instances. The constructor claims a free slot and creates the native socket for it. A successful
 * connect caches the descriptor and both endpoints, disconnect resets the cache, and destroy
 * deletes the native socket and frees the slot. isOpen needs a slot and a descriptor that are both
 * other than -1. When it is false, send returns 0, isBroken returns true and available returns 0
 * without calling native code.
 */
package com.bixolon.commonlib.network;

import com.bixolon.commonlib.log.LogService;

public class XTcpSocket {
    static {
        System.loadLibrary("commonlib");
    }

    public final String logTag = "XTcpSocket" ;
    /**
     * Shared by every instance; entry i is true while some object holds slot i.
     */
    public static final boolean inUse[] = new boolean[64] ;

    /**
     * -1 means no slot. It stays -1 after construction if all 64 slots were already taken.
     */
    public int slot = -1 ;
    public int fileDescriptor ;
    public String localIp ;
    public int localPort ;
    public String remoteAddress ;
    public int remotePort ;

    private native boolean CreateTcpSocket(int idx) ;
    private native void DeleteTcpSocket(int idx) ;

    private native boolean Connect(int idx, String remoteIp, int remotePort, boolean keepAlive, int timeout) ;
    private native void Disconnect(int idx, boolean result) ;
    private native byte[] Receive(int idx, int timeout, int size) ;

    private native int Send(int idx, byte[] data, int size) ;
    private native int GetSocketFd(int idx) ;

    private native String GetLocalIp(int idx) ;
    private native int GetLocalPort(int idx) ;
    private native String GetRemoteAddress(int idx) ;
    private native int GetRemotePort(int idx) ;

    private native boolean IsSocketBroken(int idx) ;
    private native int GetAvailable(int idx) ;

    /**
     * resetInfo sets fileDescriptor to -1, so a new object reports closed until connect succeeds.
     */
    public XTcpSocket() { create() ; resetInfo() ; }
    public void destroy() {
        if(slot != -1) {
            DeleteTcpSocket(slot);
            releaseSlot() ;
        }
    }

    public boolean connect(String remoteIp, int remotePort, boolean keepAlive, int timeout) {
        // Cached info is refreshed only when Connect succeeds; a failed Connect leaves the fields
        // as they were. The result comes from isOpen, so it is true only if GetSocketFd returned a
        // descriptor other than -1.
        if(Connect(slot, remoteIp, remotePort, keepAlive, timeout)) {
            refreshInfo() ;
            LogService.LogD(2,
                    logTag,
                    "Socket FileDescriptor : " + fileDescriptor);
        }
        return isOpen() ;
    }
    public void disconnect(boolean secure) {
        if(isOpen()) {
            Disconnect(slot, secure);
            resetInfo() ;
        }
    }

    public byte[] receive( int timeout , int size ) {
        return Receive(slot, timeout, size) ;
    }
    public int send(byte[] data) {
        if(isOpen()) {
            return Send(slot, data, data.length) ;
        }

        return 0 ;
    }

    public boolean isBroken() {
        if(isOpen()) {
            return IsSocketBroken(slot) ;
        }

        return true ;
    }
    public int available() {
        if(isOpen()) {
            return GetAvailable(slot);
        }

        return 0 ;
    }

    public boolean isOpen() {
        return (slot != -1 && fileDescriptor != -1) ;
    }

    public final void create() {
        if(slot == -1) {
            // Takes the first free slot. If all 64 are taken, slot stays -1 and no native socket
            // is created. The table is locked so two threads can't claim one slot.
            synchronized (inUse) {
                for(int i = 0; i < inUse.length; i++) {
                    if(!inUse[i]) {
                        slot = i ;
                        inUse[i] = true ;
                        CreateTcpSocket(slot) ;

                        break ;
                    }
                }
            }
        }
    }

    /**
     * Clears the table entry. destroy calls this after DeleteTcpSocket, so the slot cannot be
     * reused while its native socket still exists.
     */
    public final void releaseSlot() {
        if(slot != -1) {
            inUse[slot] = false ;
            slot = -1 ;
        }
    }

    public final void refreshInfo() {
        fileDescriptor = GetSocketFd(slot) ;

        localIp = GetLocalIp(slot) ;
        localPort = GetLocalPort(slot) ;

        remoteAddress = GetRemoteAddress(slot) ;
        remotePort = GetRemotePort(slot) ;
    }

    public final void resetInfo() {
        fileDescriptor = -1 ;

        localIp = "" ;
        localPort = -1 ;
        remoteAddress = "" ;
        remotePort = -1 ;
    }
}
