/*
 * Stand-in for the Samsung S-Pen SDK's drawing surface (com.samsung.android.sdk.pen.engine, a device
 * SDK not served by any registry). A plain view that shows a SpenPageDoc scaled to fit, draws
 * strokes with the pen settings and erases strokes with the eraser settings, by finger or stylus,
 * according to the action set for that tool.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc.HistoryUpdateInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc.Stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain View drawn in onDraw here; the SDK's SpenSurfaceView is a SurfaceView and can also zoom
 * and pan the page, which this stub cannot.
 */
public class SpenSurfaceView extends View {

    /** Tool types, as MotionEvent's tool types: finger 1, stylus 2. */
    public static final int TOOL_FINGER = 1;
    /**
     * Private in this stub, so callers can only name the finger; the SDK makes TOOL_SPEN public,
     * alongside other tool types.
     */
    private static final int TOOL_SPEN = 2;

    private static final int ACTION_NONE = 0;
    public static final int ACTION_STROKE = 1;
    public static final int ACTION_ERASER = 2;

    private SpenPageDoc mPageDoc;
    private SpenSettingPenInfo mPenInfo = new SpenSettingPenInfo();
    private SpenSettingEraserInfo mEraserInfo = new SpenSettingEraserInfo();
    // Kept for the SDK's signature; this stand-in has no colour picker tool to call it.
    private SpenColorPickerListener mColorPickerListener;
    // The finger does nothing until given an action; the pen draws.
    private int mFingerAction = ACTION_NONE;
    private int mSpenAction = ACTION_STROKE;

    // The stroke being drawn, or the strokes being erased, during one touch.
    private Stroke mCurrentStroke;
    private List<Stroke> mErased;

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SpenSurfaceView(Context context) {
        super(context);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
        mPageDoc = pageDoc;
        if (isUpdate) {
            invalidate();
        }
    }

    /** Strokes read the info when they start, so later changes to it apply to the next stroke. */
    public void setPenSettingInfo(SpenSettingPenInfo info) {
        mPenInfo = info;
    }

    public void setEraserSettingInfo(SpenSettingEraserInfo info) {
        mEraserInfo = info;
    }

    public void setColorPickerListener(SpenColorPickerListener listener) {
        mColorPickerListener = listener;
    }

    public void setToolTypeAction(int toolType, int action) {
        if (toolType == TOOL_FINGER) {
            mFingerAction = action;
        } else if (toolType == TOOL_SPEN) {
            mSpenAction = action;
        }
    }

    public int getToolTypeAction(int toolType) {
        if (toolType == TOOL_FINGER) {
            return mFingerAction;
        } else if (toolType == TOOL_SPEN) {
            return mSpenAction;
        }
        return ACTION_NONE;
    }

    /** Redraws after the page changed outside the view. */
    public void update() {
        invalidate();
    }

    public void updateUndo(HistoryUpdateInfo[] userData) {
        invalidate();
    }

    public void updateRedo(HistoryUpdateInfo[] userData) {
        invalidate();
    }

    /**
     * A new bitmap of the page (background colour, background image, strokes) at ratio times the
     * page size; the caller owns and recycles it.
     */
    public Bitmap capturePage(float ratio) {
        int width = Math.max(1, Math.round(getPageWidth() * ratio));
        int height = Math.max(1, Math.round(getPageHeight() * ratio));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(ratio, ratio);
        drawPage(canvas);
        return bitmap;
    }

    public void close() {
        mPageDoc = null;
        mColorPickerListener = null;
        mCurrentStroke = null;
        mErased = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float ratio = getRatio();
        if (mPageDoc == null || ratio <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(getOffsetX(ratio), getOffsetY(ratio));
        canvas.scale(ratio, ratio);
        drawPage(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int toolType = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? TOOL_SPEN : TOOL_FINGER;
        int action = getToolTypeAction(toolType);
        float ratio = getRatio();
        if (mPageDoc == null || ratio <= 0 || (action != ACTION_STROKE && action != ACTION_ERASER)) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (action == ACTION_STROKE) {
                mCurrentStroke = new Stroke(mPenInfo.color, mPenInfo.size);
                mErased = null;
            } else {
                mCurrentStroke = null;
                mErased = new ArrayList<Stroke>();
            }
            touchAt(event.getX(), event.getY(), ratio);
            break;
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < event.getHistorySize(); i++) {
                touchAt(event.getHistoricalX(i), event.getHistoricalY(i), ratio);
            }
            touchAt(event.getX(), event.getY(), ratio);
            break;
        case MotionEvent.ACTION_UP:
            touchAt(event.getX(), event.getY(), ratio);
            // One touch makes one history step.
            if (mCurrentStroke != null) {
                mPageDoc.appendObject(mCurrentStroke);
            } else if (mErased != null) {
                mPageDoc.removeObjects(mErased);
            }
            mCurrentStroke = null;
            mErased = null;
            break;
        case MotionEvent.ACTION_CANCEL:
            mCurrentStroke = null;
            mErased = null;
            break;
        default:
            break;
        }
        invalidate();
        return true;
    }

    /** Adds a point to the stroke being drawn, or marks the strokes under the eraser. */
    private void touchAt(float x, float y, float ratio) {
        float pageX = (x - getOffsetX(ratio)) / ratio;
        float pageY = (y - getOffsetY(ratio)) / ratio;
        if (mCurrentStroke != null) {
            mCurrentStroke.addPoint(pageX, pageY);
        } else if (mErased != null) {
            for (Stroke stroke : mPageDoc.getObjectList()) {
                if (!mErased.contains(stroke) && stroke.isTouched(pageX, pageY, mEraserInfo.size / 2)) {
                    mErased.add(stroke);
                }
            }
        }
    }

    /** Draws the page in page coordinates, leaving out the strokes being erased. */
    private void drawPage(Canvas canvas) {
        if (mPageDoc == null) {
            return;
        }
        int width = getPageWidth();
        int height = getPageHeight();
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        mStrokePaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setColor(mPageDoc.getBackgroundColor());
        canvas.drawRect(0, 0, width, height, mStrokePaint);
        Bitmap background = mPageDoc.getBackgroundImage();
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), mBackgroundPaint);
        }
        for (Stroke stroke : mPageDoc.getObjectList()) {
            if (mErased == null || !mErased.contains(stroke)) {
                stroke.draw(canvas, mStrokePaint);
            }
        }
        if (mCurrentStroke != null) {
            mCurrentStroke.draw(canvas, mStrokePaint);
        }
        canvas.restore();
    }

    /** The page's width, or the view's when the page has none. */
    private int getPageWidth() {
        int width = mPageDoc != null ? mPageDoc.getWidth() : 0;
        return Math.max(1, width > 0 ? width : getWidth());
    }

    private int getPageHeight() {
        int height = mPageDoc != null ? mPageDoc.getHeight() : 0;
        return Math.max(1, height > 0 ? height : getHeight());
    }

    /** Scale that fits the whole page in the view. */
    private float getRatio() {
        return Math.min(getWidth() / (float) getPageWidth(), getHeight() / (float) getPageHeight());
    }

    private float getOffsetX(float ratio) {
        return (getWidth() - getPageWidth() * ratio) / 2;
    }

    private float getOffsetY(float ratio) {
        return (getHeight() - getPageHeight() * ratio) / 2;
    }
}
