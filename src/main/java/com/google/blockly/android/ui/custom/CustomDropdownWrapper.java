package com.google.blockly.android.ui.custom;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.blockly.android.R;

/**
 * Holds the views of one dropdown_row_with_image row, kept in the row's tag.
 */
public class CustomDropdownWrapper {
    private final ImageView icon;
    private final TextView displayName;

    public CustomDropdownWrapper(View row) {
        icon = row.findViewById(R.id.icon);
        displayName = row.findViewById(android.R.id.text1);
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getDisplayName() {
        return displayName;
    }
}
