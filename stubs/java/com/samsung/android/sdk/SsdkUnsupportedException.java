/*
 * Stand-in for the Samsung mobile SDK's "not supported" exception (com.samsung.android.sdk, a device
 * SDK not served by any registry). This stand-in is a device without an S-Pen: Spen.initialize
 * always throws it with VENDOR_NOT_SUPPORTED. The other types are there for SPenUtils, which sorts
 * the failure by type.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int VENDOR_NOT_SUPPORTED = 0;
    public static final int DEVICE_NOT_SUPPORTED = 1;
    public static final int LIBRARY_NOT_INSTALLED = 2;
    public static final int LIBRARY_UPDATE_IS_REQUIRED = 3;
    public static final int LIBRARY_UPDATE_IS_RECOMMENDED = 4;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    /** One of the type constants above. */
    public int getType() {
        return mType;
    }
}
