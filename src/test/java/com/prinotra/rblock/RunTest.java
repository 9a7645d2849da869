/*
 * Drives whole program runs. Each test pairs a RobotController for a product model, stores the
 * connection preferences, starts MainActivity, loads a workspace built from XML strings and taps
 * Run. Assertions then read the values the controller recorded by address, the write packets it
 * received, the output panel, the Run item and its icon, the overlay shown while a program runs,
 * and block colours. All waiting goes through until, which polls a condition while giving the
 * page's script engine time. tearDown stops every engine, so a program still running does not
 * outlive its test.
 */
package com.prinotra.rblock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.blockly.model.Block;
import com.google.blockly.model.Input;
import com.google.blockly.utils.BlocklyXmlHelper;
import com.prinotra.host.RobotController;
import com.prinotra.host.web.ShadowRhinoWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
	/**
	 * Both fields are set by start, and every helper reads them, so start must come first in each
	 * test.
	 */
	private MainActivity activity;
	private RobotController robot;

	@After
	public void tearDown() {
		// Stops engines left running, such as the endless loop in the stop test.
		ShadowRhinoWebView.stopEngines(true);
	}

	@Test
	public void ollokProgramReachesControllerAndPrints() throws Exception {
		start("OLLO K", "CM-50");
		robot.setValue(91, 500, 2); // sensor 2 reads address 91
		load(seq(b("start_block", ""),
				b("controls_repeat_ext", v("TIMES", number(2))
						+ s("DO", b("ollok_level_00_port_mortor_speed", f("BLOCK", 1) + f("DIR", 0) + f("SPEED", 300)))),
				b("controls_ifelse", v("IF0", b("logic_compare", f("OP", "GT")
								+ v("A", b("ollok_level_00_controller_sensor", f("BLOCK", 2))) + v("B", number(100))))
						+ s("DO0", b("ollok_level_00_controller_melody", f("INDEX", 5)))
						+ s("ELSE", b("ollok_level_00_controller_sound", f("COLOR", 4) + f("BRIGHTNESS", 1)))),
				b("procedures_callnoreturn", f("NAME", "blink")),
				b("text_print", v("TEXT", b("text", f("TEXT", "Hi"))))),
				b("procedures_defnoreturn", f("NAME", "blink")
						+ s("STACK", b("ollok_level_00_controller_led", f("COLOR", 2) + f("BRIGHTNESS", 1)))));

		// The main stack repeats the motor block twice and takes the melody branch, because the
		// sensor reads 500, which is above 100. It then calls blink, whose LED block sits in the
		// separate definition root, and prints Hi.
		runToEnd();

		// There is one write per loop pass; the expected value adds 1024 to the speed 300, giving
		// 1324.
		assertEquals(2, writes(138));
		assertEquals(300 + 1024, robot.getValue(138, 2));
		assertEquals(255, robot.getValue(85, 1));
		// 84 ends up holding the melody's INDEX 5, which shows the branch for a reading above 100
		// ran.
		assertEquals(5, robot.getValue(84, 1));
		assertEquals(1, robot.getValue(79, 1));
		assertEquals(1, robot.getValue(80, 1));
		assertOutput("Hi");
		assertIdle();
	}

	@Test
	public void dreamProgramReachesControllerAndPrints() throws Exception {
		start("DREAM", "CM-150");
		robot.setStreamValue(11, 200, 1); // controller sensor 1 (light) comes with the stream
		load(seq(b("start_block", ""),
				b("dream_level_00_port_servo_position", f("PORT", 0) + f("POSITION", 512) + f("SPEED", 500)),
				b("dream_level_00_port_led", f("PORT", 1) + f("VALUE", 1)),
				b("controls_repeat_ext", v("TIMES", number(2))
						+ s("DO", b("dream_level_00_port_motor_speed", f("PORT", 0) + f("ROTATION", 1) + f("VALUE", 300)))),
				b("controls_ifelse", v("IF0", b("logic_compare", f("OP", "GT")
								+ v("A", b("dream_level_00_controller_sensor", f("TYPE", 1))) + v("B", number(100))))
						+ s("DO0", b("dream_level_00_controller_melody", f("NUMBER", 3)))
						+ s("ELSE", b("dream_level_00_controller_sound", f("NUMBER", 4) + f("DURATION_MS", 1)))),
				b("procedures_callnoreturn", f("NAME", "go")),
				b("text_print", v("TEXT", b("text", f("TEXT", "done"))))),
				b("procedures_defnoreturn", f("NAME", "go")
						+ s("STACK", b("dream_level_00_controller_led", f("ON_OFF", 2) + f("NUMBER", 1)))));

		// The streamed reading of 200 is above 100, so the melody branch runs, and the loop makes
		// the motor block write twice.
		runToEnd();

		assertEquals(1, robot.getValue(128, 1)); // servo port 0 in position mode
		// 500 and 512 are the servo block's SPEED and POSITION fields.
		assertEquals(500, robot.getValue(136, 2));
		assertEquals(512, robot.getValue(156, 2));
		assertEquals(1, robot.getValue(213, 1));
		assertEquals(2, writes(152));
		assertEquals(300, robot.getValue(152, 2));
		assertEquals(255, robot.getValue(85, 1));
		// 3 is the melody block's NUMBER, the branch chosen because 200 > 100.
		assertEquals(3, robot.getValue(84, 1));
		assertEquals(1, robot.getValue(79, 1));
		assertEquals(1, robot.getValue(80, 1));
		assertOutput("done");
		assertIdle();
	}

	@Test
	public void thrownErrorShowsNumberedLinesAndKeepsFailingBlockRed() throws Exception {
		start("DREAM", "CM-150");
		load(seq(b("start_block", ""),
				b("dream_level_00_controller_led", f("ON_OFF", 2) + f("NUMBER", 1)),
				b("procedures_callnoreturn", f("NAME", "missing"))));

		// run is used rather than runToEnd: the program ends in an error, so the test waits until
		// a MaterialDialog is showing and Run is enabled again.
		run();
		until("error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
				&& ShadowDialog.getLatestDialog().isShowing() && item(R.id.action_run).isEnabled());

		// Line 1 is what is left of "//START BLOCK"; the //ID: and highlightBlock lines stay as empty lines.
		String text = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
		// The reported line is 7, missing(). No procedure named missing is defined, so calling it
		// throws a ReferenceError in JavaScript.
		assertTrue(text, text.startsWith(activity.getString(R.string.err_at) + "[0007] \nReferenceError"));
		// Each code line is listed with its four-digit number in brackets and ends in a newline.
		assertTrue(text, text.contains("[0004] HybridApp.dream_level_00_controller_led(2, 1);\n[0005] \n[0006] \n[0007] missing();\n"));
		// blocks() lists blocks depth first, so index 2 is the call that follows start_block and
		// the LED block.
		Block call = blocks().get(2);
		assertEquals(Color.RED, call.getColor());
		// The overlay is already hidden, even though the failing block stays red.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.code_disable_layout).getVisibility());
		// The failing block is the running block the product remembers: Stop restores it.
		activity.onOptionsItemSelected(item(R.id.action_stop));
		assertEquals(call.getDefinedColor(), call.getColor());
	}

	@Test
	public void stopButtonOverlayCloseAndBackResetTheRunningProgram() throws Exception {
		start("OLLO K", "CM-50");
		// The while condition is always TRUE, so the program runs until something resets it; each
		// pass sets i from the sensor.
		load(seq(b("start_block", ""),
				b("ollok_level_00_controller_led", f("COLOR", 2) + f("BRIGHTNESS", 1)),
				b("controls_whileUntil", f("MODE", "WHILE") + v("BOOL", b("logic_boolean", f("BOOL", "TRUE")))
						+ s("DO", b("variables_set", f("VAR", "i") + v("VALUE", b("ollok_level_00_controller_sensor", f("BLOCK", 2))))))));

		runUntilRunning(); // connects first
		activity.onOptionsItemSelected(item(R.id.action_stop));
		assertStopped();

		runUntilRunning(); // already connected
		// Closing the overlay is the second way to stop, and Back is the third.
		activity.findViewById(R.id.code_disable_close).performClick();
		assertStopped();

		runUntilRunning();
		activity.onBackPressed();
		assertStopped();
	}

	/**
	 * Pairs a controller for model and stores the product and Bluetooth settings. These are
	 * written before buildActivity, so they are in place when the activity is created.
	 */
	private void start(String product, String model) {
		Context app = RuntimeEnvironment.getApplication();
		robot = RobotController.pair(app, model);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Product", product)
				.putString("extra_device_address", RobotController.ADDRESS).putString("extra_device_name", "BT-210")
				.putString("bluetooth_type", "type_bt_20").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); // the action bar builds the options menu on a frame
	}

	/**
	 * Each root must be a complete block XML string. Several roots become separate top-level
	 * stacks, loaded as the workspace contents.
	 */
	private void load(String... roots) throws Exception {
		String xml = "<xml>" + String.join("", roots) + "</xml>";
		activity.getController().loadWorkspaceContents(BlocklyXmlHelper.loadFromXml(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), activity.getController().getBlockFactory(), false));
	}

	/** Taps Run; when it has to connect, waits for the connecting dialog to close and lets the 2 s delay pass. */
	private void run() throws Exception {
		// The call must report the Run item as handled. The latest dialog right after it is taken
		// to be the connecting dialog; if none is showing, no connection step is awaited.
		assertTrue(activity.onOptionsItemSelected(item(R.id.action_run)));
		Dialog connecting = ShadowDialog.getLatestDialog();
		if (connecting != null && connecting.isShowing()) {
			until("connection", () -> !connecting.isShowing());
			ShadowSystemClock.advanceBy(Duration.ofMillis(2100)); // without running the screen's frames in between
			// Runs at once everything that is due under the advanced clock, including the delayed
			// start.
			shadowOf(getMainLooper()).idle();
		}
	}

	private void runToEnd() throws Exception {
		run();
		// Run is enabled again when the program finishes; the engine must then also go idle within
		// the 10000 timeout.
		until("done", () -> item(R.id.action_run).isEnabled());
		assertTrue(ShadowRhinoWebView.awaitIdle(10000));
	}

	/** Runs until the LED was written and the loop's block shows red, then checks the running state of the screen. */
	private void runUntilRunning() throws Exception {
		run();
		// The loop never ends. The condition therefore waits for 79 to read 1 after the LED block,
		// and for the loop body variables_set to be the red, running block.
		until("running block", () -> robot.getValue(79, 1) == 1 && red() != null && "variables_set".equals(red().getType()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.code_disable_layout).getVisibility());
		assertFalse(item(R.id.action_run).isEnabled());
		assertEquals(R.drawable.ic_btn_run_on, runIcon());
	}

	/** The page and the main looper come to rest, the second reset (100 ms later) runs; all back to idle. */
	private void assertStopped() throws Exception {
		// With a zero timeout each poll only checks for idleness, so until keeps polling until the
		// program has ended.
		until("program end", () -> ShadowRhinoWebView.awaitIdle(0));
		// 150 ms covers the second reset, which follows 100 ms later.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(0, robot.getValue(79, 1)); // initController
		assertEquals(0, robot.getValue(80, 1));
		assertIdle();
	}

	private void assertIdle() {
		assertTrue(item(R.id.action_run).isEnabled());
		assertEquals(R.drawable.ic_btn_run_off, runIcon());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.code_disable_layout).getVisibility());
		// Every block, nested or chained, must be back to its defined colour; the block's type is
		// the failure message.
		for (Block block : blocks())
			assertEquals(block.getType(), block.getDefinedColor(), block.getColor());
	}

	private void assertOutput(String text) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.output_layout).getVisibility());
		// The output text is expected with a newline before the printed value.
		assertEquals("\n" + text, ((TextView) activity.findViewById(R.id.output)).getText().toString());
	}

	private MenuItem item(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private int runIcon() {
		ImageView icon = item(R.id.action_run).getActionView().findViewById(R.id.runIcon);
		// Icons are compared by the drawable resource they were created from.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns the first red block in blocks() order, or null when no block is red.
	 */
	private Block red() {
		for (Block block : blocks())
			if (block.getColor() == Color.RED)
				return block;
		return null;
	}

	private List<Block> blocks() {
		List<Block> out = new ArrayList<>();
		for (Block root : activity.getController().getWorkspace().getRootBlocks())
			collect(root, out);
		return out;
	}

	/**
	 * The order is pre-order: the block, then the blocks on its inputs, then its next chain. For
	 * start > led > call this gives [start, led, call].
	 */
	private static void collect(Block block, List<Block> out) {
		out.add(block);
		for (Input in : block.getInputs())
			if (in.getConnectedBlock() != null)
				collect(in.getConnectedBlock(), out);
		if (block.getNextBlock() != null)
			collect(block.getNextBlock(), out);
	}

	/** Write instructions the controller received for a start address. */
	private int writes(int address) {
		// Counts packets whose byte 7 equals 0x03 and whose bytes 8 and 9, low byte first, form
		// address; for example, 0x8A then 0x00 gives 138.
		int n = 0;
		for (byte[] p : robot.getPackets())
			if (p[7] == 0x03 && ((p[8] & 0xff) | (p[9] & 0xff) << 8) == address)
				n++;
		return n;
	}

	private static void until(String what, Callable<Boolean> done) throws Exception {
		// The limit is 60 s of wall-clock time. Between checks, awaitIdle(20) gives the script
		// engine time and the thread sleeps 5 ms, so the run can progress.
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowRhinoWebView.awaitIdle(20);
			Thread.sleep(5);
		}
	}

	// Workspace XML: a block, its fields, value and statement inputs; seq chains statements with <next>.
	private static String b(String type, String inner) {
		return "<block type=\"" + type + "\">" + inner + "</block>";
	}

	private static String f(String name, Object value) {
		return "<field name=\"" + name + "\">" + value + "</field>";
	}

	private static String v(String name, String block) {
		return "<value name=\"" + name + "\">" + block + "</value>";
	}

	private static String s(String name, String block) {
		return "<statement name=\"" + name + "\">" + block + "</statement>";
	}

	/**
	 * A math_number block for value inputs such as TIMES or B.
	 */
	private static String number(int n) {
		return b("math_number", f("NUM", n));
	}

	/**
	 * Needs at least one block, since blocks[-1] would throw. Each earlier block loses its closing
	 * tag and wraps the rest in <next>: for blocks a then b, this gives <block
	 * type="a"><next><block type="b"></block></next></block>.
	 */
	private static String seq(String... blocks) {
		String out = blocks[blocks.length - 1];
		for (int i = blocks.length - 2; i >= 0; i--)
			out = blocks[i].substring(0, blocks[i].length() - "</block>".length()) + "<next>" + out + "</next></block>";
		return out;
	}
}
