/*
 * Stand-in for the Samsung S-Pen SDK's pen settings panel (com.samsung.android.sdk.pen.settingui,
 * a device SDK not served by any registry). A plain panel: a row of colours and a width slider,
 * which change the pen info and hand it to the canvas.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingPenLayout extends LinearLayout {

    private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.BLUE, Color.RED,
            Color.GREEN, Color.YELLOW, Color.MAGENTA };
    private static final int MAX_SIZE = 60;

    private SpenSettingPenInfo mInfo = new SpenSettingPenInfo();
    private SpenSurfaceView mCanvasView;
    private final SeekBar mSizeBar;

    /**
     * The custom image path and the canvas's layout are not used: the panel has plain controls and
     * goes wherever its parent puts it (full width, its own height).
     */
    public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout relativeLayout) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xF0FFFFFF);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touches on the panel do not reach the canvas below.
        setClickable(true);

        LinearLayout colorRow = new LinearLayout(context);
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInfo.color = color;
                    applyInfo();
                }
            });
            LayoutParams lp = new LayoutParams(0, dp(32), 1);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            colorRow.addView(swatch, lp);
        }
        addView(colorRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSizeBar = new SeekBar(context);
        mSizeBar.setMax(MAX_SIZE - 1);
        mSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mInfo.size = progress + 1;
                    applyInfo();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(mSizeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCanvasView(SpenSurfaceView canvasView) {
        mCanvasView = canvasView;
    }

    /** Shows the info and hands it to the canvas. */
    public void setInfo(SpenSettingPenInfo info) {
        mInfo = info;
        mSizeBar.setProgress(Math.round(info.size) - 1);
        applyInfo();
    }

    public SpenSettingPenInfo getInfo() {
        return mInfo;
    }

    /** The stand-in has one layout, the whole panel, for every view mode. */
    public void setViewMode(int viewMode) {
    }

    public void close() {
        mCanvasView = null;
    }

    private void applyInfo() {
        if (mCanvasView != null) {
            mCanvasView.setPenSettingInfo(mInfo);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
