// Stands in for Blockly for Android's BlockView: a plain view of one block (not Blockly's renderer).
package com.google.blockly.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.fieldview.BasicFieldColorView;
import com.google.blockly.android.ui.fieldview.BasicFieldDropdownCustomView;
import com.google.blockly.android.ui.fieldview.BasicFieldNumberCustomView;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldColor;
import com.google.blockly.model.FieldDropdown;
import com.google.blockly.model.FieldDropdownCustom;
import com.google.blockly.model.FieldNumber;
import com.google.blockly.model.FieldNumberCustom;
import com.google.blockly.model.FieldText;
import com.google.blockly.model.Input;

/**
 * A vertical list of rows, one per input: the input's fields, then the block in a value input;
 * a statement input adds an indented stack of its blocks. In a flyout a tap adds a copy of the
 * block to the workspace; in the workspace a tap selects it as the place where new blocks go and
 * a long press fires the controller's long-click listener.
 */
public class BlockView extends LinearLayout implements Block.Observer {
	private final Block mBlock;
	private final BlocklyController mController;
	private final boolean mInFlyout;

	public BlockView(Context context, final Block block, final BlocklyController controller, boolean inFlyout) {
		super(context);
		mBlock = block;
		mController = controller;
		mInFlyout = inFlyout;
		setOrientation(VERTICAL);
		int pad = dp(4);
		setPadding(pad, pad, pad, pad);
		for (Input in : block.getInputs()) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(android.view.Gravity.CENTER_VERTICAL);
			addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			for (Field f : in.getFields()) row.addView(createFieldView(f));
			Block child = in.getConnectedBlock();
			if (in.getType() == Input.TYPE_VALUE) {
				row.addView(child != null ? new BlockView(context, child, controller, inFlyout) : label(" [ ] "));
			} else if (in.getType() == Input.TYPE_STATEMENT) {
				LinearLayout stack = buildStack(context, child, controller, inFlyout);
				stack.setPadding(dp(16), 0, 0, 0);
				stack.setMinimumHeight(dp(16));
				addView(stack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
		block.setObserver(this);
		updateColor();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInFlyout) mController.addBlockFromFlyout(mBlock);
				else mController.selectBlock(mBlock);
			}
		});
		if (!inFlyout) {
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return mController.onBlockLongClick(mBlock);
				}
			});
		}
	}

	/** The views of a block and the blocks following it, top to bottom. */
	public static LinearLayout buildStack(Context context, Block first, BlocklyController controller, boolean inFlyout) {
		LinearLayout stack = new LinearLayout(context);
		stack.setOrientation(VERTICAL);
		for (Block b = first; b != null; b = b.getNextBlock()) {
			BlockView v = new BlockView(context, b, controller, inFlyout);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = v.dp(1);
			stack.addView(v, lp);
		}
		return stack;
	}

	/** Unbinds the field views and block observers of every block view under the group. */
	public static void unlinkAll(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof FieldView) ((FieldView) v).unlinkField();
			else if (v instanceof ViewGroup) unlinkAll((ViewGroup) v);
			if (v instanceof BlockView) ((BlockView) v).mBlock.setObserver(null);
		}
	}

	public Block getBlock() {
		return mBlock;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mInFlyout || !mController.getDragger().mIsDragable || super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onBlockChanged(Block block) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateColor();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateColor();
				}
			});
		}
	}

	/** Paints the block's current colour, outlined when it is the selected block. */
	public void updateColor() {
		GradientDrawable d = new GradientDrawable();
		d.setColor(0xFF000000 | mBlock.getColor());
		d.setCornerRadius(dp(4));
		if (!mInFlyout && mController.getSelectedBlock() == mBlock) d.setStroke(dp(2), Color.YELLOW);
		setBackground(d);
	}

	private View createFieldView(final Field f) {
		View v;
		if (f instanceof FieldNumberCustom) v = new BasicFieldNumberCustomView(getContext());
		else if (f instanceof FieldDropdownCustom) v = new BasicFieldDropdownCustomView(getContext());
		else if (f instanceof FieldColor) v = new BasicFieldColorView(getContext());
		else if (f instanceof FieldDropdown) {
			final TextView t = label("");
			t.setText(((FieldDropdown) f).getSelectedDisplayName() + " \u25be");
			t.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					FieldDropdown d = (FieldDropdown) f;
					// Each tap steps to the next option and wraps around, where Blockly for
					// Android shows its options in a Spinner. With three options and index 2, a
					// tap selects (2 + 1) % 3 = 0. With no options the modulus is 1, so index 0 is
					// requested and setSelectedIndex ignores it.
					d.setSelectedIndex((d.getSelectedIndex() + 1) % Math.max(1, d.getValues().size()));
					t.setText(d.getSelectedDisplayName() + " \u25be");
				}
			});
			return t;
		} else if (f instanceof FieldNumber || (f instanceof FieldText && ((FieldText) f).isEditable())) {
			final EditText e = new EditText(getContext());
			e.setText(f.getSerializedValue());
			e.setTextColor(Color.BLACK);
			e.setBackgroundColor(Color.WHITE);
			e.setSingleLine(true);
			if (f instanceof FieldNumber) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			e.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
				public void onTextChanged(CharSequence s, int a, int b, int c) {}
				public void afterTextChanged(Editable s) {
					f.setFromString(s.toString());
				}
			});
			return e;
		} else {
			return label(f.getSerializedValue());
		}
		((FieldView) v).setField(f);
		return v;
	}

	private TextView label(String text) {
		TextView t = new TextView(getContext());
		t.setText(text);
		t.setTextColor(Color.WHITE);
		t.setPadding(dp(2), 0, dp(2), 0);
		return t;
	}

	int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
