/*
 * Stand-in for the Samsung S-Pen SDK's eraser settings panel (com.samsung.android.sdk.pen.settingui,
 * a device SDK not served by any registry). A plain panel: a width slider, which changes the eraser
 * info and hands it to the canvas, and a "clear all" button, which calls the listener.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingEraserLayout extends LinearLayout {

    public interface EventListener {
        void onClearAll();
    }

    private static final int MAX_SIZE = 100;

    private SpenSettingEraserInfo mInfo = new SpenSettingEraserInfo();
    private SpenSurfaceView mCanvasView;
    private EventListener mEventListener;
    private final SeekBar mSizeBar;

    /**
     * The custom image path and the canvas's layout are not used: the panel has plain controls and
     * goes wherever its parent puts it (full width, its own height).
     */
    public SpenSettingEraserLayout(Context context, String customImagePath, RelativeLayout relativeLayout) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xF0FFFFFF);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touches on the panel do not reach the canvas below.
        setClickable(true);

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

        Button clearAll = new Button(context);
        clearAll.setText("全部清除");
        clearAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onClearAll();
                }
            }
        });
        addView(clearAll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCanvasView(SpenSurfaceView canvasView) {
        mCanvasView = canvasView;
    }

    /** Shows the info and hands it to the canvas. */
    public void setInfo(SpenSettingEraserInfo info) {
        mInfo = info;
        mSizeBar.setProgress(Math.round(info.size) - 1);
        applyInfo();
    }

    public void setEraserListener(EventListener listener) {
        mEventListener = listener;
    }

    /** The stand-in has one layout, the whole panel, for every view mode. */
    public void setViewMode(int viewMode) {
    }

    public void close() {
        mCanvasView = null;
        mEventListener = null;
    }

    private void applyInfo() {
        if (mCanvasView != null) {
            mCanvasView.setEraserSettingInfo(mInfo);
        }
    }
}
