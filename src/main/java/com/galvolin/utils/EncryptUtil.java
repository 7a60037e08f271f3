/*
 * Exposes string encryption and byte output from the native library, loaded once when the class is
 * first initialized.
 */
package com.galvolin.utils;

import com.milevio.utils.NotProguard;

public class EncryptUtil implements NotProguard{
    static {
        // If the library cannot be loaded, class initialization fails.
        System.loadLibrary("gavesec");
    }

    public static String encryptString(String str) {
        return nativeEncrypt(str);
    }

    private native static String nativeEncrypt(String str);

    public native static byte[] nativeAES(String str);
}
