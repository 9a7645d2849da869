// Stands in for Blockly for Android's WorkspaceHelper: the workspace zoom scale.
package com.google.blockly.android.ui;

import android.content.ClipDescription;
import android.content.Context;
import android.view.DragEvent;

public class WorkspaceHelper {
	/** Label of the clip descriptions of block drags. */
	public static final String BLOCK_DRAG_LABEL = "com.google.blockly.BLOCK";
	private float mScale = 1.0f;
	private Runnable mOnScaleChanged;

	public static boolean isBlockDrag(Context context, DragEvent event) {
		ClipDescription d = event.getClipDescription();
		return d != null && BLOCK_DRAG_LABEL.equals(String.valueOf(d.getLabel()));
	}

	public float getWorkspaceZoomScale() {
		return mScale;
	}

	public void setWorkspaceZoomScale(float scale) {
		mScale = scale > 0 ? scale : 1.0f;
		if (mOnScaleChanged != null) mOnScaleChanged.run();
	}

	public void setOnScaleChangedListener(Runnable listener) {
		mOnScaleChanged = listener;
	}
}
