/*
 * Shows a dimmed, title-less dialog holding an explanatory text, a tooltip image loaded from the
 * app's assets and a tooltip text. onCreate looks up the three views, so the setters only work
 * after the dialog has been shown. Before that, the view fields are null and each setter does
 * nothing. Dismissal frees the tooltip bitmap.
 */
package com.google.blockly.android.ui.customInput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.blockly.android.R;

import java.io.IOException;
import java.io.InputStream;

public class FieldNumberCustomDialog_InputAbout extends Dialog {

    private Activity mActivity;
    private TextView mInputAbout;
    private ImageView mTooltipImage;
    private TextView mTooltipText;


    public FieldNumberCustomDialog_InputAbout(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //--- Set dimming effect ---
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        //--- Set layout ---
        setContentView(R.layout.field_number_custom_layout_input_about);

        //--- Setting variables ---
        mInputAbout = findViewById(R.id.input_about);
        mTooltipImage = findViewById(R.id.tooltip_image);
        mTooltipText = findViewById(R.id.tooltip_text);
    }

    /**
     * A null argument leaves the current text unchanged.
     */
    public void setInputAbout(String InputAbout) {
        if(InputAbout != null) {
            if (mInputAbout != null) mInputAbout.setText(InputAbout);
        }
    }

    public void setTooltipImage(String TooltipImage) {
        // A null path or a view not yet created skips loading; an asset that cannot be opened logs
        // the error and leaves the image as it was.
        if(TooltipImage != null && mTooltipImage != null) {
            try {
                InputStream stream = getContext().getAssets().open(TooltipImage);
                if (stream != null) {
                    try {
                        mTooltipImage.setImageBitmap(BitmapFactory.decodeStream(stream));
                    } finally {
                        stream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTooltipText(String TooltipText) {
        if(TooltipText != null) {
            if(mTooltipText != null) mTooltipText.setText(TooltipText);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Recycling releases the tooltip bitmap's memory on close. Any exception here, such as
            // a drawable that isn't a BitmapDrawable or a view that was never looked up, is
            // swallowed so that super.dismiss still runs.
            if(mTooltipImage.getDrawable() != null && (((BitmapDrawable)mTooltipImage.getDrawable()).getBitmap() != null)) {
                ((BitmapDrawable) mTooltipImage.getDrawable()).getBitmap().recycle();
            }
        } catch(Exception e) {}

        super.dismiss();
    }
}
