/*
 * A Button for either side of a screen header, sized to its content. One constructor shows a
 * drawable as the whole button; the other shows styled text on no background.
 */
package com.nortetec.worldscreen.phone.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.nortetec.worldscreen.phone.R;

/**
 * header左右两侧的按钮：图标按钮（图标作背景）或文字按钮。
 * The base screen gives it its id and click listener when it is put in the header.
 */
public class HeaderButton extends Button {

	/** 图标按钮 */
	public HeaderButton(Context context, int drawableRes) {
		super(context);
		init();
		setBackgroundResource(drawableRes);
		// The icon is the background, so padding is cleared to leave the icon's size as the
		// button's size.
		setPadding(0, 0, 0, 0);
	}

	/** 文字按钮 */
	public HeaderButton(Context context, String text) {
		super(context);
		init();
		setBackgroundDrawable(null);
		int padding = getResources().getDimensionPixelSize(R.dimen.base_header_button_padding);
		setPadding(padding, 0, padding, 0);
		setText(text);
		setTextColor(getResources().getColor(R.color.base_header_button_text));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.base_header_button_text_size));
	}

	private void init() {
		// The button is as big as its icon or text, not the platform button's minimum size.
		setMinWidth(0);
		setMinHeight(0);
		setMinimumWidth(0);
		setMinimumHeight(0);
		setGravity(Gravity.CENTER);
	}
}
