// Stands in for Blockly for Android's CategorySelectorFragment (with its flyout): the toolbox
// categories as a list; a tapped category opens a flyout of its blocks, a tapped block is added.
package com.google.blockly.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklyCategory;

/**
 * Unlike the library, whose CategorySelectorFragment shows only the category tabs and leaves the
 * list of blocks to a separate FlyoutFragment, this stub builds the flyout of block views itself,
 * in a second scroll view next to the category list.
 */
public class CategorySelectorFragment extends Fragment {
	private BlocklyController mController;
	private LinearLayout mCategories, mFlyout;
	private ScrollView mFlyoutScroll;
	private BlocklyCategory mOpen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		ScrollView categoryScroll = new ScrollView(getActivity());
		mCategories = new LinearLayout(getActivity());
		mCategories.setOrientation(LinearLayout.VERTICAL);
		categoryScroll.addView(mCategories);
		root.addView(categoryScroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mFlyoutScroll = new ScrollView(getActivity());
		mFlyoutScroll.setBackgroundColor(0xFFDDDDDD);
		mFlyout = new LinearLayout(getActivity());
		mFlyout.setOrientation(LinearLayout.VERTICAL);
		mFlyoutScroll.addView(mFlyout);
		mFlyoutScroll.setVisibility(View.GONE);
		root.addView(mFlyoutScroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		refresh();
		return root;
	}

	public void setController(BlocklyController controller) {
		mController = controller;
		refresh();
	}

	/** The list of categories. */
	public View getCategoryView() {
		return mCategories;
	}

	/** Rebuilds the category list from the controller's toolbox. */
	public void refresh() {
		if (mCategories == null || mController == null) return;
		closeFlyout();
		mCategories.removeAllViews();
		int pad = Math.round(10 * getResources().getDisplayMetrics().density);
		for (final BlocklyCategory cat : mController.getToolbox()) {
			TextView t = new TextView(getActivity());
			t.setText(cat.getCategoryName());
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(cat.getColor());
			t.setPadding(pad, pad, pad, pad);
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOpen == cat) closeFlyout();
					else openCategory(cat);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = 1;
			mCategories.addView(t, lp);
		}
	}

	public void openCategory(BlocklyCategory cat) {
		closeFlyout();
		mOpen = cat;
		int pad = Math.round(6 * getResources().getDisplayMetrics().density);
		for (Block b : cat.getBlocks()) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(pad, pad, pad, 0);
			mFlyout.addView(new BlockView(getActivity(), b, mController, true), lp);
		}
		mFlyoutScroll.setVisibility(View.VISIBLE);
	}

	/** Closes the open flyout; false if none was open. */
	public boolean closeFlyout() {
		if (mFlyoutScroll == null || mOpen == null) return false;
		BlockView.unlinkAll(mFlyout);
		mFlyout.removeAllViews();
		mFlyoutScroll.setVisibility(View.GONE);
		mOpen = null;
		return true;
	}
}
