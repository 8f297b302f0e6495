/*
 * Stand-in for the Samsung S-Pen SDK's colour picker callback (com.samsung.android.sdk.pen.engine,
 * a device SDK not served by any registry). The stand-in SpenSurfaceView has no colour picker tool,
 * so it never calls it.
 */
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener {

    void onChanged(int color, int x, int y);
}
