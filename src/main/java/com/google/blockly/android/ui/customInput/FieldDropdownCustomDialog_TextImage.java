/*
 * Builds a title-less, dimmed dialog whose rows are generated at run time from a
 * FieldDropdownCustom model, each row showing an asset image and a display name. It reports the
 * tapped row's index to a listener. show must run first so that onCreate sets the layout; only
 * then can setItems find the container and fill it. A tap passes the row's index to onOkClick and
 * dismisses the dialog. Dismissal recycles every row's bitmap, so setItems has to rebuild the rows
 * before the dialog is shown again.
 */
package com.google.blockly.android.ui.customInput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.model.FieldDropdownCustom;

import java.io.IOException;
import java.io.InputStream;

public class FieldDropdownCustomDialog_TextImage extends Dialog implements FieldDropdownCustomDialog, View.OnClickListener {

    private LinearLayout mItemRootLayout;
    private Activity mActivity;
    FieldDropdownCustomDialog.OnClickListener mListener = null;

    public FieldDropdownCustomDialog_TextImage(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal is requested before any content is set, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        //--- Set dimming effect ---
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        //--- Remove title ----
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //--- Set layout ---
        setContentView(R.layout.field_dropdown_custom_layout_text_image);
    }

    @Override
    public void setItems(FieldDropdownCustom Items) {
        if(Items != null) {
            if (Items.getDisplayNames().size() > 0) {
                // Before onCreate has set the layout, this lookup finds nothing, and the null
                // check below then leaves the dialog without rows.
                mItemRootLayout = findViewById(R.id.item_root);

                //--- !!IMPORTANT!! Every time clear views and then add views - POINT
                if (mItemRootLayout != null) {
                    // Clearing first keeps repeated calls from stacking a second copy of every
                    // row.
                    if (mItemRootLayout.getChildCount() > 0)
                        mItemRootLayout.removeAllViews();

                    for (int i = 0; i < Items.getDisplayNames().size(); i++) {

                        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View v = vi.inflate(R.layout.field_dropdown_custom_layout_text_image_row, null, false);

                        try {
                            // Images are read by the same index as display names, so the image
                            // list needs at least as many entries. An asset that cannot be opened
                            // only logs the error and leaves that row without an icon.
                            InputStream stream = getContext().getAssets().open(Items.getImages().get(i));
                            if (stream != null) {
                                try {
                                    ((ImageView) v.findViewById(R.id.icon)).setImageBitmap(BitmapFactory.decodeStream(stream));
                                } finally {
                                    stream.close();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        ((TextView) v.findViewById(android.R.id.text1)).setText(Items.getDisplayNames().get(i));
                        // The boxed position is stored as the tag so onClick can recover it; for
                        // example, the third row reports 2.
                        v.setTag(i);
                        v.setOnClickListener(this);

                        mItemRootLayout.addView(v);
                    }
                    Log.i("ROBOTIS", "### mItemRootLayout. " + mItemRootLayout.getChildCount());
                }
            }
        }
    }

    @Override
    public void dismiss() {
        //Release image bitmap
        if(mItemRootLayout != null) {
            for (int i = 0; i < mItemRootLayout.getChildCount(); i++) {
                // Every child must contain an icon view, as the rows inflated by setItems do.
                ImageView icon = mItemRootLayout.getChildAt(i).findViewById(R.id.icon);

                //--- Recycle Bitmap ---
                Drawable d = icon.getDrawable();
                // Only bitmap-backed drawables are recycled; other drawables are left alone.
                if(d instanceof BitmapDrawable) {
                    ((BitmapDrawable) d).getBitmap().recycle();
                    Log.i("ROBOTIS", "### Recycled. " + i);
                }
            }
        }
        super.dismiss();
    }

    @Override
    public void setOnClickListener(FieldDropdownCustomDialog.OnClickListener listener) {
        mListener = listener;
    }


    @Override
    public void onClick(View v) {
        if(mListener != null){
            mListener.onOkClick((Integer)v.getTag());
        }
        dismiss();
    }
}
