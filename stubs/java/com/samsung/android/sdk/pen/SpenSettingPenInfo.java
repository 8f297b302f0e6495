/*
 * Stand-in for the Samsung S-Pen SDK's pen settings (com.samsung.android.sdk.pen, a device SDK not
 * served by any registry): colour and width of the strokes SpenSurfaceView draws.
 */
package com.samsung.android.sdk.pen;

import android.graphics.Color;

public class SpenSettingPenInfo {

    /** ARGB colour of new strokes. */
    public int color = Color.BLACK;

    /** Width of new strokes, in page pixels. */
    public float size = 10;
}
