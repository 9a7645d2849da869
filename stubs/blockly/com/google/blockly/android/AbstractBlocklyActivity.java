// Stands in for Blockly for Android's AbstractBlocklyActivity: the activity base with the
// workspace, the toolbox and the hooks its subclass fills in.
package com.google.blockly.android;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.codegen.LanguageDefinition;
import com.google.blockly.android.control.BlocklyController;

import java.io.File;
import java.util.List;

public abstract class AbstractBlocklyActivity extends AppCompatActivity {
	private static final String STATE_WORKSPACE = "blockly_workspace_xml";

	protected BlocklyActivityHelper mBlocklyActivityHelper;

	/**
	 * Builds the content view, then loads the block definitions and the toolbox, restores the
	 * workspace of a recreated activity (else calls onInitBlankWorkspace) and adds the start block.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateContentView(R.layout.activity_main));
		mBlocklyActivityHelper = new BlocklyActivityHelper(this);
		resetBlockFactory();
		configureCategoryFactories();
		reloadToolbox();
		String xml = savedInstanceState == null ? null : savedInstanceState.getString(STATE_WORKSPACE);
		if (xml == null || !mBlocklyActivityHelper.loadWorkspaceXml(xml)) onInitBlankWorkspace();
		getController().displayStartBlock();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_WORKSPACE, mBlocklyActivityHelper.getWorkspaceXml());
	}

	/** Saves the workspace to the autosave file in the app's files dir. */
	@Override
	protected void onPause() {
		super.onPause();
		mBlocklyActivityHelper.saveWorkspaceHistory(new File(getFilesDir(), getWorkspaceAutosavePath()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getActionBarMenuResId(), menu);
		return true;
	}

	protected View onCreateContentView(int layoutResId) {
		return getLayoutInflater().inflate(layoutResId, null);
	}

	public final BlocklyController getController() {
		return mBlocklyActivityHelper.getController();
	}

	@NonNull
	protected abstract String getToolboxContentsXmlPath();

	@NonNull
	protected abstract List<String> getBlockDefinitionsJsonPaths();

	@NonNull
	protected abstract List<String> getGeneratorsJsPaths();

	protected abstract CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback();

	protected abstract int getActionBarMenuResId();

	/** Workspace file name in the app's files dir used by the default onLoad/onSaveWorkspace. */
	@NonNull
	protected abstract String getWorkspaceSavePath();

	@NonNull
	protected abstract String getWorkspaceAutosavePath();

	protected void onInitBlankWorkspace() {
	}

	public void onLoadWorkspace() {
		mBlocklyActivityHelper.loadWorkspaceFromAppDirSafely(new File(getFilesDir(), getWorkspaceSavePath()));
	}

	public void onSaveWorkspace() {
		mBlocklyActivityHelper.saveWorkspaceToAppDirSafely(new File(getFilesDir(), getWorkspaceSavePath()));
	}

	public void onClearWorkspace() {
		getController().resetWorkspace();
	}

	protected void onRunCode() {
		mBlocklyActivityHelper.requestCodeGeneration(LanguageDefinition.JAVASCRIPT_LANGUAGE_DEFINITION,
				getBlockDefinitionsJsonPaths(), getGeneratorsJsPaths(), getCodeGenerationCallback());
	}

	protected void resetBlockFactory() {
		mBlocklyActivityHelper.resetBlockFactory(getBlockDefinitionsJsonPaths());
	}

	/** Custom (generated) categories: none here, every category lists its blocks in the toolbox. */
	protected void configureCategoryFactories() {
	}

	protected void reloadToolbox() {
		mBlocklyActivityHelper.reloadToolbox(getToolboxContentsXmlPath());
	}

	/** There is no navigation drawer; false. */
	protected boolean onBackToCloseNavMenu() {
		return false;
	}
}
