package com.prinotra.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Code editor of the Python view: text without wrapping (the layout sets monospace and
 * multi-line input).
 */
public class AdvancedEditText extends EditText {

	public AdvancedEditText(Context context) {
		this(context, null);
	}

	public AdvancedEditText(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
		setHorizontallyScrolling(true);
	}
}
