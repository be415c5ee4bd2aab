/*
 * Byte and string helpers; all but toUnsigned are native code in commonlib, which is loaded when
 * the class first initializes.
 */
package com.bixolon.commonlib.common;

public class BXLHelper {

    static {
        System.loadLibrary("commonlib");
    }

    public static native byte[] HexStr2Hex(String strHex);
    public static native int ToInt(String strIn);
    public static native byte[] Copy(byte[] bSrc, int nDestLen);
    public static native byte[] Copy(byte[] bSrc, int nSrcLen, int nOffset, int nLength);


    /**
     * Maps a signed byte to 0..255, so -1 gives 255 and 127 stays 127.
     */
    public static int toUnsigned(byte u) {
        return u < 0 ? u + 256 : u ;
    }
}
