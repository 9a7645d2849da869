package com.prinotra.rblock;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklyCategory;
import com.prinotra.host.RobotController;
import com.prinotra.host.web.ShadowRhinoWebView;
import com.prinotra.sourcecontrol.TSKCompiler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download to the controller from the menu; downloadProc runs on the main looper while RobotController answers from its thread. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShadowRhinoWebView.stopEngines(true);
	}

	@Test
	public void ollokConnectsFirstAndDownloadsThenDownloadsAgainOnTheOpenLink() throws Exception {
		RobotController robot = RobotController.pair(app, "CM-50");
		MainActivity activity = start("OLLO K");
		addToolboxBlocks(activity);

		download(activity, 2);
		assertEquals(Arrays.asList(app.getString(R.string.compile_ok_downloading), app.getString(R.string.download_ok)), toasts());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "RoboPlus/Block/OLLO K/.tskx").isFile());
		byte[] binary = assertDownloaded(robot, "800C000", 0);
		assertTrue(contains(binary, 0x00, 200, 138, 0)); // the motor speed word of port 2, as the bridge writes it

		download(activity, 2);
		assertEquals(app.getString(R.string.download_ok), toasts().get(3));
		assertDownloaded(robot, "800C000", 4);
	}

	@Test
	public void dreamDownloadsToTheCm150() throws Exception {
		RobotController robot = RobotController.pair(app, "CM-150");
		MainActivity activity = start("DREAM");
		addToolboxBlocks(activity);

		download(activity, 2);
		assertEquals(Arrays.asList(app.getString(R.string.compile_ok_downloading), app.getString(R.string.download_ok)), toasts());
		byte[] binary = assertDownloaded(robot, "800E800", 0);
		assertTrue(contains(binary, 0x00, 200, 136, 0)); // the servo speed word of port 1
	}

	@Test
	public void checksumMismatchGivesDownloadError() throws Exception {
		RobotController robot = RobotController.pair(app, "CM-50");
		robot.setNoisy(true);
		MainActivity activity = start("OLLO K");
		addToolboxBlocks(activity);

		download(activity, 2);
		assertEquals(Arrays.asList(app.getString(R.string.compile_ok_downloading), app.getString(R.string.download_error)), toasts());
		assertNull(robot.getDownload());
		// each of the three attempts announces the same size: no checksum byte piles up
		List<String> loads = new ArrayList<String>();
		for (String command : robot.getCommands())
			if (command.startsWith("ld "))
				loads.add(command);
		assertEquals(3, loads.size());
		assertEquals(loads.get(0), loads.get(2));
	}

	@Test
	public void compileErrorSendsNothing() throws Exception {
		RobotController robot = RobotController.pair(app, "CM-50");
		MainActivity activity = start("OLLO K");
		BlocklyController controller = activity.getController();
		// a call whose function is not in the workspace: err_func_not_found
		controller.addBlockFromFlyout(controller.getBlockFactory().obtainBlock("procedures_callnoreturn", null));

		download(activity, 1);
		assertEquals(Arrays.asList(app.getString(R.string.compile_error)), toasts());
		assertEquals(new ArrayList<String>(), robot.getCommands());
		assertNull(robot.getDownload());
	}

	private MainActivity start(String product) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Product", product)
				.putString("extra_device_address", RobotController.ADDRESS).putString("bluetooth_type", "type_bt_20").commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps every block of the first toolbox level but the start block, as in the flyouts. */
	private static void addToolboxBlocks(MainActivity activity) {
		BlocklyController controller = activity.getController();
		for (BlocklyCategory category : controller.getToolbox())
			for (Block block : category.getBlocks())
				if (!"start_block".equals(block.getType()))
					controller.addBlockFromFlyout(block);
	}

	/** Taps Download and runs the main looper (50 ms of its clock a turn) until that many more toasts are shown. */
	private static void download(MainActivity activity, int toasts) throws InterruptedException {
		int expected = ShadowToast.shownToastCount() + toasts;
		// the menu lives in the support Toolbar, which the activity shadow does not see
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_download_to_task);
		assertTrue(activity.onOptionsItemSelected(item));
		long end = System.currentTimeMillis() + 90000;
		while (ShadowToast.shownToastCount() < expected && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/** The dialogue from command index from: prompt, ld, app, go; the binary is binList without its checksum byte. */
	private static byte[] assertDownloaded(RobotController robot, String load, int from) {
		List<Integer> sent = TSKCompiler.binList;
		byte[] binary = new byte[sent.size() - 1];
		int sum = 0;
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) (int) sent.get(i);
			sum += sent.get(i) & 0xff;
		}
		assertEquals(sum & 0xff, (int) sent.get(binary.length));
		assertEquals(Arrays.asList("", "ld " + load + " " + Integer.toHexString(binary.length), "app", "go"),
				robot.getCommands().subList(from, from + 4));
		assertArrayEquals(binary, robot.getDownload());
		return binary;
	}

	private static boolean contains(byte[] data, int... part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && (data[i + j] & 0xff) == part[j])
				j++;
			if (j == part.length)
				return true;
		}
		return false;
	}

	private List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			texts.add((String) ReflectionHelpers.getField(shadowOf(toast), "text"));
		return texts;
	}
}
