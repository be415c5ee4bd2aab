/*
 * Gives one shared object through which native methods named Add... and PopAll are called. The
 * commonlib library is loaded at class initialization, before any of them can run.
 */
package com.bixolon.commonlib.emul;

public class SLCSEmul {
    static {
        System.loadLibrary("commonlib");
    }

    public static volatile SLCSEmul instance = null ;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads from each creating one.
     */
    public static SLCSEmul getInstance() {
        if(instance == null) {
            synchronized (SLCSEmul.class) {
                if(instance == null) {
                    instance = new SLCSEmul() ;
                }
            }
        }

        return instance;
    }

    public native long AddSetMargin(int left, int right) ;
    public native long AddSetPaperWidth(int paperWidth) ;
    public native long AddPrints(int print, int lineSpacing) ;
    public native long AddGetInformation(int infoCode) ;
    public native byte[] PopAll() ;
    public native long AddSetPaperLength(int paperLength, int paperOffset, int direction, int cwSpace) ;
    public native long AddDeviceFont(int code, int width, byte italic, int direction, int bold, String pFontName, int nNameSize, byte level1, byte level2, byte level3, String pBuffer, int nBufferSize) ;

}
