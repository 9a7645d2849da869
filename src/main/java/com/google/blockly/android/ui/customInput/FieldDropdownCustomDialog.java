/*
 * Contract for a dialog that offers dropdown choices from a FieldDropdownCustom model and reports
 * the picked index through OnClickListener.onOkClick.
 */
package com.google.blockly.android.ui.customInput;

import com.google.blockly.model.FieldDropdownCustom;

public interface FieldDropdownCustomDialog {

    interface OnClickListener {
        void onOkClick(int which);
    }

    void setItems(FieldDropdownCustom Items);
    void setOnClickListener(FieldDropdownCustomDialog.OnClickListener listener);
    void show();
    boolean isShowing();
}
