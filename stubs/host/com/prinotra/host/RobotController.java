// Stands in for the robot controller (CM-50 or CM-150 with its Bluetooth module) on Robolectric's
// Bluetooth shadows: an RFCOMM socket (pipes) and a GATT UART link. It speaks Dynamixel 2.0 on
// ID 200 and the download dialogue. DeviceShadow must be listed under shadows= in robolectric.properties.
package com.prinotra.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.prinotra.sdk.connection.UartService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RobotController implements Runnable {
	/** Classic (RFCOMM) address and BLE address of the controller's Bluetooth modules. */
	public static final String ADDRESS = "B8:63:BC:00:12:3F";
	public static final String BLE_ADDRESS = "C4:7F:51:00:12:A1";
	public static final int ID = 200;
	public static final int STREAM_FIRST = 9, STREAM_LAST = 49;
	private static final int DXL = 0, BOOT = 1, BINARY = 2;
	private static final int PIPE_SIZE = 1024;

	private static RobotController sCurrent;

	private final Context mContext;
	private final String mModel;
	private final byte[] mTable = new byte[256];
	private final byte[] mStream = new byte[STREAM_LAST - STREAM_FIRST + 1];
	private final Set<String> mClassicAddresses = Collections.synchronizedSet(new HashSet<String>());
	private final List<byte[]> mPackets = Collections.synchronizedList(new ArrayList<byte[]>());
	private final List<String> mCommands = Collections.synchronizedList(new ArrayList<String>());
	private volatile byte[] mDownload;
	private volatile boolean mPowered = true, mStreaming, mAlive = true;

	private final List<BluetoothSocket> mPending = new CopyOnWriteArrayList<BluetoothSocket>();
	private volatile BluetoothSocket mSocket;
	private final List<Ble> mBles = new CopyOnWriteArrayList<Ble>();
	private volatile Ble mBle, mAttach;

	private int mMode = DXL;
	private final byte[] mPkt = new byte[512];
	private int mPktLen;
	private final StringBuilder mLine = new StringBuilder();
	private final ByteArrayOutputStream mBin = new ByteArrayOutputStream();
	private int mBinSize;
	private volatile boolean mNoisy;
	private long mLastByte;

	private RobotController(Context context, String model) {
		mContext = context;
		mModel = model;
		mClassicAddresses.add(ADDRESS);
	}

	/** Enables the adapter and pairs a CM-50 controller (classic ADDRESS and BLE_ADDRESS). */
	public static RobotController pair(Context context) {
		return pair(context, "CM-50");
	}

	/** As pair(context) for the given model, "CM-50" or "CM-150"; replaces an earlier controller. */
	public static synchronized RobotController pair(Context context, String model) {
		if (sCurrent != null)
			sCurrent.mAlive = false;
		// Robolectric binds the manifest's services (UartService) only with this property.
		System.setProperty("robolectric.bindRealServices", "true");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		if (adapter.getBondedDevices() != null)
			bonded.addAll(adapter.getBondedDevices());
		bonded.add(device(adapter, ADDRESS, "BT-210", BluetoothDevice.DEVICE_TYPE_CLASSIC, true));
		BluetoothDevice ble = device(adapter, BLE_ADDRESS, "BT-410", BluetoothDevice.DEVICE_TYPE_LE, true);
		bonded.add(ble);
		shadowAdapter.setBondedDevices(bonded);
		final RobotController controller = new RobotController(context.getApplicationContext(), model);
		((ShadowBluetoothDevice) Shadow.extract(ble)).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt gatt) {
						controller.onGatt(gatt);
					}
				});
		Thread thread = new Thread(controller, "RobotController");
		thread.setDaemon(true);
		thread.start();
		sCurrent = controller;
		return controller;
	}

	public static RobotController get() {
		return sCurrent;
	}

	private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name, int type, boolean bonded) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setType(type);
		shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return device;
	}

	/**
	 * While the app discovers, makes an unpaired classic module at address visible (discovery
	 * started, found, finished broadcasts) and reachable. False when no discovery runs.
	 */
	public boolean announce(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isDiscovering())
			return false;
		mClassicAddresses.add(address);
		mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter, address, "BT-210", BluetoothDevice.DEVICE_TYPE_CLASSIC, false)));
		mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}

	/** Off: the links drop and connects fail until switched on again. */
	public void setPowered(boolean on) {
		mPowered = on;
		if (!on)
			disconnect();
	}

	/** Drops the current links as the radio would: ACL_DISCONNECTED broadcast, GATT disconnect. */
	public void disconnect() {
		BluetoothSocket socket = mSocket;
		mSocket = null;
		mStreaming = false;
		if (socket != null) {
			try {
				((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().close();
				socket.close();
			} catch (IOException e) {
			}
			mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
		}
		for (Ble ble : mBles) {
			mBles.remove(ble);
			ble.shadow.notifyDisconnection(BLE_ADDRESS);
		}
		mBle = null;
	}

	public boolean isConnected() {
		return mSocket != null || mBle != null;
	}

	public boolean isStreaming() {
		return mStreaming;
	}

	/** Sets control table bytes (little endian), e.g. the sensor values a read returns. */
	public void setValue(int address, int value, int size) {
		synchronized (mTable) {
			for (int i = 0; i < size; i++)
				mTable[address + i] = (byte) (value >> (8 * i));
		}
	}

	/** Reads control table bytes (little endian, unsigned), e.g. what the app wrote. */
	public int getValue(int address, int size) {
		synchronized (mTable) {
			int value = 0;
			for (int i = 0; i < size; i++)
				value |= (mTable[address + i] & 0xff) << (8 * i);
			return value;
		}
	}

	/** Sets bytes of the CM-150 sensor stream by packet index (STREAM_FIRST..STREAM_LAST). */
	public void setStreamValue(int index, int value, int size) {
		synchronized (mStream) {
			for (int i = 0; i < size; i++)
				mStream[index - STREAM_FIRST + i] = (byte) (value >> (8 * i));
		}
	}

	/** The valid instruction packets received for ID 200 or broadcast, in order. */
	public List<byte[]> getPackets() {
		synchronized (mPackets) {
			return new ArrayList<byte[]>(mPackets);
		}
	}

	/** The text lines of the download dialogue ("", "ld 800C000 1f4", "app", "go"). */
	public List<String> getCommands() {
		synchronized (mCommands) {
			return new ArrayList<String>(mCommands);
		}
	}

	/** Line noise on or off: with it on, the first byte of each download arrives altered. */
	public void setNoisy(boolean noisy) {
		mNoisy = noisy;
	}

	/** The last binary downloaded with a correct checksum (checksum byte removed), or null. */
	public byte[] getDownload() {
		return mDownload;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[PIPE_SIZE];
		long lastStream = 0;
		while (mAlive) {
			try {
				for (BluetoothSocket socket : mPending) {
					if (socket.isConnected()) {
						mPending.remove(socket);
						attach(socket, null);
					}
				}
				Ble attach = mAttach;
				if (attach != null) {
					mAttach = null;
					attach(null, attach);
				}
				BluetoothSocket socket = mSocket;
				if (socket != null && !socket.isConnected()) {
					mSocket = null;
					mStreaming = false;
				} else if (socket != null) {
					PipedInputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
					int n = sink.available() > 0 ? sink.read(buffer, 0, Math.min(sink.available(), buffer.length)) : 0;
					for (int i = 0; i < n; i++)
						receive(buffer[i] & 0xff);
				}
				for (Ble ble : mBles) {
					if (ble.shadow.isClosed()) {
						mBles.remove(ble);
						if (mBle == ble) {
							mBle = null;
							mStreaming = false;
						}
					} else {
						ble.pump();
					}
				}
				long now = System.currentTimeMillis();
				if (mStreaming && now - lastStream >= 50) {
					lastStream = now;
					synchronized (mStream) {
						send(status(0, mStream.clone()));
					}
				}
				if (mMode == BINARY && now - mLastByte > 1000) {
					mMode = BOOT;
					send("Error\r\n".getBytes());
				}
				Thread.sleep(2);
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				// the app side went away; the socket state decides on the next turn
			}
		}
	}

	private void attach(BluetoothSocket socket, Ble ble) {
		mSocket = socket;
		mBle = ble;
		mMode = DXL;
		mPktLen = 0;
	}

	private void receive(int b) {
		if (mMode == DXL) {
			// The fourth header byte (reserved, 0x00 in Dynamixel Protocol 2.0) is not checked, so
			// a packet with any value there is still taken.
			if (mPktLen < 3 && b != (mPktLen < 2 ? 0xFF : 0xFD)) {
				if (mPktLen == 2 && b == 0xFF)
					return;
				mPktLen = 0;
				if (b == 0xFF)
					mPkt[mPktLen++] = (byte) b;
				return;
			}
			mPkt[mPktLen++] = (byte) b;
			if (mPktLen < 7)
				return;
			// Bytes are framed as they arrive. No Protocol 2.0 byte stuffing is removed here, and
			// status() adds none, although the protocol stuffs any FF FF FD that falls inside a
			// packet.
			int total = 7 + ((mPkt[5] & 0xff) | ((mPkt[6] & 0xff) << 8));
			if (total > mPkt.length || total < 10) {
				mPktLen = 0;
			} else if (mPktLen == total) {
				mPktLen = 0;
				packet(Arrays.copyOf(mPkt, total));
			}
		} else if (mMode == BOOT) {
			if (b == '\r') {
				String line = mLine.toString().trim();
				mLine.setLength(0);
				command(line);
			} else if (b >= 0x20 && b < 0x7f) {
				mLine.append((char) b);
			}
		} else {
			mBin.write(mNoisy && mBin.size() == 0 ? b ^ 1 : b);
			mLastByte = System.currentTimeMillis();
			if (mBin.size() == mBinSize + 1) {
				byte[] data = mBin.toByteArray();
				int sum = 0;
				for (int i = 0; i < mBinSize; i++)
					sum += data[i] & 0xff;
				boolean ok = (sum & 0xff) == (data[mBinSize] & 0xff);
				if (ok)
					mDownload = Arrays.copyOf(data, mBinSize);
				mMode = BOOT;
				send((ok ? "Success\r\n" : "Error\r\n").getBytes());
			}
		}
	}

	private void packet(byte[] p) {
		int id = p[4] & 0xff;
		if (id != ID && id != 0xFE)
			return;
		boolean reply = id == ID;
		if (crc(p, p.length - 2) != ((p[p.length - 2] & 0xff) | ((p[p.length - 1] & 0xff) << 8))) {
			if (reply)
				send(status(0x03, new byte[0]));
			return;
		}
		mPackets.add(p);
		int instruction = p[7] & 0xff;
		int address = p.length >= 12 ? (p[8] & 0xff) | ((p[9] & 0xff) << 8) : -1;
		byte[] data = null;
		int error = 0;
		if (instruction == 0x02 && p.length == 14) {
			int length = (p[10] & 0xff) | ((p[11] & 0xff) << 8);
			synchronized (mTable) {
				if (address + length <= mTable.length)
					data = Arrays.copyOfRange(mTable, address, address + length);
				else
					error = 0x07;
			}
		} else if (instruction == 0x03 && p.length > 12) {
			int length = p.length - 12;
			synchronized (mTable) {
				if (address + length <= mTable.length)
					System.arraycopy(p, 10, mTable, address, length);
				else
					error = 0x07;
			}
			if (error == 0 && address <= 21 && 21 < address + length)
				control(p[10 + 21 - address] & 0xff);
		} else {
			// Only Read (0x02) and Write (0x03) are served. Every other Protocol 2.0 instruction,
			// ping included, gets Instruction Error 0x02 here.
			error = 0x02;
		}
		if (reply)
			send(status(error, data == null ? new byte[0] : data));
		if (mMode == BOOT)
			mStreaming = false;
	}

	/** Address 21: 8 starts the CM-150 sensor stream, 2 stops it, 4 enters the boot loader. */
	private void control(int value) {
		if (value == 8 && "CM-150".equals(mModel))
			mStreaming = true;
		else if (value == 2)
			mStreaming = false;
		else if (value == 4)
			mMode = BOOT;
	}

	private void command(String line) {
		mCommands.add(line);
		String prompt = "\r\n[" + mModel + "] -";
		String[] words = line.split("\\s+");
		if (words[0].equals("ld")) {
			String load = "CM-150".equals(mModel) ? "800E800" : "800C000";
			if (words.length == 3 && words[1].equalsIgnoreCase(load) && words[2].matches("[0-9a-fA-F]+")) {
				mBinSize = Integer.parseInt(words[2], 16);
				mBin.reset();
				mLastByte = System.currentTimeMillis();
				mMode = BINARY;
				send("Ready\r\n".getBytes());
			} else {
				send(("Error" + prompt).getBytes());
			}
		} else if (words[0].equals("go")) {
			mMode = DXL;
			send("\r\n".getBytes());
		} else {
			send(prompt.getBytes());
		}
	}

	private static byte[] status(int error, byte[] data) {
		int length = data.length + 4;
		byte[] p = new byte[data.length + 11];
		p[0] = (byte) 0xFF;
		p[1] = (byte) 0xFF;
		p[2] = (byte) 0xFD;
		p[4] = (byte) ID;
		p[5] = (byte) length;
		p[6] = (byte) (length >> 8);
		p[7] = 0x55;
		p[8] = (byte) error;
		System.arraycopy(data, 0, p, 9, data.length);
		int crc = crc(p, p.length - 2);
		p[p.length - 2] = (byte) crc;
		p[p.length - 1] = (byte) (crc >> 8);
		return p;
	}

	static int crc(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1) & 0xffff;
		}
		return crc;
	}

	/** Sends to the current link; bytes the app has no room for are lost, as on a UART. */
	private void send(byte[] data) {
		BluetoothSocket socket = mSocket;
		Ble ble = mBle;
		try {
			if (socket != null) {
				InputStream appIn = socket.getInputStream();
				if (appIn.available() + data.length <= PIPE_SIZE) {
					PipedOutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
					feeder.write(data);
					feeder.flush();
				}
			} else if (ble != null) {
				ble.notifyApp(data);
			}
		} catch (IOException e) {
		}
	}

	private static BluetoothSocket socketFor(BluetoothDevice device) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		RobotController controller = sCurrent;
		if (controller != null && controller.mAlive && controller.mPowered && controller.mClassicAddresses.contains(device.getAddress())) {
			controller.mPending.add(socket);
		} else {
			try {
				socket.close(); // nothing answers: connect() fails
			} catch (IOException e) {
			}
		}
		return socket;
	}

	private void onGatt(BluetoothGatt gatt) {
		if (mAlive && mPowered)
			mBles.add(new Ble(gatt));
	}

	/** One GATT client of the app: the UART service, written chunks, notifications. */
	private class Ble extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final ShadowBluetoothGatt shadow;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic rx, tx;
		final ArrayDeque<byte[]> written = new ArrayDeque<byte[]>();
		volatile boolean connected, notifying;

		Ble(BluetoothGatt gatt) {
			this.gatt = gatt;
			shadow = Shadow.extract(gatt);
			app = shadow.getGattCallback();
			BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			rx = new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
			tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(rx);
			service.addCharacteristic(tx);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(tx);
			shadow.setGattCallback(this);
		}

		/** On the controller's thread: connects, takes written chunks and confirms each. */
		void pump() {
			if (!connected) {
				connected = true;
				shadow.notifyConnection(BLE_ADDRESS);
			}
			while (true) {
				byte[] chunk;
				synchronized (written) {
					chunk = written.poll();
				}
				if (chunk == null)
					return;
				for (byte b : chunk)
					receive(b & 0xff);
				app.onCharacteristicWrite(gatt, rx, BluetoothGatt.GATT_SUCCESS);
			}
		}

		void notifyApp(byte[] data) {
			if (!notifying || !shadow.isConnected())
				return;
			// Notifications are always cut into 20-byte pieces, the payload of the default 23-byte
			// ATT MTU, whatever MTU the app has asked for.
			for (int i = 0; i < data.length; i += 20)
				app.onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED && mBle == this)
				mBle = null;
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (notifying)
				mAttach = this;
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (!shadow.isConnected())
				return;
			synchronized (written) {
				written.add(characteristic.getValue().clone());
			}
		}
	}

	/** Routes the app's RFCOMM sockets to the controller (listed under shadows= in robolectric.properties). */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice mDevice;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return socketFor(mDevice);
		}

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			return socketFor(mDevice);
		}

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) {
			return socketFor(mDevice);
		}
	}
}
