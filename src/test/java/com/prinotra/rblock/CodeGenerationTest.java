/*
 * Drives MainActivity under Robolectric through its code-generation menu actions: converting a
 * Blockly workspace to a task text file (.tskx) and to Python, saving and loading Python files,
 * and refusing to generate when only a bare or disabled start block is present. Each test sets the
 * product preference and pairs a simulated controller in start, then loads a workspace from XML
 * and fires options-menu items through menu. Name prompts in MaterialDialogs are answered with
 * answerDialog. Generation posts its result to the main looper from another thread, so await idles
 * the looper until a condition yields a value. Written task files are checked by their text and
 * then compiled with TSKCommon and TSKCompiler, whose results sit in static state read right after
 * each compile.
 */
package com.prinotra.rblock;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklyCategory;
import com.google.blockly.utils.BlocklyXmlHelper;
import com.prinotra.host.RobotController;
import com.prinotra.host.web.ShadowRhinoWebView;
import com.prinotra.sourcecontrol.TSKCommon;
import com.prinotra.sourcecontrol.TSKCompiler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds a fresh MainActivity; the files it writes land under the shadow external
 * storage in RoboPlus/Block/<product>.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeGenerationTest {
	/**
	 * The explicit component that convert-to-task is expected to start. The first test installs a
	 * package with this activity so the start resolves; the second leaves it absent, and the store
	 * URL asked for carries the same package name.
	 */
	private static final ComponentName TASK_APP = new ComponentName("com.prinotra.task2", "com.prinotra.task2.DirectlyLoadActivity");

	// loop, if on a sensor, variables, a procedure call; the procedure lights an LED
	private static final String OLLOK = "<xml>"
			+ "<block type='start_block' x='20' y='20'><next>"
			+ "<block type='variables_set'><field name='VAR'>n</field><value name='VALUE'><block type='ollok_level_00_controller_sensor'><field name='BLOCK'>1</field></block></value><next>"
			+ "<block type='controls_repeat_ext'><value name='TIMES'><block type='math_number'><field name='NUM'>3</field></block></value>"
			+ "<statement name='DO'><block type='ollok_level_00_move_forward'><field name='VALUE'>300</field></block></statement><next>"
			+ "<block type='controls_if'><value name='IF0'><block type='logic_compare'><field name='OP'>GT</field>"
			+ "<value name='A'><block type='variables_get'><field name='VAR'>n</field></block></value>"
			+ "<value name='B'><block type='math_number'><field name='NUM'>100</field></block></value></block></value>"
			+ "<statement name='DO0'><block type='procedures_callnoreturn'><field name='NAME'>blink</field></block></statement>"
			+ "</block></next></block></next></block></next></block>"
			+ "<block type='procedures_defnoreturn' x='20' y='400'><field name='NAME'>blink</field><statement name='STACK'>"
			+ "<block type='ollok_level_00_controller_led'><field name='COLOR'>0</field><field name='BRIGHTNESS'>1</field></block></statement></block>"
			+ "</xml>";
	// until loop on a port sensor, if/else on a scaled sensor with AND, arithmetic, a procedure with a melody and a print
	private static final String DREAM = "<xml>"
			+ "<block type='start_block' x='20' y='20'><next>"
			+ "<block type='controls_whileUntil'><field name='MODE'>UNTIL</field><value name='BOOL'><block type='logic_compare'><field name='OP'>LT</field>"
			+ "<value name='A'><block type='dream_level_00_port_sensor'><field name='MODE'>0</field><field name='NUMBER'>1</field></block></value>"
			+ "<value name='B'><block type='math_number'><field name='NUM'>20</field></block></value></block></value>"
			+ "<statement name='DO'><block type='controls_ifelse'><value name='IF0'><block type='logic_operation'><field name='OP'>AND</field>"
			+ "<value name='A'><block type='logic_compare'><field name='OP'>GT</field><value name='A'><block type='dream_level_00_controller_sensor'><field name='TYPE'>2</field></block></value>"
			+ "<value name='B'><block type='math_number'><field name='NUM'>50</field></block></value></block></value>"
			+ "<value name='B'><block type='logic_boolean'><field name='BOOL'>TRUE</field></block></value></block></value>"
			+ "<statement name='DO0'><block type='dream_level_00_move_forward'><field name='VALUE'>300</field></block></statement>"
			+ "<statement name='ELSE'><block type='dream_level_01_move_stop'></block></statement></block></statement><next>"
			+ "<block type='variables_set'><field name='VAR'>k</field><value name='VALUE'><block type='math_arithmetic'><field name='OP'>MULTIPLY</field>"
			+ "<value name='A'><block type='variables_get'><field name='VAR'>k</field></block></value>"
			+ "<value name='B'><block type='math_number'><field name='NUM'>2</field></block></value></block></value><next>"
			+ "<block type='procedures_callnoreturn'><field name='NAME'>sing</field></block></next></block></next></block></next></block>"
			+ "<block type='procedures_defnoreturn' x='20' y='500'><field name='NAME'>sing</field><statement name='STACK'>"
			+ "<block type='dream_level_00_controller_melody'><field name='NUMBER'>2</field><next>"
			+ "<block type='text_print'><value name='TEXT'><block type='text'><field name='TEXT'>done</field></block></value></block></next></block></statement></block>"
			+ "</xml>";

	/**
	 * Robolectric's application for the current test; its shadow records started activities, and
	 * preferences and package-manager entries made here reach the activity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Stops any engines the shadow web view started, so none carries over into the next test.
		ShadowRhinoWebView.stopEngines(true);
	}

	/**
	 * Saves the OLLO K workspace as robot first, so the task file takes that name and lands beside
	 * robot.rpb in RoboPlus/Block/OLLO K.
	 */
	@Test
	public void convertToTaskWritesTskxBesideWorkspaceAndOpensTaskApp() throws Exception {
		MainActivity activity = start("OLLO K", "CM-50", OLLOK);
		// Makes startActivity throw for intents that no installed activity resolves, so the task
		// app must be installed below for the explicit intent to succeed.
		shadowOf(app).checkActivities(true);
		// A minimal package with one activity matching TASK_APP, registered with the shadow
		// package manager so that the explicit intent resolves.
		PackageInfo taskApp = new PackageInfo();
		taskApp.packageName = TASK_APP.getPackageName();
		taskApp.applicationInfo = new ApplicationInfo();
		taskApp.activities = new ActivityInfo[] {new ActivityInfo()};
		taskApp.activities[0].packageName = taskApp.packageName;
		taskApp.activities[0].name = TASK_APP.getClassName();
		shadowOf(app.getPackageManager()).installPackage(taskApp);
		// Save prompts for a name; answering robot writes robot.rpb in the product folder.
		menu(activity, R.id.action_save);
		answerDialog("robot");
		File dir = new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/OLLO K");
		assertTrue(new File(dir, "robot.rpb").exists());

		menu(activity, R.id.action_convert_to_task);
		// Conversion runs off the main thread, so await idles the looper until the started intent
		// has been recorded.
		Intent started = await(() -> shadowOf(app).getNextStartedActivity());

		File tskx = new File(dir, "robot.tskx");
		assertEquals(TASK_APP, started.getComponent());
		// The intent's data is compared with the plain absolute path, not with a file URI.
		assertEquals(tskx.getAbsolutePath(), started.getData().toString());
		assertEquals(activity.getPackageName(), started.getStringExtra("packageName"));
		String task = read(tskx);
		// Header lines name the version and the paired platform (CM-50), then main opens with o
		// begin.
		assertTrue(task, task.startsWith("version 4.00\ncm_version 2.0\nplatform CM-50\no main\no begin\n"));
		// end is where main closes and blink's function begins; the call to blink must appear
		// before that index, inside main.
		int end = task.indexOf("o end\no function faddr_src:blink\no begin\n");
		assertTrue(task, end > 0 && task.indexOf("o call faddr_dest:blink") < end);
		// The repeat block becomes an o for with a loop variable, and the variable n is read as
		// var:n.
		assertTrue(task, task.contains("o for param_var:") && task.contains("param_src:var:n"));
		// Generator markers such as //START BLOCK, //SUB BLOCKS and //ID: must not remain in the
		// written task.
		assertFalse(task, task.contains("//START BLOCK") || task.contains("//SUB BLOCKS") || task.contains("//ID:"));
		assertCompiles(tskx, "CM-50");
		// With the task app installed, the store-link toast is not shown.
		assertFalse(ShadowToast.showedToast(app.getString(R.string.m_task_link_message)));
	}

	/**
	 * DREAM on CM-150 with no prior save and no task app: the explicit start fails, so the action
	 * falls back to the store page and shows a toast.
	 */
	@Test
	public void convertToTaskWithoutTaskAppOpensStoreAndToasts() throws Exception {
		MainActivity activity = start("DREAM", "CM-150", DREAM);
		shadowOf(app).checkActivities(true); // the explicit intent to the missing task app throws, as on a device
		// The store-page intent gets a resolver so that, with checkActivities on, the fallback
		// start succeeds.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prinotra.task2"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.vending";
		info.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);

		menu(activity, R.id.action_convert_to_task);
		Intent started = await(() -> shadowOf(app).getNextStartedActivity());

		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.prinotra.task2", started.getDataString());
		assertEquals(app.getString(R.string.m_task_link_message), ShadowToast.getTextOfLatestToast());
		// no workspace name yet: the file is ".tskx" in the product folder
		File tskx = new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/DREAM/.tskx");
		String task = read(tskx);
		assertTrue(task, task.startsWith("version 4.00\ncm_version 2.0\nplatform CM-150\no main\no begin\n"));
		// The procedure sing follows main, and the text_print block comes out as a comment line
		// carrying its text.
		assertTrue(task, task.contains("o end\no function faddr_src:sing\no begin\n") && task.contains("o // print done"));
		assertCompiles(tskx, "CM-150");
	}

	/**
	 * The Python view holds only the code under the start block: the sing definition is absent and
	 * only its call appears. The until loop becomes while not, TRUE becomes True, and indentation
	 * is two spaces.
	 */
	@Test
	public void convertToPythonShowsMainCodeAndBackReturnsToBlocks() throws Exception {
		MainActivity activity = start("DREAM", "CM-150", DREAM);
		TextView editor = activity.findViewById(R.id.codeEditor);
		// The menu is taken once; item visibility is read again from the same Menu after each
		// switch of view.
		Menu menu = options(activity);

		menu(activity, R.id.action_convert_to_python);
		// await needs a non-null value, so the condition maps false to null.
		await(() -> editor.getVisibility() == View.VISIBLE ? true : null);

		assertEquals("while not dream_level_00_port_sensor(0, 1) < 20:\n"
				+ "  if dream_level_00_controller_sensor(2) > 50 and True:\n"
				+ "    dream_level_00_move_forward(300)\n"
				+ "  else:\n"
				+ "    dream_level_01_move_stop()\n"
				+ "k = k * 2\n"
				+ "sing()", editor.getText().toString().trim());
		// While the editor is showing, the Python save item replaces the convert item.
		assertTrue(menu.findItem(R.id.action_python_save).isVisible());
		assertFalse(menu.findItem(R.id.action_convert_to_python).isVisible());

		// Back hides the editor as INVISIBLE (not GONE) and restores both menu items.
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, editor.getVisibility());
		assertTrue(menu.findItem(R.id.action_convert_to_python).isVisible());
		assertFalse(menu.findItem(R.id.action_python_save).isVisible());
	}

	@Test
	public void pythonSaveLoadAndLogPanel() throws Exception {
		MainActivity activity = start("OLLO K", "CM-50", OLLOK);
		File dir = new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/OLLO K");
		// Before any save, load finds no files for this workspace and toasts file not found.
		menu(activity, R.id.action_python_load);
		assertEquals(app.getString(R.string.toast_workspace_file_not_found), ShadowToast.getTextOfLatestToast());

		menu(activity, R.id.action_save);
		answerDialog("robot");
		menu(activity, R.id.action_convert_to_python);
		TextView editor = activity.findViewById(R.id.codeEditor);
		await(() -> editor.getVisibility() == View.VISIBLE ? true : null);
		// For OLLO K the repeat becomes for count in range(3), the sensor value is assigned to n,
		// and only the call to blink appears.
		assertEquals("n = ollok_level_00_controller_sensor(1)\nfor count in range(3):\n  ollok_level_00_move_forward(300)\n"
				+ "if n > 100:\n  blink()", editor.getText().toString().trim());
		// Pre-existing files: robot.py matches the workspace name and should be overwritten, while
		// other.py must survive.
		Files.write(new File(dir, "robot.py").toPath(), "old".getBytes());
		Files.write(new File(dir, "other.py").toPath(), "keep".getBytes());

		menu(activity, R.id.action_python_save); // the workspace's own name: overwritten
		answerDialog("robot");
		assertEquals(editor.getText().toString(), read(new File(dir, "robot.py")));
		editor.setText("x = 1\n");
		menu(activity, R.id.action_python_save); // another existing name: refused
		answerDialog("other");
		assertEquals(app.getString(R.string.workspace_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("keep", read(new File(dir, "other.py")));
		// A fresh name writes the editor's current text exactly as it stands.
		menu(activity, R.id.action_python_save);
		answerDialog("new");
		assertEquals("x = 1\n", read(new File(dir, "new.py")));

		menu(activity, R.id.action_python_load);
		ListView list = find((ViewGroup) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView(), ListView.class);
		// The folder now holds three .py files (new, other, robot); the list shows all three, with
		// other.py second.
		assertEquals(3, list.getCount());
		assertEquals("other.py", list.getItemAtPosition(1));
		// Clicking a row replaces the editor text with that file's contents.
		list.performItemClick(null, 1, 1);
		assertEquals("keep", editor.getText().toString());

		// Download from the Python view makes the log panel visible.
		menu(activity, R.id.action_python_download);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.codeLogLayout).getVisibility());
	}

	/**
	 * For both products, every level-01 toolbox block is placed in one workspace, and the result
	 * must convert to Python and compile as a task with no error toast.
	 */
	@Test
	public void everyToolboxBlockFromTheFlyoutConvertsToPythonAndTask() throws Exception {
		for (String[] product : new String[][] {{"OLLO K", "CM-50", "ollok"}, {"DREAM", "CM-150", "dream"}}) {
			MainActivity activity = start(product[0], product[1], null);
			BlocklyController controller = activity.getController();
			// Replaces the activity's toolbox with the English level-01 one from the assets.
			try (InputStream in = app.getAssets().open("custom/en/toolbox_" + product[2] + "_level_01.xml")) {
				controller.setToolbox(BlocklyXmlHelper.loadToolbox(in, controller.getBlockFactory()));
			}
			// Finds the toolbox's controls_if block; if there are several, the last match wins.
			// Each value block gets an if placed first as its socket.
			Block ifBlock = null;
			for (BlocklyCategory category : controller.getToolbox())
				for (Block block : category.getBlocks())
					if ("controls_if".equals(block.getType())) ifBlock = block;
			for (BlocklyCategory category : controller.getToolbox()) {
				for (Block block : category.getBlocks()) {
					if ("start_block".equals(block.getType())) continue;
					controller.selectBlock(null); // each goes to the end of the start stack, not deeper into the last one
					if (block.getOutputConnection() != null) controller.addBlockFromFlyout(ifBlock); // a place for the value
					controller.addBlockFromFlyout(block);
				}
			}
			assertEquals(2, controller.getWorkspace().getRootBlocks().size()); // the start stack and the procedure
			// Clears the toasts recorded while blocks were added, so the counts below see only the
			// conversions.
			ShadowToast.reset();

			menu(activity, R.id.action_convert_to_python);
			TextView editor = activity.findViewById(R.id.codeEditor);
			// Stops waiting at either outcome, editor shown or a toast; the next assert then
			// requires that no toast appeared.
			await(() -> editor.getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > 0 ? true : null);
			assertEquals(0, ShadowToast.shownToastCount());
			// The controller sensor, taken as an if condition, must come out with argument 0.
			assertTrue(editor.getText().toString(), editor.getText().toString().contains("if " + product[2] + "_level_00_controller_sensor(0):\n"));
			// Leaves the Python view before the task conversion.
			activity.onBackPressed();

			// No save happens in this test, so the task file is the unnamed .tskx in the product
			// folder.
			File tskx = new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/" + product[0] + "/.tskx");
			menu(activity, R.id.action_convert_to_task);
			// Waits for the file or an error toast; if only a toast came, assertCompiles fails on
			// the missing file.
			await(() -> tskx.exists() || ShadowToast.shownToastCount() > 0 ? true : null);
			assertCompiles(tskx, product[1]);
		}
	}

	/**
	 * A bare start block, an empty workspace and a disabled start block each produce no generated
	 * code.
	 */
	@Test
	public void noGenerationWithoutBlocksUnderStartAndErrorOnEmptyCode() throws Exception {
		MainActivity activity = start("OLLO K", "CM-50", null);
		TextView editor = activity.findViewById(R.id.codeEditor);
		File tskx = new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/OLLO K/.tskx");
		menu(activity, R.id.action_convert_to_python); // a bare start block
		assertEquals(app.getString(R.string.connect_start_block), ShadowToast.getTextOfLatestToast());
		menu(activity, R.id.action_convert_to_task);
		Thread.sleep(1500); // time enough for a generation that should not run
		// Then flushes anything posted meanwhile, so a late generation would have shown the editor
		// or written the file.
		idle(0);
		assertEquals(View.INVISIBLE, editor.getVisibility());
		assertFalse(tskx.exists());

		activity.getController().resetWorkspace(); // an empty workspace: the run refuses too
		ShadowToast.reset();
		menu(activity, R.id.action_run);
		assertEquals(app.getString(R.string.connect_start_block), ShadowToast.getTextOfLatestToast());

		// a disabled start block yields no code: the error toast, and the run's overlay goes away
		load(activity, "<xml><block type='start_block' disabled='true'><next><block type='ollok_level_01_move_stop'/></next></block></xml>");
		// Stores the simulated robot's address, a device name and the Bluetooth type, so Run goes
		// on to connect.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("extra_device_address", RobotController.ADDRESS)
				.putString("extra_device_name", "BT-210").putString("bluetooth_type", "type_bt_20").commit();
		menu(activity, R.id.action_run);
		// The latest dialog is the connecting one; await maps showing to null and so waits for it
		// to close.
		Dialog connecting = ShadowDialog.getLatestDialog();
		await(() -> connecting.isShowing() ? null : true);
		idle(2100); // the run starts 2 s after connecting
		await(() -> ShadowToast.showedToast(app.getString(R.string.code_generation_error)) ? true : null);
		// After the failed run, the overlay is hidden, Run is enabled again and blocks can be
		// dragged once more.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.code_disable_layout).getVisibility());
		assertTrue(options(activity).findItem(R.id.action_run).isEnabled());
		assertTrue(activity.getController().getDragger().mIsDragable);
	}

	/**
	 * Sets the Product preference and pairs a simulated controller of the given model before the
	 * activity is built, because the activity reads them during setup. A null xml leaves the
	 * default workspace, which these tests treat as a bare start block.
	 */
	private MainActivity start(String product, String controller, String xml) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Product", product).commit();
		RobotController.pair(app, controller);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(100); // the action bar builds the options menu on the next frame
		if (xml != null) load(activity, xml);
		return activity;
	}

	/**
	 * Parses the XML with the controller's own block factory and replaces the workspace contents
	 * with the result.
	 */
	private static void load(MainActivity activity, String xml) throws Exception {
		BlocklyController controller = activity.getController();
		controller.loadWorkspaceContents(BlocklyXmlHelper.loadFromXml(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), controller.getBlockFactory(), false));
	}

	/**
	 * Calls the activity's handler directly with the toolbar's menu item, so no view click or
	 * looper turn is involved.
	 */
	private static void menu(MainActivity activity, int id) {
		activity.onOptionsItemSelected(options(activity).findItem(id));
	}

	/** The options menu is the toolbar's (MainActivity does not call Activity.onCreateOptionsMenu, which Robolectric records). */
	private static Menu options(MainActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Types the name into the latest dialog's field and presses OK. */
	private static void answerDialog(String text) {
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Relies on the dialog's custom view holding an EditText; find returns the first one
		// depth-first.
		find((ViewGroup) dialog.getCustomView(), EditText.class).setText(text);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
	}

	/**
	 * Depth-first search over the children in order, returning the first view of the type or null
	 * if none. The group itself is never tested.
	 */
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (type.isInstance(v)) return type.cast(v);
			T found = v instanceof ViewGroup ? find((ViewGroup) v, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Runs the main looper until cond gives a value; generation posts its result there from its thread. */
	private static <T> T await(Callable<T> cond) throws Exception {
		// A 60 s limit measured on the real clock, not on the looper's.
		long end = System.currentTimeMillis() + 60000;
		// The condition is checked before each idle, so a value already present returns without
		// running the looper.
		for (T value = cond.call(); ; value = cond.call()) {
			if (value != null) return value;
			// fail throws, so the loop ends here once time runs out.
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// A short real sleep gives the generation thread time to post.
			Thread.sleep(10);
		}
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis and runs the tasks due by then; with 0 it
		// runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String read(File file) throws Exception {
		// The whole file decoded as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The task text parses and compiles for the controller without errors. */
	private static void assertCompiles(File tskx, String controller) throws Exception {
		// Parsing fills TSKCommon's static source tree and platform, and compile reads them, so
		// these calls must stay in this order.
		try (FileInputStream in = new FileInputStream(tskx)) {
			TSKCommon.makeSrcTree(in);
		}
		assertEquals(controller, TSKCommon.platform);
		TSKCompiler.compile();
		// On failure, the error list's text is the assertion message.
		assertEquals(TSKCompiler.errorList.toString(), 0, TSKCompiler.errorList.size());
		// A successful compile must also leave a non-empty binary list.
		assertFalse(TSKCompiler.binList.isEmpty());
	}
}
