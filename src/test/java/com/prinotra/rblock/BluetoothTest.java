package com.prinotra.rblock;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Workspace;
import com.prinotra.host.RobotController;
import com.prinotra.host.web.ShadowRhinoWebView;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.ui.connection.BTConnectionDialog;
import com.prinotra.ui.connection.BtListDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final String FOUND = "B8:63:BC:00:45:3F";
	private ActivityController<MainActivity> screen;
	private MainActivity activity;
	private RobotController robot;

	@After
	public void tearDown() {
		// onDestroy stops Smart's reader, which would otherwise spin on the dead link
		screen.pause().stop().destroy();
		ShadowRhinoWebView.stopEngines(true);
	}

	@Test
	public void deviceListShowsStoredPairedAndFoundDevicesAndStoresTheChoice() throws Exception {
		open("CM-50", "OLLO K", RobotController.BLE_ADDRESS, "BT-410", "type_bt_ble");
		menu(R.id.action_bluetooth);
		Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(list instanceof BtListDialog);
		ListView rows = list.findViewById(R.id.paired_devices);
		assertEquals(Arrays.asList(RobotController.BLE_ADDRESS), addresses(rows));

		EditText filter = list.findViewById(R.id.filter);
		filter.setText("F");
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(activity.getString(R.string.input_last_2_digit_of_bluetooth_to_search), ShadowToast.getTextOfLatestToast());
		assertFalse(robot.announce(FOUND));
		// a paired classic module needs both digits; the stored BLE module stays first
		assertEquals(Arrays.asList(RobotController.BLE_ADDRESS), addresses(rows));

		filter.setText("3f");
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(activity.getString(R.string.searching), ShadowToast.getTextOfLatestToast());
		assertTrue(robot.announce("B8:63:BC:00:45:20"));
		assertTrue(robot.announce(FOUND));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.search_complete), ShadowToast.getTextOfLatestToast());
		List<String> shown = addresses(rows);
		assertEquals(RobotController.BLE_ADDRESS, shown.get(0));
		assertEquals(new HashSet<String>(Arrays.asList(RobotController.BLE_ADDRESS, RobotController.ADDRESS, FOUND)), new HashSet<String>(shown));

		int found = shown.indexOf(FOUND);
		rows.performItemClick(rows.getAdapter().getView(found, null, rows), found, found);
		assertFalse(list.isShowing());
		assertEquals(FOUND, pref("extra_device_address"));
		assertEquals("BT-210", pref("extra_device_name"));
		assertEquals("type_bt_20", pref("bluetooth_type"));
	}

	@Test
	public void noStoredDeviceListsNoBlankRowInBleMode() {
		open("CM-50", "OLLO K", null, null, "type_bt_ble");
		menu(R.id.action_bluetooth);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.paired_devices);
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void runConnectsToStoredClassicDeviceAndNextRunChecksTheConnection() throws Exception {
		open("CM-50", "OLLO K", RobotController.ADDRESS, "BT-210", "type_bt_20");
		add("ollok_level_00_move_forward");
		menu(R.id.action_run);
		final Dialog connecting = ShadowDialog.getLatestDialog();
		assertTrue(connecting instanceof BTConnectionDialog);
		assertTrue(texts(connecting).contains(activity.getString(R.string.connecting)));
		await("connecting dialog closes", () -> !connecting.isShowing());
		assertSame(connecting, ShadowDialog.getLatestDialog());
		await("program packets", () -> robot.getValue(136, 2) == 1324 && runItem().isEnabled());
		assertEquals(300, robot.getValue(138, 2));
		assertTrue(count(Dynamixel.writeBytePacket(200, 0, 0)) >= 2);

		assertEquals(0, count(Dynamixel.readPacket(200, 86, 1)));
		menu(R.id.action_run);
		assertEquals(1, count(Dynamixel.readPacket(200, 86, 1)));
		assertSame(connecting, ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.running), ((TextView) activity.findViewById(R.id.code_disable)).getText().toString());
	}

	@Test
	public void deviceOffShowsCannotConnectWithSelectDeviceAndRetry() throws Exception {
		open("CM-50", "OLLO K", RobotController.ADDRESS, "BT-210", "type_bt_20");
		add("ollok_level_00_move_forward");
		robot.setPowered(false);
		final Dialog failed = failRun();
		failed.findViewById(1).performClick();
		assertFalse(failed.isShowing());
		Dialog list = ShadowDialog.getLatestDialog();
		assertTrue(list instanceof BtListDialog);
		list.dismiss();

		final Dialog again = failRun();
		robot.setPowered(true);
		again.findViewById(0).performClick();
		assertTrue(texts(again).contains(activity.getString(R.string.restarting_bluetooth)));
		await("retry connects and runs", () -> robot.getValue(136, 2) == 1324);
		assertFalse(again.isShowing());
	}

	@Test
	public void cancellingTheConnectingDialogReturnsToIdle() throws Exception {
		open("CM-50", "OLLO K", RobotController.ADDRESS, "BT-210", "type_bt_20");
		add("ollok_level_00_move_forward");
		robot.setPowered(false);
		menu(R.id.action_run);
		View overlay = activity.findViewById(R.id.code_disable_layout);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertFalse(activity.getController().getDragger().mIsDragable);
		Dialog connecting = ShadowDialog.getLatestDialog();
		connecting.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(runItem().isEnabled());
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertTrue(activity.getController().getDragger().mIsDragable);
		Field task = MainActivity.class.getDeclaredField("mConnectToDevice");
		task.setAccessible(true);
		Field working = task.getType().getDeclaredField("mIsWorking");
		working.setAccessible(true);
		await("connect attempt ends", () -> !working.getBoolean(task.get(activity)));
		assertSame(connecting, ShadowDialog.getLatestDialog());
	}

	@Test
	public void ollokSensorBlockReadsTheControllerForEachBlockNumber() throws Exception {
		open("CM-50", "OLLO K", RobotController.ADDRESS, "BT-210", "type_bt_20");
		connectByRun("ollok_level_00_move_forward");
		int[][] reads = {{86, 1, 7}, {87, 1, 9}, {91, 2, 700}, {95, 2, 0x123}, {93, 2, 1023}};
		for (int[] read : reads)
			robot.setValue(read[0], read[2], read[1]);
		for (int block = 0; block < reads.length; block++) {
			assertEquals(reads[block][2], bridge("ollok_level_00_controller_sensor", block));
			assertEquals(1, count(Dynamixel.readPacket(200, reads[block][0], reads[block][1])));
		}
		int packets = robot.getPackets().size();
		assertEquals(-1, bridge("ollok_level_00_controller_sensor", 5));
		assertEquals(packets, robot.getPackets().size());
	}

	@Test
	public void dreamSensorMethodsReadTheTableFilledFromTheStream() throws Exception {
		open("CM-150", "DREAM", RobotController.ADDRESS, "BT-210", "type_bt_20");
		robot.setStreamValue(10, 55, 1);
		robot.setStreamValue(14, 250, 2);
		robot.setStreamValue(22, 300, 2);
		robot.setStreamValue(33, 77, 1);
		robot.setStreamValue(18, 512, 2);
		connectByRun("dream_level_00_move_forward");
		assertTrue(robot.isStreaming());
		await("stream", () -> bridge("dream_level_00_controller_sensor", 0) == 55);
		assertEquals(50, bridge("dream_level_00_controller_sensor", 2));
		assertEquals(-1, bridge("dream_level_00_controller_sensor", 9));
		assertEquals(50, bridge("dream_level_00_port_sensor", 0, 1));
		assertEquals(77, bridge("dream_level_00_port_sensor", 1, 3));
		assertEquals(150, bridge("dream_level_01_port_sensor", 0, 0));

		menu(R.id.action_stop);
		await("stream stops", () -> !robot.isStreaming());
	}

	@Test
	public void classicDisconnectShowsToastAndReturnsToIdle() throws Exception {
		open("CM-50", "OLLO K", RobotController.ADDRESS, "BT-210", "type_bt_20");
		add("ollok_level_00_move_forward");
		menu(R.id.action_run);
		final Dialog connecting = ShadowDialog.getLatestDialog();
		await("connected", () -> !connecting.isShowing());
		// the run waits for its reset writes
		View overlay = activity.findViewById(R.id.code_disable_layout);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		robot.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertTrue(activity.getController().getDragger().mIsDragable);
		assertNull(((ApplicationROBOTIS) activity.getApplication()).mConnection);
	}

	@Test
	public void bleRowRunsTheProgramOverGattUntilTheGattDisconnects() throws Exception {
		open("CM-50", "OLLO K", null, null, null);
		menu(R.id.action_bluetooth);
		Dialog list = ShadowDialog.getLatestDialog();
		((EditText) list.findViewById(R.id.filter)).setText("a1");
		list.findViewById(R.id.button_scan).performClick();
		ListView rows = list.findViewById(R.id.paired_devices);
		int ble = addresses(rows).indexOf(RobotController.BLE_ADDRESS);
		rows.performItemClick(rows.getAdapter().getView(ble, null, rows), ble, ble);
		assertEquals("type_bt_ble", pref("bluetooth_type"));

		add("ollok_level_00_move_forward");
		menu(R.id.action_run);
		// as with a real bind, the service arrives after the connect task made its BTConnection
		ApplicationROBOTIS app = (ApplicationROBOTIS) activity.getApplication();
		for (int i = 0; i < 500 && app.mConnection == null; i++)
			Thread.sleep(10);
		await("program packets", () -> robot.getValue(136, 2) == 1324 && runItem().isEnabled());
		assertEquals("BT-410", app.mConnection.getDeviceName());
		assertTrue(count(Dynamixel.writeBytePacket(200, 0, 0)) >= 2);

		robot.disconnect();
		await("disconnect handled", () -> app.mConnection == null);
		assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		assertTrue(runItem().isEnabled());
	}

	/** Runs the given program's block with the stored device until its packets reached the controller. */
	private void connectByRun(String block) throws Exception {
		add(block);
		menu(R.id.action_run);
		await("program packets", () -> robot.getValue(136, 2) > 0 && runItem().isEnabled());
	}

	/** Runs with the device off and returns the "cannot connect" dialog. */
	private Dialog failRun() throws Exception {
		menu(R.id.action_run);
		final Dialog connecting = ShadowDialog.getLatestDialog();
		await("cannot connect", () -> ShadowDialog.getLatestDialog() != connecting);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed instanceof BTConnectionDialog && failed.isShowing());
		assertFalse(connecting.isShowing());
		assertTrue(texts(failed).containsAll(Arrays.asList(activity.getString(R.string.cant_connect),
				activity.getString(R.string.retry), activity.getString(R.string.select_device))));
		assertTrue(runItem().isEnabled());
		return failed;
	}

	private void open(String model, String product, String address, String name, String type) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Product", product)
				.putString("extra_device_address", address).putString("extra_device_name", name)
				.putString("bluetooth_type", type).commit();
		robot = RobotController.pair(RuntimeEnvironment.getApplication(), model);
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		activity = screen.get();
	}

	private void add(String type) {
		BlocklyController controller = activity.getController();
		controller.addBlockFromFlyout(controller.getBlockFactory().obtainBlock(type, null));
	}

	/** MainActivity's options menu lives in its support Toolbar. */
	private MenuItem item(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(item(id));
	}

	private MenuItem runItem() {
		return item(R.id.action_run);
	}

	private String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
	}

	private int count(byte[] packet) {
		int n = 0;
		for (byte[] p : robot.getPackets())
			if (Arrays.equals(packet, p))
				n++;
		return n;
	}

	/** Calls a bridge method of the current product as the page does. */
	private int bridge(String method, int... args) throws Exception {
		Field field = MainActivity.class.getDeclaredField("mProduct");
		field.setAccessible(true);
		Object product = field.get(activity);
		Object bridge = product.getClass().getMethod("getAndroidBridge", Workspace.class).invoke(product, activity.getController().getWorkspace());
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = args[i];
		}
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		return (Integer) m.invoke(bridge, values);
	}

	private static List<String> addresses(ListView rows) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			shown.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.address)).getText().toString());
		return shown;
	}

	private static List<String> texts(Dialog dialog) {
		List<String> out = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Drives the main looper (its clock in step with real time) until done, at most 20 s. */
	private static void await(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
