/*
 * Hosts a Blockly editor whose block programs are turned into JavaScript, task text or Python and
 * sent over Bluetooth to a controller. Startup applies the stored locale and builds a product
 * object, and the superclass then creates the workspace; the product supplies toolbox, block
 * definition and generator asset names and reports stop messages, running blocks and output back
 * here. A run checks the link, connects through ConnectToDevice when needed, sends reset packets
 * and asks the helper for code generation, whose callback routes the text according to
 * mLanguageDefinition. Workspaces are saved as .rpb files in a folder per product on external
 * storage, and each edit snapshot is written to a numbered history file that undo and redo load.
 */
package com.prinotra.rblock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.CategorySelectorFragment;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.codegen.LanguageDefinition;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.HighlightBlock;
import com.google.blockly.model.Block;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlocklyXmlHelper;
import com.prinotra.rblock.controller.Dream;
import com.prinotra.rblock.controller.OlloK;
import com.prinotra.rblock.controller.Product;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.UartService;
import com.prinotra.sourcecontrol.HWProperty;
import com.prinotra.sourcecontrol.TSKCommon;
import com.prinotra.sourcecontrol.TSKCompiler;
import com.prinotra.ui.connection.BTConnectionDialog;
import com.prinotra.ui.connection.BtListDialog;
import com.prinotra.ui.customview.AdvancedEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Main blockly activity for R+ Block, inheriting functionality from {@link AbstractBlocklyActivity}.
 */
public class MainActivity extends AbstractBlocklyActivity {

	final boolean CONNECT = true;
	final boolean DEBUG = false;

	/**
	 * Width in pixels of the default display, measured in onCreate; being static and public, it
	 * holds the value from the most recently created instance.
	 */
	public static int screenWidth;
	/**
	 * Chooses the target of the next code generation and how mCodeGeneratorCallback treats its
	 * output: run sets JavaScript, the two task actions set task, and the Python action sets
	 * Python.
	 */
	LanguageDefinition mLanguageDefinition = LanguageDefinition.JAVASCRIPT_LANGUAGE_DEFINITION;
	/**
	 * Menu item id of the task action that started generation, read by the callback to decide
	 * between opening the task file in another app and compiling and downloading it.
	 */
	private int mActionId;

	/**
	 * Current product, replaced by every setProduct call together with its listeners and web view
	 * bridge; asset paths, controller title, packets and highlighting all go through it.
	 */
	private Product mProduct;

	private Menu mMenu;
	private ConnectToDevice mConnectToDevice;
	private Smart mSmart;
	/**
	 * True after doAfterDisconnection or a failed connect in ConnectToDevice.onPostExecute; while
	 * true, run and download start a new connection instead of sending code.
	 */
	private boolean mIsDisconnected = false;
	private Activity mActivity;
	private BroadcastReceiver mBluetoothReceiver;
	/**
	 * Created in onCreate; onRunCode posts the code generation request through it.
	 */
	private Handler mRuncodeHandler;

	private BTConnectionDialog mBTconnectionDialog;

	/**
	 * Web view that loads the bundled custom HTML page; generated JavaScript is passed to the
	 * page's execute() and its reset() is called to stop a run.
	 */
	private WebView mWebViewMain;

	private RelativeLayout mOutputLayout;
	private ScrollView mOutputScroll;
	private TextView mOutput;
	/**
	 * Overlay shown while connecting or running; it consumes touches and disables block dragging
	 * until it is hidden again.
	 */
	private RelativeLayout mCodeDisableLayout;
	private TextView mCodeDisableView;

	private AdvancedEditText mCodeEditor;


	private LinearLayout mCodeLogLayout;
	private TextView mCodeLogClose;
	private TextView mCodeLogText;

	ImageView mUndoBtn, mRedoBtn;
	ImageView mRunBtn, mStopBtn, mSaveBtn;
	TextView mProductTitleView, mWorkspaceTitleView;
	private TextView mToolboxTitleView;

	// Custom preferences
	private static String SAVE_FILENAME = "workspace.rpb";
	private static final String AUTOSAVE_FILENAME = "workspace_auto.rpb";
	/**
	 * Suffix of block workspace files; the load and delete lists match it after lowercasing the
	 * name, and the shown workspace title is the file name without it.
	 */
	private static final String FILE_EXT_BLOCK = ".rpb";
	private static final String FILE_EXT_PYTHON = ".py";

	private final String PREF_WORKSPACE_ZOOM_SCALE = "WorkspaceZoomScale";
	private final String PREF_SAVE_WORKSPACE = "SaveWorkspace";
	private final String PREF_PRODUCT = "Product";
	private final String PREF_LANGUAGE_SETTING = "LanguageSetting";

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; callbacks use
	 * it for view and web view work.
	 */
	private final Handler mHandler = new Handler();

	// Undo / redo history
	final int HISTORY_MAX_SIZE = 50;
	/**
	 * Only the size of this list is read, for undo and redo bounds; the content of each step lives
	 * in the file history.<index> in the app's external files folder.
	 */
	List<Workspace> mHistory = new ArrayList<>();
	/**
	 * Index of the step now shown; it is also the number in that step's history file name.
	 */
	int mHistoryIdx = 0;

	/**
	 * Builds a web view set up like mWebViewMain and binds the current product's bridge as
	 * HybridApp; the cast requires mProduct to be an OlloK, or a ClassCastException follows.
	 */
	public WebView getNewWebView(){
		WebView webView = new WebView(mActivity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		// WebView.setWebContentsDebuggingEnabled exists only from API 19, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webView.loadUrl("file:///android_asset/custom/robotis.html");

		webView.addJavascriptInterface(((OlloK) mProduct).getAndroidBridge(getController().getWorkspace()), "HybridApp");
		return webView;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context passes through Utils.LocaleWrapper.wrap before the superclass stores
		// it, so every resource lookup of the activity goes through the wrapped context.
		super.attachBaseContext(Utils.LocaleWrapper.wrap(base));//update the base context of the contextWrapper in the activity's superclass
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.LocaleWrapper.wrap(getApplicationContext());

		//// update local language --START
		String languageSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_LANGUAGE_SETTING, null);
		// A stored code of en, zh or ko, compared ignoring case, applies that locale without
		// recreating the activity; a missing or other value leaves the current locale.
		if("en".equalsIgnoreCase(languageSetting)) {
			changeLanguage(Locale.US, languageSetting, false);
		}else if("zh".equalsIgnoreCase(languageSetting)) {
			changeLanguage(Locale.CHINESE, languageSetting, false);
		}else if("ko".equalsIgnoreCase(languageSetting)) {
			changeLanguage(Locale.KOREAN, languageSetting, false);
		}
		//// update local language --END

		setProduct(null, null); // Default reset

		super.onCreate(savedInstanceState);

		// Once the superclass has built the workspace, the product is rebuilt from
		// BlocklyXmlHelper's static title and toolbox file; when the title is null it again comes
		// from the preference.
		setProduct(BlocklyXmlHelper.mProductTitle, BlocklyXmlHelper.mToolboxFile);

		mRuncodeHandler = new Handler();

		try {
			// A failure to read the hardware properties is only printed; startup continues.
			HWProperty.initialize(getApplicationContext());
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Create the blockly directory on storage if it doesn't already exist
		String blockDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/" + mProduct.getProductTitle();
		File path = new File(blockDir);
		if (!path.exists()) {
			path.mkdirs(); // Make directory if it doesn't exist
		}

		// Hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Restore workspace zoom level
		getController().getWorkspaceHelper()
				.setWorkspaceZoomScale(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getFloat(PREF_WORKSPACE_ZOOM_SCALE, 1.0f));

		// Set up listeners for blocks
		getController().setOnBlockLongClickListener(new BlocklyController.OnBlockLongClickListener() {
			@Override
			public void onBlockLongClick(final Block block) {

				// Positions 0 to 3 of this array are the duplicate, disable, enable and delete
				// actions, and the click handler below depends on this order.
				String[] menuItems = new String[4];
				menuItems[0] = getString(R.string.block_duplicate);
				menuItems[1] = getString(R.string.block_disable);
				menuItems[2] = getString(R.string.block_enable);
				menuItems[3] = getString(R.string.block_delete);

				// ListView.
				ListView listView = new ListView(getApplicationContext());
				listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
						R.layout.simple_list_item_1, menuItems));
				listView.setDividerHeight(1);
				Utils.setListViewHeightBasedOnChildren(listView);

				final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(MainActivity.this)
						.setTitle(block.getType())
						.setStyle(Style.HEADER_WITH_NONE)
						.setCancelable(true)
						.setScrollable(true, 15)
						.setCustomView(listView, 10, 0, 10, 0)
						.build();

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						if(position == 0) {
							// The copy is moved 20 units right and down so it does not cover the
							// source, e.g. a block at (100, 40) is copied to (120, 60). Duplicate
							// and delete add a history step; disable and enable do not.
							Block clonedBlock = block.deepCopy();
							clonedBlock.setPosition(block.getPosition().x + 20.0f, block.getPosition().y + 20.0f);
							getController().addRootBlock(clonedBlock);
							addHistory();
						} else if(position == 1) {
							block.setDisabled(true);
							HighlightBlock.activateBlock(block, true);
						} else if(position == 2) {
							block.setDisabled(false);
							HighlightBlock.activateBlock(block, true);
						} else if(position == 3) {
							// The block tree leaves the workspace first and is then put into the
							// workspace trash, so it can be taken back from there.
							getController().removeBlockTree(block);
							getController().getWorkspace().addBlockToTrash(block);
							addHistory();
						}

						dialog.dismiss();

					}
				});

				dialog.show();

			}
		});

		getController().setOnBlockDropListener(new BlocklyController.OnBlockDropListener() {
			@Override
			public void onBlockDrop() {
				Log.i("RBLOCK", "### block droped.");
				// Each drop of a block records one history step, which is what makes drags
				// undoable.
				addHistory();
			}

		});

		Log.i("RBLOCK", "### mProductTitle 02 : " + mProduct);

		// Start with an unnamed workspace
		SAVE_FILENAME = "";
		// The title views were found in onCreateContentView, which the superclass ran during
		// super.onCreate. With SAVE_FILENAME empty the workspace stays unnamed until it is saved
		// or loaded, so save and exit asks for a name.
		mProductTitleView.setText(mProduct.getProductTitle());
		mWorkspaceTitleView.setText("");

		// Display size
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Width in pixels of the display, e.g. 1920 on a landscape 1920 × 1080 screen.
		screenWidth = size.x;

		mSmart.setReady(true);

		// Bluetooth disconnection process
		IntentFilter intentFilter = new IntentFilter();
		// A classic ACL disconnect and a BLE GATT disconnect are handled the same way.
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); // Disconnect the bluetooth connection
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED); // Disconnect the ble connection
		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction())
						|| UartService.ACTION_GATT_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {

					// Both actions show the disconnected toast and put the UI into its idle,
					// disconnected state.
					Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_LONG).show();

					doAfterDisconnection();
				}
			}
		};
		registerReceiver(mBluetoothReceiver, intentFilter);

		// History restarts with one entry for the workspace the superclass restored, so undo
		// cannot go back past it.
		clearHistory();
		addHistory();

		ArrayList<Block> rootBlocks = getController().getWorkspace().getRootBlocks();
		for(int i=0; i<rootBlocks.size(); i++) {
			HighlightBlock.activateBlock(rootBlocks.get(i), false);
		}

		// Reloads the toolbox for the product's current toolbox file; a null toolbox file leaves
		// the toolbox as it is.
		refreshProduct();
	}

	/**
	 * Returns the UI to idle after the link is lost: hides the overlay, allows dragging,
	 * re-enables the run item, stops sensor packets, resets the page script and stops mSmart.
	 * Setting mIsDisconnected makes the next run connect again.
	 */
	private void doAfterDisconnection() {
		mIsDisconnected = true; // Disconnect the bluetooth connection
		mCodeDisableLayout.setVisibility(View.INVISIBLE);
		getController().getDragger().mIsDragable = true;

		// Requires onCreateOptionsMenu to have run, since mMenu and mRunBtn are set there.
		mMenu.findItem(R.id.action_run).setEnabled(true);
		mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
		mRunBtn.setImageResource(R.drawable.ic_btn_run_off);
		mProduct.stopSensorPacket();
		// The page's reset() runs through mHandler, so the web view is touched on the main thread.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(mWebViewMain != null) {
					mWebViewMain.loadUrl("javascript:" + "reset()");
				}
			}
		});

		mSmart.stop(); // Disconnect the bluetooth connection and prevent communication
	}

	@Override
	protected View onCreateContentView(int layoutResId) {
		mActivity = this;
		View view = getLayoutInflater().inflate(R.layout.activity_main, null);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// The page starts loading here; setProduct loads it again and binds the product bridge
		// under the name HybridApp.
		mWebViewMain=new WebView(mActivity);
		if(mWebViewMain != null){
			mWebViewMain.getSettings().setJavaScriptEnabled(true);
			mWebViewMain.setWebChromeClient(new WebChromeClient());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			mWebViewMain.loadUrl("file:///android_asset/custom/robotis.html");
		}
		// mSmart is passed to every product that setProduct creates, so products share this one
		// connection object.
		mSmart = new Smart(this);

		mOutputLayout = view.findViewById(R.id.output_layout);
		mOutputScroll = view.findViewById(R.id.output_scroll);
		mOutput = view.findViewById(R.id.output);
		ImageView outputCloseView = view.findViewById(R.id.output_close);
		outputCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOutputLayout.setVisibility(View.INVISIBLE);
			}
		});

		mCodeDisableLayout = view.findViewById(R.id.code_disable_layout);
		// While the overlay is visible it consumes every touch by returning true and hands the
		// event to the workspace fragment's setVirutlWorkspaceViewEvent.
		mCodeDisableLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mBlocklyActivityHelper.getWorkspaceFragment() != null) {
					mBlocklyActivityHelper.getWorkspaceFragment().setVirutlWorkspaceViewEvent(event);
				}
				return true;
			}
		});
		mCodeDisableView = view.findViewById(R.id.code_disable);
		mCodeDisableView.setText(R.string.waiting);
		ImageView codeCloseView = view.findViewById(R.id.code_disable_close);
		codeCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the overlay by its button stops the running program through codeStop,
				// not only the overlay.
				mCodeDisableLayout.setVisibility(View.INVISIBLE);
				getController().getDragger().mIsDragable = true;
				codeStop();
			}
		});

		mCodeEditor = view.findViewById(R.id.codeEditor);

		mCodeLogLayout = view.findViewById(R.id.codeLogLayout);
		mCodeLogClose = view.findViewById(R.id.codeLogClose);
		mCodeLogText = view.findViewById(R.id.codeLogText);

		mCodeLogClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				mCodeLogLayout.setVisibility(View.INVISIBLE);
			}
		});

		mToolboxTitleView = view.findViewById(R.id.toolbox_title);
		// Lists the product's toolbox titles; picking position n calls getToolboxFile(n), whose
		// return value is not used, shows title n and rebuilds block factory, categories and
		// toolbox.
		mToolboxTitleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				final String[] toolboxTitles = mProduct.getToolboxTitles();

				// ListView.
				ListView listView = new ListView(getApplicationContext());
				listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
						R.layout.simple_list_item_1, toolboxTitles));
				listView.setDividerHeight(1);
				Utils.setListViewHeightBasedOnChildren(listView);

				final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(MainActivity.this)
						.setStyle(Style.HEADER_WITH_NONE)
						.setCancelable(true)
						.setScrollable(true, 15)
						.setCustomView(listView, 10, 0, 10, 0)
						.build();

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						mProduct.getToolboxFile(position);
						mToolboxTitleView.setText(mProduct.getToolboxTitles()[position]);
						Log.i("RBLOCK", "@@@ resetBlockFactory : 001");
						resetBlockFactory();
						configureCategoryFactories();
						reloadToolbox();

						// After the toolbox reload the controller's trash view is set to the
						// category view of the blockly_categories fragment.
						getController().setTrashView(((CategorySelectorFragment) getSupportFragmentManager().findFragmentById(
								R.id.blockly_categories)).getCategoryView());

						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		mUndoBtn = view.findViewById(R.id.blockly_undo_button);
		if(mUndoBtn!=null)
			mUndoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					undo();
				}
			});

		mRedoBtn = view.findViewById(R.id.blockly_redo_button);
		if(mRedoBtn!=null)
			mRedoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redo();
				}
			});

		TextView touchDetectionView = view.findViewById(R.id.touch_detection_view);
		// Stores the Y position of each ACTION_DOWN in the workspace fragment and returns false,
		// so the touch still goes on to the views below.
		touchDetectionView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if(mBlocklyActivityHelper.getWorkspaceFragment() != null) {
						mBlocklyActivityHelper.getWorkspaceFragment().setTouchPositionY((int)event.getY());
					}
				}
				return false;
			}
		});


		mProductTitleView = view.findViewById(R.id.product_title);
		mWorkspaceTitleView = view.findViewById(R.id.workspace_title);

		// Fades the product title in over 500 ms and back, repeating 20 times: 21 runs of 500 ms,
		// about 10.5 s after a 20 ms offset.
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500); //You can manage the time of the blink with this parameter
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(20);

		LinearLayout productTitleLayout = view.findViewById(R.id.product_title_layout);
		productTitleLayout.setAnimation(anim);
		productTitleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the product title opens the product list, which clears the workspace
				// when a product is picked.
				displayProductList();
			}
		});

		return view;
	}

	@Override
	public void onBackPressed() {
		// Back first closes the code editor, output panel and overlay if any of them is visible
		// and restores the block menu group; only when none is visible does it close the nav menu
		// or flyouts, or else offer the exit dialog.
		if(mCodeEditor.getVisibility() == View.VISIBLE || mOutputLayout.getVisibility() == View.VISIBLE || mCodeDisableLayout.getVisibility() == View.VISIBLE) {
			mCodeEditor.setVisibility(View.INVISIBLE);
			mOutputLayout.setVisibility(View.INVISIBLE);
			mCodeDisableLayout.setVisibility(View.INVISIBLE);
			getController().getDragger().mIsDragable = true;

			mMenu.setGroupVisible(R.id.group_block, true);
			mMenu.setGroupVisible(R.id.group_python, false);
		} else {
			if(!onBackToCloseNavMenu() && !mBlocklyActivityHelper.onBackToCloseFlyouts()) {
				new MaterialStyledDialog.Builder(MainActivity.this)
						.setTitle(R.string.exit)
						.setDescription(R.string.exit_description)
						.setStyle(Style.HEADER_WITH_TITLE)
						.setHeaderColorInt(Color.argb(255,26,166,246))
						.setCancelable(true)
						.setNeutralText(R.string.cancel)
						.setNegativeText(R.string.exit)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								finish();
							}
						})
						.setPositiveText(R.string.save_exit)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// An empty title opens the save dialog with isExit true, so the
								// activity finishes only after a new name is saved; otherwise the
								// workspace is saved under its title plus .rpb and the activity
								// finishes.
								if(mWorkspaceTitleView.getText().toString().trim().length() < 1) {
									showSaveDialog(true);
								} else {
									SAVE_FILENAME = mWorkspaceTitleView.getText().toString()+FILE_EXT_BLOCK;

									onSaveWorkspace();

									finish();
								}

							}
						})
						.show();
			}
		}

		// Runs after either branch, even while the exit dialog is still open, so back always stops
		// a running program and closes flyouts.
		codeStop();
		getController().closeFlyouts();
	}

	@Override
	protected void onPause(){
		// Passes product info to BlocklyXmlHelper before the superclass pauses, and stores the
		// zoom scale that onCreate reads back; commit writes it at once.
		setBlockInfo();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat(PREF_WORKSPACE_ZOOM_SCALE, getController().getWorkspaceHelper().getWorkspaceZoomScale()).commit();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops mSmart, then unregisters the receiver with any exception swallowed.
		mSmart.stop();

		// Remove receiver
		if (mBluetoothReceiver != null) {
			try
			{
				unregisterReceiver(mBluetoothReceiver);
			}
			catch (Exception e)
			{
			}
		}

		// Clearing these static fields makes the next onCreate take the product from the saved
		// preference instead of this instance's values.
		BlocklyXmlHelper.mProductTitle = null;
		BlocklyXmlHelper.mControllerTitle = null;
		BlocklyXmlHelper.mToolboxFile = null;

		super.onDestroy();
	}

	@Override
	public void onLoadWorkspace() {
		Log.i("RBLOCK", "### onLoadWorkspace");

		// Stores SAVE_FILENAME as the last workspace, then loads the file from the product folder
		// of the product current before the load.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_SAVE_WORKSPACE, SAVE_FILENAME).commit();
		String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle() + "/" + SAVE_FILENAME;
		File saveFile = new File(saveDirPath);

		mBlocklyActivityHelper.loadWorkspaceFromAppDirSafely(saveFile);

		// History restarts from the loaded state, so undo cannot return to the workspace shown
		// before the load.
		clearHistory();
		addHistory();

		ArrayList<Block> rootBlocks = getController().getWorkspace().getRootBlocks();
		for(int i=0; i<rootBlocks.size(); i++) {
			HighlightBlock.activateBlock(rootBlocks.get(i), false);
		}

		// The product is rebuilt from BlocklyXmlHelper's static title and toolbox file as they
		// stand after the load.
		setProduct(BlocklyXmlHelper.mProductTitle, BlocklyXmlHelper.mToolboxFile);
	}

	@Override
	public void onSaveWorkspace() {
		// setBlockInfo hands the product, controller and toolbox file to BlocklyXmlHelper before
		// the file is written, and SAVE_FILENAME is also stored in the preferences.
		setBlockInfo();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_SAVE_WORKSPACE, SAVE_FILENAME).commit();
		String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle() + "/" + SAVE_FILENAME;
		File saveFile = new File(saveDirPath);

		mBlocklyActivityHelper.saveWorkspaceToAppDirSafely(saveFile);
	}

	// Display the list of products
	private void displayProductList() {
		// Product.LIST supplies the choices; an empty or null list only shows a toast.
		final String[] items = Product.LIST;

		if(items != null && items.length > 0) {
			// ListView.
			ListView listView = new ListView(getApplicationContext());
			listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
					R.layout.simple_list_item_1, items));
			listView.setDividerHeight(1);
			Utils.setListViewHeightBasedOnChildren(listView);

			final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(MainActivity.this)
					.setTitle("PRODUCT")
					.setDescription(R.string.please_save_the_workspace_before_selecting_a_product)
					.setStyle(Style.HEADER_WITH_NONE)
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(listView, 10, 20, 10, 0)
					.show();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {

					// A product change drops the workspace name and the stored workspace
					// preference, clears the workspace before the new product is built, reloads
					// the toolbox and restarts history with one entry.
					mProductTitleView.setText(items[position]);
					mWorkspaceTitleView.setText("");
					SAVE_FILENAME = "";
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_SAVE_WORKSPACE, SAVE_FILENAME).commit();

					onClearWorkspace();
					setProduct(items[position], null); // Product change

					refreshProduct();

					clearHistory();
					addHistory();

					dialog.dismiss();
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), R.string.toast_workspace_file_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A title of DREAM, matched ignoring case, builds a Dream; any other title, null included,
	 * builds an OlloK. Each call creates a new product and new listeners and binds the new bridge
	 * to the web view when it exists.
	 */
	private void setProduct(String productTitle, String toolboxFile) {
		Log.i("RBLOCK", "### productTitle : " + productTitle);
		if(productTitle == null) {
			productTitle = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(PREF_PRODUCT, null);
		}

		if("DREAM".equalsIgnoreCase(productTitle)){
			mProduct = new Dream(this, mSmart, toolboxFile);

			if(mWebViewMain != null){
				mWebViewMain.loadUrl("file:///android_asset/custom/robotis.html");

				mWebViewMain.addJavascriptInterface(((Dream) mProduct).getAndroidBridge(getController().getWorkspace()), "HybridApp");
			}
		}else {
			mProduct = new OlloK(this, mSmart, toolboxFile);

			if(mWebViewMain != null){
				mWebViewMain.loadUrl("file:///android_asset/custom/robotis.html");

				mWebViewMain.addJavascriptInterface(((OlloK) mProduct).getAndroidBridge(getController().getWorkspace()), "HybridApp");
			}
		}

		// Save the current product
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_PRODUCT, productTitle).commit();

		// Messages from the product
		mProduct.setOnSendMessageListener(new Product.OnSendMessageListener() {
			@Override
			public void onSendMessage(String message) {
				// MESSAGE_STOP puts the UI back to idle with the same view steps as codeStop,
				// without resetting the page or the controller.
				if(Product.MESSAGE_STOP.equals(message)){
					mCodeDisableLayout.setVisibility(View.INVISIBLE);
					getController().getDragger().mIsDragable = true;

					mMenu.findItem(R.id.action_run).setEnabled(true);
					mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
					mRunBtn.setImageResource(R.drawable.ic_btn_run_off);
				}
			}

			@Override
			public void onHighlightRunningBlock(String blockId) {
				// The product reports which block is running and is then asked to highlight that
				// block in the current workspace.
				mProduct.highlightRunningBlock(getController().getWorkspace(), blockId);
			}
		});

		mProduct.setOnOutputListener(new Product.OnOutputListener() {
			@Override
			public void onOutput(final String output) {
				// runOnUiThread lets the product report output from any thread. When the panel is
				// hidden its old text is cleared before it is shown, so output starts fresh after
				// the panel has been closed; each message goes on a new line and the view scrolls
				// to the end.
				if(mOutput != null && mOutputLayout != null && mOutputScroll != null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!mOutputLayout.isShown()) {
								mOutput.setText("");
								mOutputLayout.setVisibility(View.VISIBLE);
							}
							mOutput.setText(mOutput.getText() + "\n"+output);
							mOutputScroll.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			}
		});
	}

	// Refresh the screen whenever you change the product from the list of screens.
	private void refreshProduct() {
		// Finds the index of the current toolbox file in getToolboxFiles, ignoring case, and uses
		// it for getToolboxFile(i), the title and a rebuild; with no match nothing is rebuilt, and
		// a null toolbox file skips everything.
		if(mProduct.getToolboxFile() != null) {
			mProductTitleView.setText(mProduct.getProductTitle());

			for(int i=0; i<mProduct.getToolboxFiles().length; i++) {
				if(mProduct.getToolboxFile().equalsIgnoreCase(mProduct.getToolboxFiles()[i])) {
					mProduct.getToolboxFile(i);
					mToolboxTitleView.setText(mProduct.getToolboxTitles()[i]);
					Log.i("RBLOCK", "@@@ resetBlockFactory : 002");
					resetBlockFactory();
					configureCategoryFactories();
					reloadToolbox();

					getController().setTrashView(((CategorySelectorFragment) getSupportFragmentManager().findFragmentById(
							R.id.blockly_categories)).getCategoryView());
					break;
				}
			}
		}

	}

	@Override
	protected @NonNull String getToolboxContentsXmlPath() {
		String languageCode = getLanguageCode();
		String path = "custom/"+languageCode+"/"+mProduct.getToolboxFile();

		try
		{
			getAssets().open(path).close();
		}
		catch (Exception e)
		{
			path = "custom/en/"+mProduct.getToolboxFile();
		}
		return path;
	}

	// Tell the controller which block definitions to load.
	@Override
	protected @NonNull List<String> getBlockDefinitionsJsonPaths() {
		// The list starts with all eight default paths; then for each default the localized path
		// is added when that asset opens, else the default path again, e.g.
		// default/logic_blocks.json with zh gives default/zh/logic_blocks.json. The product's
		// definition file, localized or English, comes last.
		List<String> result = new ArrayList<String>();
		result.addAll(BLOCK_DEFINITIONS);

		for(int i=0; i<BLOCK_DEFINITIONS.size(); i++){
			try
			{
				getAssets().open(BLOCK_DEFINITIONS.get(i).replaceAll("default/", "default/"+getLanguageCode()+"/")).close();
				result.add(BLOCK_DEFINITIONS.get(i).replaceAll("default/", "default/"+getLanguageCode()+"/"));
			}
			catch (Exception e)
			{
				result.add(BLOCK_DEFINITIONS.get(i));
			}
		}

		String path = "custom/"+getLanguageCode()+"/"+mProduct.getBlockDefinitionFile();
		try
		{
			getAssets().open(path).close();
		}
		catch (Exception e)
		{
			path = "custom/en/"+mProduct.getBlockDefinitionFile();
		}
		Log.i("RBLOCK", "@@@ getBlockDefinitionsJsonPaths : " + path);
		result.add(path);
		return result;
	}

	// Tell the controller which JavaScript-generators to load.
	@Override
	protected @NonNull List<String> getGeneratorsJsPaths() {
		// JAVASCRIPT_GENERATORS is empty, so the result holds only custom/<product generator
		// file>, without any language fallback.
		List<String> result = new ArrayList<String>();
		result.addAll(JAVASCRIPT_GENERATORS);
		result.add("custom/"+mProduct.getBlockGeneratorFile());
		return result;
	}

	private String getLanguageCode() {
		// API 24 and later read the first locale of the configuration's list; older versions use
		// the single locale field. The result is a language code such as en.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
		} else {
			return getApplicationContext().getResources().getConfiguration().locale.getLanguage();
		}
	}

	// Customize Simply Blockly usual definition
	List<String> BLOCK_DEFINITIONS = Arrays.asList(
			"default/colour_blocks.json",
			"default/list_blocks.json",
			"default/logic_blocks.json",
			"default/loop_blocks.json",
			"default/math_blocks.json",
			"default/procedures.json",
			"default/text_blocks.json",
			"default/variable_blocks.json"
			// Add json-paths to default blocks in the format "default/<filename>" here to include more
			// Simple Blockly style default blocks.
	);

	// Default blocks are all loaded up in webview.
	List<String> JAVASCRIPT_GENERATORS = Arrays.asList(
			// Add js-paths to default generators in the format "default/<filename>" here to inclue more
			// Simple Blockly style default generators.
	);

	/**
	 * A callback for code generation which runs, converts or downloads the generated code.
	 */

	CodeGenerationRequest.CodeGeneratorCallback mCodeGeneratorCallback =
			new CodeGenerationRequest.CodeGeneratorCallback() {
				// Gets the generated text and branches on mLanguageDefinition: empty text resets
				// the UI; otherwise the text is split into main and function code and then written
				// to a task file, shown in the Python editor, or run in the web view.
				@Override
				public void onFinishCodeGeneration(String generatedCode) {
					Log.i("RBLOCK", "### onFinishCodeGeneration : \n" + generatedCode);

					// Empty output means generation failed; the toast is shown and the idle UI
					// reset is posted to the main thread.
					if(generatedCode.isEmpty()) {
						Toast.makeText(getApplicationContext(), R.string.code_generation_error, Toast.LENGTH_LONG).show();

						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								mCodeDisableLayout.setVisibility(View.INVISIBLE);
								getController().getDragger().mIsDragable = true;
								mMenu.findItem(R.id.action_run).setEnabled(true);
								mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
								mRunBtn.setImageResource(R.drawable.ic_btn_run_off);
								mProduct.stopSensorPacket();
							}
						});
					} else {
						// Calls to window.alert are renamed window_alert before the split;
						// replaceAll takes a regular expression here.
						generatedCode = generatedCode.replaceAll("window.alert", "window_alert");
						// Splits on //SUB BLOCKS. A segment containing the function marker string
						// goes to functionCode; one containing //START BLOCK or function goes to
						// mainCode with //START BLOCK removed; any other segment is dropped. The
						// marker test comes first because marker segments also contain function.
						String[] segments = generatedCode.split("//SUB BLOCKS");
						String mainCode = "", functionCode = "";
						for(int i=0; i<segments.length; i++) {
							if(segments[i].contains("o function faddr_src")) {
								functionCode += segments[i];
							} else if(segments[i].contains("//START BLOCK") || segments[i].contains("function")) {
								segments[i] = segments[i].replaceAll("//START BLOCK", "");
								mainCode += segments[i];
							}
						}
						if(mLanguageDefinition == LanguageDefinition.TASK_LANGUAGE_DEFINITION) {
							// The task file sits beside the workspace with .rpb swapped for .tskx,
							// e.g. walk.rpb gives walk.tskx; an empty SAVE_FILENAME gives a file
							// named .tskx.
							String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle() + "/" + SAVE_FILENAME.replace(FILE_EXT_BLOCK, "") + ".tskx";

							// Fixed header lines with the controller title as platform, then the
							// main code between the begin and end lines; function code is appended
							// right after the end line.
							String taskCode =
									"version 4.00\n" +
											"cm_version 2.0\n" +
											"platform "+mProduct.getControllerTitle()+"\n" +
											"o main\n" +
											"o begin\n" +
											mainCode +
											"o end";

							if(functionCode.length() > 0) {
								taskCode += functionCode;
							}

							// Write errors are only printed, and the steps below still run on
							// whatever the file holds.
							FileOutputStream fos = null;
							try
							{
								fos = new FileOutputStream(filePath);
								fos.write(taskCode.getBytes());

							}catch (FileNotFoundException e){
								e.printStackTrace();
							}catch (IOException e){
								e.printStackTrace();
							}
							finally{
								try{
									fos.close();
								}catch (Exception e){}
							}
							if(mActionId == R.id.action_convert_to_task){
								// Opens the task file in a separate app through an explicit
								// component, passing the path as data; if starting it throws, that
								// app's store page opens and a toast explains it.
								new Handler().post
										(
												new Runnable() {
													@Override
													public void run() {
														try{
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.addCategory(Intent.CATEGORY_DEFAULT);
															intent.setComponent(new ComponentName("com.prinotra.task2", "com.prinotra.task2.DirectlyLoadActivity"));
															intent.putExtra("packageName", getPackageName());
															Log.i("RBLOCK", "### taskFilePath : " + filePath);
															intent.setData(Uri.parse(filePath));
															intent.putExtra("fixOpenPath", true);
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															getApplicationContext().startActivity(intent);
														}catch (Exception e){
															// Task app is missing: open its store page
															final Uri uri = Uri.parse("market://details?id=com.prinotra.task2");
															Intent intent = new Intent(Intent.ACTION_VIEW, uri);
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															getApplicationContext().startActivity(intent);
															Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.m_task_link_message), Toast.LENGTH_SHORT).show();
														}
													}
												}
										);
							}else if(mActionId == R.id.action_download_to_task){
								// TSKCommon.makeSrcTree parses the file; an INVALID_TSK_FILE or
								// VERSION_MISMATCH message shows its toast, any other exception
								// returns without a message, and a missing file returns after
								// printing.
								File src = new File(filePath);
								try (FileInputStream in = new FileInputStream(src)) {
									TSKCommon.makeSrcTree(in);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return;
								} catch (Exception e) {
									if ("INVALID_TSK_FILE".equalsIgnoreCase(e.getMessage()))
										Toast.makeText(getApplicationContext(), R.string.invalid_file, Toast.LENGTH_SHORT).show();
									else if ("VERSION_MISMATCH".equalsIgnoreCase(e.getMessage()))
										Toast.makeText(getApplicationContext(), R.string.version_mismatch, Toast.LENGTH_SHORT).show();
									return;
								}
								// Compile errors collected in TSKCompiler.errorList stop the
								// download; only an error-free build goes on to downloadProc.
								TSKCompiler.compile();
								if (TSKCompiler.errorList.size() > 0) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), R.string.compile_error, Toast.LENGTH_LONG).show();
										}
									});

								} else {
									// downloadProc sleeps between its steps, so this call blocks
									// the callback's thread until the transfer ends or fails.
									Toast.makeText(getApplicationContext(), R.string.compile_ok_downloading, Toast.LENGTH_SHORT).show();
									if (downloadProc())
										Toast.makeText(getApplicationContext(), R.string.download_ok, Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(getApplicationContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
								}

							}
						}
						else if(mLanguageDefinition == LanguageDefinition.PYTHON_LANGUAGE_DEFINITION) {
							// Only the main code is shown in the editor, and the menu swaps the
							// block group for the Python group, which back restores.
							final String generatedCodeTemp = mainCode;
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									mCodeEditor.setVisibility(View.VISIBLE);
									mCodeEditor.setText(generatedCodeTemp);

									// Change the menu
									mMenu.setGroupVisible(R.id.group_block, false);
									mMenu.setGroupVisible(R.id.group_python, true);
								}
							});
						}

						// Run at js version
						if(mLanguageDefinition == LanguageDefinition.JAVASCRIPT_LANGUAGE_DEFINITION) {
							// The main code becomes a JavaScript string literal through
							// JavascriptUtil.makeJsString and is passed to the page's execute();
							// function code is not sent in this mode.
							final String generatedCodeTemp = mainCode;
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									String jsCode = "execute("+ JavascriptUtil.makeJsString(generatedCodeTemp)+")";
									if(mWebViewMain != null) {
										mWebViewMain.loadUrl("javascript:" + jsCode);
									}
								}
							});
						}
					}
				}
			};

	@NonNull
	@Override
	protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
		// Every generation request gets this same callback object.
		return mCodeGeneratorCallback;
	}

	// Customize actionbar menu
	@Override
	protected int getActionBarMenuResId() {
		return R.menu.main;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The menu is inflated here and kept in mMenu, which the rest of the class uses without a
		// null check.
		getMenuInflater().inflate(R.menu.main, menu);

		mMenu = menu;

		mRunBtn = mMenu.findItem(R.id.action_run).getActionView().findViewById(R.id.runIcon);
		mStopBtn = mMenu.findItem(R.id.action_stop).getActionView().findViewById(R.id.stopIcon);
		mSaveBtn = mMenu.findItem(R.id.action_save).getActionView().findViewById(R.id.saveIcon);

		// An item with a custom action view gets the tap on that view, not through the menu, so
		// run, stop and save forward it to onOptionsItemSelected.
		mRunBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(mMenu.findItem(R.id.action_run));
			}
		});

		mStopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(mMenu.findItem(R.id.action_stop));
			}
		});

		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(mMenu.findItem(R.id.action_save));
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Dispatches on the item id. Save, clear, new, load, delete, run, stop and the task and
		// convert-to-Python actions return true here; the other items go on to the superclass call
		// at the end.
		final int itemId = item.getItemId();
		if (itemId == R.id.action_save)
		{
			showSaveDialog(false);
			return true;
		}
		else if (itemId == R.id.action_clear)
		{
			// Clear the workspace
			onClearWorkspace();

			// Add the start block
			getController().displayStartBlock();
			// Clearing keeps SAVE_FILENAME, the titles and the undo history; only the workspace
			// content changes, and a fresh start block is added.
			return true;
		}
		else if (itemId == R.id.action_new)
		{
			// Asks for a name: a blank name does nothing, an existing <name>.rpb only shows a
			// toast, and otherwise the workspace is cleared, given a start block and saved at once
			// under the new name.
			final EditText editText = new EditText(getApplicationContext());
			editText.setTextColor(Color.BLACK);
			editText.setMaxLines(1);
			editText.setSingleLine(true);
			editText.setText("");
			editText.setSelection(0);
			String description = getString(R.string.type_workspace_name);

			new MaterialStyledDialog.Builder(MainActivity.this)
					.setTitle(item.getTitle())
					.setDescription(description)
					.setIcon(R.drawable.ic_dialog_load)
					.setStyle(Style.HEADER_WITH_ICON_TITLE)
					.setHeaderColorInt(Color.argb(255,26,166,246))
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(editText, 10, 20, 10, 0)
					.setNegativeText(R.string.cancel)
					.setPositiveText(R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							String filename = editText.getText().toString().trim();
							if(filename.length() > 0){
								String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle();
								if(new File(saveDirPath + "/" + filename + FILE_EXT_BLOCK).exists()) {
									Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.workspace_exist),Toast.LENGTH_LONG).show();
								} else {
									// Clear the workspace
									onClearWorkspace();

									// Add the start block
									getController().displayStartBlock();
									mProductTitleView.setText(mProduct.getProductTitle());
									mWorkspaceTitleView.setText(filename);
									SAVE_FILENAME = filename+FILE_EXT_BLOCK;
									onSaveWorkspace();
								}
							}
						}
					})
					.show();
			return true;
		}
		else if (itemId == R.id.action_load)
		{
			// Display filename list
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Names are lowercased before the suffix test, so a file ending in .RPB is
					// listed as well.
					if(filename.toLowerCase().endsWith(FILE_EXT_BLOCK)) {
						return true;
					} else {
						return false;
					}
				}
			};
			String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle();
			// File.list returns null when the folder is missing or cannot be read, which ends in
			// the not-found toast; when files exist the final order ignores case.
			final String[] items = new File(dirName).list(filter);
			if(items != null) {
				Arrays.sort(items);
			}
			if(items != null && items.length > 0) {
				Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);

				// ListView.
				ListView listView = new ListView(getApplicationContext());
				listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
						R.layout.simple_list_item_1, items));
				listView.setDividerHeight(1);
				Utils.setListViewHeightBasedOnChildren(listView);

				final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(MainActivity.this)
						.setTitle(item.getTitle())
						.setIcon(R.drawable.ic_dialog_load)
						.setStyle(Style.HEADER_WITH_ICON_TITLE)
						.setHeaderColorInt(Color.argb(255,26,166,246))
						.setCancelable(true)
						.setScrollable(true, 15)
						.setCustomView(listView, 10, 20, 10, 0)
						.show();

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Load the workspace
						mProductTitleView.setText(mProduct.getProductTitle());
						// The title drops .rpb from the file name, and SAVE_FILENAME keeps the
						// full name for onLoadWorkspace.
						mWorkspaceTitleView.setText(items[position].replace(FILE_EXT_BLOCK,""));
						SAVE_FILENAME = items[position];
						onLoadWorkspace();

						Handler handler = new Handler();
						// A zero delay still queues the runnable after the current click, so
						// recentering, toolbox refresh and the start block run after the load and
						// the dismiss below.
						handler.postDelayed(new Runnable() {
							public void run() {
								getController().recenterWorkspace();
								// Refresh the screen whenever you change the product from the list of screens.
								refreshProduct();
								getController().displayStartBlock();
							}
						}, 0);

						dialog.dismiss();
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), R.string.toast_workspace_file_not_found, Toast.LENGTH_SHORT).show();
			}

			return true;
		}
		else if (itemId == R.id.action_delete)
		{
			// Display filename list
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					if(filename.toLowerCase().endsWith(FILE_EXT_BLOCK)) {
						return true;
					} else {
						return false;
					}
				}
			};
			String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle();
			String[] fileNames = new File(dirName).list(filter);
			if(fileNames == null) {
				fileNames = new String[0];
			}
			Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);

			// ListView.
			final ListView listView = new ListView(getApplicationContext());
			listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
					R.layout.simple_list_item_1, fileNames));
			listView.setDividerHeight(1);
			Utils.setListViewHeightBasedOnChildren(listView);

			new MaterialStyledDialog.Builder(MainActivity.this)
					.setTitle(item.getTitle())
					.setDescription(R.string.delete_with_long_click)
					.setIcon(R.drawable.ic_dialog_del)
					.setStyle(Style.HEADER_WITH_ICON_TITLE)
					.setHeaderColorInt(Color.argb(255,26,166,246))
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(listView, 10, 20, 10, 0)
					.show();

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle() + "/" + listView.getAdapter().getItem(position);
					if (new File(saveDirPath).delete()) {
						Toast.makeText(getApplicationContext(), listView.getAdapter().getItem(position).toString() + " : " + getString(R.string.deleted), Toast.LENGTH_SHORT).show();
						String[] remaining = new String[listView.getAdapter().getCount() - 1];
						for (int i = 0; i < remaining.length; i++) {
							if (i >= position)
								remaining[i] = listView.getAdapter().getItem(i + 1).toString();
							else
								remaining[i] = listView.getAdapter().getItem(i).toString();
						}
						listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
								R.layout.simple_list_item_1, remaining));
					} else {
						Toast.makeText(getApplicationContext(), listView.getAdapter().getItem(position).toString() + " : " + getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});

			return true;
		}
		else if (itemId == R.id.action_run)
		{
			Log.i("RBLOCK", "### action_run clicked");

			// A disabled run item means a run or connection is already under way, so repeated taps
			// do nothing.
			if(!mMenu.findItem(R.id.action_run).isEnabled()) {
				return true;
			}

			// With Bluetooth off the system enable screen opens and the run is not started; the
			// user must tap run again.
			if(!BTConnection.isEnableBluetooth()) {
				// Ask the user to enable bluetooth
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				return true;
			}

			ArrayList<Block> rootBlocks = getController().getWorkspace().getRootBlocks();
			// A run needs at least one root block, and any start_block with no block after it
			// stops the run, even when other blocks exist.
			if(rootBlocks == null || rootBlocks.size() < 1) {
				Toast.makeText(getApplicationContext(), R.string.connect_start_block, Toast.LENGTH_LONG).show();
				return true;
			} else {
				for(int i=0; i<rootBlocks.size(); i++) {
					if("start_block".equalsIgnoreCase(rootBlocks.get(i).getType())
							&& rootBlocks.get(i).getNextBlock() == null) {
						Toast.makeText(getApplicationContext(), R.string.connect_start_block, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}

			// From here the workspace is locked and the run item shows its on icon until codeStop,
			// a stop message, a failure or a disconnect resets it.
			mCodeDisableLayout.setVisibility(View.VISIBLE);
			getController().getDragger().mIsDragable = false;

			Log.i("RBLOCK", "### action_run");
			mLanguageDefinition =  LanguageDefinition.JAVASCRIPT_LANGUAGE_DEFINITION;

			mMenu.findItem(R.id.action_run).setEnabled(false);
			mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_on);
			mRunBtn.setImageResource(R.drawable.ic_btn_run_on);

			if(mOutput != null) {
				mOutput.setText("");
			}

			// Check the connection
			int returnValue = checkConnection(86, 1);
			Log.i("RBLOCK", "### connection checkConnection returnValue : " + returnValue);

			// if Connect Fail
			if(returnValue < 0){
				doAfterDisconnection();
			}

			// Already connected
			if(mConnectToDevice != null && mConnectToDevice.mConnected && !mIsDisconnected
					&& mSmart != null && mSmart.mConnected) {
				Log.i("RBLOCK", "### connection passed");

				if(getController().getWorkspace().hasBlocks()) {
					mSmart.setReady(true);
					mProduct.startSensorPacket();

					// Command---->
					onRunCode();

					mCodeDisableView.setText(R.string.running);
				}else{
					Log.i("RBLOCK", "No blocks in workspace. Skipping run request.");
				}
				return true;
			}

			// Not connected: connect first
			Log.i("RBLOCK", "### connection execute");
			// Any previous connect task is cancelled before a new one starts; doInBackground does
			// not read the params array.
			if(mConnectToDevice != null) {
				mConnectToDevice.cancel(true);
			}
			mConnectToDevice = new ConnectToDevice();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				Log.i("RBLOCK", "### connection execute 01");
				// From API 11 executeOnExecutor with THREAD_POOL_EXECUTOR runs the task alongside
				// other AsyncTasks instead of the serial default.
				mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
			}
			else
			{
				Log.i("RBLOCK", "### connection execute 02");
				mConnectToDevice.execute(new String[]{"", null, null});
			}

			// Display wait message
			mCodeDisableView.setText(R.string.waiting);
			return true;
		}
		else if (itemId == R.id.action_stop)
		{
			codeStop();
			return true;
		}
		else if (itemId == R.id.action_convert_to_task || itemId == R.id.action_download_to_task)
		{
			// Puts the UI back to idle, stops sensor packets and calls initController before a
			// task is generated.
			mCodeDisableLayout.setVisibility(View.INVISIBLE);
			getController().getDragger().mIsDragable = true;
			mMenu.findItem(R.id.action_run).setEnabled(true);
			mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
			mRunBtn.setImageResource(R.drawable.ic_btn_run_off);
			mProduct.stopSensorPacket();
			mProduct.initController();

			mActionId = itemId;
			mLanguageDefinition = LanguageDefinition.TASK_LANGUAGE_DEFINITION;
			if(getController().getWorkspace().hasBlocks()) {
				// Download needs a connection; without one a ConnectToDevice starts, and its
				// success path calls onRunCode while mLanguageDefinition is still task and
				// mActionId is download, so the callback then compiles and downloads.
				if(itemId == R.id.action_download_to_task) { // Download to Controller
					if(mConnectToDevice != null && mConnectToDevice.mConnected && !mIsDisconnected){
						if(getController().getWorkspace().hasBlocks()) {
							// Run generate code
							onRunCode();
						}else{
							Log.i("RBLOCK", "No blocks in workspace. Skipping run request.");
						}
					} else {
						if(mConnectToDevice != null) {
							mConnectToDevice.cancel(true);
						}
						mConnectToDevice = new ConnectToDevice();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
						}
						else
						{
							mConnectToDevice.execute(new String[]{"", null, null});
						}
					}
					return true;
				}

				// Convert to Task File
				if(getController().getWorkspace().hasBlocks()) {
					// Convert needs no connection; the callback only writes the task file and
					// opens it in the task app.
					onRunCode();
				}else{
					Log.i("RBLOCK", "No blocks in workspace. Skipping run request.");
				}

			}else{
				Log.i("RBLOCK", "No blocks in workspace. Skipping run request.");

			}
			return true;
		}
		else if (itemId == R.id.action_convert_to_python)
		{
			// Puts the UI back to idle and stops the controller, then generates Python for the
			// editor.
			mCodeDisableLayout.setVisibility(View.INVISIBLE);
			getController().getDragger().mIsDragable = true;

			mMenu.findItem(R.id.action_run).setEnabled(true);
			mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
			mRunBtn.setImageResource(R.drawable.ic_btn_run_off);

			mProduct.stopSensorPacket();

			mProduct.initController();

			mLanguageDefinition = LanguageDefinition.PYTHON_LANGUAGE_DEFINITION;
			if(getController().getWorkspace().hasBlocks()) {
				// Run generate code
				onRunCode();
			}else{
				Log.i("RBLOCK", "No blocks in workspace. Skipping run request.");

			}

			return true;
		}
		else if (itemId == R.id.action_python_save)
		{
			final EditText editText = new EditText(getApplicationContext());
			editText.setTextColor(Color.BLACK);
			editText.setMaxLines(1);
			editText.setSingleLine(true);
			// The name starts as the workspace title. The same name, ignoring case, overwrites
			// <name>.py without asking; a different name is refused when that file exists. The
			// toast shows the path with the external storage root removed.
			editText.setText(mWorkspaceTitleView.getText());
			editText.setSelection(mWorkspaceTitleView.getText().length());
			String description = getString(R.string.type_workspace_name);

			new MaterialStyledDialog.Builder(MainActivity.this)
					.setTitle(item.getTitle())
					.setDescription(description)
					.setStyle(Style.HEADER_WITH_TITLE)
					.setCancelable(true)
					.setScrollable(true, 15)
					.setCustomView(editText, 10, 20, 10, 0)
					.setNegativeText(R.string.cancel)
					.setPositiveText(R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							String filename = editText.getText().toString().trim();
							String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle();
							if(filename.length() > 0){

								if(mWorkspaceTitleView.getText().toString().equalsIgnoreCase(filename)) {
									FileOutputStream fos = null;
									try {// Save code file
										fos = new FileOutputStream(saveDirPath+"/"+filename+FILE_EXT_PYTHON);
										fos.write(mCodeEditor.getText().toString().getBytes());
										Toast.makeText(getApplicationContext(),getString(R.string.action_save)
												+ "\n"+(saveDirPath+"/"+filename+FILE_EXT_PYTHON).replaceAll(Environment.getExternalStorageDirectory().getAbsolutePath(), ""), Toast.LENGTH_LONG).show();
									} catch (FileNotFoundException e) {
										Toast.makeText(getApplicationContext(), R.string.toast_not_saved,Toast.LENGTH_LONG).show();
										e.printStackTrace();
									} catch (IOException e){
										Toast.makeText(getApplicationContext(), R.string.toast_not_saved,Toast.LENGTH_LONG).show();
										e.printStackTrace();
									} finally{
										try{
											fos.close();
										}catch (Exception e){}
									}
								} else {
									if(new File(saveDirPath + "/" + filename + FILE_EXT_PYTHON).exists()) {
										Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.workspace_exist), Toast.LENGTH_LONG).show();
									} else {
										// Save code file
										FileOutputStream fos = null;
										try {
											fos = new FileOutputStream(saveDirPath+"/"+filename+FILE_EXT_PYTHON);
											fos.write(mCodeEditor.getText().toString().getBytes());
											Toast.makeText(getApplicationContext(),getString(R.string.action_save)
													+ "\n"+(saveDirPath+"/"+filename+FILE_EXT_PYTHON).replaceAll(Environment.getExternalStorageDirectory().getAbsolutePath(), ""), Toast.LENGTH_LONG).show();
										} catch (FileNotFoundException e) {
											Toast.makeText(getApplicationContext(), R.string.toast_not_saved,Toast.LENGTH_LONG).show();
											e.printStackTrace();
										} catch (IOException e){
											Toast.makeText(getApplicationContext(), R.string.toast_not_saved,Toast.LENGTH_LONG).show();
											e.printStackTrace();
										} finally{
											try{
												fos.close();
											}catch (Exception e){}
										}
									}
								}
							}
						}
					})
					.show();
		}
		else if (itemId == R.id.action_python_load)
		{
			// Display filename list
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if(filename.toLowerCase().endsWith(FILE_EXT_PYTHON)) {
						return true;
					} else {
						return false;
					}
				}
			};
			String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle();
			// Lists .py files in the product folder, ordered ignoring case; picking one reads it
			// into a buffer sized by available() and shows it in the editor.
			final String[] items = new File(dirName).list(filter);
			if(items != null && items.length > 0) {
				Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);

				// ListView.
				ListView listView = new ListView(getApplicationContext());
				listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
						R.layout.simple_list_item_1, items));
				listView.setDividerHeight(1);
				Utils.setListViewHeightBasedOnChildren(listView);

				final MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(MainActivity.this)
						.setTitle(item.getTitle())
						.setStyle(Style.HEADER_WITH_TITLE)
						.setCancelable(true)
						.setScrollable(true, 15)
						.setCustomView(listView, 10, 20, 10, 0)
						.show();

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle() + "/" + items[position];
						File file = new File(saveDirPath);
						FileInputStream fis = null;
						try{
							fis = new FileInputStream(file);
							byte[] buffer = new byte[fis.available()];
							fis.read(buffer);
							mCodeEditor.setText(new String(buffer));
							Toast.makeText(getApplicationContext(), getString(R.string.action_load) + "\n" + items[position], Toast.LENGTH_LONG).show();
						}catch (FileNotFoundException e){
							Toast.makeText(getApplicationContext(), R.string.toast_not_loaded,Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}catch (IOException e){
							Toast.makeText(getApplicationContext(), R.string.toast_not_loaded,Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}finally{
							try{
								fis.close();
							}catch (Exception e){}
						}
						dialog.dismiss();
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), R.string.toast_workspace_file_not_found, Toast.LENGTH_SHORT).show();
			}
		}
		else if (itemId == R.id.action_python_download)
		{
			// Opens the log panel and fills it with a fixed text; nothing is sent to the device
			// here.
			mCodeLogLayout.setVisibility(View.VISIBLE);
			String log = "[1] error A\n[2] error 2\n[3] error 3\n[4] error 4\n[5] error 5\n[6] error 6\n[7] error 7\n[8] ......";

			mCodeLogText.setText(log);
		}
		else if (itemId == R.id.action_bluetooth)
		{
			Point size = new Point();
			getWindow().getWindowManager().getDefaultDisplay().getSize(size);
			// The device list dialog is 65 % of the display width, e.g. 1248 px on a 1920 px wide
			// display.
			LinearLayout.LayoutParams lpBuilder = new LinearLayout.LayoutParams((int)(size.x*0.65), LinearLayout.LayoutParams.WRAP_CONTENT);

			BtListDialog btDialog = new BtListDialog(this);
			btDialog.setCanceledOnTouchOutside(false);
			btDialog.show();
			btDialog.getWindow().setLayout(lpBuilder.width, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		else if (itemId == R.id.action_e_manual)
		{
			// Link
			linkToEmanual();
		}
		else if (itemId == R.id.action_version_info)
		{
			displayVersionInfo();
		}else if (itemId == R.id.action_change_language_en)
		{
			// The code is stored first, so the recreated activity's onCreate applies it again
			// through the saved preference.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_LANGUAGE_SETTING, "en").commit();

			changeLanguage(Locale.US, "en", true);
		}else if (itemId == R.id.action_change_language_zh)
		{
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_LANGUAGE_SETTING, "zh").commit();

			changeLanguage(Locale.CHINESE, "zh", true);
		}else if (itemId == R.id.action_change_language_ko)
		{
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(PREF_LANGUAGE_SETTING, "ko").commit();

			changeLanguage(Locale.KOREAN, "ko", true);
		}
		return super.onOptionsItemSelected(item);
	}

	private void changeLanguage(Locale locale, String languageCode, boolean recreate) {
		// From API 25 the locale goes to Utils.LocaleWrapper.setLocale; below that the activity's
		// resources get a new Configuration holding only the locale. onCreate passes false and
		// calls this before super.onCreate, while the menu passes true to rebuild the running
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			Utils.LocaleWrapper.setLocale(getApplicationContext(), languageCode);

			if(recreate) {
				recreate();
			}

		} else {
			Configuration config = new Configuration();
			config.setLocale(locale);
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());

			if(recreate) {
				recreate();
			}
		}
	}

	private void showSaveDialog(final boolean isExit) {
		// The name field starts as the current title with the cursor at its end.
		final EditText editText = new EditText(getApplicationContext());
		editText.setTextColor(Color.BLACK);
		editText.setMaxLines(1);
		editText.setSingleLine(true);
		editText.setText(mWorkspaceTitleView.getText());
		editText.setSelection(mWorkspaceTitleView.getText().length());
		String description = getString(R.string.type_workspace_name);

		new MaterialStyledDialog.Builder(MainActivity.this)
				.setTitle(R.string.action_save)
				.setDescription(description)
				.setIcon(R.drawable.ic_dialog_save)
				.setStyle(Style.HEADER_WITH_ICON_TITLE)
				.setHeaderColorInt(Color.argb(255,26,166,246))
				.setCancelable(true)
				.setScrollable(true, 15)
				.setCustomView(editText, 10, 20, 10, 0)
				.setNegativeText(R.string.cancel)
				.setPositiveText(R.string.ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						String filename = editText.getText().toString().trim();
						if(filename.length() > 0){
							// The same name as the title, ignoring case, re-saves without an
							// existence check; a new name is refused when its .rpb exists, else
							// saved, and isExit is checked only in that new-name branch.
							if(mWorkspaceTitleView.getText().toString().equalsIgnoreCase(filename)) {
								mProductTitleView.setText(mProduct.getProductTitle());
								mWorkspaceTitleView.setText(filename);
								SAVE_FILENAME = filename+FILE_EXT_BLOCK;
								onSaveWorkspace();
							} else {
								String saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RoboPlus/Block/"+ mProduct.getProductTitle();
								if(new File(saveDirPath + "/" + filename + FILE_EXT_BLOCK).exists()) {
									Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.workspace_exist), Toast.LENGTH_LONG).show();
								} else {
									// Save the workspace
									mProductTitleView.setText(mProduct.getProductTitle());
									mWorkspaceTitleView.setText(filename);
									SAVE_FILENAME = filename+FILE_EXT_BLOCK;
									onSaveWorkspace();

									if(isExit) {
										finish();
									}
								}
							}
						}
					}
				})
				.show();
	}

	/**
	 * Puts the UI back to idle, then for a JavaScript run calls the page's reset() and stops and
	 * reinitialises the controller twice: at once and again 100 ms later. The running-block
	 * highlight and mSmart's status are cleared in every case.
	 */
	private void codeStop() {
		Log.i("RBLOCK", "### action_stop");
		mCodeDisableLayout.setVisibility(View.INVISIBLE);
		getController().getDragger().mIsDragable = true;

		mMenu.findItem(R.id.action_run).setEnabled(true);
		mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
		mRunBtn.setImageResource(R.drawable.ic_btn_run_off);

		// && binds tighter than ||, so this holds whenever mIsDisconnected is false, whatever the
		// connect task's state.
		if(mConnectToDevice != null && mConnectToDevice.mConnected || !mIsDisconnected) {
			if (mLanguageDefinition == LanguageDefinition.JAVASCRIPT_LANGUAGE_DEFINITION)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i("RBLOCK", "### run reset #1");
						if (mWebViewMain != null)
						{
							mWebViewMain.loadUrl("javascript:" + "reset()");
						}

						mProduct.stopSensorPacket();
						mProduct.initController();
					}
				});
			}

			if (mLanguageDefinition == LanguageDefinition.JAVASCRIPT_LANGUAGE_DEFINITION)
			{
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i("RBLOCK", "### run reset #2");
						if (mWebViewMain != null)
						{
							mWebViewMain.loadUrl("javascript:" + "reset()");
						}

						mProduct.stopSensorPacket();
						mProduct.initController();
					}
				}, 100);
			}
		}

		// Clear the running block highlight
		mProduct.initHighlightRunningBlock();

		if(mSmart != null){
			mSmart.clearStatus();
		}
	}

	private void displayVersionInfo() {
		PackageInfo packageInfo;
		try {
			// Reads the version name from the package manager; on failure nothing is shown.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			packageInfo = null;
		}
		if (packageInfo != null) {
			new MaterialStyledDialog.Builder(MainActivity.this)
					.setTitle("Version")
					.setDescription("App version. " + packageInfo.versionName)
					.setStyle(Style.HEADER_WITH_TITLE)
					.setCancelable(true)
					.setPositiveText(R.string.ok)
					.show();
		}
	}

	private void linkToEmanual() {
		String languageCode = getLanguageCode();
		// A Korean language code opens the Korean manual page; every other language opens the
		// English one.
		if ("ko".equalsIgnoreCase(languageCode)) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://emanual.example/docs/kr/software/rplus2/rplus2_block/")));
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://emanual.example/docs/en/software/rplus2/rplus2_block/")));
		}
	}

	@NonNull
	@Override
	protected String getWorkspaceSavePath() {
		// Current workspace file name, empty until a workspace is saved or loaded.
		return SAVE_FILENAME;
	}

	@NonNull
	@Override
	protected String getWorkspaceAutosavePath() {
		return AUTOSAVE_FILENAME;
	}

	/**
	 * Left empty, so this hook puts no blocks on a blank workspace; the clear and new actions add
	 * the start block with displayStartBlock.
	 */
	@Override
	protected void onInitBlankWorkspace() {
	}

	private void delay() {
		// Sleeps 30 ms on the calling thread; used between reset packets and before a run starts.
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets only the list and index; old history.N files stay on disk and are overwritten as the
	 * indexes are used again.
	 */
	private void clearHistory() {
		mHistory.clear();
		mHistoryIdx = 0;
	}

	void addHistory() {
		// The new step goes at mHistoryIdx + 1. At the end it is appended; otherwise the later
		// steps are removed first, dropping the redo branch, e.g. size 5 and index 2 remove two
		// entries, then the add gives size 4 and index 3. The Workspace object only fills a slot
		// in the list.
		Workspace workspace = new Workspace(getApplicationContext(), getController(), getController().getBlockFactory());
		if (mHistoryIdx >= mHistory.size() - 1) {
			mHistory.add(workspace);
		} else {
			// Drop the entries after the current position before adding the new one
			int last = mHistory.size() - 1;
			for (int i = mHistoryIdx; i < last; i++) {
				mHistory.remove(mHistory.size() - 1);
			}
			mHistory.add(workspace);
		}
		// Caps the history at HISTORY_MAX_SIZE (50) by dropping the oldest step; a 51st add
		// removes entry 0, moves the files down one number with the entries and leaves the index
		// at 49.
		if (mHistory.size() > HISTORY_MAX_SIZE) {
			mHistory.remove(0);
			for (int i = 1; i < mHistory.size(); i++) {
				new File(getExternalFilesDir(null), "history." + i).renameTo(new File(getExternalFilesDir(null), "history." + (i - 1)));
			}
		}
		mHistoryIdx = mHistory.size() - 1;

		// The step is written to history.<index> in the app's external files folder, replacing any
		// older file with that number; an error from createNewFile is ignored.
		String historyPath = getExternalFilesDir(null).getAbsolutePath() + "/history." + mHistoryIdx;
		Log.i("RBLOCK", "### path : " + historyPath);
		File historyFile = new File(historyPath);
		try {
			historyFile.createNewFile();
		} catch (Exception e) {
		}
		mBlocklyActivityHelper.saveWorkspaceHistory(historyFile);
		enableHistoryBtn();
	}

	void undo() {
		// Moves back one step and loads its file; at index 0 the index is restored and nothing
		// happens. The icons update before the load.
		mHistoryIdx--;
		if (mHistoryIdx < 0) {
			mHistoryIdx++;
			return;
		}
		enableHistoryBtn();
		String historyPath = getExternalFilesDir(null).getAbsolutePath() + "/history." + mHistoryIdx;
		mBlocklyActivityHelper.loadWorkspaceHistory(new File(historyPath));
	}

	void redo() {
		// Moves forward one step and loads its file; at the last index the index is restored and
		// nothing happens.
		mHistoryIdx++;
		if (mHistoryIdx > mHistory.size() - 1) {
			mHistoryIdx--;
			return;
		}
		enableHistoryBtn();
		String historyPath = getExternalFilesDir(null).getAbsolutePath() + "/history." + mHistoryIdx;
		mBlocklyActivityHelper.loadWorkspaceHistory(new File(historyPath));
	}

	void enableHistoryBtn() {
		// Sets icons only; the buttons stay clickable, since undo and redo check their own bounds.
		// Index 0 with later steps lights redo, a single step turns both off, the last index
		// lights undo, and a middle index lights both.
		if (mHistoryIdx < 1) {
			if (mHistory.size() > 1) {
				mUndoBtn.setImageResource(R.drawable.ic_btn_undo_off);
				mRedoBtn.setImageResource(R.drawable.ic_btn_redo_on);
			} else {
				mUndoBtn.setImageResource(R.drawable.ic_btn_undo_off);
				mRedoBtn.setImageResource(R.drawable.ic_btn_redo_off);
			}
		} else if (mHistoryIdx == mHistory.size() - 1) {
			mUndoBtn.setImageResource(R.drawable.ic_btn_undo_on);
			mRedoBtn.setImageResource(R.drawable.ic_btn_redo_off);
		} else {
			mUndoBtn.setImageResource(R.drawable.ic_btn_undo_on);
			mRedoBtn.setImageResource(R.drawable.ic_btn_redo_on);
		}
	}

	public void showBTconnectionDialog(String message, boolean buttonsEnabled) {
		// Each call builds a new dialog and stores it in mBTconnectionDialog, which
		// ConnectToDevice checks and dismisses.
		mBTconnectionDialog = new BTConnectionDialog(this);
		mBTconnectionDialog.setMessage(message);
		mBTconnectionDialog.setCanceledOnTouchOutside(false);
		mBTconnectionDialog.setOnClickListener(new BTConnectionDialog.OClickListener() {
			@Override
			public void onRetryClick(View v) {
				mBTconnectionDialog.setMessage(getString(R.string.restarting_bluetooth), Color.BLACK);
				// No second retry while the restart below runs off the main thread.
				mBTconnectionDialog.setButtonsEnable(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Restart the bluetooth adapter
						if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
							for (int i = 0; i < 50; i++) {
								BluetoothAdapter.getDefaultAdapter().disable();
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
									BluetoothAdapter.getDefaultAdapter().enable();
									break;
								}
							}
							// Waits up to 50 × 100 ms for Bluetooth to come back on, calling
							// enable again each time. These waits run on their own thread,
							// and the dialog and connect attempt then go back to the main thread.
							for (int i = 0; i < 50; i++) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
									break;
								}
								BluetoothAdapter.getDefaultAdapter().enable();
							}
						}
						// The reconnect is posted to the main thread, where the dialog can be
						// dismissed and the AsyncTask must start.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									mBTconnectionDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
								mConnectToDevice = new ConnectToDevice();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									mConnectToDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
								} else {
									mConnectToDevice.execute(new String[]{"", null, null});
								}
							}
						});
					}
				}).start();
			}

			@Override
			public void onDeviceClick(View v) {
				Point size = new Point();
				getWindow().getWindowManager().getDefaultDisplay().getSize(size);
				LinearLayout.LayoutParams lpBuilder = new LinearLayout.LayoutParams((int)(size.x*0.65), LinearLayout.LayoutParams.WRAP_CONTENT);

				BtListDialog btDialog = new BtListDialog(MainActivity.this);
				btDialog.setCanceledOnTouchOutside(false);
				btDialog.show();
				btDialog.getWindow().setLayout(lpBuilder.width, LinearLayout.LayoutParams.MATCH_PARENT);
				try {
					mBTconnectionDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Cancelling the dialog, e.g. with back, puts the UI back to idle and stops sensor
		// packets.
		mBTconnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mCodeDisableLayout.setVisibility(View.INVISIBLE);
				getController().getDragger().mIsDragable = true;
				mMenu.findItem(R.id.action_run).setEnabled(true);
				mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
				mRunBtn.setImageResource(R.drawable.ic_btn_run_off);
				mProduct.stopSensorPacket();
			}
		});
		try {
			// The button state is set after show; an exception from showing is printed and
			// ignored.
			mBTconnectionDialog.show();
			mBTconnectionDialog.setButtonsEnable(buttonsEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a read of length bytes at address and polls getStatusPacket up to 10 times with 100 ms
	 * sleeps. Returns the packet's length, or -1 when mSmart is null or nothing arrived, e.g. a
	 * packet on the third poll returns after about 200 ms.
	 */
	private int checkConnection(int address, int length) {
		if (mSmart != null) {
			mSmart.clearStatus();
			mSmart.sendReadPacket(address, length);
			int[] status = null;
			// Wait up to about one second for the status packet
			for (int i = 0; i < 10; i++) {
				status = mSmart.getStatusPacket();
				if (status != null) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (status == null) {
				return -1;
			}
			return status.length;
		}
		return -1;
	}

	/**
	 * Connects mSmart in the background to the address stored under extra_device_address.
	 * mConnected holds the result, and mIsWorking is true from onPreExecute until onPostExecute,
	 * which lets the 20 s timeout finish an attempt that is still hanging.
	 */
	private class ConnectToDevice extends AsyncTask<String, Void, Void> {
		private boolean mConnected;
		private boolean mIsWorking;

		@Override
		protected Void doInBackground(String... params) {
			String address = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("extra_device_address", null);

			Log.i("RBLOCK", "### address start : " + address + " / " + mConnected);

			// The address is null when no device was stored; what then happens is up to
			// mSmart.start.
			mConnected = mSmart.start(address);

			Log.i("RBLOCK", "### address end : " + address + " / " + mConnected);

			return null;
		}

		@Override
		protected void onPreExecute() {
			Log.i("RBLOCK", "### connection execute onPreExecute start");
			mConnected = false;
			mIsWorking = true;

			// The overlay and connecting dialog are shown only when no connection dialog is up;
			// after a retry the old dialog was already dismissed, so a new one appears.
			if(mBTconnectionDialog == null || !mBTconnectionDialog.isShowing()) {
				mCodeDisableLayout.setVisibility(View.VISIBLE);
				getController().getDragger().mIsDragable = false;

				showBTconnectionDialog(getString(R.string.connecting), false);
			}
			Log.i("RBLOCK", "### connection execute onPreExecute end");

			// Give up on the connection after 20 seconds
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						((BTConnection) ((ApplicationROBOTIS)mActivity.getApplication()).mConnection).closeSocket();
						Log.i("RBLOCK", "### BT-210 socket connectionCheckHandler 01");
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("RBLOCK", "### BT-210 socket connectionCheckHandler 01 error");
					}

					try {
						if(mIsWorking) {
							onPostExecute(null);
						}
						Log.i("RBLOCK", "### BT-210 socket connectionCheckHandler 02");
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("RBLOCK", "### BT-210 socket connectionCheckHandler 02 error");
					}

					try {
						if(mIsWorking) {
							cancel(true);
						}
						Log.i("RBLOCK", "### BT-210 socket connectionCheckHandler 03");
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("RBLOCK", "### BT-210 socket connectionCheckHandler 03 error");
					}
				}
			}, 20000);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread. mIsDisconnected is always updated, but the rest runs only
			// while the connection dialog is showing, so after the user cancelled it nothing more
			// happens.
			mIsDisconnected = !mConnected;
			mIsWorking = false;

			if(mBTconnectionDialog.isShowing()) { // showBTconnectionDialog
				// On failure the dialog is replaced by a cant_connect dialog with enabled buttons,
				// and the UI goes back to idle.
				if(!mConnected) {
					try {
						mBTconnectionDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					showBTconnectionDialog(getString(R.string.cant_connect), true);

					mCodeDisableLayout.setVisibility(View.INVISIBLE);
					getController().getDragger().mIsDragable = true;

					mMenu.findItem(R.id.action_run).setEnabled(true);
					mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_off);
					mRunBtn.setImageResource(R.drawable.ic_btn_run_off);
					mProduct.stopSensorPacket();
				} else {
					// when it is successful
					mSmart.allowCommunication();

					// Hide the status bar
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

					try {
						mBTconnectionDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// After 2 s two reset writes are sent one second apart, then 30 ms later the
					// program runs if blocks exist; these sleeps run on the main thread, since
					// mHandler posts there.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							mProduct.sendWriteBytePacket(0, 0);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mProduct.sendWriteBytePacket(0, 0);

							delay();

							// Run generate code
							if(getController().getWorkspace().hasBlocks()) {
								mCodeDisableView.setText(R.string.running);
								mCodeDisableLayout.setVisibility(View.VISIBLE);
								getController().getDragger().mIsDragable = false;

								mMenu.findItem(R.id.action_run).setEnabled(false);
								mMenu.findItem(R.id.action_run).setIcon(R.drawable.ic_btn_run_on);
								mRunBtn.setImageResource(R.drawable.ic_btn_run_on);
								mProduct.startSensorPacket();

								// Command---->
								onRunCode();
							} else {
								Log.i("RBLOCK", "No blocks in workspace. Skipping run request.");
							}
						}
					}, 2000);
				}
			}
		}
	}

	/**
	 * Sends two reset writes 30 ms apart, then looks for a start_block root with a following
	 * block; the first one found posts code generation through mRuncodeHandler and returns.
	 * Without one, a toast is shown and codeStop runs.
	 */
	@Override
	protected void onRunCode() {

		// Send the reset packet twice
		mProduct.sendWriteBytePacket(0, 0);
		delay();
		mProduct.sendWriteBytePacket(0, 0);
		delay();


		ArrayList<Block> rootBlocks = getController().getWorkspace().getRootBlocks();
		if(rootBlocks != null && rootBlocks.size() >= 1) {
			// Generate code only when a start block has blocks connected to it
			for(int i=0; i<rootBlocks.size(); i++) {
				if("start_block".equalsIgnoreCase(rootBlocks.get(i).getType())
						&& rootBlocks.get(i).getNextBlock() != null) {
					mRuncodeHandler.post(
							new Runnable(){
								public void run() {
									// Get the program's set device information
									setBlockInfo();
									// setBlockInfo runs first so BlocklyXmlHelper holds the
									// product info while code is generated; the paths are built
									// again from the current product and language.
									mBlocklyActivityHelper.requestCodeGeneration(
											mLanguageDefinition,
											getBlockDefinitionsJsonPaths(),
											getGeneratorsJsPaths(),
											getCodeGenerationCallback());
								}
							}
					);
					return;
				}
			}
		}

		// Nothing to run
		Toast.makeText(getApplicationContext(), R.string.connect_start_block, Toast.LENGTH_LONG).show();
		codeStop();
		Log.i("RBLOCK", "### onRuncode end");
	}

	// Get the program's set device information
	private void setBlockInfo(){
		// Keys product, controller and toolbox_file carry the current product's values to
		// BlocklyXmlHelper.setBlockInfo.
		HashMap<String, String> blockinfo = new HashMap<String, String>();
		blockinfo.put("product", mProduct.getProductTitle());
		blockinfo.put("controller", mProduct.getControllerTitle());
		blockinfo.put("toolbox_file", mProduct.getToolboxFile());

		Log.i("RBLOCK", "### mProductTitle.getToolboxFile() : "+mProduct.getToolboxFile());


		BlocklyXmlHelper.setBlockInfo(blockinfo);
	}


	/**
	 * Makes up to three attempts. Each sends the fixed reset packet, clears input, sends a
	 * carriage return and waits 250 ms; only a reply containing - goes on to the platform's load
	 * command, the binary with checksum and the start command. Any exception ends the attempts and
	 * returns the current result.
	 */
	private boolean downloadProc() {
		boolean result = false;
		try {
			int i = 0;

			for (i = 0; i < 3; i++) {
				byte[] resetPkt = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xfd, (byte) 0x0, (byte) 0xc8, (byte) 0x6, (byte) 0x0, (byte) 0x3, (byte) 0x15, (byte) 0x0, (byte) 0x4, (byte) 0x51, (byte) 0xa7};
				mProduct.sendPacket(resetPkt);
				Thread.sleep(100);

				clearReceivedPacket();

				mProduct.sendPacket("\r");
				Thread.sleep(250);
				String recv = getReadString();

				if (recv != null && recv.indexOf("-") >= 0) {
					// The platform string from TSKCommon picks the load command; for this group
					// the image size goes in lowercase hex, e.g. 4096 entries give 1000, and one
					// platform adds 2048 and refuses images over 126976 entries.
					if (TSKCommon.platform.equals("CM-150") || TSKCommon.platform.equals("CM-200") || TSKCommon.platform.equals("CM-530") || TSKCommon.platform.equals("CM-50") || TSKCommon.platform.equals("OpenCM9.04")) {
						if (TSKCommon.platform.equals("CM-150")) {
							mProduct.sendPacket(String.format("ld 800E800 %x\r", TSKCompiler.binList.size()));
						} else if (TSKCommon.platform.equals("CM-200")) {
							mProduct.sendPacket(String.format("ld 800C000 %x\r", TSKCompiler.binList.size()));
						} else if (TSKCommon.platform.equals("CM-530")) {
							if (TSKCompiler.binList.size() > 126976)
								return result;
							mProduct.sendPacket(String.format("ld 8023000 %x\r", TSKCompiler.binList.size() + 2048));
						} else if (TSKCommon.platform.equals("OpenCM9.04")) {
							mProduct.sendPacket(String.format("ld 800D800 %x", TSKCompiler.binList.size()));
						} else if (TSKCommon.platform.equals("CM-50")) {
							mProduct.sendPacket(String.format("ld 800C000 %x\r", TSKCompiler.binList.size()));
							Log.i("RBLOCK", "### download 002 : " + String.format("ld 800C000 %x\r", TSKCompiler.binList.size()));
						}

						// Waits up to 10 × 250 ms for Ready, and the transfer goes ahead even when
						// it never comes.
						for (int j = 0; j < 10; j++) {
							Thread.sleep(250);
							recv = getReadString();
							if (recv.indexOf("Ready") >= 0) {
								break;
							}
						}
					} else if (TSKCommon.platform.equals("CM-5")) {
						mProduct.sendPacket("ld c000\r");
					} else if (TSKCommon.platform.equals("CM-510") || TSKCommon.platform.equals("CM-700")) {
						mProduct.sendPacket("ld 1a000\r");
					}

					// A platform outside both lists gets no load command but still goes on to the
					// transfer.
					Thread.sleep(250);

					clearReceivedPacket();

					// Append the checksum byte
					if (!TSKCommon.platform.equals("CM-100")) {
						// One checksum byte is added to binList: the sum of all bytes masked to 8
						// bits, e.g. 0x10 + 0xF0 + 0x05 = 0x105 gives 0x05. CM-100 gets no
						// checksum. binList itself is modified by this step, and a failed attempt
						// takes the byte off again before the retry.
						int checksum = 0;
						for (int j = 0; j < TSKCompiler.binList.size(); j++) {
							checksum += TSKCompiler.binList.get(j) & 0xff;
						}
						TSKCompiler.binList.add(checksum & 0xff);
					}

					// Each list entry is masked to its low byte for the packet.
					byte[] sndpkg = new byte[TSKCompiler.binList.size()];
					for (int l = 0; l < sndpkg.length; l++)
						sndpkg[l] = (byte) (TSKCompiler.binList.get(l) & 0xff);

					mProduct.sendPacket(sndpkg);

					// Waits up to 20 × 100 ms, 2 s, for a reply containing Success or Error; a
					// silent device counts as failure.
					for (int j = 0; j < 20; j++) {
						Thread.sleep(100);
						recv = getReadString();
						if (recv.indexOf("Success") >= 0) {
							result = true;
							break;
						}
						if (recv.indexOf("Error") >= 0) {
							break;
						}
					}
					clearReceivedPacket();

					if (result) {

						// Start the downloaded program
						if (TSKCommon.platform.equals("CM-200")) {
							Thread.sleep(250);
							mProduct.sendPacket("E");
						} else if (TSKCommon.platform.equals("OpenCM9.04")) {
							Thread.sleep(250);
							mProduct.sendPacket("AT&GM");
						} else {
							Thread.sleep(200);
							mProduct.sendPacket("app\r");

							Thread.sleep(250);
							mProduct.sendPacket("go\r");
						}
						clearReceivedPacket();
						return result;
					}
					if (!TSKCommon.platform.equals("CM-100")) {
						TSKCompiler.binList.remove(TSKCompiler.binList.size() - 1);
					}
				}
				// Logged after every failed attempt, including one where the device never answered
				// with -.
				Log.i("RBLOCK", "RETRY!!!");
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Thin wrappers over mSmart's receive buffer, used by the download steps.
	 */
	private void clearReceivedPacket(){
		mSmart.clearReceivedPacket();
	}

	private byte[] getReceivedPacket(){
		return mSmart.getReceivedPacket();
	}

	private String getReadString(){
		// The buffer is decoded with the default charset; any error, e.g. a null buffer, gives an
		// empty string, so callers never see null.
		String readString = "";
		try
		{
			byte[] readBuffer = getReceivedPacket();

			readString = new String(readBuffer);
			Log.i("RBLOCK", "### download getReadString () received ;\n"+readString);
		}
		catch (Exception e)
		{
			Log.i("RBLOCK", "### download getReadString () err ; "+e.toString());
		}
		return readString;
	}
}
