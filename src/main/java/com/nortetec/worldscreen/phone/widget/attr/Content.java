/*
 * Lets a container accept the view that fills its main content area.
 */
package com.nortetec.worldscreen.phone.widget.attr;

import android.view.View;

/**
 * 划分内容视图的接口
 */
public interface Content {
	
	public abstract void setContent(View view);
	
}
