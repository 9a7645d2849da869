/*
 * Shows a title-less dialog of 25 melody buttons over a dimmed background and reports the chosen
 * one to a listener. The buttons come from the layout resource rather than from the model, so
 * setItems ignores what it is given. Register the listener with setOnClickListener before the user
 * taps. A tap converts the tapped view's tag to an int, passes it to onOkClick and closes the
 * dialog; with no listener, the tap only closes it.
 */
package com.google.blockly.android.ui.customInput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.model.FieldDropdownCustom;

public class FieldDropdownCustomDialog_Melody extends Dialog implements FieldDropdownCustomDialog, View.OnClickListener {

    private LinearLayout mItemRootLayout;
    private Activity mActivity;

    FieldDropdownCustomDialog.OnClickListener mListener = null;

    public FieldDropdownCustomDialog_Melody(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it is requested
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //--- Set dimming effect ---
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND darkens whatever lies behind the dialog; a dimAmount of 0.8 on the 0 to
        // 1 scale leaves the background mostly dark.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        //--- Remove title ----
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //--- Set layout ---
        setContentView(R.layout.field_dropdown_custom_layout_melody);

        // The 25 views are looked up only to attach this dialog as their click listener; no
        // reference to them is kept after onCreate.
        TextView melody00, melody01, melody02, melody03, melody04, melody05, melody06, melody07, melody08, melody09, melody10,
                 melody11, melody12, melody13, melody14, melody15, melody16, melody17, melody18, melody19, melody20,
                 melody21, melody22, melody23, melody24;

        //--- Setting melody Buttons ---
        melody00 = findViewById(R.id.melody_00);
        melody01 = findViewById(R.id.melody_01);
        melody02 = findViewById(R.id.melody_02);
        melody03 = findViewById(R.id.melody_03);
        melody04 = findViewById(R.id.melody_04);
        melody05 = findViewById(R.id.melody_05);
        melody06 = findViewById(R.id.melody_06);
        melody07 = findViewById(R.id.melody_07);
        melody08 = findViewById(R.id.melody_08);
        melody09 = findViewById(R.id.melody_09);
        melody10 = findViewById(R.id.melody_10);
        melody11 = findViewById(R.id.melody_11);
        melody12 = findViewById(R.id.melody_12);
        melody13 = findViewById(R.id.melody_13);
        melody14 = findViewById(R.id.melody_14);
        melody15 = findViewById(R.id.melody_15);
        melody16 = findViewById(R.id.melody_16);
        melody17 = findViewById(R.id.melody_17);
        melody18 = findViewById(R.id.melody_18);
        melody19 = findViewById(R.id.melody_19);
        melody20 = findViewById(R.id.melody_20);
        melody21 = findViewById(R.id.melody_21);
        melody22 = findViewById(R.id.melody_22);
        melody23 = findViewById(R.id.melody_23);
        melody24 = findViewById(R.id.melody_24);

        // Every button shares this one listener, so onClick can tell them apart only by the tapped
        // view's tag.
        melody00.setOnClickListener(this);
        melody01.setOnClickListener(this);
        melody02.setOnClickListener(this);
        melody03.setOnClickListener(this);
        melody04.setOnClickListener(this);
        melody05.setOnClickListener(this);
        melody06.setOnClickListener(this);
        melody07.setOnClickListener(this);
        melody08.setOnClickListener(this);
        melody09.setOnClickListener(this);
        melody10.setOnClickListener(this);
        melody11.setOnClickListener(this);
        melody12.setOnClickListener(this);
        melody13.setOnClickListener(this);
        melody14.setOnClickListener(this);
        melody15.setOnClickListener(this);
        melody16.setOnClickListener(this);
        melody17.setOnClickListener(this);
        melody18.setOnClickListener(this);
        melody19.setOnClickListener(this);
        melody20.setOnClickListener(this);
        melody21.setOnClickListener(this);
        melody22.setOnClickListener(this);
        melody23.setOnClickListener(this);
        melody24.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The melody choices are fixed by the layout, so the passed model is not used.
     */
    @Override
    public void setItems(FieldDropdownCustom Items) {
        //Nothing to do
    }

    @Override
    public void setOnClickListener(FieldDropdownCustomDialog.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if(mListener != null){
            // The tag must be non-null text of an integer, for example "7" gives index 7;
            // otherwise toString or parseInt throws before the dialog is dismissed.
            mListener.onOkClick(Integer.parseInt(v.getTag().toString()));
        }
        // The dialog closes after every tap, whether or not a listener is set.
        dismiss();
    }
}
