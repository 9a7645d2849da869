/*
 * Adapts a list of CustomDropdownItem into rows that show an icon decoded from the app's assets
 * next to a display name, for both the closed view and the open dropdown. Both getView and
 * getDropDownView delegate to initView. initView reuses an inflated row through the wrapper stored
 * as its tag and rebinds the icon and text for the requested position.
 */
package com.google.blockly.android.ui.custom;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.blockly.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DropdownWithImageAdapter extends ArrayAdapter<CustomDropdownItem> {

    ArrayList<CustomDropdownItem> items;
    ArrayList<CustomDropdownItem> tempItems;
    ArrayList<CustomDropdownItem> suggestions;

    public DropdownWithImageAdapter(@NonNull Context context, ArrayList<CustomDropdownItem> items) {
        super(context, R.layout.dropdown_row_with_image, android.R.id.text1, items);
        this.items = items;
        // tempItems and suggestions are separate copies of the list taken here, so later changes
        // to items don't reach them.
        this.tempItems = new ArrayList<>(this.items);
        this.suggestions = new ArrayList<>(this.items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, null);
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CustomDropdownWrapper wrapper;

        // A fresh row is inflated only when there is no view to recycle; a recycled row already
        // carries its wrapper as its tag, so that same wrapper object is reused.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.dropdown_row_with_image, parent, false);
            wrapper = new CustomDropdownWrapper(view);
            view.setTag(wrapper);
        } else {
            wrapper = (CustomDropdownWrapper) view.getTag();
        }

        CustomDropdownItem itemData = getItem(position);

        // Every branch sets the icon's visibility because a recycled row may still show the
        // previous item's state. An empty path hides the icon and frees its space. An asset that
        // cannot be opened keeps the space but shows nothing. A readable asset shows the decoded
        // bitmap.
        if (itemData.getSrc().length() > 0) {
            try {
                InputStream stream = getContext().getAssets().open(itemData.getSrc());
                if(stream != null) {
                    try {
                        wrapper.getIcon().setImageBitmap(BitmapFactory.decodeStream(stream));
                    } finally {
                        stream.close();
                    }
                }
                wrapper.getIcon().setVisibility(View.VISIBLE);
            } catch (IOException e) {
                wrapper.getIcon().setVisibility(View.INVISIBLE);
            }
        } else {
            wrapper.getIcon().setVisibility(View.GONE);
        }

        wrapper.getDisplayName().setText(itemData.getDisplayName());

        return view;
    }
}
