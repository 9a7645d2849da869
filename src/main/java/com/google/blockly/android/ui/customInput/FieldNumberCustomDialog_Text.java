/*
 * A dialog with a single text field and an optional tooltip line, for typing a number and sending
 * it to a FieldNumberCustomDialog.OnClickListener. OK or the keyboard's Done action reports the
 * field's text, or "0" when it is empty, and then closes the dialog. The views are bound in
 * onCreate, so setDefaultValue and setTooltipText change nothing before then.
 */
package com.google.blockly.android.ui.customInput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.blockly.android.R;

public class FieldNumberCustomDialog_Text extends Dialog implements FieldNumberCustomDialog, View.OnClickListener {

    private TextView mTvTooltip;
    private TextView mButtonOk;
    private EditText mEtDirect;
    private Activity mActivity;

    /**
     * When this is null, OK and Done close the dialog without reporting.
     */
    FieldNumberCustomDialog.OnClickListener mListener = null;

    public FieldNumberCustomDialog_Text(Activity activity) {
        super(activity);
        mActivity = activity;
    }


    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set. The lines that follow dim the
        // screen behind the dialog by 80 percent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.field_number_custom_layout_text);

        mButtonOk = findViewById(R.id.button_ok);
        mEtDirect = findViewById(R.id.et_direct);
        mTvTooltip = findViewById(R.id.textview_tooltip);

        mButtonOk.setOnClickListener(this);
        // Selecting all on click lets the first keystroke replace the default value.
        mEtDirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select all text after the click has been handled
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mEtDirect.selectAll();
                    }
                });
            }
        });
        // Returning false leaves Done unconsumed, so the default handling still follows.
        mEtDirect.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mListener != null) {
                        String result = mEtDirect.getText().toString();
                        if (result.length() < 1) result = "0";
                        mListener.onOkClick(result);
                    }
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Only the truncated value is used, so 4.6 gives "4"; no range is enforced anywhere in this
     * dialog.
     */
    public void setDefaultValue(double value, double minValue, double maxValue) {
        if (mEtDirect != null) {
            mEtDirect.setText(String.valueOf((int) value));
        }
    }

    /**
     * A null text leaves the tooltip as the layout defines it.
     */
    public void setTooltipText(String tooltipText) {
        if (mTvTooltip != null && tooltipText != null) {
            mTvTooltip.setText(tooltipText);
        }

    }

    /**
     * The image, input label and about text have no view here and are ignored.
     */
    public void setTooltipImage(String imagePath) {
    }

    @Override
    public void setInputText(String text) {

    }

    public void setInputAbout(String text) {
    }

    public void setOnClickListener(FieldNumberCustomDialog.OnClickListener listener) {
        mListener = listener;
    }

    public void dismiss() {
        super.dismiss();
    }

    /**
     * OK is the only view registered to this listener, so every call here ends by dismissing.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            if(v.getId()==R.id.button_ok) {
                String result = mEtDirect.getText().toString();
                if (result.length() < 1) result = "0";
                mListener.onOkClick(result);
            }
        }
        dismiss();
    }
}
