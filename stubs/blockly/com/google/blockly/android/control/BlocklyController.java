// Stands in for Blockly for Android's BlocklyController: edits the workspace and keeps its views current.
package com.google.blockly.android.control;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.blockly.android.CategorySelectorFragment;
import com.google.blockly.android.WorkspaceFragment;
import com.google.blockly.android.ui.Dragger;
import com.google.blockly.android.ui.HighlightBlock;
import com.google.blockly.android.ui.WorkspaceHelper;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.BlocklyCategory;
import com.google.blockly.model.Connection;
import com.google.blockly.model.Input;
import com.google.blockly.model.Workspace;

import java.util.ArrayList;
import java.util.List;

public class BlocklyController {
	public interface OnBlockLongClickListener {
		void onBlockLongClick(Block block);
	}

	public interface OnBlockDropListener {
		void onBlockDrop();
	}

	public static final String START_BLOCK = "start_block";

	private final Context mContext;
	private final BlockFactory mFactory = new BlockFactory();
	private final Workspace mWorkspace;
	private final WorkspaceHelper mHelper = new WorkspaceHelper();
	private final Dragger mDragger = new Dragger();
	private final WorkspaceFragment mWorkspaceFragment;
	private final CategorySelectorFragment mCategoryFragment;
	private List<BlocklyCategory> mToolbox = new ArrayList<>();
	private OnBlockLongClickListener mLongClickListener;
	private OnBlockDropListener mDropListener;
	private View mTrashView;
	private Block mSelected;

	/**
	 * The library's BlocklyController is made through its Builder and gets its fragments from
	 * there; this stub has a public constructor that creates the workspace at once and hands
	 * itself to both fragments, so either fragment may be null.
	 */
	public BlocklyController(Context context, WorkspaceFragment workspaceFragment, CategorySelectorFragment categoryFragment) {
		mContext = context;
		mWorkspace = new Workspace(context, this, mFactory);
		mWorkspaceFragment = workspaceFragment;
		mCategoryFragment = categoryFragment;
		mHelper.setOnScaleChangedListener(new Runnable() {
			@Override
			public void run() {
				if (mWorkspaceFragment != null) mWorkspaceFragment.applyZoom();
			}
		});
		if (workspaceFragment != null) workspaceFragment.setController(this);
		if (categoryFragment != null) categoryFragment.setController(this);
	}

	public Context getContext() {
		return mContext;
	}

	public Workspace getWorkspace() {
		return mWorkspace;
	}

	public BlockFactory getBlockFactory() {
		return mFactory;
	}

	public WorkspaceHelper getWorkspaceHelper() {
		return mHelper;
	}

	public Dragger getDragger() {
		return mDragger;
	}

	public void setOnBlockLongClickListener(OnBlockLongClickListener listener) {
		mLongClickListener = listener;
	}

	public void setOnBlockDropListener(OnBlockDropListener listener) {
		mDropListener = listener;
	}

	/** The view blocks are dropped on to delete them (kept for drag support; tapping adds only). */
	public void setTrashView(View trashView) {
		mTrashView = trashView;
	}

	public List<BlocklyCategory> getToolbox() {
		return mToolbox;
	}

	public void setToolbox(List<BlocklyCategory> toolbox) {
		mToolbox = toolbox;
		if (mCategoryFragment != null) mCategoryFragment.refresh();
	}

	public Block getSelectedBlock() {
		return mSelected;
	}

	public void selectBlock(Block block) {
		mSelected = block;
		refresh();
	}

	public boolean onBlockLongClick(Block block) {
		if (mLongClickListener == null || !mDragger.mIsDragable) return false;
		mLongClickListener.onBlockLongClick(block);
		return true;
	}

	public void addRootBlock(Block block) {
		mWorkspace.addRootBlock(block);
		HighlightBlock.activateBlock(block, true);
		refresh();
	}

	/** Removes the block with the blocks in its inputs; the blocks after it move up in its place. */
	public void removeBlockTree(Block block) {
		Connection up = block.getPreviousConnection() != null ? block.getPreviousConnection() : block.getOutputConnection();
		Connection above = up == null ? null : up.getTargetConnection();
		Connection below = block.getNextConnection() == null ? null : block.getNextConnection().getTargetConnection();
		if (below != null) block.getNextConnection().disconnect();
		if (above != null) {
			up.disconnect();
			if (below != null) above.connect(below);
		} else if (mWorkspace.removeRootBlock(block) && below != null) {
			below.getBlock().setPosition(block.getPosition().x, block.getPosition().y);
			mWorkspace.addRootBlock(below.getBlock());
		}
		refresh();
	}

	public void resetWorkspace() {
		mWorkspace.resetWorkspace();
		mSelected = null;
		refresh();
	}

	/** Replaces the workspace's blocks with the given root blocks. */
	public void loadWorkspaceContents(List<Block> roots) {
		// This stub takes ready-made root blocks, while the library's loadWorkspaceContents
		// overloads take workspace XML as a String or an InputStream and parse it into blocks.
		mWorkspace.resetWorkspace();
		mSelected = null;
		for (Block b : roots) {
			mWorkspace.addRootBlock(b);
			HighlightBlock.activateBlock(b, true);
		}
		refresh();
	}

	/** Adds a start block when the workspace has none. */
	public void displayStartBlock() {
		for (Block b : mWorkspace.getRootBlocks()) if (START_BLOCK.equals(b.getType())) return;
		if (!mFactory.hasBlockDefinition(START_BLOCK)) {
			Log.w("Blockly", "No definition of " + START_BLOCK);
			return;
		}
		Block start = mFactory.obtainBlock(START_BLOCK, null);
		start.setPosition(20, 20);
		addRootBlock(start);
	}

	public void closeFlyouts() {
		if (mCategoryFragment != null) mCategoryFragment.closeFlyout();
	}

	public void recenterWorkspace() {
		if (mWorkspaceFragment != null) mWorkspaceFragment.scrollToOrigin();
	}

	public void refresh() {
		if (mWorkspaceFragment != null) mWorkspaceFragment.refresh();
	}

	/**
	 * Puts a copy of a flyout block into the workspace: a value block into the first empty value
	 * input of the selected block or else of the start stack; a statement block into the empty
	 * statement input of the selected block (default: the last block of the start stack) or else
	 * after it. Blocks that fit nowhere become new root blocks.
	 */
	public void addBlockFromFlyout(Block template) {
		if (!mDragger.mIsDragable) return;
		Block block = template.deepCopy();
		if (mSelected != null && !mWorkspace.getRootBlocks().contains(mSelected.getRootBlock())) mSelected = null;
		Block start = null;
		for (Block b : mWorkspace.getRootBlocks()) if (start == null && START_BLOCK.equals(b.getType())) start = b;
		boolean attached = false;
		if (block.getOutputConnection() != null) {
			Input in = mSelected == null ? null : emptyValueInput(mSelected, false);
			if (in == null && start != null) in = emptyValueInput(start, true);
			if (in != null) {
				in.getConnection().connect(block.getOutputConnection());
				attached = true;
			}
		} else if (block.getPreviousConnection() != null) {
			Block target = mSelected != null ? mSelected : start == null ? null : start.getLastBlockInSequence();
			attached = target != null && insertAfter(target, block);
			if (attached) mSelected = block;
		}
		if (!attached) {
			float y = mWorkspaceFragment == null ? 0 : mWorkspaceFragment.getTouchPositionY() / mHelper.getWorkspaceZoomScale();
			block.setPosition(20, y);
			mWorkspace.addRootBlock(block);
		}
		HighlightBlock.activateBlock(block.getRootBlock(), true);
		closeFlyouts();
		refresh();
		if (mDropListener != null) mDropListener.onBlockDrop();
	}

	private boolean insertAfter(Block target, Block block) {
		for (Input in : target.getInputs()) {
			if (in.getType() == Input.TYPE_STATEMENT && in.getConnectedBlock() == null) {
				in.getConnection().connect(block.getPreviousConnection());
				return true;
			}
		}
		if (target.getNextConnection() == null) return false;
		Connection below = target.getNextConnection().getTargetConnection();
		target.getNextConnection().connect(block.getPreviousConnection());
		if (below != null && block.getNextConnection() != null) block.getNextConnection().connect(below);
		else if (below != null) mWorkspace.addRootBlock(below.getBlock());
		return true;
	}

	private static Input emptyValueInput(Block block, boolean withNext) {
		for (Block b = block; b != null; b = withNext ? b.getNextBlock() : null) {
			for (Input in : b.getInputs()) {
				if (in.getType() == Input.TYPE_DUMMY) continue;
				Block child = in.getConnectedBlock();
				if (child == null && in.getType() == Input.TYPE_VALUE) return in;
				Input found = child == null ? null : emptyValueInput(child, true);
				if (found != null) return found;
			}
		}
		return null;
	}
}
