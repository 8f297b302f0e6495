/*
 * Stand-in for the Samsung S-Pen SDK's note document (com.samsung.android.sdk.pen.document, a device
 * SDK not served by any registry): a note of pages of one size, kept in memory.
 */
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpenNoteDoc {

    private final int mWidth;
    private final int mHeight;
    private final List<SpenPageDoc> mPages = new ArrayList<SpenPageDoc>();

    /**
     * A width or height of 0 makes pages take the size of the view that shows them. The stand-in
     * keeps nothing on storage, so it does not throw; the IOException is the SDK's signature.
     */
    public SpenNoteDoc(Context context, int width, int height) throws IOException {
        mWidth = width;
        mHeight = height;
    }

    public SpenPageDoc appendPage() {
        SpenPageDoc page = new SpenPageDoc(mWidth, mHeight);
        mPages.add(page);
        return page;
    }

    public void close() {
        mPages.clear();
    }
}
