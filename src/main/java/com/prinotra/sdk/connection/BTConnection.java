/*
 * Carries bytes over Bluetooth, either through a classic RFCOMM socket or, when no socket exists,
 * through a UartService supplied via setUartService. The constructor that takes a name opens the
 * socket by trying up to three socket kinds in turn and records success in mIsConnected. The
 * no-arg constructor only fetches the adapter and leaves the socket null. In that case write,
 * available, read and getDeviceName fall through to the UART service, or to a zero or empty
 * default when that is null too. Each of these methods prefers the socket over the service in the
 * same order.
 */
package com.prinotra.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class BTConnection extends Connection {
    public final static int BLE_MIN_SDK_VERSION = Build.VERSION_CODES.KITKAT;

    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private InputStream mIs;
    ArrayList<Byte> mData;
    private UartService mUartService = null;

    /**
     * Set true only when a connect attempt in the constructor gets its input stream without
     * throwing, or through setConnected. closeSocket reads it to decide whether the socket may be
     * closed.
     */
    private boolean mIsConnected = false;

    public BTConnection() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * name goes to getRemoteDevice, so it must be a Bluetooth hardware address, and an invalid one
     * throws before any attempt. A null name returns early with no adapter, device or socket. A
     * failure of all three attempts is only logged, so callers must check isConnected instead of
     * catching an exception.
     */
    public BTConnection(String name) throws Exception {
        Log.i("ROBOTIS", "### BTConnection bt-210 : " + name);

        mIsConnected = false;
        if (name == null)
            return;

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = mAdapter.getRemoteDevice(name);

        // Try the secure SPP socket first, then the reflective channel-1 socket, then the insecure SPP socket
        try {
            Log.i("ROBOTIS", "### BT-210 connect by 00");
            mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
            Log.i("ROBOTIS", "### BT-210 connect by 00 - 1");
            mSocket.connect();
            Log.i("ROBOTIS", "### BT-210 connect by 00 - 2");
            mIs = mSocket.getInputStream();
            Log.i("ROBOTIS", "### BT-210 connect by 00 - 3");
            mIsConnected = true;
            Log.i("ROBOTIS", "### BT-210 connect by 00 - 4");
        } catch (Exception e1) {
            // mIsConnected is still false here, so closeSocket closes the half-opened socket
            // before mSocket is replaced by the next attempt.
            closeSocket();
            try {
                Log.i("ROBOTIS", "### BT-210 connect by 01");
                // createRfcommSocket is not public API, so it is looked up by reflection and
                // invoked with channel 1. Any failure in lookup, invoke or connect drops to the
                // third attempt.
                Method m = mDevice.getClass().getMethod(
                        "createRfcommSocket", new Class[] { int.class });
                Log.i("ROBOTIS", "### BT-210 connect by 01 - 1");
                mSocket = (BluetoothSocket) m.invoke(mDevice, Integer.valueOf(1));
                Log.i("ROBOTIS", "### BT-210 connect by 01 - 2");
                mSocket.connect();
                Log.i("ROBOTIS", "### BT-210 connect by 01 - 3");
                mIs = mSocket.getInputStream();
                Log.i("ROBOTIS", "### BT-210 connect by 01 - 4");
                mIsConnected = true;
                Log.i("ROBOTIS", "### BT-210 connect by 01 - 5");
            } catch (Exception e2) {
                closeSocket();
                try {
                    Log.i("ROBOTIS", "### BT-210 connect by 02");
                    // The last attempt uses the same UUID but requests an unauthenticated,
                    // unencrypted link.
                    mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                    Log.i("ROBOTIS", "### BT-210 connect by 02 - 1");
                    mSocket.connect();
                    Log.i("ROBOTIS", "### BT-210 connect by 02 - 2");
                    mIs = mSocket.getInputStream();
                    Log.i("ROBOTIS", "### BT-210 connect by 02 - 3");
                    mIsConnected = true;
                    Log.i("ROBOTIS", "### BT-210 connect by 02 - 4");
                } catch (Exception e3) {
                    Log.i("ROBOTIS", "### BT-210 connect all error : " + e3.toString());
                }
            }

        }
    }

    /**
     * Returns false both when Bluetooth is off and when getting or querying the adapter throws,
     * for example when getDefaultAdapter returns null on hardware without Bluetooth.
     */
    public static boolean isEnableBluetooth(){
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!btAdapter.isEnabled())
                return false;
        }
        catch (Exception e){
            return false;
        }
        return true;
    }

    @Override
    public void close() throws Exception {
        // Each resource is closed in its own try, so a failure closing the socket still lets the
        // service be disconnected and then closed.
        if(this.mSocket!=null)
            try {
                mSocket.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }

        if(mUartService!=null){
            try {
                mUartService.disconnect();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try {
                mUartService.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUartService(UartService uartService)
    {
        this.mUartService = uartService;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // From API 14 on, the socket must also report isConnected, so an unconnected socket defers
        // to the UART service. Older versions lack BluetoothSocket.isConnected and use the socket
        // whenever it yields an output stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mSocket != null && mSocket.getOutputStream() != null && mSocket.isConnected()) {
                mSocket.getOutputStream().write(buffer);
                mSocket.getOutputStream().flush();
            } else if (mUartService != null) {
                mUartService.writeRXCharacteristic(buffer);
            }
        }
        else {
            if (mSocket != null && mSocket.getOutputStream() != null) {
                mSocket.getOutputStream().write(buffer);
                mSocket.getOutputStream().flush();
            } else if (mUartService != null) {
                mUartService.writeRXCharacteristic(buffer);
            }
        }
    }

    @Override
    public int available() throws IOException {
        if (mSocket != null && mSocket.getInputStream() != null) {
            return mSocket.getInputStream().available();
        } else if (mUartService != null) {
            return mUartService.available();
        }
        else {
            return 0;
        }
    }

    @Override
    public int read() throws IOException {
        // The input stream is cached in mIs, which the constructor sets or this call fetches
        // lazily. The result is the next byte 0 to 255 or -1 at end of stream, and 0 when neither
        // transport exists.
        if (mSocket != null) {
            if (mIs == null) {
                mIs = mSocket.getInputStream();
            }
            return mIs.read();
        } else if (mUartService != null) {
            return mUartService.read();
        }
        else{
            return 0;
        }
    }

    @Override
    public boolean isWriteAble() throws IOException {
        // True as soon as a socket with an input stream or a UART service is present, whatever the
        // connection flag says.
        if ((mSocket != null && mSocket.getInputStream() != null)
                || (mUartService != null))
            return true;
        return false;
    }

    @Override
    public String getDeviceName() {
        if (mDevice != null) {
            return mDevice.getName();
        }else if(mUartService != null){
            return mUartService.getDeviceName();
        }
        else {
            return "";
        }
    }

    @Override
    public boolean isTxBusy() {
        // Only the UART path reports a busy state, so without a service this is false.
        if(mUartService != null)
            return mUartService.isTxBusy();

        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }
    @Override
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    public boolean isConnected(){
        return mIsConnected;
    }

    /**
     * Overriding the flag also changes whether closeSocket will close the socket.
     */
    public void setConnected(boolean connected){
        mIsConnected = connected;
    }

    public void closeSocket(){
        // Only an unconnected socket is closed, so calling this after a successful connect leaves
        // the link open. close() closes the socket regardless of the flag.
        if(mSocket!=null && !mIsConnected) {
            try{
                mSocket.close();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }
}
