/*
 * Immutable pair of an asset path for an item's icon and the text shown for that item in a
 * dropdown row.
 */
package com.google.blockly.android.ui.custom;

/**
 * Custom dropdown item
 */
public class CustomDropdownItem {
    private String src;
    private String displayName;

    public CustomDropdownItem(String src, String displayName) {
        this.src = src;
        this.displayName = displayName;
    }

    public String getSrc() {
        return src;
    }

    public String getDisplayName() {
        return displayName;
    }
}
