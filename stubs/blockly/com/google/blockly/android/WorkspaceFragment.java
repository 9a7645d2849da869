// Stands in for Blockly for Android's WorkspaceFragment: a scrolling list of the root block stacks.
package com.google.blockly.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.model.Block;

public class WorkspaceFragment extends Fragment {
	private BlocklyController mController;
	private ScrollView mScroll;
	private HorizontalScrollView mHScroll;
	private LinearLayout mContent;
	private int mTouchY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mScroll = new ScrollView(getActivity());
		mHScroll = new HorizontalScrollView(getActivity());
		mContent = new LinearLayout(getActivity());
		mContent.setOrientation(LinearLayout.VERTICAL);
		int pad = Math.round(8 * getResources().getDisplayMetrics().density);
		mContent.setPadding(pad, pad, pad, pad);
		mHScroll.addView(mContent);
		mScroll.addView(mHScroll);
		refresh();
		return mScroll;
	}

	public void setController(BlocklyController controller) {
		mController = controller;
		refresh();
	}

	/** Rebuilds the block views from the workspace. */
	public void refresh() {
		if (mContent == null || mController == null) return;
		BlockView.unlinkAll(mContent);
		mContent.removeAllViews();
		for (Block root : mController.getWorkspace().getRootBlocks()) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = mContent.getPaddingTop() * 2;
			mContent.addView(BlockView.buildStack(getActivity(), root, mController, false), lp);
		}
		applyZoom();
	}

	public void applyZoom() {
		if (mContent == null || mController == null) return;
		float scale = mController.getWorkspaceHelper().getWorkspaceZoomScale();
		mContent.setPivotX(0);
		mContent.setPivotY(0);
		mContent.setScaleX(scale);
		mContent.setScaleY(scale);
	}

	/** Scrolls the workspace with a touch that arrives while the blocks are locked (code running). */
	public void setVirutlWorkspaceViewEvent(MotionEvent event) {
		if (mScroll != null) mScroll.onTouchEvent(event);
	}

	/** The y of the last touch on the workspace: where a block that fits nowhere is put. */
	public void setTouchPositionY(int y) {
		mTouchY = y;
	}

	public int getTouchPositionY() {
		return mTouchY + (mScroll == null ? 0 : mScroll.getScrollY());
	}

	public void scrollToOrigin() {
		if (mScroll == null) return;
		mScroll.scrollTo(0, 0);
		mHScroll.scrollTo(0, 0);
	}
}
