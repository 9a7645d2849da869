/*
 * Exercises workspace editing and file jobs through MainActivity's own views: the product and
 * toolbox level pickers, flyout taps, the block long-press menu, undo and redo, and the new, save,
 * load and delete dialogs. Tests act by clicking views, menu items and dialog rows. They then read
 * back the workspace as a compact string from stacks, along with the preferences, icon drawables
 * and .rpb files under the product folder on external storage. setUp pairs RobotController and
 * starts a fresh activity. start is also called mid-test to restart and check what persisted, and
 * it keeps activity and controller pointing at the newest instance.
 */
package com.prinotra.rblock;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.blockly.android.CategorySelectorFragment;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.HighlightBlock;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklyCategory;
import com.google.blockly.model.Input;
import com.google.blockly.utils.BlocklyXmlHelper;
import com.prinotra.host.RobotController;
import com.prinotra.host.web.ShadowRhinoWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
	/**
	 * Hold the newest activity and its controller; each start call replaces them.
	 */
	private MainActivity activity;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		// The static product title is reset so that a product set by an earlier test does not
		// carry over; tearDown does the same.
		BlocklyXmlHelper.mProductTitle = null;
		RobotController.pair(RuntimeEnvironment.getApplication());
		start();
	}

	@After
	public void tearDown() {
		BlocklyXmlHelper.mProductTitle = null;
		ShadowRhinoWebView.stopEngines(true);
	}

	@Test
	public void productChangeClearsWorkspaceSwitchesToolboxAndSurvivesRestart() {
		menu(R.id.action_new);
		name("walk");
		add("Motion", 0);
		// The product chooser lists both products, and row 1 is DREAM.
		activity.findViewById(R.id.product_title_layout).performClick();
		assertEquals("[OLLO K, DREAM]", rows().toString());
		pick(1);

		// Switching product drops the unsaved walk workspace: the title and the SaveWorkspace
		// preference are cleared, and no root block remains, not even start_block.
		assertEquals("DREAM", text(R.id.product_title));
		assertEquals("", text(R.id.workspace_title));
		assertTrue(activity.getController().getWorkspace().getRootBlocks().isEmpty());
		assertEquals("", pref("SaveWorkspace"));
		assertEquals("DREAM", pref("Product"));
		assertEquals("dream_level_00_move_forward", category("Motion").getBlocks().get(0).getType());
		// The OLLO K definitions are no longer registered once DREAM's toolbox has loaded.
		assertFalse(activity.getController().getBlockFactory().hasBlockDefinition("ollok_level_00_move_forward"));

		// A restart keeps DREAM through the Product preference and opens with only a start_block.
		activity = start().get();
		assertEquals("DREAM", text(R.id.product_title));
		assertEquals("dream_level_00_move_forward", category("Motion").getBlocks().get(0).getType());
		assertEquals("start_block", stacks());
	}

	@Test
	public void toolboxLevelChangeReloadsToolbox() {
		// Level 1 has no Logic category; Level 2 adds it, both in the toolbox and as a tab.
		assertNull(category("Logic"));
		activity.findViewById(R.id.toolbox_title).performClick();
		assertEquals("[Level 1, Level 2]", rows().toString());
		pick(1);
		assertEquals("Level 2", text(R.id.toolbox_title));
		assertEquals("logic_compare", category("Logic").getBlocks().get(0).getType());
		assertEquals("Logic", categoryView("Logic").getText().toString());
	}

	@Test
	public void flyoutBlocksLandUnderStartStackAndRecordHistory() {
		add("Motion", 0);
		add("Control", 0);
		add("Motion", 1);
		// Each flyout tap appends its block, and the third one lands in the loop's statement
		// input. The flyout closes after every tap.
		assertEquals("start_block>ollok_level_00_move_forward>controls_repeat_ext[math_number]{ollok_level_00_move_backward}", stacks());
		assertTrue(flyout().isEmpty());
		assertEquals(R.drawable.ic_btn_undo_on, icon(R.id.blockly_undo_button));

		// Text's flyout shows three blocks; Back closes it without opening the exit dialog.
		categoryView("Text").performClick();
		assertEquals(3, flyout().size());
		activity.onBackPressed();
		assertTrue(flyout().isEmpty());
		assertNull(ShadowDialog.getLatestDialog());

		menu(R.id.action_clear);
		assertEquals("start_block", stacks());
	}

	@Test
	public void longPressMenuDuplicatesDisablesEnablesAndDeletes() {
		add("Motion", 0);
		add("Control", 0);
		// The start stack is start_block > move_forward > loop.
		Block loop = root(0).getNextBlock().getNextBlock();
		// Row 0 duplicates: the copy becomes a new root with its own id. Duplicating the copy
		// places the next root offset by 20 on both x and y.
		longPress(loop, 0);
		Block copy = root(1);
		assertEquals("controls_repeat_ext[math_number]", describe(copy));
		assertNotEquals(loop.getId(), copy.getId());
		longPress(copy, 0);
		assertEquals(copy.getPosition().x + 20, root(2).getPosition().x, 0);
		assertEquals(copy.getPosition().y + 20, root(2).getPosition().y, 0);

		// Row 1 disables the copy and greys its number block too; row 2 enables it again and
		// restores its colour.
		longPress(copy, 1);
		assertTrue(copy.isDisabled());
		assertEquals(HighlightBlock.DISABLED_COLOR, copy.getInputByName("TIMES").getConnectedBlock().getColor());
		longPress(copy, 2);
		assertFalse(copy.isDisabled());
		assertEquals(copy.getDefinedColor(), copy.getColor());

		// Row 3 deletes the original loop from the start stack and moves it to the trash, while
		// both copies stay.
		longPress(loop, 3);
		assertEquals("start_block>ollok_level_00_move_forward|controls_repeat_ext[math_number]|controls_repeat_ext[math_number]", stacks());
		assertEquals("controls_repeat_ext[math_number]", describe(activity.getController().getWorkspace().getTrashContents().get(0)));
	}

	@Test
	public void undoRedoReloadHistoryFilesAndSwitchIcons() {
		assertIcons(R.drawable.ic_btn_undo_off, R.drawable.ic_btn_redo_off);
		add("Motion", 0);
		add("Motion", 2);
		// Two edits leave a history.2 file in the app's external files folder.
		assertTrue(new File(activity.getExternalFilesDir(null), "history.2").exists());
		assertIcons(R.drawable.ic_btn_undo_on, R.drawable.ic_btn_redo_off);

		// Undo reverts the last add and enables redo.
		activity.findViewById(R.id.blockly_undo_button).performClick();
		assertEquals("start_block>ollok_level_00_move_forward", stacks());
		assertIcons(R.drawable.ic_btn_undo_on, R.drawable.ic_btn_redo_on);
		// Two more undos leave only start_block, with undo disabled.
		activity.findViewById(R.id.blockly_undo_button).performClick();
		activity.findViewById(R.id.blockly_undo_button).performClick();
		assertEquals("start_block", stacks());
		assertIcons(R.drawable.ic_btn_undo_off, R.drawable.ic_btn_redo_on);

		// Three redos bring back both blocks and disable redo.
		activity.findViewById(R.id.blockly_redo_button).performClick();
		activity.findViewById(R.id.blockly_redo_button).performClick();
		activity.findViewById(R.id.blockly_redo_button).performClick();
		assertEquals("start_block>ollok_level_00_move_forward>ollok_level_00_move_left", stacks());
		assertIcons(R.drawable.ic_btn_undo_on, R.drawable.ic_btn_redo_off);

		// A new edit after an undo drops the redo step.
		activity.findViewById(R.id.blockly_undo_button).performClick();
		add("Motion", 1);
		assertIcons(R.drawable.ic_btn_undo_on, R.drawable.ic_btn_redo_off);
		activity.findViewById(R.id.blockly_redo_button).performClick();
		assertEquals("start_block>ollok_level_00_move_forward>ollok_level_00_move_backward", stacks());

		// Past the 50-step cap, undo still goes back a single step.
		for (int i = 0; i < 50; i++) add("Motion", 0);
		// After 50 more adds, one undo removes only the last block. lastIndexOf('>') cuts off the
		// final type, so "start_block>a>b" becomes "start_block>a".
		String full = stacks();
		activity.findViewById(R.id.blockly_undo_button).performClick();
		assertEquals(full.substring(0, full.lastIndexOf('>')), stacks());
	}

	@Test
	public void newWorkspaceRefusesEmptyAndExistingNames() {
		add("Motion", 0);
		menu(R.id.action_new);
		// A blank name is refused: no file is written and the workspace keeps its block.
		name("  ");
		assertFalse(dir().exists() && dir().list().length > 0);
		assertEquals("start_block>ollok_level_00_move_forward", stacks());

		menu(R.id.action_new);
		// A new name creates walk.rpb, shows it as the title and resets the workspace to
		// start_block.
		name("walk");
		assertEquals("start_block", stacks());
		assertEquals("walk", text(R.id.workspace_title));
		assertTrue(file("walk").exists());

		add("Motion", 1);
		menu(R.id.action_new);
		// Reusing walk shows the workspace_exist toast and leaves the edited workspace untouched.
		name("walk");
		assertEquals(activity.getString(R.string.workspace_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("start_block>ollok_level_00_move_backward", stacks());
	}

	@Test
	public void saveOverwritesSameNameAndRefusesAnotherExistingName() throws Exception {
		menu(R.id.action_save);
		name("walk");
		menu(R.id.action_save);
		name("run");
		add("Motion", 0);
		// For a named workspace, Save opens the dialog filled with the current name, and
		// confirming it overwrites run.rpb.
		menu(R.id.action_save);
		assertEquals("run", edit().getText().toString());
		name("run");
		assertTrue(read("run").contains("ollok_level_00_move_forward"));

		add("Motion", 1);
		menu(R.id.action_save);
		// A different name that already exists is refused: walk.rpb gains no move block and the
		// title stays run.
		name("walk");
		assertEquals(activity.getString(R.string.workspace_exist), ShadowToast.getTextOfLatestToast());
		assertFalse(read("walk").contains("move"));
		assertEquals("run", text(R.id.workspace_title));
	}

	@Test
	public void loadListsSortedFilesReplacesWorkspaceAndToastsWhenNone() throws Exception {
		// With no files, the load menu only shows a toast and opens no dialog.
		menu(R.id.action_load);
		assertEquals(activity.getString(R.string.toast_workspace_file_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		add("Motion", 0);
		saveAs("b");
		add("Control", 0);
		saveAs("C");
		menu(R.id.action_clear);
		// a is saved after Clear, so it holds only start_block.
		saveAs("a");
		// A file without the .rpb extension must not be listed.
		new File(dir(), "notes.txt").createNewFile();

		menu(R.id.action_load);
		// Names are sorted ignoring case, so C comes after b.
		assertEquals("[a.rpb, b.rpb, C.rpb]", rows().toString());
		pick(2);
		// The load completes on the main looper, which is therefore run before checking; the
		// loaded file starts with undo and redo both off.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("C", text(R.id.workspace_title));
		assertEquals("start_block>ollok_level_00_move_forward>controls_repeat_ext[math_number]", stacks());
		assertIcons(R.drawable.ic_btn_undo_off, R.drawable.ic_btn_redo_off);
	}

	@Test
	public void charsetMustDecodeEveryChunk() throws Exception {
		byte[] data = new byte[1024];
		Arrays.fill(data, (byte) 'a');
		data[0] = (byte) 0xE9; // no UTF-8 on its own, a Greek letter in windows-1253
		File file = new File(activity.getCacheDir(), "greek.txt");
		Files.write(file.toPath(), data);
		// Only the first byte lies outside ASCII, yet detection must still give windows-1253.
		assertEquals("windows-1253", Utils.detectCharset(file).name());
	}

	@Test
	public void deleteRemovesFileAndRowOnLongPress() {
		saveAs("a");
		saveAs("b");
		menu(R.id.action_delete);
		ListView list = list();
		// Long-pressing row 0 deletes a.rpb, and the dialog list drops its row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertFalse(file("a").exists());
		assertTrue(file("b").exists());
		assertEquals("[b.rpb]", rows().toString());
	}

	@Test
	public void backPressSaveAndExitAsksNameForUnnamedWorkspace() throws Exception {
		add("Motion", 0);
		activity.onBackPressed();
		// For an unnamed workspace, Positive on the exit dialog first asks for a name; the
		// activity finishes only once the name is confirmed and the file written.
		button(DialogAction.POSITIVE);
		assertFalse(activity.isFinishing());
		name("walk");
		assertTrue(activity.isFinishing());
		assertTrue(read("walk").contains("ollok_level_00_move_forward"));

		// A named workspace is saved straight away by Save and exit.
		activity = start().get();
		saveAs("run");
		add("Motion", 1);
		activity.onBackPressed();
		button(DialogAction.POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(read("run").contains("ollok_level_00_move_backward"));
	}

	@Test
	public void dreamFileLoadedUnderOllokSwitchesToDream() throws Exception {
		// Builds a DREAM Level 2 file, switches back to OLLO K and copies the file into the OLLO K
		// folder.
		activity.findViewById(R.id.product_title_layout).performClick();
		pick(1);
		activity.findViewById(R.id.toolbox_title).performClick();
		pick(1);
		menu(R.id.action_clear);
		add("Control", 0);
		saveAs("dream");
		// DREAM files are stored under their own product folder.
		File dream = new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/DREAM/dream.rpb");
		activity.findViewById(R.id.product_title_layout).performClick();
		pick(0);
		assertEquals("OLLO K", text(R.id.product_title));
		Files.copy(dream.toPath(), file("dream").toPath());

		// Loading the copied file switches the product and toolbox level to those of the file.
		menu(R.id.action_load);
		pick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DREAM", text(R.id.product_title));
		assertEquals("Level 2", text(R.id.toolbox_title));
		assertEquals("dream_level_01_move_stop", category("Motion").getBlocks().get(4).getType());
		assertEquals("start_block>controls_repeat_ext[math_number]", stacks());

		// back to OLLO K, then a restart opens on OLLO K, not on the loaded file's product
		activity.findViewById(R.id.product_title_layout).performClick();
		pick(0);
		// The restart after destroy opens on the product last chosen, OLLO K.
		controller.pause().stop().destroy();
		start();
		assertEquals("OLLO K", text(R.id.product_title));
	}

	@Test
	public void zoomScaleStoredOnPauseIsRestoredOnCreate() {
		ActivityController<MainActivity> first = start();
		// Pause stores the zoom, and the next activity restores it when created.
		first.get().getController().getWorkspaceHelper().setWorkspaceZoomScale(1.5f);
		first.pause();
		assertEquals(1.5f, start().get().getController().getWorkspaceHelper().getWorkspaceZoomScale(), 0);
	}

	/**
	 * Builds a new MainActivity, runs it through setup and makes it the current one.
	 */
	private ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		activity = c.get();
		controller = c;
		return c;
	}

	/** Clicks a menu item; MainActivity's menu lives in its support Toolbar (the shadow does not see it). */
	private void menu(int id) {
		activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(key, null);
	}

	private int icon(int id) {
		// Icons are compared by the drawable resource they were created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void assertIcons(int undo, int redo) {
		assertEquals(undo, icon(R.id.blockly_undo_button));
		assertEquals(redo, icon(R.id.blockly_redo_button));
	}

	private File dir() {
		return new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/OLLO K");
	}

	private File file(String name) {
		return new File(dir(), name + ".rpb");
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	/**
	 * Collects views of type below v, depth first. With intoMatches false, a match's children are
	 * not searched; with true they are, so matches nested inside a match are found too.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> out, boolean intoMatches) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
			if (!intoMatches) return out;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out, intoMatches);
		}
		return out;
	}

	private View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private ListView list() {
		// Returns the first ListView in the latest dialog's decor view; get(0) throws if the
		// dialog has none.
		return find(dialogView(), ListView.class, new ArrayList<ListView>(), false).get(0);
	}

	private List<String> rows() {
		List<String> out = new ArrayList<>();
		ListView list = list();
		// Row strings come from the adapter items' toString.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
		return out;
	}

	private void pick(int row) {
		// Clicks with a null view, using row as both the position and the id.
		list().performItemClick(null, row, row);
	}

	private EditText edit() {
		return find(dialogView(), EditText.class, new ArrayList<EditText>(), false).get(0);
	}

	private void button(DialogAction action) {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
	}

	/** Types the name into the latest dialog and presses OK. */
	private void name(String name) {
		edit().setText(name);
		button(DialogAction.POSITIVE);
	}

	private void saveAs(String name) {
		menu(R.id.action_save);
		name(name);
	}

	private View categoryRoot() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.blockly_categories).getView();
	}

	private BlocklyCategory category(String name) {
		// Returns null when the toolbox has no category with that name.
		for (BlocklyCategory c : activity.getController().getToolbox()) if (c.getCategoryName().equals(name)) return c;
		return null;
	}

	private TextView categoryView(String name) {
		View list = ((CategorySelectorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.blockly_categories)).getCategoryView();
		// Returns the first tab whose text equals name, or null.
		for (TextView t : find(list, TextView.class, new ArrayList<TextView>(), false)) if (t.getText().toString().equals(name)) return t;
		return null;
	}

	private List<BlockView> flyout() {
		List<BlockView> out = new ArrayList<>();
		// Only block views that are shown count, so an empty list means no flyout is open.
		for (BlockView v : find(categoryRoot(), BlockView.class, new ArrayList<BlockView>(), false)) if (v.isShown()) out.add(v);
		return out;
	}

	/** Opens the category's flyout and taps its block at index. */
	private void add(String category, int index) {
		categoryView(category).performClick();
		flyout().get(index).performClick();
	}

	private void longPress(Block block, int row) {
		View ws = activity.getSupportFragmentManager().findFragmentById(R.id.blockly_workspace).getView();
		// Searches inside matches so that nested block views are checked as well.
		for (BlockView v : find(ws, BlockView.class, new ArrayList<BlockView>(), true)) {
			if (v.getBlock() == block) {
				v.performLongClick();
				// The first row must be Duplicate, which confirms the block menu opened before row
				// is picked. The tests use rows 0 to 3 as duplicate, disable, enable and delete.
				assertEquals(activity.getString(R.string.block_duplicate), rows().get(0));
				pick(row);
				return;
			}
		}
		throw new AssertionError("no view of " + block.getType());
	}

	private Block root(int i) {
		return activity.getController().getWorkspace().getRootBlocks().get(i);
	}

	/** The root stacks as "a>b[value]{statement}", stacks separated by "|". */
	private String stacks() {
		// Root stacks are joined with "|", for example
		// "start_block>ollok_level_00_move_forward|controls_repeat_ext[math_number]".
		StringBuilder sb = new StringBuilder();
		for (Block b : activity.getController().getWorkspace().getRootBlocks()) sb.append(sb.length() > 0 ? "|" : "").append(describe(b));
		return sb.toString();
	}

	private static String describe(Block first) {
		StringBuilder sb = new StringBuilder();
		for (Block b = first; b != null; b = b.getNextBlock()) {
			sb.append(b == first ? "" : ">").append(b.getType());
			for (Input in : b.getInputs()) {
				if (in.getConnectedBlock() == null) continue;
				// Value inputs are wrapped in [ ], and any other connected input in { }, each
				// holding the describe string of its block chain.
				boolean value = in.getType() == Input.TYPE_VALUE;
				sb.append(value ? "[" : "{").append(describe(in.getConnectedBlock())).append(value ? "]" : "}");
			}
		}
		return sb.toString();
	}
}
