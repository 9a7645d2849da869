/*
 * Contract for a number-entry dialog: callers supply initial text, an explanation, tooltip content
 * and a default value with bounds, and receive the confirmed entry as a string.
 */
package com.google.blockly.android.ui.customInput;

public interface FieldNumberCustomDialog {

    interface OnClickListener {
        void onOkClick(String value);
    }
    void setInputText(String text);
    void setOnClickListener(FieldNumberCustomDialog.OnClickListener listener);
    void setInputAbout(String InputAbout);
    void setTooltipImage(String TooltipImage);
    void setTooltipText(String TooltipText);
    void setDefaultValue(double value, double minValue, double maxValue);
    void show();
    boolean isShowing();
}
