/*
 * Maintains one Bluetooth link to a controller and exchanges Dynamixel packets over it. The link
 * is either classic with a single address or BLE with several, and it lives in the
 * application-wide ApplicationROBOTIS object. The connect methods replace that link: classic setup
 * finishes inside the call, while BLE binds a UART service and learns each device's state from
 * local broadcasts, which are applied on mHandler's thread to mConnectionMap and mConnected. After
 * connecting, callers start the reader with allowCommunication and enable it with setReady(true).
 * The reader frames packets that start with 0xFF 0xFF 0xFD from IDs 100 or 200 and keeps the
 * latest status reply in mStatus for getStatusPacket and the listener. The send methods write
 * straight to the link, and stop() tears everything down.
 */
package com.prinotra.rblock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.UartService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class Smart implements Runnable {
	/**
	 * Posting through a handler lets connectToAccessory raise the toast from any thread; it runs
	 * on the looper of the thread that built this object.
	 */
	private Handler mToastHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Toast.makeText(mActivity, msg.obj.toString(), Toast.LENGTH_LONG).show();
			return true;
		}
	});
	/**
	 * While false, run() keeps looping without reading a byte, so setReady(true) must follow
	 * allowCommunication before any packet is seen.
	 */
	private volatile boolean ready = false;
	/**
	 * Cleared by stop() and set again by allowCommunication; the reader loop checks it on every
	 * pass.
	 */
	private volatile boolean run = true;
	/**
	 * Instruction value that run() compares against to pick out status replies.
	 */
	static final int INS_STATUS = 0x55;
	static final int INS_READ = 0x02;
	static final int INS_WRITE = 0x03;
	private Activity mActivity;
	private Handler mWriteHandlerMain;
	private Handler mReadHandlerMain;
	/**
	 * Starts at construction time and is refreshed each time run() queues a status packet.
	 */
	public long mPacketRecvTime = Calendar.getInstance().getTimeInMillis();
	/**
	 * run() clears this list before adding, so it holds at most one packet, the newest status
	 * reply.
	 */
	private ArrayList<int[]> mStatus = new ArrayList<int[]>();
	/**
	 * Raw byte history appended by read(), trimmed past 300 entries, emptied when a status packet
	 * is queued or drained by getReceivedPacket.
	 */
	private ArrayList<Integer> mReceivedPacket = new ArrayList<Integer>();
	Object mObject = new Object();
	long recvTime = 0;
	/**
	 * One address for classic links or the full list for BLE; mAddressIndex points at the next BLE
	 * address still to connect.
	 */
	String[] mAddress = null;
	/**
	 * Either "type_bt_20" or "type_bt_ble"; it selects the branch taken in connect and
	 * ConnectTask.
	 */
	private String mTypeBT = null;
	
	/**
	 * Set by a classic connect when the socket reports connected, or by the GATT receiver once
	 * every BLE address has reported; sleep() polls it.
	 */
	public boolean mConnected = false;
	private Handler mHandler = null;

	private OnPacketRecvListener mPacketRecvListener;

	public void setOnPacketRecvListener(OnPacketRecvListener l) {
		mPacketRecvListener = l;
	}

	/**
	 * Runs the same teardown-and-replace sequence as connect() on a background thread; its String
	 * parameters are ignored and all input comes from mAddress and mTypeBT.
	 */
	private class ConnectTask extends AsyncTask<String, Void, Void> {
		@SuppressLint("NewApi")
		protected void onPreExecute() {
			Log.i("ROBOTIS", "### AsysncTaskConnect onPreExecute mAddress : " + mAddress);
			if(mAddress == null)
				return;
			// Cleared before the background step so that sleep() in the BLE branch waits for a
			// fresh report.
			mConnected = false;
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(String... params) {
			Log.i("ROBOTIS", "### AsysncTaskConnect doInBackground mAddress : " + mAddress);
			// Any previous link is terminated before the field is replaced, so two connections
			// never stay open together.
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
				try {
					((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			((ApplicationROBOTIS) mActivity.getApplication()).mConnection = null;
			// 2.0 블루투스인 경우
			if ("type_bt_20".equals(mTypeBT)) {
				try {
					// A new map per attempt makes getConnectionCount reflect only this address.
					mConnectionMap = new HashMap<String, Boolean>();
					((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection(mAddress[0]);
					if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
						if (((BTConnection) ((ApplicationROBOTIS) mActivity.getApplication()).mConnection).isConnected()) {
							 mConnected = true;
							 mConnectionMap.put(mAddress[0], true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// BLE 블루투스인 경우
			} else if ("type_bt_ble".equals(mTypeBT)) {
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection();
				// Returns as soon as the GATT receiver sets mConnected, or after 3 s otherwise.
				sleep(3000);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.i("ROBOTIS", "### AsysncTaskConnect onPostExecute mAddress : " + mAddress);
		}
	}

	public void setWriteHandlerMain(Handler handler) {
		mWriteHandlerMain = handler;
	}

	public void setReadHandlerMain(Handler handler) {
		mReadHandlerMain = handler;
	}

	private Handler mWriteHandlerLooper;
	private Handler mReadHandlerLooper;

	public void setWriteHandlerLooper(Handler handler) {
		mWriteHandlerLooper = handler;
	}

	public void setReadHandlerLooper(Handler handler) {
		mReadHandlerLooper = handler;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	private volatile Thread mThread;

	/**
	 * new Handler() binds mHandler to the calling thread's looper, so the constructor needs a
	 * thread that has one.
	 */
	public Smart(Activity activity) {
		mActivity = activity;
		mHandler = new Handler();
	}

	/**
	 * Returns mConnected as it stands when connectToAccessory returns; for BLE that is true only
	 * if a connection was reported during the 3 s wait.
	 */
	public boolean start(String mac) {
		Log.i("ROBOTIS", "### Smart.start : " + mac);
		if (mac == null) {
			return false;
		}
		try {
			connectToAccessory(mac);
			return mConnected;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts a new reader thread on each call. run is set before start so that a loop cleared by
	 * stop() runs again; an older thread ends, as only the latest one reads.
	 */
	public void allowCommunication() {
		mThread = new Thread(null, this, mActivity.getString(R.string.app_name));
		run = true;
		mThread.start();
	}

	/**
	 * The service and link are closed first, then the reader is told to stop and the receiver is
	 * removed; each try block logs its failure and lets the rest proceed.
	 */
	public void stop() {
		((ApplicationROBOTIS) mActivity.getApplication()).unbindService();
		((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
		try {
			run = false;
			if (mThread != null) {
				// The loop ends at its next check of run; the interrupt by itself does not stop
				// the loop.
				mThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("ROBOTIS", e.toString());
		}
		try {
			Log.i("ROBOTIS", "### unregisterReceiver mUARTStatusChangeReceiver");
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "bluetooth_type" preference chooses the transport and defaults to classic when unset.
	 */
	private void connectToAccessory(String address) throws Exception {
		// 블루투스 타입 설정
		String type_bt = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("bluetooth_type", "type_bt_20");

		// 블루투스 BLE 인경우
		if (type_bt.equals("type_bt_ble")) {
			Log.i("ROBOTIS", "### connectToAccessory ble : " + type_bt + " / " + address);
			// BLE needs API 19 or later here. Older versions get a toast through mToastHandler,
			// and the thrown exception makes start() return false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 블루투소 접속
				connect(new String[] { address });
			} else {
				// 안드로이드 4.4미만에서의 BLE 접속 시도
				Message msg = new Message();
				msg.obj = Build.VERSION.SDK_INT + " : " + mActivity.getString(R.string.not_supported_bt_410);
				mToastHandler.sendMessage(msg);
				throw new Exception();
			}
		}
		// 일반 블루투스 인경우
		else {
			Log.i("ROBOTIS", "### connectToAccessory bt-210 : " + type_bt + " / " + address);
			connect(address);
		}
	}


	@Override
	public void run() {
		ProtocolHandler reader = new ProtocolHandler();
		Log.i("ROBOTIS", "### smart run");
		long now = Calendar.getInstance().getTimeInMillis();
		// Besides run, the check against mThread makes a thread quit once allowCommunication has
		// replaced it.
		while (run && mThread == Thread.currentThread()) {
			if (ready) {
				try {
					// Buffer for the fixed header bytes, from HEADER0 up to and including
					// LENGTH_H.
					int[] readPacket = new int[Dynamixel.PKT.LENGTH_H.idx + 1];

					readPacket[Dynamixel.PKT.HEADER0.idx] = read();
					// Headers are matched one byte at a time; a byte that fails a check is
					// dropped, and matching starts over with a freshly read byte.
					if (readPacket[Dynamixel.PKT.HEADER0.idx] == 0xFF) {
						readPacket[Dynamixel.PKT.HEADER1.idx] = read();
						if (readPacket[Dynamixel.PKT.HEADER1.idx] == 0xFF) {
							readPacket[Dynamixel.PKT.HEADER2.idx] = read();
							if (readPacket[Dynamixel.PKT.HEADER2.idx] == 0xFD) {
								readPacket[Dynamixel.PKT.RESERVED.idx] = read();
								readPacket[Dynamixel.PKT.ID.idx] = read();
								// Packets from any other ID are skipped after the ID byte, and
								// their remaining bytes are scanned as possible header starts.
								if (readPacket[Dynamixel.PKT.ID.idx] == 100 || readPacket[Dynamixel.PKT.ID.idx] == 200) {
									readPacket[Dynamixel.PKT.LENGTH_L.idx] = read();
									readPacket[Dynamixel.PKT.LENGTH_H.idx] = read();
									// Little-endian 16-bit length: for LENGTH_L 0x07 and LENGTH_H
									// 0x00 the length is 7, so totalPacket gets 7 slots past the
									// header.
									int length = readPacket[Dynamixel.PKT.LENGTH_L.idx] | (readPacket[Dynamixel.PKT.LENGTH_H.idx] << 8);

									int[] totalPacket = new int[readPacket.length + length];

									System.arraycopy(readPacket, 0, totalPacket, 0, readPacket.length);

									// Fills from the instruction index to the end; a failed read
									// stores -1 in that slot.
									for (int i = Dynamixel.PKT.INSTRUCTION.idx; i < totalPacket.length; i++) {
										totalPacket[i] = read();
									}

									// If the packet is too short to hold two parameter bytes,
									// these reads throw and the catch below drops the packet.
									int e_l = totalPacket[Dynamixel.PKT.PARAMETER.idx];
									int e_h = totalPacket[Dynamixel.PKT.PARAMETER.idx + 1];

									// only status packets with parameters are queued
									if (totalPacket[Dynamixel.PKT.INSTRUCTION.idx] == INS_STATUS && length > 4) {
										// Lock order is mStatus then mReceivedPacket. The listener
										// runs on the reader thread while mStatus is held, so
										// getStatusPacket on other threads waits until it returns.
										synchronized (mStatus) {
											clearStatus();

											mStatus.add(totalPacket);

											// Wiping the history here means getReceivedPacket
											// returns only bytes that arrived after this status
											// packet.
											clearReceivedPacket();
											mPacketRecvTime = Calendar.getInstance().getTimeInMillis();

											if (mPacketRecvListener != null) {
												mPacketRecvListener.onPacketRecv(totalPacket);
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// malformed or truncated packet: keep reading
				}
			}
		}
	}

	/**
	 * Appends one byte from the connection and returns it. If the read throws, nothing is appended
	 * and -1 is returned, as it is when the history is empty; -1 never matches a header byte in
	 * run().
	 */
	public int read() {
		// A null connection throws NullPointerException rather than IOException, so the exception
		// reaches the catch in run().
		int data;
		try {
			data = ((ApplicationROBOTIS) mActivity.getApplication()).mConnection.read();
		} catch (IOException e) {
			return -1;
		}
		synchronized (mReceivedPacket) {
			mReceivedPacket.add(data);

			// Bounds the history kept for getReceivedPacket once it passes 300 entries by
			// dropping the oldest 70%.
			if (mReceivedPacket.size() > 300) {
				// Example: at 301 entries, (int)(301 * 0.7) = 210 oldest values are removed and 91
				// remain.
				mReceivedPacket.subList(0, (int) (mReceivedPacket.size() * 0.7f)).clear();
			}
			try {
				// This is the value just appended, returned while the lock is still held.
				return mReceivedPacket.get(mReceivedPacket.size() - 1);
			} catch (Exception e) {
				return -1;
			}
		}
	}

	public void clearStatus() {
		synchronized (mStatus) {
			mStatus.clear();
		}
	}

	public void clearReceivedPacket() {
		synchronized (mReceivedPacket) {
			mReceivedPacket.clear();
		}
	}

	/**
	 * Drains the history; values from 128 to 255 come back as negative Java bytes through
	 * byteValue.
	 */
	public byte[] getReceivedPacket() {
		synchronized (mReceivedPacket) {
			byte[] packet = new byte[mReceivedPacket.size()];
			for (int i = 0; i < packet.length; i++) {
				packet[i] = mReceivedPacket.get(i).byteValue();
			}
			mReceivedPacket.clear();
			return packet;
		}
	}

	/**
	 * Leaves the packet in place, so repeated calls return the same array until run() queues a
	 * newer one; returns null when none is queued.
	 */
	public int[] getStatusPacket() {
		synchronized (mStatus) {
			if (mStatus.size() < 1) {
				return null;
			} else {
				return mStatus.get(0);
			}
		}
	}

	// Dynamixel
	public void sendPacket(byte[] packet) {
		// A null packet or a missing connection makes this a silent no-op; write failures are only
		// printed.
		if (packet == null) {
			return;
		}
		try {
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null)
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection.write(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendWritePacket(int id, int value) {
		byte[] packet;

		// Width follows the value: 0x80 gives a byte write, 0x1234 a word write, 0x10000 a dword
		// write; any negative value also takes the byte branch.
		if (value <= 0xff) {
			packet = Dynamixel.writeBytePacket(200, id, value);
		} else if (value <= 0xffff) {
			packet = Dynamixel.writeWordPacket(200, id, value);
		} else {
			packet = Dynamixel.writeDWordPacket(200, id, value);
		}

		if (packet == null) {
			return;
		}
		try {
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null)
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection.write(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendWriteBytePacket(int id, int value) {
		byte[] packet = Dynamixel.writeBytePacket(200, id, value);
		if (packet == null) {
			return;
		}
		try {
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null)
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection.write(packet);
		} catch (Exception e) {
			e.printStackTrace();
			// After a failed write, getStatusPacket returns null until a new status packet
			// arrives.
			clearStatus();
			Log.i("ROBOTIS", "### sendWriteBytePacket exception : " + e.toString());
		}
	}

	public void sendWriteWordPacket(int id, int value) {
		byte[] packet = Dynamixel.writeWordPacket(200, id, value);
		if (packet == null) {
			return;
		}
		try {
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null)
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection.write(packet);
		} catch (Exception e) {
			e.printStackTrace();

			clearStatus();
			Log.i("ROBOTIS", "### sendWriteWordPacket exception : " + e.toString());
		}
	}

	public void sendWriteDWordPacket(int id, int value) {
		byte[] packet = Dynamixel.writeDWordPacket(200, id, value);
		if (packet == null) {
			return;
		}
		try {
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null)
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection.write(packet);
		} catch (Exception e) {
			// Unlike the byte and word variants, a failure here leaves mStatus untouched.
			e.printStackTrace();
		}
	}

	/**
	 * The reply arrives asynchronously through run(); callers read it with getStatusPacket or
	 * through the listener.
	 */
	public void sendReadPacket(int id, int length) {
		byte[] packet = Dynamixel.readPacket(200, id, length);
		if (packet == null) {
			return;
		}
		try {
			if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null)
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection.write(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards a packet to a handler as a Message whose what is the packet's instruction byte and
	 * whose obj is the packet.
	 */
	private static class ProtocolHandler {
		public ProtocolHandler() {
		}

		private void processReply(Handler shieldHandler, int[] readData) {
			Message message = shieldHandler.obtainMessage(readData[Dynamixel.PKT.INSTRUCTION.idx], 0, 0, readData);
			shieldHandler.sendMessage(message);
		}
	}

	private HashMap<String, Boolean> mConnectionMap;

	/**
	 * Counts addresses marked true; for {A: true, B: false} it returns 1, and it returns 0 when no
	 * map exists yet.
	 */
	private int getConnectionCount() {
		if(mConnectionMap == null)
			return 0;
		
		int cnt = 0;
		
		for (String address : mConnectionMap.keySet()) {
			if (mConnectionMap.get(address)) {
				cnt++;
			}
		}
		return cnt;
	}
	
	// 블루투스 BLE 서비스 여결 리스너
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// 블루투스 BLE 서비스 초기화
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService = ((UartService.LocalBinder) rawBinder).getService();
			if (!((ApplicationROBOTIS) mActivity.getApplication()).mUartService.initialize()) {
				Log.i("ROBOTIS", "### not UartService initialize");
			} else {
				((ApplicationROBOTIS) mActivity.getApplication()).mUartService.setAddress(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("extra_device_address", null));
				((ApplicationROBOTIS) mActivity.getApplication()).initService();
				((ApplicationROBOTIS) mActivity.getApplication()).mUartService.connect(mAddress[mAddressIndex++]);
				
				// The map is created after the first connect request; the receiver also creates
				// one if it is still null.
				mConnectionMap = new HashMap<String, Boolean>();
				
				Log.i("ROBOTIS", "### UartService initialize");
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService = null;
		}
	};
	
	// BLE 블루투스의 상태 변화 리시버
	private final BroadcastReceiver mUARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String address = intent.getStringExtra(UartService.EXTRA_ADDRESS);
			
			if(mConnectionMap == null)
				mConnectionMap = new HashMap<String, Boolean>(); 
			
			if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
				Log.d("ROBOTIS", "### ACTION_GATT_CONNECTED : " + getConnectionCount());
				// Example with [A, B]: A connects, giving {A: true}, and since 1 < 2 B is
				// requested; then B connects, the map has 2 of 2 entries, and mConnected becomes
				// true.
				mHandler.post(new Runnable() {
					public void run() {
						mConnectionMap.put(address, true);
						// connect the remaining addresses one after another
						if(mAddressIndex < mAddress.length) {
							((ApplicationROBOTIS) mActivity.getApplication()).mUartService.connect(mAddress[mAddressIndex++]);
						}
						else {
							// mConnected is set only once every address has an entry, and only if
							// at least one of them is connected.
							if(mConnectionMap.size() == mAddress.length) {
								if(getConnectionCount() > 0) {
									mConnected = true;
								}
							}
						}
					}
				});
			} else if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
				Log.d("ROBOTIS", "### ACTION_GATT_DISCONNECTED : " + action);
				mHandler.post(new Runnable() {
					public void run() {
						// After all addresses have reported, mConnected becomes whether any link
						// is still up; {A: false, B: true} keeps it true.
						mConnectionMap.put(address, false);
						((ApplicationROBOTIS) mActivity.getApplication()).mUartService.close(address);
						
						if (mConnectionMap.size() == mAddress.length) {
							if(getConnectionCount() > 0) {
								mConnected = true;
							}
							else {
								mConnected = false;
							}
						}
						Log.d("ROBOTIS", "### mConnected : " + mConnected);
						// When no device remains connected, the whole service is closed as well as
						// the single device.
						if(!mConnected)
							((ApplicationROBOTIS) mActivity.getApplication()).mUartService.close();
					}
				});
			} else if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
				((ApplicationROBOTIS) mActivity.getApplication()).mUartService.enableTXNotification(address);
			} else if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
			} else if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
			}
		}
	};

	int mAddressIndex = 0;

	/**
	 * The address is set before the task starts because ConnectTask reads only the fields. From
	 * API 11 the task runs on the thread pool executor.
	 */
	public void connectAsync(String address) {
		mTypeBT = "type_bt_20";
		mAddress = new String[] { address };
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", null, null });
		} else {
			new ConnectTask().execute(new String[] { "", null, null });
		}
	}
	
	/**
	 * Synchronous classic connect; mTypeBT is fixed to classic here, so only the
	 * BTConnection(address) branch runs.
	 */
	public void connect(String address) {
		mTypeBT = "type_bt_20";
		mAddress = new String[] { address };

		mConnected = false;
		if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
			try {
				((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		((ApplicationROBOTIS) mActivity.getApplication()).mConnection = null;
		// 2.0 블루투스인 경우
		if ("type_bt_20".equals(mTypeBT)) {
			try {
				mConnectionMap = new HashMap<String, Boolean>();
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection(mAddress[0]);
				if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
					if (((BTConnection) ((ApplicationROBOTIS) mActivity.getApplication()).mConnection).isConnected()) {
						 mConnected = true;
						 mConnectionMap.put(mAddress[0], true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// BLE 블루투스인 경우
		} else if ("type_bt_ble".equals(mTypeBT)) {
			((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection();
			sleep(3000);
		}
	}
	
	
	/**
	 * The index resets to 0 and the BLE service is bound before the task starts, so the GATT chain
	 * can begin during the task's 3 s wait.
	 */
	public void connectAsync(String[] addresses) {
		mTypeBT = "type_bt_ble";
		mAddressIndex = 0;
		mAddress = addresses;

		initBLEService();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", null, null });
		} else {
			new ConnectTask().execute(new String[] { "", null, null });
		}
	}
	
	/**
	 * Synchronous BLE connect. If it is called on mHandler's thread, the posted GATT updates
	 * cannot run during sleep(), so the wait always lasts the full 3 s.
	 */
	public void connect(String[] addresses) {
		mTypeBT = "type_bt_ble";
		mAddressIndex = 0;
		mAddress = addresses;

		initBLEService();
		mConnected = false;
		
		if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
			try {
				((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		((ApplicationROBOTIS) mActivity.getApplication()).mConnection = null;
		// 2.0 블루투스인 경우
		if ("type_bt_20".equals(mTypeBT)) {
			try {
				mConnectionMap = new HashMap<String, Boolean>();
				((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection(mAddress[0]);
				if (((ApplicationROBOTIS) mActivity.getApplication()).mConnection != null) {
					if (((BTConnection) ((ApplicationROBOTIS) mActivity.getApplication()).mConnection).isConnected()) {
						 mConnected = true;
						 mConnectionMap.put(mAddress[0], true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// BLE 블루투스인 경우
		} else if ("type_bt_ble".equals(mTypeBT)) {
			((ApplicationROBOTIS) mActivity.getApplication()).mConnection = new BTConnection();
			sleep(3000);
		}
	}

	// busy-waits until the timeout passes or a connection is reported
	private void sleep(int ms) {
		// Returns at once if mConnected is already true on entry.
		long now = System.currentTimeMillis();
		
		while(System.currentTimeMillis() - now < ms) {
			if(mConnected)
				break;
		}
	}
	
	/**
	 * Cleaning first avoids a second binding or receiver registration. mServiceConnection is
	 * stored in the application before bindService is called.
	 */
	private void initBLEService() {
		Log.i("ROBOTIS", "### initBLEService");
		cleanBLEService();
		((ApplicationROBOTIS) mActivity.getApplication()).mServiceConnection = mServiceConnection;
		((ApplicationROBOTIS) mActivity.getApplication()).bindService();
		Log.i("ROBOTIS", "### registerReceiver mUARTStatusChangeReceiver");
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mUARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * Disconnects and closes any existing UART service, then unbinds it and unregisters the
	 * receiver; receiver removal failures are only printed.
	 */
	private void cleanBLEService() {
		if (((ApplicationROBOTIS) mActivity.getApplication()).mUartService != null) {
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService.disconnect();
			((ApplicationROBOTIS) mActivity.getApplication()).mUartService.close();
		}
		((ApplicationROBOTIS) mActivity.getApplication()).unbindService();
		try {
			Log.i("ROBOTIS", "### unregisterReceiver mUARTStatusChangeReceiver");
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUARTStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists every broadcast action mUARTStatusChangeReceiver is registered for.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		return intentFilter;
	}

	/**
	 * onPacketRecv is called on the reader thread with the same array that is stored in mStatus.
	 */
	public interface OnPacketRecvListener {
		public void onPacketRecv(int[] packet);

		public void onPacketError();
	}
}
