// Stands in for Blockly for Android's BlocklyActivityHelper: loads definitions, toolbox and
// workspace files for the activity and starts code generation.
package com.google.blockly.android;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.codegen.CodeGeneratorRunner;
import com.google.blockly.android.codegen.LanguageDefinition;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Block;
import com.google.blockly.utils.BlocklyXmlHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BlocklyActivityHelper {
	private static final String TAG = "BlocklyActivityHelper";
	private final AppCompatActivity mActivity;
	private final WorkspaceFragment mWorkspaceFragment;
	private final BlocklyController mController;

	public BlocklyActivityHelper(AppCompatActivity activity) {
		mActivity = activity;
		FragmentManager fm = activity.getSupportFragmentManager();
		mWorkspaceFragment = (WorkspaceFragment) fm.findFragmentById(R.id.blockly_workspace);
		mController = new BlocklyController(activity, mWorkspaceFragment,
				(CategorySelectorFragment) fm.findFragmentById(R.id.blockly_categories));
	}

	public BlocklyController getController() {
		return mController;
	}

	public WorkspaceFragment getWorkspaceFragment() {
		return mWorkspaceFragment;
	}

	/** Loads the block definitions of the JSON asset files, in order. */
	public void resetBlockFactory(List<String> blockDefinitionsJsonPaths) {
		mController.getBlockFactory().clear();
		for (String path : blockDefinitionsJsonPaths) {
			try (InputStream in = mActivity.getAssets().open(path)) {
				mController.getBlockFactory().addJsonDefinitions(in);
			} catch (Exception e) {
				throw new IllegalStateException("Failed to load block definitions " + path, e);
			}
		}
	}

	public void reloadToolbox(String toolboxContentsXmlPath) {
		try (InputStream in = mActivity.getAssets().open(toolboxContentsXmlPath)) {
			mController.setToolbox(BlocklyXmlHelper.loadToolbox(in, mController.getBlockFactory()));
		} catch (Exception e) {
			throw new IllegalStateException("Failed to load toolbox " + toolboxContentsXmlPath, e);
		}
	}

	public boolean onBackToCloseFlyouts() {
		CategorySelectorFragment f = (CategorySelectorFragment) mActivity.getSupportFragmentManager()
				.findFragmentById(R.id.blockly_categories);
		return f != null && f.closeFlyout();
	}

	/** Writes the workspace with the product info (BlocklyXmlHelper.setBlockInfo) to the file. */
	public void saveWorkspaceToAppDirSafely(File file) {
		if (!write(file, true)) toast("Failed to save " + file.getName());
	}

	/** Loads the workspace of the file and the product info it names (BlocklyXmlHelper fields). */
	public void loadWorkspaceFromAppDirSafely(File file) {
		try (InputStream in = new FileInputStream(file)) {
			mController.loadWorkspaceContents(BlocklyXmlHelper.loadFromXml(in, mController.getBlockFactory(), true));
		} catch (Exception e) {
			Log.w(TAG, "Failed to load " + file, e);
			toast("Failed to load " + file.getName());
		}
	}

	public void saveWorkspaceHistory(File file) {
		write(file, false);
	}

	public void loadWorkspaceHistory(File file) {
		try (InputStream in = new FileInputStream(file)) {
			mController.loadWorkspaceContents(BlocklyXmlHelper.loadFromXml(in, mController.getBlockFactory(), false));
		} catch (Exception e) {
			Log.w(TAG, "Failed to load history " + file, e);
		}
	}

	public String getWorkspaceXml() {
		return BlocklyXmlHelper.writeToXml(mController.getWorkspace().getRootBlocks(), false);
	}

	/** Replaces the workspace with the blocks of the XML; false if it cannot be read. */
	public boolean loadWorkspaceXml(String xml) {
		try {
			List<Block> roots = BlocklyXmlHelper.loadFromXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), mController.getBlockFactory(), false);
			mController.loadWorkspaceContents(roots);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Failed to restore workspace", e);
			return false;
		}
	}

	public void requestCodeGeneration(LanguageDefinition codeGeneratorLanguage, List<String> blockDefinitionsJsonPaths,
			List<String> generatorsJsPaths, CodeGenerationRequest.CodeGeneratorCallback codeGenerationCallback) {
		// blockDefinitionsJsonPaths is never used in this stub, which generates code from the
		// Block objects already built in the workspace. Blockly for Android's helper passes the
		// definitions, with the generators, to its code generation service.
		new CodeGeneratorRunner(mActivity).generate(codeGeneratorLanguage, generatorsJsPaths,
				mController.getWorkspace(), codeGenerationCallback);
	}

	private boolean write(File file, boolean withInfo) {
		String xml = BlocklyXmlHelper.writeToXml(mController.getWorkspace().getRootBlocks(), withInfo);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(xml.getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Failed to write " + file, e);
			return false;
		}
	}

	private void toast(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}
}
