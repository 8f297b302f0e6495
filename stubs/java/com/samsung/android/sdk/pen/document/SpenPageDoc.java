/*
 * Stand-in for the Samsung S-Pen SDK's page (com.samsung.android.sdk.pen.document, a device SDK not
 * served by any registry): background colour and image, the strokes drawn on it, and an undo/redo
 * history reported to a HistoryListener.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SpenPageDoc {

    public interface HistoryListener {
        void onCommit(SpenPageDoc page);

        void onUndoable(SpenPageDoc page, boolean undoable);

        void onRedoable(SpenPageDoc page, boolean redoable);
    }

    /**
     * One step of the history: the page's strokes before and after it.
     */
    public static class HistoryUpdateInfo {
        final List<Stroke> before;
        final List<Stroke> after;

        HistoryUpdateInfo(List<Stroke> before, List<Stroke> after) {
            this.before = before;
            this.after = after;
        }
    }

    /**
     * A stroke in page coordinates, with the colour and width it was drawn with.
     */
    public static class Stroke {
        /**
         * The S-Pen SDK stores strokes as SpenObjectStroke objects; this stub's own Stroke class
         * keeps only colour, width and points.
         */
        private final int mColor;
        private final float mSize;
        private final Path mPath = new Path();
        private float[] mPoints = new float[64];
        private int mCount;

        public Stroke(int color, float size) {
            mColor = color;
            mSize = size;
        }

        public void addPoint(float x, float y) {
            if (mCount == mPoints.length) {
                float[] points = new float[mCount * 2];
                System.arraycopy(mPoints, 0, points, 0, mCount);
                mPoints = points;
            }
            if (mCount == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
            mPoints[mCount++] = x;
            mPoints[mCount++] = y;
        }

        public void draw(Canvas canvas, Paint paint) {
            if (mCount == 0) {
                return;
            }
            paint.setColor(mColor);
            if (mCount == 2) {
                // A tap leaves a dot.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(mPoints[0], mPoints[1], mSize / 2, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mSize);
                canvas.drawPath(mPath, paint);
            }
        }

        /**
         * True when a circle of the given radius around (x, y) touches the stroke.
         */
        public boolean isTouched(float x, float y, float radius) {
            float r = radius + mSize / 2;
            if (mCount == 2) {
                return isNear(x, y, mPoints[0], mPoints[1], mPoints[0], mPoints[1], r);
            }
            for (int i = 0; i + 3 < mCount; i += 2) {
                if (isNear(x, y, mPoints[i], mPoints[i + 1], mPoints[i + 2], mPoints[i + 3], r)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isNear(float x, float y, float x1, float y1, float x2, float y2, float r) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float len2 = dx * dx + dy * dy;
            float t = len2 == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / len2;
            t = Math.max(0, Math.min(1, t));
            float px = x1 + t * dx - x;
            float py = y1 + t * dy - y;
            return px * px + py * py <= r * r;
        }
    }

    private final int mWidth;
    private final int mHeight;
    private int mBackgroundColor = Color.WHITE;
    private Bitmap mBackgroundImage;
    private List<Stroke> mObjects = new ArrayList<Stroke>();
    private final List<HistoryUpdateInfo> mUndoSteps = new ArrayList<HistoryUpdateInfo>();
    private final List<HistoryUpdateInfo> mRedoSteps = new ArrayList<HistoryUpdateInfo>();
    private HistoryListener mHistoryListener;

    SpenPageDoc(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** 0 when the note was made without a size. */
    public int getWidth() {
        return mWidth;
    }

    /** 0 when the note was made without a size. */
    public int getHeight() {
        return mHeight;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Decodes the image file drawn over the background colour, stretched to the page. A null path
     * or an unreadable file leaves no image.
     */
    public void setBackgroundImage(String path) {
        mBackgroundImage = path == null ? null : BitmapFactory.decodeFile(path);
    }

    public Bitmap getBackgroundImage() {
        return mBackgroundImage;
    }

    /** The strokes, oldest first. */
    public List<Stroke> getObjectList() {
        return Collections.unmodifiableList(mObjects);
    }

    /** Adds a stroke as one history step. */
    public void appendObject(Stroke stroke) {
        List<Stroke> after = new ArrayList<Stroke>(mObjects);
        after.add(stroke);
        commit(after);
    }

    /** Removes the strokes as one history step; nothing to remove makes no step. */
    public void removeObjects(Collection<Stroke> strokes) {
        List<Stroke> after = new ArrayList<Stroke>(mObjects);
        if (after.removeAll(strokes)) {
            commit(after);
        }
    }

    /** Removes every stroke as one history step, so it can be undone. */
    public void removeAllObject() {
        if (!mObjects.isEmpty()) {
            commit(new ArrayList<Stroke>());
        }
    }

    public void clearHistory() {
        mUndoSteps.clear();
        mRedoSteps.clear();
        notifyHistory();
    }

    public void setHistoryListener(HistoryListener listener) {
        mHistoryListener = listener;
    }

    public boolean isUndoable() {
        return !mUndoSteps.isEmpty();
    }

    public boolean isRedoable() {
        return !mRedoSteps.isEmpty();
    }

    /** Goes back one step and returns it, or an empty array when there is none. */
    public HistoryUpdateInfo[] undo() {
        if (mUndoSteps.isEmpty()) {
            return new HistoryUpdateInfo[0];
        }
        HistoryUpdateInfo step = mUndoSteps.remove(mUndoSteps.size() - 1);
        mObjects = new ArrayList<Stroke>(step.before);
        mRedoSteps.add(step);
        notifyHistory();
        return new HistoryUpdateInfo[] { step };
    }

    /** Goes forward one undone step and returns it, or an empty array when there is none. */
    public HistoryUpdateInfo[] redo() {
        if (mRedoSteps.isEmpty()) {
            return new HistoryUpdateInfo[0];
        }
        HistoryUpdateInfo step = mRedoSteps.remove(mRedoSteps.size() - 1);
        mObjects = new ArrayList<Stroke>(step.after);
        mUndoSteps.add(step);
        notifyHistory();
        return new HistoryUpdateInfo[] { step };
    }

    /** A new step drops the undone steps. */
    private void commit(List<Stroke> after) {
        mUndoSteps.add(new HistoryUpdateInfo(mObjects, after));
        mRedoSteps.clear();
        mObjects = after;
        if (mHistoryListener != null) {
            mHistoryListener.onCommit(this);
        }
        notifyHistory();
    }

    private void notifyHistory() {
        if (mHistoryListener != null) {
            mHistoryListener.onUndoable(this, isUndoable());
            mHistoryListener.onRedoable(this, isRedoable());
        }
    }
}
