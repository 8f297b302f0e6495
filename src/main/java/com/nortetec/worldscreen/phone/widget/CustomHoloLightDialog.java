/*
 * A Holo Light Dialog whose content is laid out in code by its Builder: an optional title, a
 * message, and a row of up to two buttons. The Builder's setters only record texts, listeners and
 * cancelability. create builds a fresh dialog on each call, using the helpers divider, button and
 * dp with the dialog's themed context.
 */
package com.nortetec.worldscreen.phone.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.R;

/**
 * Holo Light风格的提示对话框：标题、消息和一到两个按钮，由Builder创建。
 * The buttons do not dismiss the dialog; their listeners do so when they want.
 */
public class CustomHoloLightDialog extends Dialog {

	public CustomHoloLightDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog);
		// Must come before setContentView, which create calls later, or the window feature can no
		// longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {

		private final Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private String mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;
		/**
		 * Applied with dialog.setCancelable in create.
		 */
		private boolean mCancelable = true;
		/** The dialog's own context, so the views take its Holo Light theme. */
		private Context mViewContext;

		/**
		 * Strings, colours and sizes are read from this context. Views are built with the dialog's
		 * own context instead.
		 */
		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleRes) {
			mTitle = mContext.getString(titleRes);
			return this;
		}

		public Builder setMessage(int messageRes) {
			mMessage = mContext.getString(messageRes);
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		/**
		 * Each call builds a new dialog, so one builder can produce several. divider and button
		 * read mViewContext, so they work only after it is set below.
		 */
		public CustomHoloLightDialog create() {
			final CustomHoloLightDialog dialog = new CustomHoloLightDialog(mContext);
			mViewContext = dialog.getContext();
			int padding = mContext.getResources().getDimensionPixelSize(R.dimen.base_dialog_padding);

			LinearLayout root = new LinearLayout(mViewContext);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(mContext.getResources().getColor(R.color.base_dialog_bg));

			// With no title set, the title row and its 2 dp divider are both left out.
			if (mTitle != null) {
				TextView title = new TextView(mViewContext);
				title.setText(mTitle);
				title.setTextColor(mContext.getResources().getColor(R.color.base_dialog_title));
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						mContext.getResources().getDimension(R.dimen.base_dialog_title_size));
				title.setPadding(padding, padding, padding, padding);
				root.addView(title);
				root.addView(divider(R.color.base_dialog_title, 2));
			}

			// The message row is always added, and stays empty when no message was set.
			TextView message = new TextView(mViewContext);
			message.setText(mMessage);
			message.setTextColor(mContext.getResources().getColor(R.color.base_dialog_message));
			message.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(R.dimen.base_dialog_message_size));
			message.setPadding(padding, padding, padding, padding);
			root.addView(message);

			// The button row, and the divider above it, appear only when at least one button text
			// was set.
			if (mPositiveText != null || mNegativeText != null) {
				root.addView(divider(R.color.base_dialog_divider, 1));
				LinearLayout buttons = new LinearLayout(mViewContext);
				buttons.setOrientation(LinearLayout.HORIZONTAL);
				// Negative goes on the left and positive on the right. The 1 dp vertical line
				// between them is added only when both exist.
				if (mNegativeText != null) {
					buttons.addView(button(dialog, mNegativeText, mNegativeListener,
							DialogInterface.BUTTON_NEGATIVE));
				}
				if (mPositiveText != null) {
					if (mNegativeText != null) {
						View line = new View(mViewContext);
						line.setBackgroundColor(mContext.getResources().getColor(R.color.base_dialog_divider));
						buttons.addView(line, new LinearLayout.LayoutParams(dp(1),
								ViewGroup.LayoutParams.MATCH_PARENT));
					}
					buttons.addView(button(dialog, mPositiveText, mPositiveListener,
							DialogInterface.BUTTON_POSITIVE));
				}
				root.addView(buttons);
			}

			dialog.setContentView(root);
			dialog.setCancelable(mCancelable);
			return dialog;
		}

		private View divider(int colorRes, int heightDp) {
			View line = new View(mViewContext);
			line.setBackgroundColor(mContext.getResources().getColor(colorRes));
			line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
			return line;
		}

		private Button button(final Dialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(mViewContext, null, android.R.attr.borderlessButtonStyle);
			button.setText(text);
			// Zero width with weight 1 makes two buttons split the row equally, or lets one button
			// take all of it.
			button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A button without a listener does nothing on click. A listener gets this
					// dialog and which: BUTTON_NEGATIVE or BUTTON_POSITIVE.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
			return button;
		}

		/**
		 * Converts dp to pixels with the screen density and truncates, so density 1.5 turns 1 dp
		 * into 1 px and 2 dp into 3 px.
		 */
		private int dp(int value) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
					mContext.getResources().getDisplayMetrics());
		}
	}
}
