/*
 * A ListView that measures itself to the height of all its rows.
 */
package com.nortetec.worldscreen.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌套在其他列表里的ListView：展开显示全部条目，自身不滚动。
 */
public class ChildListView extends ListView {

	public ChildListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// As tall as all its rows, so the outer list shows every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
		// that fits. AT_MOST lets the list grow up to that size.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
