/*
 * Shows a title-less dialog over a dimmed background with 21 note buttons, in three groups of
 * seven whose ids start with h, b and l. It reports the tapped note to a listener as an integer
 * taken from the view's tag, then closes.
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

public class FieldDropdownCustomDialog_Scale extends Dialog implements FieldDropdownCustomDialog, View.OnClickListener {

    private LinearLayout mItemRootLayout;
    private Activity mActivity;

    FieldDropdownCustomDialog.OnClickListener mListener = null;

    public FieldDropdownCustomDialog_Scale(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting no title must come before the content is set, hence its place before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //--- Set dimming effect ---
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // Dims the activity behind the dialog to 0.8 of full darkness.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        //--- Remove title ----
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //--- Set layout ---
        setContentView(R.layout.field_dropdown_custom_layout_scale);

        //--- Scale Buttons ---
        TextView hDo, hRe, hMi, hPa, hSol, hLa, hSi,
                 bDo, bRe, bMi, bPa, bSol, bLa, bSi,
                 lDo, lRe, lMi, lPa, lSol, lLa, lSi;

        // The three groups of seven ids are looked up only to register this dialog as each
        // button's click listener.
        hDo = findViewById(R.id.h_do);
        hRe = findViewById(R.id.h_re);
        hMi = findViewById(R.id.h_mi);
        hPa = findViewById(R.id.h_pa);
        hSol = findViewById(R.id.h_sol);
        hLa = findViewById(R.id.h_la);
        hSi = findViewById(R.id.h_si);

        bDo = findViewById(R.id.b_do);
        bRe = findViewById(R.id.b_re);
        bMi = findViewById(R.id.b_mi);
        bPa = findViewById(R.id.b_pa);
        bSol = findViewById(R.id.b_sol);
        bLa = findViewById(R.id.b_la);
        bSi = findViewById(R.id.b_si);

        lDo = findViewById(R.id.l_do);
        lRe = findViewById(R.id.l_re);
        lMi = findViewById(R.id.l_mi);
        lPa = findViewById(R.id.l_pa);
        lSol = findViewById(R.id.l_sol);
        lLa = findViewById(R.id.l_la);
        lSi = findViewById(R.id.l_si);

        // Every note button shares this listener, and onClick distinguishes them only by view tag.
        hDo.setOnClickListener(this);
        hRe.setOnClickListener(this);
        hMi.setOnClickListener(this);
        hPa.setOnClickListener(this);
        hSol.setOnClickListener(this);
        hLa.setOnClickListener(this);
        hSi.setOnClickListener(this);

        bDo.setOnClickListener(this);
        bRe.setOnClickListener(this);
        bMi.setOnClickListener(this);
        bPa.setOnClickListener(this);
        bSol.setOnClickListener(this);
        bLa.setOnClickListener(this);
        bSi.setOnClickListener(this);

        lDo.setOnClickListener(this);
        lRe.setOnClickListener(this);
        lMi.setOnClickListener(this);
        lPa.setOnClickListener(this);
        lSol.setOnClickListener(this);
        lLa.setOnClickListener(this);
        lSi.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * The notes come from the layout, so the model passed in is ignored.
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
            // Each note view's tag must be integer text such as "14", parsed here to 14; a null or
            // non-numeric tag throws, and the dialog stays open.
            mListener.onOkClick(Integer.parseInt(v.getTag().toString()));
        }
        // Closing happens on every tap, even with no listener registered.
        dismiss();
    }
}
