package com.prinotra.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Code editor: monospace text without wrapping, with line numbers in a left gutter.
 */
public class AdvancedEditText extends EditText {

	private final Paint mNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mDigits;

	public AdvancedEditText(Context context) {
		this(context, null);
	}

	public AdvancedEditText(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.editTextStyle);
		setTypeface(Typeface.MONOSPACE);
		setGravity(Gravity.TOP | Gravity.START);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setHorizontallyScrolling(true);
		mNumberPaint.setTypeface(Typeface.MONOSPACE);
		mNumberPaint.setColor(Color.GRAY);
		mNumberPaint.setTextAlign(Paint.Align.RIGHT);
		updateGutter();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateGutter();
	}

	// Widens the left padding to fit the largest line number.
	private void updateGutter() {
		if (mNumberPaint == null) {
			return; // called by the super constructor
		}
		int lines = 1;
		CharSequence text = getText();
		for (int i = 0; text != null && i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines++;
			}
		}
		int digits = String.valueOf(lines).length();
		if (digits != mDigits) {
			mDigits = digits;
			mNumberPaint.setTextSize(getTextSize());
			int gutter = (int) (mNumberPaint.measureText("0") * (digits + 1.5f));
			setPadding(gutter, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout != null) {
			CharSequence text = getText();
			float x = getScrollX() + getPaddingLeft() - mNumberPaint.measureText("0") * 0.5f;
			int number = 1;
			for (int i = 0; i < layout.getLineCount(); i++) {
				int start = layout.getLineStart(i);
				if (i == 0 || text.charAt(start - 1) == '\n') {
					canvas.drawText(String.valueOf(number++), x, getExtendedPaddingTop() + layout.getLineBaseline(i), mNumberPaint);
				}
			}
		}
		super.onDraw(canvas);
	}
}
