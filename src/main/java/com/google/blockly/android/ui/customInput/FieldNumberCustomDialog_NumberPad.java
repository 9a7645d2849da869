/*
 * A digit-pad dialog for entering a whole number within a minimum and a maximum, which hands the
 * final text to a FieldNumberCustomDialog.OnClickListener when OK is pressed. The views are bound
 * in onCreate, so setDefaultValue only updates the display, and setInputText and setInputAbout
 * only work, once the dialog has been shown. Each key press goes through onClick. There,
 * appendValue builds the candidate text, setInputValue clamps and writes it, and the
 * mIsDefaultValueModified flag decides whether the next digit replaces the shown value or extends
 * it. Until a listener is set, every key press is ignored.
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

public class FieldNumberCustomDialog_NumberPad extends Dialog implements FieldNumberCustomDialog, View.OnClickListener {

    private TextView mButton1;
    private TextView mButton2;
    private TextView mButton3;
    private TextView mButton4;
    private TextView mButton5;
    private TextView mButton6;
    private TextView mButton7;
    private TextView mButton8;
    private TextView mButton9;
    private TextView mButton0;
    private LinearLayout mButtonBackspace;
    private TextView mButtonOk;
    private LinearLayout mButtonPlusMinus;
    private TextView mInputAbout;
    private LinearLayout mButtonAbout;
    private TextView mInputText;
    private TextView mInputValue;
    /**
     * Kept only to build the about dialog opened from onClick.
     */
    private Activity mActivity;

    /**
     * The tooltip text and image path are only held here and passed on to the about dialog; this
     * dialog does not display them.
     */
    private String mTooltipText;
    private String mTooltipImage;

    /**
     * The range used by setInputValue to clamp every entry. Until setDefaultValue runs, the
     * minimum is 0, so any negative entry is clamped to 0.
     */
    int mMinValue = 0;
    int mMaxValue = Integer.MAX_VALUE;
    /**
     * False while the shown value is still the preset one, so the next digit replaces it instead
     * of being appended. It is reset to false in onCreate and in setDefaultValue.
     */
    boolean mIsDefaultValueModified = false;

    /**
     * While this is null, onClick does nothing, so no key has any effect.
     */
    FieldNumberCustomDialog.OnClickListener mListener = null;

    public FieldNumberCustomDialog_NumberPad(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, which is why this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Replacing the window attributes dims everything behind the dialog by 80 percent, and the
        // transparent background leaves only the layout's own drawing visible.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        setContentView(R.layout.field_number_custom_layout_number_pad);

        mButton1 = findViewById(R.id.button1);
        mButton2 = findViewById(R.id.button2);
        mButton3 = findViewById(R.id.button3);
        mButton4 = findViewById(R.id.button4);
        mButton5 = findViewById(R.id.button5);
        mButton6 = findViewById(R.id.button6);
        mButton7 = findViewById(R.id.button7);
        mButton8 = findViewById(R.id.button8);
        mButton9 = findViewById(R.id.button9);
        mButton0 = findViewById(R.id.button0);

        mButtonOk = findViewById(R.id.button_ok);
        mInputValue = findViewById(R.id.input_value);
        mButtonPlusMinus = findViewById(R.id.button_plus_minus);
        mButtonBackspace = findViewById(R.id.button_backspace);
        mInputText = findViewById(R.id.input_text);
        mInputAbout = findViewById(R.id.input_about);
        mButtonAbout = findViewById(R.id.button_about);

        // Every key, including the two LinearLayout keys, is routed to this class's onClick, which
        // tells them apart by view id.
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButton0.setOnClickListener(this);

        mButtonOk.setOnClickListener(this);
        mButtonPlusMinus.setOnClickListener(this);
        mButtonBackspace.setOnClickListener(this);
        mButtonAbout.setOnClickListener(this);

        mIsDefaultValueModified = false;
    }

    /**
     * Truncates all three doubles toward zero, so 3.9 shows as 3 and a range of 0.5 to 10.7
     * becomes 0 to 10. The text is written only once onCreate has bound mInputValue, but the range
     * is stored either way.
     */
    public void setDefaultValue(double value, double minValue, double maxValue) {
        if (mInputValue != null) {
            mInputValue.setText(String.valueOf((int)value));
        }

        mMinValue = (int)minValue ;
        mMaxValue = (int)maxValue ;

        // An empty or inverted range, such as 5 to 5 or 10 to 0, is treated as no limit, meaning
        // the full int range.
        if (mMinValue >= mMaxValue) {
            mMinValue = Integer.MIN_VALUE;
            mMaxValue = Integer.MAX_VALUE;
        }

        mIsDefaultValueModified = false;
    }

    public void setTooltipText(String tooltipText) {
        mTooltipText = tooltipText;
    }

    public void setTooltipImage(String tooltipImage) {
        mTooltipImage = tooltipImage;
    }

    public void setInputText(String text) {
        mInputText.setText(text);
    }

    /**
     * A null or empty text hides the about key. INVISIBLE keeps the key's space in the layout, and
     * nothing here makes it visible again.
     */
    public void setInputAbout(String text) {

        if (text != null && text.length() > 0) {
            mInputAbout.setText(text);
        }
        else {
            mButtonAbout.setVisibility(View.INVISIBLE);
        }
    }

    public void setOnClickListener(FieldNumberCustomDialog.OnClickListener listener) {
        mListener = listener;
    }

    public void dismiss() {
        super.dismiss();
    }

    /**
     * Returns the text the display would show after typing s, without writing it. For example,
     * with "12" already edited, s "3" gives "123"; with an untouched "-7", s "4" gives "-4".
     * Parsing also drops leading zeros, so "0" followed by "5" gives "5".
     */
    public String appendValue(String s) {
        String value = mInputValue.getText().toString();

        // The first digit typed replaces the default value, keeping only its sign
        if (!mIsDefaultValueModified) {
            if (value.startsWith("-"))
                value = "-";
            else
                value = "";
        }

        // If the digit would overflow int, as with "2147483647" plus "1", parseInt throws and the
        // starting text is returned, so the key has no effect.
        String result = "";
        try {
            result += Integer.parseInt(value + s);
        } catch (NumberFormatException e) {
            result = value;
        }
        return result;
    }

    /**
     * Expects an int string, because parseInt throws on anything else. It clamps to the range
     * first, then, when negatives are not allowed, strips a minus that got past the bounds checks.
     * That only happens for "-0", which parses as 0, so with a minimum of 0 it shows as "0".
     */
    public void setInputValue(String value) {
        if (Integer.parseInt(value) < mMinValue) {
            mInputValue.setText("" + mMinValue);
        }
        else if (Integer.parseInt(value) > mMaxValue) {
            mInputValue.setText("" + mMaxValue);
        }
        else if (mMinValue >= 0 && value.startsWith("-")) {
            mInputValue.setText(value.replace("-", ""));
        }
        else {
            mInputValue.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // The flag is set after the value is written, so appendValue still sees whether this
            // is the first digit.
            if(v.getId()==R.id.button1) {
                setInputValue(appendValue("1"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button2) {
                setInputValue(appendValue("2"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button3) {
                setInputValue(appendValue("3"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button4) {
                setInputValue(appendValue("4"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button5) {
                setInputValue(appendValue("5"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button6) {
                setInputValue(appendValue("6"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button7) {
                setInputValue(appendValue("7"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button8) {
                setInputValue(appendValue("8"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button9) {
                setInputValue(appendValue("9"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button0) {
                setInputValue(appendValue("0"));
                mIsDefaultValueModified = true;
            }
            else if(v.getId()==R.id.button_ok) {
                // An empty display is reported as "0", and the listener receives the text rather
                // than a number.
                String result = mInputValue.getText().toString();
                if (result.length() < 1) result = "0";
                mListener.onOkClick(result);
                dismiss();
            }
            else if(v.getId()==R.id.button_plus_minus) {
                // Parsing first means a non-numeric display throws here. The flag is left
                // unchanged, so after toggling an untouched "5" to "-5", typing "3" gives "-3".
                // With a non-negative minimum, "-5" is clamped to that minimum.
                int result = Integer.parseInt(mInputValue.getText().toString());
                if(mInputValue.getText().toString().startsWith("-")) {
                    setInputValue(""+mInputValue.getText().toString().replace("-", ""));
                }
                else {
                    setInputValue("-"+result);
                }
            }
            else if(v.getId() == R.id.button_backspace) {
                // Removing the last character can leave "-" or nothing. For example, "-7" becomes
                // "-", which parseInt rejects, so the catch shows "0"; "123" becomes "12"; a
                // single digit becomes "0".
                String result = mInputValue.getText().toString();
                if (result.length() > 0) {
                    result = result.substring(0, result.length() - 1);
                }

                try {
                    result = result.length() > 0 ? "" + Integer.parseInt(result) : "0";
                    setInputValue(result);
                } catch (NumberFormatException e) {
                    setInputValue("0");
                }
                // Marking the value as edited makes later digits append to what is left instead of
                // replacing it.
                mIsDefaultValueModified = true;
            }
            else if(v.getId() == R.id.button_about) {
                // show() runs first, so the new dialog has already been created when its setters
                // are called.
                FieldNumberCustomDialog_InputAbout dialog = new FieldNumberCustomDialog_InputAbout(mActivity);
                dialog.show();
                dialog.setInputAbout(mInputAbout.getText().toString());
                dialog.setTooltipImage(mTooltipImage);
                dialog.setTooltipText(mTooltipText);
            }
        }
    }
}
