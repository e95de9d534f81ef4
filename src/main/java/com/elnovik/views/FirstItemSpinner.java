/*
 * A Spinner that reports position 0 as selected while its own click handling runs, so anything the
 * click opens that asks for the selection sees the first item.
 */
package com.elnovik.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class FirstItemSpinner extends Spinner {

	private boolean mToggleFlag = true;

	public FirstItemSpinner(Context context) {
		super(context);
	}

	public FirstItemSpinner(Context context, int mode) {
		super(context, mode);
	}

	public FirstItemSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FirstItemSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public FirstItemSpinner(Context context, AttributeSet attrs, int defStyle,
			int mode) {
		super(context, attrs, defStyle, mode);
	}

	@Override
	public int getSelectedItemPosition() {
		if (!mToggleFlag) {
			return 0;
		}
		return super.getSelectedItemPosition();
	}

	@Override
	public boolean performClick() {
		// Cleared only for the length of super.performClick and restored afterwards, so callers
		// outside a click still get the real selection.
		mToggleFlag = false;
		boolean result = super.performClick();
		mToggleFlag = true;
		return result;
	}

}
