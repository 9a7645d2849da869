/*
 * Shows a dialog that lists Bluetooth devices to pick from, built from the remembered last device,
 * the bonded devices and the devices found by classic discovery. onCreate registers mReceiver on
 * the host activity, and dismiss unregisters it. Each device must pass the address and filter
 * checks before it enters the shared mDeviceAdapter, through deviceAdapterAdd (append) or
 * deviceAdapterInsert (put at the top). Both of these skip addresses that are already listed.
 * Clicking a row saves its address, name and a bluetooth_type in the default SharedPreferences,
 * and onCreate and initPairedDeviceList read those values back the next time.
 */
package com.prinotra.ui.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.rblock.R;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.BTConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receiver registration, preferences and toasts all go through mActivity rather than the dialog's
 * own context, so the dialog must be built with a live Activity.
 */
public class BtListDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Delay in milliseconds that scanLeDevice waits before it calls doDiscovery.
     */
    private static final long BLE_SCAN_PERIOD = 2000;
    private Handler mHandler;
    private BluetoothAdapter mBtAdapter;
    private DeviceAdapter mDeviceAdapter;
    /**
     * The remembered device, read from extra_device_address and extra_device_name. That device is
     * moved to the top of the list and its name is drawn in blue, and onItemClick overwrites the
     * address.
     */
    private String mConnectedDeviceName, mConnectedDeviceAddress;
    private ListView mDevicesListView;
    /**
     * Its text is saved under the "filter" key. A found device is kept only when its address ends
     * with this text, compared without case.
     */
    private EditText mFilter;
	/**
	 * Set by the discovery-started broadcast and cleared by the discovery-finished one, so the
	 * completion toast appears only after a start was seen.
	 */
	private boolean mDiscoveryStarted;
    /**
     * Holds the devices accepted by the top-bits check, newest first, and is used only to skip
     * repeats in addBleDevice.
     */
    List<BluetoothDevice> mBleDeviceList;

    private LayoutInflater mInflater;
    private Button mScan;

    // Member fields
    Activity mActivity;
    /**
     * Always holds the last toast shown, so it can be cancelled before a new one appears instead
     * of queueing behind it.
     */
    Toast mToast;

    public BtListDialog(Activity a) {
        super(a);
        this.mActivity = a;
    }

    @SuppressLint("ResourceType")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    	mToast = new Toast(mActivity);    	
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // Registered on the activity, not the dialog, so it stays registered until dismiss
        // unregisters it.
        mActivity.registerReceiver(mReceiver, filter);
        mBleDeviceList = new ArrayList<BluetoothDevice>();

        mInflater = LayoutInflater.from(mActivity);
        // Must exist before the deviceAdapterInsert call further down in onCreate.
        mDeviceAdapter = new DeviceAdapter(mActivity,
                R.layout.simple_list_item_1);

        mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(
                "extra_device_address", null);
        mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(
                "extra_device_name", null);

        // Android requires this call to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view= mInflater.inflate(R.layout.list_view_device_dialog, null);
        setContentView(view);
        
        if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC)) {
			view.findViewById(R.id.chrome_notice_description).setVisibility(View.VISIBLE);
        }

        mFilter = view.findViewById(R.id.filter);
        // The text is restored before the watcher is attached, so restoring it does not trigger a
        // write back.
        mFilter.setText(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("filter", ""));
        mFilter.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// commit writes each change at once, so the filter survives the dialog being
				// closed and reopened.
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("filter", s.toString()).commit();
			}
		});
        
        mScan = view.findViewById(R.id.button_scan);
        mScan.setTextColor(Color.WHITE);
        mScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
        		// With Bluetooth off, a click only asks the system to enable it and does not scan;
        		// the user has to press the button again.
        		if (!BTConnection.isEnableBluetooth()) {
        			mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        		}
        		else {
                    // The order matters: stop any running scan, empty the list, rebuild the bonded
                    // entries with the remembered device first, and only then start discovery,
                    // which appends found devices after them.
                    mBtAdapter.cancelDiscovery();
                    mDeviceAdapter.clear();
                    initPairedDeviceList();
                    doDiscovery();
        		}
            }
        });

        mDevicesListView = view.findViewById(R.id.paired_devices);

        Log.i("ROBOTIS","### TYPE BT : " + PreferenceManager.getDefaultSharedPreferences(mActivity).getString("bluetooth_type", "type_bt_20"));
        
        // The rssi field also marks the link type: null means classic and an empty string means
        // BLE. onItemClick reads it back, so the remembered row keeps its saved bluetooth_type
        // when picked again.
        String con_mode = null;
        if ("type_bt_ble".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("bluetooth_type", "type_bt_20"))) {
			con_mode = "";
		}
        if (mConnectedDeviceName != null) {
            deviceAdapterInsert(mConnectedDeviceName, mConnectedDeviceAddress, con_mode, false);
        }
        mDevicesListView.setAdapter(mDeviceAdapter);
        mDevicesListView.setOnItemClickListener(this);
        
        ((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();

		// Created on the thread that runs onCreate, so the delayed posts from scanLeDevice run on
		// that same thread.
		mHandler = new Handler();

        if (!BTConnection.isEnableBluetooth()) {
        	mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
    }
	/**
	 * Rebuilds the bonded part of the list. It returns at once if it is called before onCreate has
	 * created the adapter.
	 */
	public void initPairedDeviceList() {
		if (mDeviceAdapter == null) {
			return;
		}
		
        mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("extra_device_address", null);

        mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("extra_device_name", null);

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        // Clearing this lets bonded devices that pass the top-bits check be added again by
        // addBleDevice on every rebuild.
        mBleDeviceList.clear();
        
        if (mConnectedDeviceName != null) {
            if ("type_bt_ble".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(mActivity).getString("bluetooth_type", "type_bt_20"))) {
            	deviceAdapterInsert(mConnectedDeviceName, mConnectedDeviceAddress, "", false);
            }
            else {
                deviceAdapterInsert(mConnectedDeviceName, mConnectedDeviceAddress, null, false);
            }
        }
        
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {

            	Log.i("ROBOTIS","############## device.getAddress() : " + device.getAddress());
            	
        		if (device.getAddress().toUpperCase().startsWith("B8:63:BC") ||
        				device.getAddress().toUpperCase().startsWith("00:19:01") ||
        				device.getAddress().toUpperCase().startsWith("B2:10:FF")) {

        			// If the remembered device is bonded, the placeholder row inserted above
        			// (built from the saved name) sits at index 0 with the same address. That row
        			// is removed so deviceAdapterInsert does not see a duplicate and can replace
        			// it with the device's current name and a null rssi.
        			if (device.getAddress().equals(mConnectedDeviceAddress)) {
						if (mDeviceAdapter.getCount() > 0) {
							if (device.getAddress().equals(mDeviceAdapter.getItem(0).address)) {
								mDeviceAdapter.remove(mDeviceAdapter.getItem(0));
							}
						}
        				deviceAdapterInsert(device.getName(), device.getAddress(), null, false);
        			}
        			else {
        				// Other bonded devices with these prefixes are listed only when the filter
        				// is exactly two characters long. For example, filter "a1" lets
        				// "00:19:01:12:34:A1" in; a filter of one or three characters lets none
        				// in.
        				if (mFilter.getText().length() == 2) {
        					if (device.getAddress().toLowerCase().endsWith(mFilter.getText().toString().toLowerCase())) {
        						//	Filter is Ready for MAC
        						deviceAdapterAdd(device);
        						continue;
        					}
        				}
        			}

				}

				else {
					// Only addresses whose first byte has both top bits set are listed
					byte macNibble1 = Byte.parseByte(Character.toString(device.getAddress().charAt(0)), 16);
	            	byte macNibble2 = Byte.parseByte(Character.toString(device.getAddress().charAt(1)), 16);
	            	// Packs the first two hex digits into one byte. For example, "C4:…" gives
	            	// 12<<4|4 = 0xC4, and 0xC4 & 0xC0 = 0xC0, so it passes. "7F:…" gives 0x7F &
	            	// 0xC0 = 0x40, so it is skipped.
	            	byte mac =  (byte)((macNibble1 << 4) | macNibble2);
	            	
	            	// The empty rssi marks these rows as BLE when they are clicked.
	            	if( (mac&0x000000C0) >= (0x000000C0) ) addBleDevice(device, "");
				}	
            }
        }
            
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * The null rssi marks the row as a classic device.
     */
    private void deviceAdapterAdd(BluetoothDevice device) {
		deviceAdapterAdd(device.getName(), device.getAddress(), null, false);
	}

	/**
	 * Stops any running discovery first. If the filter has fewer than two characters, it shows a
	 * toast asking for the last two digits, opens the keyboard on the filter, and returns without
	 * scanning.
	 */
	private void doDiscovery() {

    	mBtAdapter.cancelDiscovery();

    	if (mFilter.getText().length() < 2) {
    		Toast.makeText(mActivity, mActivity.getString(R.string.input_last_2_digit_of_bluetooth_to_search), Toast.LENGTH_LONG).show();
    		InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		inputMgr.showSoftInput(mFilter, 0);
    		return;
    	}

    	// The keyboard is hidden after one second on the Timer's thread, which then ends, while
    	// discovery starts right away.
    	final Timer timer = new Timer();
    	// The task runs off the main thread. timer.cancel inside the task lets the Timer's thread
    	// end after this single run.
    	timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(mFilter.getWindowToken(), 0);
				timer.cancel();
			}
		}, 1000);
    	
        if (!mBtAdapter.isDiscovering()) {
			mBtAdapter.startDiscovery();      		
    	}

        // Cancels the previous toast so the "searching" message shows at once.
        mToast.cancel();
		mToast = Toast.makeText(mActivity, mActivity.getString(R.string.searching), Toast.LENGTH_SHORT);
		mToast.show();
    }
	/**
	 * Empties the dedup list and rereads the remembered device, then lets scanLeDevice start
	 * discovery after BLE_SCAN_PERIOD. It does not change the adapter itself.
	 */
	private void initBleDeviceList() {

		mBleDeviceList.clear();

		mConnectedDeviceAddress = PreferenceManager.getDefaultSharedPreferences(mActivity)
				.getString("extra_device_address", null);

		mConnectedDeviceName = PreferenceManager.getDefaultSharedPreferences(mActivity)
				.getString("extra_device_name", null);

		scanLeDevice(true);

	}

	/**
	 * Always cancels discovery. Only when enable is true does it post doDiscovery on mHandler,
	 * 2000 ms later.
	 */
	private void scanLeDevice(boolean enable) {

		mBtAdapter.cancelDiscovery();

		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doDiscovery();
				}
			}, BLE_SCAN_PERIOD);
		}

	}

	private void addBleDevice(BluetoothDevice device, int rssi) {
		// The signal strength is shown as decimal text; for example, -60 becomes "-60".
		addBleDevice(device, Integer.toString(rssi));
	}

	private void addBleDevice(BluetoothDevice device, String rssi) {
		boolean deviceFound = false;

		// mBleDeviceList deduplicates by address until initPairedDeviceList clears it. Each new
		// device is put at index 0.
		for (BluetoothDevice listDev : mBleDeviceList) {
			if (listDev.getAddress().equals(device.getAddress())) {
				deviceFound = true;
				break;
			}
		}

		if (!deviceFound) {
			mBleDeviceList.add(0, device);
			// The same placeholder swap as in initPairedDeviceList, but the given rssi is kept, so
			// the remembered row stays marked as BLE.
			if (device.getAddress().equals(mConnectedDeviceAddress)) {
				if (mDeviceAdapter.getCount() > 0) {
					if (device.getAddress().equals(mDeviceAdapter.getItem(0).address)) {
						mDeviceAdapter.remove(mDeviceAdapter.getItem(0));
					}
				}
				deviceAdapterInsert(device.getName(), device.getAddress(), rssi, false);
			}
			else {
				// Any other device is appended after the existing rows.
				deviceAdapterAdd(device.getName(), device.getAddress(), rssi, false);
			}
			mDeviceAdapter.notifyDataSetChanged();
		}
	}

    /**
     * The dialog closes first, then discovery stops and the receiver is unregistered.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example on a second dismiss. That exception is caught and only logged.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();

        try {
            this.mActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  	

        mBtAdapter.cancelDiscovery();

        String name = mDeviceAdapter.getItem(position).name;
        String address = mDeviceAdapter.getItem(position).address;

        // A row whose name equals the none_paired text is ignored and leaves the dialog open.
        if (mActivity.getResources().getText(R.string.none_paired).toString().equals(name)) {
            return;
        }
        
        // These keys are the ones onCreate and initPairedDeviceList read to rebuild the remembered
        // row on the next opening.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("extra_device_address", address).commit();
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("extra_device_name", name).commit();
        mConnectedDeviceAddress = address;

        Log.i("ROBOTIS","### mDeviceAdapter.getItem(position).rssi : "+mDeviceAdapter.getItem(position).rssi);
        // A null rssi means a classic row, so the saved type becomes type_bt_20. Any non-null
        // value, including an empty string, selects type_bt_ble.
        if (mDeviceAdapter.getItem(position).rssi == null) {
        	PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("bluetooth_type", "type_bt_20").commit();
        	mDeviceAdapter.notifyDataSetChanged();
		}
		else {

			PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("bluetooth_type", "type_bt_ble").commit();
			// Marks the clicked row as selected so it is collected in the loop below.
			mDeviceAdapter.getItem(position).check = true;
			mDeviceAdapter.notifyDataSetChanged();           

			ArrayList<String> addressList = new ArrayList<String>();

			for(int i = 0; i < mDeviceAdapter.getCount(); i++) {
				if (mDeviceAdapter.getItem(i).check) {

					// The clicked address goes to index 0 and other checked rows follow in list
					// order. For example, if A was checked earlier and B is clicked, the list
					// becomes [B, A].
					if (mConnectedDeviceAddress.equalsIgnoreCase(mDeviceAdapter.getItem(i).address)) {
						addressList.add(0, mDeviceAdapter.getItem(i).address);
					}
					else {
						addressList.add(mDeviceAdapter.getItem(i).address);
					}
				}
            }

			String[] mac = new String[addressList.size()];
			mac = addressList.toArray(mac);

			
			// One second later, on the thread that ran the click, every check flag is cleared.
			// dismiss below has already run by then.
			new Handler().postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        for(int i = 0; i < mDeviceAdapter.getCount(); i++) {
			        		mDeviceAdapter.getItem(i).check = false;
			        }
			        mDeviceAdapter.notifyDataSetChanged();
			    }
			}, 1000);
		}
        
        // Closes the dialog and unregisters the receiver for both kinds of row.
        dismiss();
    }

    /**
     * One list row. rssi is null for classic rows and non-null for BLE rows, and its text is shown
     * in the rssi column. check marks the rows collected when a BLE row is clicked.
     */
    public class DeviceModel{
        String name;
        String address;
        String rssi;
        boolean check;

        DeviceModel(String name, String address, String rssi, boolean check) {
        	this.name = name;
        	this.address = address;
        	this.rssi = rssi;
        	this.check = check;
        }

        /**
         * Fills address and rssi with empty strings rather than null, so address comparisons in
         * deviceAdapterAdd and deviceAdapterInsert work on this row.
         */
        DeviceModel(String name) {
        	this.name = name;
        	this.address = "";
        	this.rssi = "";
        	this.check = false;
        }
    }

    /**
     * Draws each row from list_item_device_info through its own getView. The layout passed to the
     * constructor is not used there.
     */
    class DeviceAdapter extends ArrayAdapter<DeviceModel> implements CompoundButton.OnCheckedChangeListener {

		public DeviceAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Views are looked up once per inflated row and kept in the tag. A recycled row reuses
			// its holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_device_info, parent, false);
	        	holder = new ViewHolder();
	        	holder.name = convertView.findViewById(R.id.name);
	        	holder.name.setTextColor(Color.BLACK);
	            holder.address = convertView.findViewById(R.id.address);
	            holder.address.setTextColor(Color.BLACK);
	            holder.rssi = convertView.findViewById(R.id.rssi);
	            holder.rssi.setTextColor(Color.BLACK);
	            holder.checkBox = convertView.findViewById(R.id.checkBox);
	            holder.checkBox.setButtonDrawable(R.drawable.checkbox_white);
	            holder.checkBox.setTextColor(Color.BLACK);
            
	            convertView.setTag(holder);
			}  
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Stores the position on the checkbox so onCheckedChanged can find the matching model.
			holder.checkBox.setTag(position);
			
			// The remembered device's name is drawn in blue, matching the address without case.
			if (mConnectedDeviceAddress != null && mDeviceAdapter.getItem(position).address.equalsIgnoreCase(mConnectedDeviceAddress)) {
				holder.name.setTextColor(Color.BLUE);
			}
			else {
				// A recycled view may still be blue from an earlier row, so black has to be set
				// again here.
				holder.name.setTextColor(Color.BLACK);
			}
			
			holder.name.setText(mDeviceAdapter.getItem(position).name);
			holder.address.setText(mDeviceAdapter.getItem(position).address);
			holder.rssi.setText(mDeviceAdapter.getItem(position).rssi);
			holder.checkBox.setWidth(1);
			holder.checkBox.setHeight(1);
			// The checkbox is shrunk and hidden, but its checked state still follows the model.
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.checkBox.setChecked(mDeviceAdapter.getItem(position).check);
        
			return convertView;
		}

	    /**
	     * Walks backwards so removing a row does not shift the rows not yet visited. It removes
	     * every row whose name matches, ignoring case.
	     */
	    public void remove(String devName) {
	        for (int i = mDeviceAdapter.getCount()-1; i >= 0; i--) {
	        	
		    	  if (devName.equalsIgnoreCase(mDeviceAdapter.getItem(i).name)) {
		    		  mDeviceAdapter.remove(mDeviceAdapter.getItem(i));
		        }
		        
	        }    
	    }

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        int position = (Integer)buttonView.getTag();
	        mDeviceAdapter.getItem(position).check = isChecked;
		}
    }

    /**
     * Appends unless the address is already listed, ignoring case. A NullPointerException during
     * the search is caught and logged, and the row is then added based on whatever the search
     * found before the exception.
     */
    public void deviceAdapterAdd(String name, String address, String rssi, boolean check) {
        boolean duplication = false;

        try {
			for (int i = 0; i < mDeviceAdapter.getCount(); i++) {
			    if (mDeviceAdapter.getItem(i).address.equalsIgnoreCase(address)) {
						duplication = true;
					    break;
			    }
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
        
        if (!duplication) {
	        mDeviceAdapter.add(new DeviceModel(name, address, rssi, check));
	    }
    }
    /**
     * Same duplicate check, then puts the row at index 0. Because it skips an existing address,
     * callers remove the old top row first when they want to refresh it.
     */
    public void deviceAdapterInsert(String name, String address, String rssi, boolean check) {
	    boolean duplication = false;

		for (int i = 0; i < mDeviceAdapter.getCount(); i++) {
		    if (mDeviceAdapter.getItem(i).address.equalsIgnoreCase(address)) {
					duplication = true;
				    break;
		    }
		}
	    
	    if (!duplication) {
	        mDeviceAdapter.insert(new DeviceModel(name, address, rssi, check), 0);
	    }
    }
    protected class ViewHolder {
        public TextView name;
        public TextView address;
        public TextView rssi;
        public CheckBox checkBox;
    }
    // The BroadcastReceiver that listens for discovered devices and
    // for the start and end of discovery
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            	// A found device is dropped unless it is the remembered one or its address ends
            	// with the filter, ignoring case. An empty filter lets every address through,
            	// because endsWith("") is true.
            	if (!(device.getAddress().equals(mConnectedDeviceAddress) || device.getAddress().toUpperCase().endsWith(mFilter.getText().toString().toUpperCase()))) {
            		return;
            	}

                // If it's already paired, skip it, because it's been listed
                // already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                	
                	if (device.getAddress().toUpperCase().startsWith("B8:63:BC") ||
                			device.getAddress().toUpperCase().startsWith("00:19:01") ||
            				device.getAddress().toUpperCase().startsWith("B2:10:FF")) {

	                	// The same swap as in initPairedDeviceList moves the remembered device to
	                	// the top with a null rssi, marking it as classic.
	                	if (device.getAddress().equals(mConnectedDeviceAddress)) {
	                			if (mDeviceAdapter.getCount() >0) {
	                				if (device.getAddress().equals(mDeviceAdapter.getItem(0).address)) {
		                				mDeviceAdapter.remove(mDeviceAdapter.getItem(0));
		                			}
	                			}
	            				deviceAdapterInsert(device.getName(), device.getAddress(), null, false);
	                	}
	                	else {
	                		deviceAdapterAdd(device.getName(), device.getAddress(), null, false);
	                	}
                	}
            		else {
            			
                    	// The same first-byte top-bits check as for bonded devices. Devices that
                    	// pass are added with an empty rssi and so count as BLE.
                    	byte macNibble1 = Byte.parseByte(Character.toString(device.getAddress().charAt(0)), 16);
                    	byte macNibble2 = Byte.parseByte(Character.toString(device.getAddress().charAt(1)), 16);
                    	byte mac =  (byte)((macNibble1 << 4) | macNibble2);
                    	
                    	if( (mac&0x000000C0) >= (0x000000C0) ) addBleDevice(device, "");
            		}
                }

                // Scrolls to the last row after every found broadcast, even when no row was added.
                mDevicesListView.setSelection(mDeviceAdapter.getCount()-1);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	// The "search complete" toast appears only if a discovery-started broadcast came
            	// before this one.
            	if (mDiscoveryStarted) {
            		mToast.cancel();
            		mToast = Toast.makeText(mActivity, mActivity.getString(R.string.search_complete), Toast.LENGTH_SHORT);
            		mToast.show();
				}            	
            	mDiscoveryStarted = false;

			}
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            	mDiscoveryStarted = true;

			}
        }

    };	
}
