/*
 * Stand-in for the Samsung S-Pen SDK's eraser settings (com.samsung.android.sdk.pen, a device SDK
 * not served by any registry).
 */
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo {

    /** Width of the eraser, in page pixels: strokes it passes over are removed. */
    public float size = 30;
}
