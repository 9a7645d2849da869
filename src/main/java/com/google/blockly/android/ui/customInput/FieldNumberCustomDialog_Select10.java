/*
 * A quick-pick dialog with keys for the fixed values 1 to 10, plus a text field for typing any
 * value; the chosen text goes to a FieldNumberCustomDialog.OnClickListener. A key press reports
 * its own number, while OK and the keyboard's Done action report the field's text, using "0" when
 * it is empty. Each of these closes the dialog. setDefaultValue fills the field only after
 * onCreate has bound it, and the range, label, about text and tooltips are ignored.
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

public class FieldNumberCustomDialog_Select10 extends Dialog implements FieldNumberCustomDialog, View.OnClickListener {

    private TextView mButton1;
    private TextView mButton2;
    private TextView mButton3;
    private TextView mButton4;
    private TextView mButton5;
    private TextView mButton6;
    private TextView mButton7;
    private TextView mButton8;
    private TextView mButton9;
    private TextView mButton10;
    private TextView mButtonOk;
    private EditText mEtDirect;
    private Activity mActivity;
    /**
     * When this is null, key presses report nothing but still close the dialog, and Done closes it
     * without reporting.
     */
    FieldNumberCustomDialog.OnClickListener mListener = null;

    public FieldNumberCustomDialog_Select10(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Dims the screen behind the dialog by 80 percent.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.field_number_custom_layout_select10);

        mButton1 = findViewById(R.id.button1);
        mButton2 = findViewById(R.id.button2);
        mButton3 = findViewById(R.id.button3);
        mButton4 = findViewById(R.id.button4);
        mButton5 = findViewById(R.id.button5);
        mButton6 = findViewById(R.id.button6);
        mButton7 = findViewById(R.id.button7);
        mButton8 = findViewById(R.id.button8);
        mButton9 = findViewById(R.id.button9);
        mButton10 = findViewById(R.id.button10);

        mButtonOk = findViewById(R.id.button_ok);
        mEtDirect = findViewById(R.id.et_direct);

        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButton10.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);
        // Clicking the field selects its whole contents, so typing replaces the value instead of
        // adding to it.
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
        // Only the Done action reports the text. Returning false leaves the event unconsumed, so
        // the platform still applies its own handling of the action.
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
     * Truncates toward zero, so 7.8 fills in "7"; min and max are not used by this dialog. Does
     * nothing before onCreate, while mEtDirect is still null.
     */
    public void setDefaultValue(double value, double minValue, double maxValue) {
        if (mEtDirect != null) {
            mEtDirect.setText(String.valueOf((int)value));
        }
    }

    /**
     * This dialog has no views for the label, about text or tooltips, so these setters do nothing.
     */
    public void setInputText(String text){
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
     * Each number key reports a fixed string, so the typed text is only used when OK is pressed.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            if(v.getId()==R.id.button1) {
                mListener.onOkClick("1");
            }
            else if(v.getId()==R.id.button2) {
                mListener.onOkClick("2");
            }
            else if(v.getId()==R.id.button3) {
                mListener.onOkClick("3");
            }
            else if(v.getId()==R.id.button4) {
                mListener.onOkClick("4");
            }
            else if(v.getId()==R.id.button5) {
                mListener.onOkClick("5");
            }
            else if(v.getId()==R.id.button6) {
                mListener.onOkClick("6");
            }
            else if(v.getId()==R.id.button7) {
                mListener.onOkClick("7");
            }
            else if(v.getId()==R.id.button8) {
                mListener.onOkClick("8");
            }
            else if(v.getId()==R.id.button9) {
                mListener.onOkClick("9");
            }
            else if(v.getId()==R.id.button10) {
                mListener.onOkClick("10");
            }
            else if(v.getId()==R.id.button_ok) {
                // The typed text is sent as it is, with no range check, and an empty field becomes
                // "0".
                String result = mEtDirect.getText().toString();
                if (result.length() < 1) result = "0";
                mListener.onOkClick(result);
            }
        }
        // This sits outside the listener check, so any click on a key or on OK closes the dialog.
        dismiss();
    }

    @Override
    public void setTooltipText(String tooltipText) {

    }

    @Override
    public void setTooltipImage(String imagePath) {

    }
}
