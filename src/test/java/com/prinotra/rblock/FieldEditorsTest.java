/*
 * Taps the fields of blocks on MainActivity's workspace and checks which custom dialog or popup
 * opens, what it shows, and the value written back to the block's field and its view. addBlock
 * adds blocks through the real category selector and flyout, and field views are found by a
 * recursive search of the view tree. Menu items are fired through the toolbar's menu, and the main
 * looper is idled after each because a language change recreates the activity. setUp pairs a
 * simulated controller and builds a fresh activity for each test.
 */
package com.prinotra.rblock;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.blockly.android.CategorySelectorFragment;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog_Melody;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog_Scale;
import com.google.blockly.android.ui.customInput.FieldDropdownCustomDialog_TextImage;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_InputAbout;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_NumberPad;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_Select10;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_Text;
import com.google.blockly.android.ui.customInput.FieldNumberCustomDialog_TextImage;
import com.google.blockly.android.ui.fieldview.BasicFieldNumberCustomView;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklyCategory;
import com.google.blockly.model.FieldNumberCustom;
import com.prinotra.host.RobotController;
import com.prinotra.host.web.ShadowRhinoWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The field editors of blocks on the main screen, and the language, e-manual and version menu items. */
@RunWith(RobolectricTestRunner.class)
public class FieldEditorsTest {
	/**
	 * Kept so that the recreated activity can be fetched again after a language change.
	 */
	private ActivityController<MainActivity> mController;
	/**
	 * The current activity; the language test reassigns it after each recreation.
	 */
	private MainActivity mActivity;

	@Before
	public void setUp() {
		// Pairing must come before the activity is built.
		RobotController.pair(RuntimeEnvironment.getApplication());
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
	}

	@After
	public void tearDown() {
		ShadowRhinoWebView.stopEngines(true);
	}

	@Test
	public void numberPadClampsToMaxWritesBackAndOpensAbout() {
		// The port motor block's SPEED field opens the number pad, labelled Speed and showing 500.
		BlockView block = addBlock("ollok_level_00_port_mortor_speed");
		BasicFieldNumberCustomView view = fieldView(block, "SPEED");
		view.performClick();
		FieldNumberCustomDialog_NumberPad pad = (FieldNumberCustomDialog_NumberPad) ShadowDialog.getLatestDialog();
		assertEquals("Speed", text(pad, R.id.input_text));
		assertEquals("500", text(pad, R.id.input_value));

		// The about button opens a second dialog over the pad; dismissing it leaves the pad
		// showing for the key presses below.
		pad.findViewById(R.id.button_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof FieldNumberCustomDialog_InputAbout);
		assertEquals("0 stops, 1023 is full speed", text(about, R.id.input_about));
		assertEquals("Speed 0 to 1023", text(about, R.id.tooltip_text));
		assertNotNull(((ImageView) about.findViewById(R.id.tooltip_image)).getDrawable());
		about.dismiss();

		// 2000 is past the field's max: the pad shows the max instead
		for (int id : new int[]{R.id.button2, R.id.button0, R.id.button0, R.id.button0}) pad.findViewById(id).performClick();
		assertEquals("1023", text(pad, R.id.input_value));
		// OK writes the clamped value to both the block's field and the field view, then closes
		// the pad.
		pad.findViewById(R.id.button_ok).performClick();
		assertFalse(pad.isShowing());
		assertEquals("1023", block.getBlock().getFieldByName("SPEED").getSerializedValue());
		assertEquals("1023", view.getText().toString());
	}

	@Test
	public void select10PresetAndTypedValueKeptInRangeUnknownUiFallsBack() throws Exception {
		BlockView block = addBlock("ollok_level_00_controller_sound");
		BasicFieldNumberCustomView view = fieldView(block, "BRIGHTNESS");
		view.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FieldNumberCustomDialog_Select10);
		// A preset button writes its own number and closes the dialog at once.
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("2", block.getBlock().getFieldByName("BRIGHTNESS").getSerializedValue());

		// 9 typed for a field of 1..5: the block keeps 5
		view.performClick();
		// Reopening shows the same dialog instance, whose direct entry holds the current value.
		assertEquals("2", text(dialog, R.id.et_direct));
		((EditText) dialog.findViewById(R.id.et_direct)).setText("9");
		dialog.findViewById(R.id.button_ok).performClick();
		assertEquals("5", view.getText().toString());

		// A standalone field with a ui name that has no dialog of its own, not on any block, still
		// opens the Select10 dialog as a fallback.
		BasicFieldNumberCustomView other = new BasicFieldNumberCustomView(mActivity);
		other.setField(new FieldNumberCustom(new JSONObject("{\"name\":\"N\",\"ui\":\"Slider\"}")));
		other.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof FieldNumberCustomDialog_Select10);
	}

	@Test
	public void textDialogTakesEmptyEntryAsZero() {
		BlockView block = addBlock("ollok_level_00_move_left");
		fieldView(block, "VALUE").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FieldNumberCustomDialog_Text);
		assertEquals("Speed 0 to 1023", text(dialog, R.id.textview_tooltip));
		assertEquals("300", text(dialog, R.id.et_direct));
		((EditText) dialog.findViewById(R.id.et_direct)).setText("");
		dialog.findViewById(R.id.button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("0", block.getBlock().getFieldByName("VALUE").getSerializedValue());
	}

	@Test
	public void textImageDialogShowsPictureAndTakesDoneKey() {
		BlockView block = addBlock("ollok_level_00_move_forward");
		fieldView(block, "VALUE").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FieldNumberCustomDialog_TextImage);
		assertEquals("Speed 0 to 1023", text(dialog, R.id.textview_tooltip));
		assertNotNull(((ImageView) dialog.findViewById(R.id.icon)).getDrawable());
		EditText entry = dialog.findViewById(R.id.et_direct);
		entry.setText("750");
		// The IME Done action acts like OK: it writes the value and closes the dialog.
		entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(dialog.isShowing());
		assertEquals("750", block.getBlock().getFieldByName("VALUE").getSerializedValue());
		// the picture recycled on close is not left in the view for a reopening without one
		assertNull(((ImageView) dialog.findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void dropdownTextImageListsOptionsAndSelectsRow() {
		BlockView block = addBlock("ollok_level_00_controller_led");
		Spinner spinner = fieldView(block, "COLOR");
		// The spinner is opened by a touch down and up, not by performClick.
		tap(spinner);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FieldDropdownCustomDialog_TextImage);
		ViewGroup rows = dialog.findViewById(R.id.item_root);
		assertEquals(3, rows.getChildCount());
		assertEquals("both", ((TextView) rows.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
		assertNotNull(((ImageView) rows.getChildAt(2).findViewById(R.id.icon)).getDrawable());
		rows.getChildAt(2).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("2", block.getBlock().getFieldByName("COLOR").getSerializedValue());
		assertEquals(2, spinner.getSelectedItemPosition());
	}

	@Test
	public void dropdownScaleButtonSelectsNoteByTag() {
		BlockView block = addBlock("ollok_level_00_controller_sound");
		tap(fieldView(block, "COLOR"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FieldDropdownCustomDialog_Scale);
		// The button's tag gives the note value: h_do writes 27.
		dialog.findViewById(R.id.h_do).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("27", block.getBlock().getFieldByName("COLOR").getSerializedValue());
	}

	@Test
	public void dropdownMelodyButtonSelectsMelody() {
		BlockView block = addBlock("ollok_level_00_controller_melody");
		tap(fieldView(block, "INDEX"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FieldDropdownCustomDialog_Melody);
		// Melody button 24 writes 24; whether the dialog closes is not checked here.
		dialog.findViewById(R.id.melody_24).performClick();
		assertEquals("24", block.getBlock().getFieldByName("INDEX").getSerializedValue());
	}

	@Test
	public void colourViewPaletteSetsColour() {
		BlockView block = addBlock("colour_picker");
		View view = fieldView(block, "COLOUR");
		view.performClick();
		// The colour field opens a PopupWindow rather than a Dialog, found through the application
		// shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// column 2 of row 3: the 24th colour of the palette
		popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 170, 0));
		assertFalse(popup.isShowing());
		assertEquals("#ffcc66", block.getBlock().getFieldByName("COLOUR").getSerializedValue());
		// The view background takes the same colour with full alpha.
		assertEquals(0xFFFFCC66, ((ColorDrawable) view.getBackground()).getColor());
	}

	@Test
	public void languageItemsStoreSettingAndRecreateEmanualFollowsLanguage() {
		clickMenu(R.id.action_e_manual);
		assertTrue(shadowOf(mActivity).getNextStartedActivity().getDataString().contains("/docs/en/"));

		// Columns: the stored setting, the e-manual title, and the expected path fragment.
		String[][] cases = {{"ko", "e-매뉴얼", "/docs/kr/"}, {"zh", "电子手册", "/docs/en/"}, {"en", "e-Manual", "/docs/en/"}};
		int[] items = {R.id.action_change_language_ko, R.id.action_change_language_zh, R.id.action_change_language_en};
		for (int i = 0; i < cases.length; i++) {
			MainActivity before = mActivity;
			clickMenu(items[i]);
			// clickMenu has idled the looper, so the controller now returns the recreated
			// activity.
			mActivity = mController.get();
			assertNotSame(before, mActivity);
			assertEquals(cases[i][0], PreferenceManager.getDefaultSharedPreferences(mActivity).getString("LanguageSetting", null));
			assertEquals(cases[i][1], menuItem(R.id.action_e_manual).getTitle().toString());
			// no toolbox or definitions for the language: the English ones are loaded
			assertFalse(mActivity.getController().getToolbox().isEmpty());
			// The recreated workspace again has the start block as its first root.
			assertEquals("start_block", mActivity.getController().getWorkspace().getRootBlocks().get(0).getType());
			clickMenu(R.id.action_e_manual);
			assertTrue(shadowOf(mActivity).getNextStartedActivity().getDataString().contains(cases[i][2]));
		}
	}

	@Test
	public void versionItemShowsAppVersion() {
		clickMenu(R.id.action_version_info);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content text is the version line.
		assertEquals("App version. 1.0", dialog.getContentView().getText().toString());
	}

	/** Opens the category holding the block type and taps the block in the flyout; its view in the workspace. */
	private BlockView addBlock(String type) {
		// Category index i in the toolbox matches child i of the category view, so clicking that
		// child opens the flyout holding the block.
		CategorySelectorFragment categories = (CategorySelectorFragment)
				mActivity.getSupportFragmentManager().findFragmentById(R.id.blockly_categories);
		List<BlocklyCategory> toolbox = mActivity.getController().getToolbox();
		for (int i = 0; i < toolbox.size(); i++) {
			for (Block b : toolbox.get(i).getBlocks()) {
				if (!type.equals(b.getType())) continue;
				((ViewGroup) categories.getCategoryView()).getChildAt(i).performClick();
				// Tapping the flyout block adds it to the workspace; the search from the decor
				// view returns the first view of that type it reaches.
				find(categories.getView(), type).performClick();
				return find(mActivity.getWindow().getDecorView(), type);
			}
		}
		// fail throws; the return only satisfies the compiler.
		fail("no block " + type);
		return null;
	}

	private static BlockView find(View v, String type) {
		// Depth-first search; the view itself is tested before its children, and null means no
		// match.
		if (v instanceof BlockView && type.equals(((BlockView) v).getBlock().getType())) return (BlockView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			BlockView found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T fieldView(View v, String name) {
		if (v instanceof FieldView && name.equals(((FieldView) v).getField().getName())) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = fieldView(((ViewGroup) v).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	private static void tap(View v) {
		// A down and then an up at (1,1) inside the view, so its touch handling sees a full tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The options menu is the action bar's (the activity's own menu callback does not call super). */
	private MenuItem menuItem(int id) {
		return ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void clickMenu(int id) {
		mActivity.onOptionsItemSelected(menuItem(id));
		// Idling runs work posted by the handler, such as the recreation after a language change.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
