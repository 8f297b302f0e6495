/*
 * Stand-in for the Samsung S-Pen SDK's entry class (com.samsung.android.sdk.pen, a device SDK not
 * served by any registry). It stands for a device without an S-Pen: initialize() always fails.
 */
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {

    /** Feature type: the device has a pen. */
    public static final int DEVICE_PEN = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("This device is not an S-Pen device",
                SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
    }

    /**
     * Always false in this stub, for every type; the S-Pen SDK reports true for DEVICE_PEN on
     * devices that have a pen.
     */
    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
