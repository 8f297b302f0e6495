/*
 * Lets a screen's header take a left and a right view, a centre title with optional colour and
 * text size, and a background from a resource or colour, and lets the caller hide it.
 */
package com.nortetec.worldscreen.phone.widget.attr;

import android.view.View;

/**
 * 划分header的接口
 */
public interface Header{
	
	public abstract void setHeaderLeftView(View view);
	   
    public abstract void setHeaderRightView(View view);
	    
    public abstract void setHeaderCenterViewText(String text);
    
	public abstract void setHeaderCenterViewText(String text, int color);
    
    public abstract void setHeaderCenterViewText(String text, int color, float textSize);
    
    public abstract void setHeaderBackgroundResource(int resId);
	    
    public abstract void setHeaderBackgroundColor(int color);
	    
    public void hideHeaderView();
	    
}
