/*
 * Drives UartService against a GATT peer that the test plays. connect() builds a UART service with
 * a writable rx and a notifying tx characteristic. It hooks the new GATT connection to keep the
 * service's own callback as app and to swap in one that records each written value, then connects
 * and enables tx notifications. The tests call app's methods directly in the peer's place:
 * onCharacteristicWrite confirms a sent chunk, onCharacteristicChanged delivers incoming bytes and
 * onConnectionStateChange reports the link state. Local broadcasts are collected as "action
 * address" strings and arrive only once the main looper is idled.
 */
package com.prinotra.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UartService against a GATT peer the test plays: it takes written chunks and confirms them when told. */
@RunWith(RobolectricTestRunner.class)
public class UartServiceTest {
	private static final String ADDRESS = "C4:7F:51:00:00:01";
	private UartService service;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	/**
	 * The service writes to rx and receives notifications on tx.
	 */
	private BluetoothGattCharacteristic rx, tx;
	/**
	 * Every value the peer was asked to write, in order, one entry per chunk.
	 */
	private final List<byte[]> chunks = new ArrayList<byte[]>();
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The CCCD descriptor sits on tx, the characteristic whose notifications are enabled.
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(rx);
		uart.addCharacteristic(tx);
		ShadowBluetoothDevice device = Shadow.extract(adapter.getRemoteDevice(ADDRESS));
		device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt g) {
				gatt = g;
				ShadowBluetoothGatt shadow = Shadow.extract(g);
				shadow.addDiscoverableService(uart);
				shadow.allowCharacteristicNotification(tx);
				// The service's callback is saved before it is replaced, so only the test decides
				// when a write is confirmed; the replacement just records values.
				app = shadow.getGattCallback();
				shadow.setGattCallback(new BluetoothGattCallback() {
					@Override
					public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
						// A copy, so each recorded chunk keeps the bytes it had when it was
						// written.
						chunks.add(c.getValue().clone());
					}
				});
			}
		});
		IntentFilter filter = new IntentFilter(UartService.ACTION_DATA_AVAILABLE);
		filter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction() + " " + intent.getStringExtra(UartService.EXTRA_ADDRESS));
			}
		}, filter);

		service = Robolectric.setupService(UartService.class);
		assertTrue(service.initialize());
		assertTrue(service.connect(ADDRESS));
		((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(ADDRESS);
		// The connected state is reported to the service by hand, as a peer would, before
		// notifications are enabled.
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		service.enableTXNotification(ADDRESS);
	}

	@Test
	public void writesGoOutIn20ByteChunksOneAtATimeInOrder() {
		// 28 bytes 0 to 27, sent as 25 and then 3: the 25 split into 20 and 5, and the 3 go alone,
		// giving three chunks.
		byte[] sent = new byte[28];
		for (int i = 0; i < sent.length; i++)
			sent[i] = (byte) i;
		service.writeRXCharacteristic(Arrays.copyOf(sent, 25));
		service.writeRXCharacteristic(Arrays.copyOfRange(sent, 25, 28));
		// Only the first chunk goes out before any confirmation; the remaining 5 bytes and the
		// second call's 3 wait.
		assertEquals(1, chunks.size());
		for (int n = 2; n <= 3; n++) {
			assertTrue(service.isTxBusy());
			// Each confirmation releases exactly one more chunk.
			app.onCharacteristicWrite(gatt, rx, BluetoothGatt.GATT_SUCCESS);
			assertEquals(n, chunks.size());
		}
		assertTrue(service.isTxBusy());
		app.onCharacteristicWrite(gatt, rx, BluetoothGatt.GATT_SUCCESS);
		// The service stays busy until the last chunk is confirmed.
		assertFalse(service.isTxBusy());
		assertEquals(20, chunks.get(0).length);
		// The 5-byte tail of the first write is not merged with the second write's 3 bytes.
		assertEquals(5, chunks.get(1).length);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] chunk : chunks)
			all.write(chunk, 0, chunk.length);
		// The joined chunks equal the input, so nothing was lost, duplicated or reordered.
		assertArrayEquals(sent, all.toByteArray());
	}

	@Test
	public void notificationsOfTheTxCharacteristicAreBufferedForRead() {
		app.onCharacteristicChanged(gatt, tx, new byte[]{1, 2, (byte) 0xFF});
		// A notification on rx adds nothing; only tx feeds the read buffer.
		app.onCharacteristicChanged(gatt, rx, new byte[]{9});
		app.onCharacteristicChanged(gatt, tx, new byte[]{4});
		assertEquals(4, service.available());
		assertEquals(1, service.read());
		assertEquals(2, service.read());
		// Bytes come back unsigned: 0xFF reads as 255.
		assertEquals(0xFF, service.read());
		assertEquals(4, service.read());
		// Local broadcasts are delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Three notifications give two broadcasts, and the first is data-available with the device
		// address.
		assertEquals(2, broadcasts.size());
		assertEquals(UartService.ACTION_DATA_AVAILABLE + " " + ADDRESS, broadcasts.get(0));
		// no device left: read does not wait
		service.close();
		assertEquals(-1, service.read());
	}

	@Test
	public void onlyDisconnectsTheAppDidNotAskForAreBroadcast() {
		// A disconnect the app did not request is broadcast.
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// After disconnect(), the next disconnect event is expected and must stay silent.
		service.disconnect();
		app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		// One local broadcast, for the first event only.
		assertEquals(1, broadcasts.size());
		assertEquals(UartService.ACTION_GATT_DISCONNECTED + " " + ADDRESS, broadcasts.get(0));
		int global = 0;
		// getBroadcastIntents lists intents sent through the application context, so this counts
		// global disconnect broadcasts: exactly one, matching the local one.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (UartService.ACTION_GATT_DISCONNECTED.equals(intent.getAction()))
				global++;
		assertEquals(1, global);
	}
}
