/*
 * A text-entry dialog that also shows a tooltip image, loaded from the app's assets, beside the
 * tooltip text. The number typed in the field is reported to a
 * FieldNumberCustomDialog.OnClickListener on OK or the keyboard's Done, as "0" when empty, and the
 * dialog then closes. The setters for the value, text and image need the views bound in onCreate
 * and do nothing before it. dismiss recycles the decoded bitmap, so the image has to be set again
 * each time the dialog is shown.
 */
package com.google.blockly.android.ui.customInput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.blockly.android.R;

import java.io.IOException;
import java.io.InputStream;

public class FieldNumberCustomDialog_TextImage extends Dialog implements FieldNumberCustomDialog, View.OnClickListener {

    /**
     * Holds the bitmap decoded in setTooltipImage, which dismiss recycles.
     */
    private ImageView mIvTooltip;
    private TextView mTvTooltip;
    private TextView mButtonOk;
    private EditText mEtDirect;
    private Activity mActivity;

    /**
     * When this is null, OK and Done close the dialog without reporting a value.
     */
    FieldNumberCustomDialog.OnClickListener mListener = null;

    public FieldNumberCustomDialog_TextImage(Activity activity) {
        super(activity);
        mActivity = activity;
    }


    @SuppressLint("ResourceType")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set. The attributes that follow dim
        // the screen behind the dialog by 80 percent.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.field_number_custom_layout_text_image);

        mIvTooltip = findViewById(R.id.icon);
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
     * Truncates toward zero, so 2.9 gives "2"; min and max are not applied.
     */
    public void setDefaultValue(double value, double minValue, double maxValue) {
        if (mEtDirect != null) {
            mEtDirect.setText(String.valueOf((int) value));
        }
    }

    /**
     * A null text keeps the tooltip text the layout defines.
     */
    public void setTooltipText(String tooltipText) {
        if (mTvTooltip != null && tooltipText != null) {
            mTvTooltip.setText(tooltipText);
        }

    }

    /**
     * imagePath is a path inside the app's assets, opened through AssetManager and decoded at full
     * size into the image view. A null path changes nothing.
     */
    public void setTooltipImage(String imagePath) {
        if (mIvTooltip != null && imagePath != null) {
            try {
                InputStream is = getContext().getAssets().open(imagePath);
                if (is != null) {
                    try {
                        // The stream is closed in finally even if decoding throws. If the data
                        // cannot be decoded, the result is a null bitmap, which clears the image.
                        mIvTooltip.setImageBitmap(BitmapFactory.decodeStream(is));
                    }
                    finally {
                        is.close();
                    }
                }
            }
            catch (IOException e) {
                // A missing or unreadable asset is only logged. The view keeps whatever it showed
                // before, which after a dismiss is nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * The input label and about text have no view here and are ignored.
     */
    public void setInputText(String text) {
    }

    public void setInputAbout(String text) {
    }


    public void setOnClickListener(FieldNumberCustomDialog.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void dismiss() {
        // The tooltip bitmap is recycled on close and taken out of the view, so a reopening
        // without a new image shows none. mIvTooltip is set in onCreate, so this assumes the
        // dialog has been shown.
        Drawable d = mIvTooltip.getDrawable();
        if(d instanceof BitmapDrawable) {
            ((BitmapDrawable)d).getBitmap().recycle();
            mIvTooltip.setImageDrawable(null);
        }
        super.dismiss();
    }

    /**
     * OK is the only view using this listener, so each call closes the dialog, which also frees
     * the tooltip bitmap.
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
