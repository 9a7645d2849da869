/*
 * Shows a custom dropdown field's options as image-and-name items in a disabled spinner, while the
 * actual choice is made in a dialog. The dialog type is chosen from the field's UI string. A
 * touch-down highlights the enclosing block. A touch-up builds the dialog once, wires its OK
 * callback to write the chosen index to the field, and shows it. Field changes come back through
 * the observer into setSelection, which keeps the spinner and the field's selected index in step.
 */
package com.google.blockly.android.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.HighlightBlock;
import com.google.blockly.android.ui.custom.CustomDropdownItem;
import com.google.blockly.android.ui.custom.DropdownWithImageAdapter;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog_Melody;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog_Scale;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog_TextImage;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldDropdownCustom;

import java.util.ArrayList;

/**
 * A basic view implementation for editing dropdown values.
 */
public class BasicFieldDropdownCustomView extends AppCompatSpinner implements  FieldView {
    private static final String TAG = "BasicFieldDropdownCustomView";

    protected FieldDropdownCustom mFieldDropdownCustom;

    /**
     * Created on the first touch-up and reused for later touches.
     */
    FieldDropdownCustomDialog mFieldDropdownCustomDialog;

    /**
     * Layout resource ids read from styled attributes, defaulting to the platform's simple spinner
     * layouts.
     */
    protected int mItemLayout, mItemDropdownLayout;

    private Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            setSelection(mFieldDropdownCustom.getSelectedIndex());
        }
    };

    public BasicFieldDropdownCustomView(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public BasicFieldDropdownCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public BasicFieldDropdownCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        Log.i("ROBOTIS", "### BasicFieldDropdownCustomView loadAttributes");
        final TypedArray a = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.BasicFieldDropdownView, defStyle, 0);
        try {
            mItemLayout = a.getResourceId(
                    R.styleable.BasicFieldDropdownView_itemLayout,
                    android.R.layout.simple_spinner_item);
            mItemDropdownLayout = a.getResourceId(
                    R.styleable.BasicFieldDropdownView_dropdownItemLayout,
                    android.R.layout.simple_spinner_dropdown_item);
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            a.recycle();
        }

        // Disable the spinner view; selection is made through the custom dialog.
        setEnabled(false);
    }

    @Override
    public void setField(Field field) {
        // Any non-null field that is not a FieldDropdownCustom fails the cast. The same-field
        // check avoids rebuilding the adapter and registering the observer twice.
        FieldDropdownCustom dropdown = (FieldDropdownCustom) field;
        if (mFieldDropdownCustom == dropdown) {
            return;
        }

        if (mFieldDropdownCustom != null) {
            mFieldDropdownCustom.unregisterObserver(mFieldObserver);
        }
        mFieldDropdownCustom = dropdown;
        if (mFieldDropdownCustom != null) {
            // Pairs the source and display name at each index, so getImages() must hold at least as
            // many entries as getDisplayNames().
            ArrayList<CustomDropdownItem> list = new ArrayList<>();
            for(int i = 0; i < mFieldDropdownCustom.getDisplayNames().size(); i++) {
                list.add(new CustomDropdownItem(mFieldDropdownCustom.getImages().get(i), mFieldDropdownCustom.getDisplayNames().get(i)));
            }

            DropdownWithImageAdapter adapter = new DropdownWithImageAdapter(getContext(),list);
            adapter.setDropDownViewResource(mItemDropdownLayout);
            setAdapter(adapter);
            // An empty option list leaves the selection untouched.
            if (list.size() > 0) {
                setSelection(mFieldDropdownCustom.getSelectedIndex());
            }

            // Registered only after the adapter and initial selection are in place.
            mFieldDropdownCustom.registerObserver(mFieldObserver);
        } else {
            // mFieldDropdownCustom is already null here, so this selection change is not written
            // to any field.
            setSelection(0);
            setAdapter(null);
        }
    }

    @Override
    public Field getField() {
        return mFieldDropdownCustom;
    }

    @Override
    public void setSelection(int position) {
        // Skipping an unchanged position stops the field write below from repeating.
        if (position == getSelectedItemPosition()) {
            return;
        }
        super.setSelection(position);
        if (mFieldDropdownCustom != null) {
            // Writes the spinner position back to the field. When the observer calls this with the
            // field's own index, the same value is written again.
            mFieldDropdownCustom.setSelectedIndex(position);
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // The enclosing block view is expected two levels up; any other hierarchy skips the
            // highlight.
            if(getParent().getParent() instanceof BlockView) {
                HighlightBlock.activateBlock(((BlockView) getParent().getParent()).getBlock(), false);
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if(mFieldDropdownCustomDialog == null) {
                // The UI string is matched case-insensitively. Unknown values, and a null string,
                // fall through to the text-image dialog.
                if("TextImage".equalsIgnoreCase(mFieldDropdownCustom.getUi())) {
                    // The cast requires the view to be created with an Activity as its context.
                    mFieldDropdownCustomDialog = new FieldDropdownCustomDialog_TextImage((Activity) getContext());
                } else if("Scale".equalsIgnoreCase(mFieldDropdownCustom.getUi())) {
                    mFieldDropdownCustomDialog = new FieldDropdownCustomDialog_Scale((Activity) getContext());
                } else if("Melody".equalsIgnoreCase(mFieldDropdownCustom.getUi())) {
                    mFieldDropdownCustomDialog = new FieldDropdownCustomDialog_Melody((Activity) getContext());
                } else {
                    mFieldDropdownCustomDialog = new FieldDropdownCustomDialog_TextImage((Activity) getContext());
                }

                mFieldDropdownCustomDialog.setOnClickListener(new FieldDropdownCustomDialog.OnClickListener() {
                    @Override
                    public void onOkClick(int value) {
                        Log.i("ROBOTIS", "### value : "+ value);
                        // The index goes only to the field; its observer then moves the spinner.
                        mFieldDropdownCustom.setSelectedIndex(value);
                    }

                });
            }
            // A dialog that is already showing is not shown again. Items are loaded from the field
            // after show on each opening, so the dialog reflects the current options.
            if(!mFieldDropdownCustomDialog.isShowing()) {
                mFieldDropdownCustomDialog.show();
                mFieldDropdownCustomDialog.setItems(mFieldDropdownCustom);
            }
        }

        // The event is still passed to the spinner's own handling.
        return super.onTouchEvent(event);
    }
}
