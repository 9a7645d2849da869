/*
 * Drives a CM-50 controller over the Smart link for programs built from Blockly blocks. The
 * constructor loads toolbox titles and files from resources and picks a toolbox. It also installs
 * a packet listener that calls the application's onTerminate on a packet error. Generated
 * JavaScript calls into the inner AndroidBridge. Most bridge methods post their work to the shared
 * mHandler, where it becomes byte or word writes to fixed controller addresses, spaced by 30 ms
 * pauses. Sensor reads instead run on the caller's thread and poll Smart for a status packet.
 */
package com.prinotra.rblock.controller;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.blockly.model.Workspace;
import com.prinotra.rblock.R;
import com.prinotra.rblock.Smart;
import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;

public class OlloK extends Product {

    /**
     * Created lazily by getAndroidBridge and then reused for as long as this object lives.
     */
    AndroidBridge mAndroidBridge;

    public OlloK(Activity activity, Smart smart, String toolboxFile) {
        super(activity, smart);

        // Titles and files are loaded before setToolboxFile runs, because a null toolboxFile makes
        // it fall back to mToolboxFiles[0].
        mToolboxTitles = activity.getResources().getStringArray(R.array.ollok_block_title);
        mToolboxFiles = activity.getResources().getStringArray(R.array.ollok_block_file);

        setToolboxFile(toolboxFile);

        // With no Smart link, no listener is installed, and the send helpers in Product skip every
        // write.
        if( mSmart != null) {
            mSmart.setOnPacketRecvListener(new Smart.OnPacketRecvListener() {
                // Incoming packets are ignored here; readings are fetched on demand through
                // getStatusPacket in getReadValue.
                @Override
                public void onPacketRecv(int[] packet) {
                }

                @Override
                public void onPacketError() {
                    Log.i("ROBOTIS", "### onPacketError OlloK");
                    ((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
                }
            });
        }
    }

    @Override
    public void startSensorPacket() {

    }

    @Override
    public void stopSensorPacket() {

    }

    @Override
    public void initController() {
        // Writes zero to bytes 79 and 80, to words 136 and 138, and to byte 86. These are the
        // addresses the LED, motor and sound-reset bridge methods write. It runs on the calling
        // thread and pauses 30 ms between writes, so it blocks for about 120 ms.
        sendWriteBytePacket(79, 0);
        delayDefault();
        sendWriteBytePacket(80, 0);
        delayDefault();
        sendWriteWordPacket(136, 0);
        delayDefault();
        sendWriteWordPacket(138, 0);
        delayDefault();
        sendWriteBytePacket(86, 0);
    }

    @Override
    public String getToolboxFile() {

        return mCurrentToolboxFile;
    }

    @Override
    public String getBlockGeneratorFile() {

        return "block_ollok.js";
    }

    @Override
    public String getBlockDefinitionFile() {

        return "block_ollok.json";
    }

    @Override
    public String getControllerTitle() {
        return OLLOK_CONTROLLER;
    }

    @Override
    public String getProductTitle() {
        return OLLOK_TITLE;
    }

    /**
     * Only the first call's workspace is kept. Later calls return the same bridge even when given
     * another workspace, so error highlighting stays on the first one.
     */
    public AndroidBridge getAndroidBridge(Workspace workspace) {
        if( mAndroidBridge == null) {
            mAndroidBridge = new AndroidBridge(workspace);
        }

        return mAndroidBridge;
    }

    private class AndroidBridge {

        Workspace   mWorkspace;

        public AndroidBridge(Workspace workspace) {

            this.mWorkspace = workspace;
        }

        @JavascriptInterface
        public void highlightBlock(final String id) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSendMessageListener.onHighlightRunningBlock(id);
                }
            });
        }

        @JavascriptInterface
        public void done() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSendMessageListener.onSendMessage(MESSAGE_STOP);
                    initHighlightRunningBlock();
                }
            });
        }

        @JavascriptInterface
        public String error(String err, String no, String detail) {
            // displayError parses no and posts its own dialog, so this call runs directly on the
            // bridge thread. err is returned unchanged to the script.
            displayError(mWorkspace, err, no, detail);

            return err;
        }

        @JavascriptInterface
        public void debug(String result) {
            displayDebug(result);
        }

        @JavascriptInterface
        public String text_append2(String index, String value) {

            // Plain concatenation; for example, index "3" and value "a" give "3a".
            return index + value;
        }

        @JavascriptInterface
        public void window_alert(String text) {

            // The text reaches the output listener on the bridge thread, not on the handler
            // thread.
            mOutputListener.onOutput(text);
        }

        @JavascriptInterface
        public void ollok_level_00_controller_sound(final int color, final int brightness) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_controller_sound : " + color + ", " + brightness);
                    // brightness is scaled by 10 and capped at 50: brightness 3 writes 30, and
                    // brightness 7 gives 70, which is cut to 50. Byte 85 is written first, then
                    // color goes to byte 84 30 ms later.
                    int       value = brightness * 10;
                    if( value > 50) {
                        value = 50;
                    }

                    sendWriteBytePacket(85, value);
                    delayDefault();
                    sendWriteBytePacket(84, color);
                }
            });
        }

        @JavascriptInterface
        public void controller_sound_reset() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### controller_sound_reset");
                    sendWriteBytePacket(86, 0);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_controller_melody(final int index) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_controller_melody : " + index);
                    // Uses the same address pair as the sound block, but byte 85 gets 255 instead
                    // of a scaled brightness before index goes to byte 84.
                    sendWriteBytePacket(85, 255);
                    delayDefault();
                    sendWriteBytePacket(84, index);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_controller_led(final int color, final int brightness) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_controller_led : " + color + ", " + brightness);
                    // color 0 writes address 79 and color 1 writes 80 (79 + color). color 2 writes
                    // both with the same brightness. Any other color sends nothing.
                    if( color == 0 || color == 1) {
                        sendWriteBytePacket(79 + color, brightness);
                    }
                    else if( color == 2) {
                        sendWriteBytePacket(79, brightness);
                        delayDefault();
                        sendWriteBytePacket(80, brightness);
                    }
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_port_mortor_speed(final int block, final int dir, final int speed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_port_mortor_speed : " + block + ", " + dir + ", " + speed);
                    // With dir 0, speed is offset by 1024 and capped at 2047, so speed 500 becomes
                    // 1524 and speed 1500 becomes 2047. Any other dir keeps speed and caps it at
                    // 1023. Block n selects word address 136 + 2n, so block 1 writes 138.
                    int value = speed;
                    if( dir == 0) {
                        value = speed + 1024;
                        if( value > 2047) {
                            value = 2047;
                        }
                    }
                    else {
                        if( speed > 1023) {
                            value =  1023;
                        }
                    }

                    sendWriteWordPacket(136 + block * 2, value);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_port_motor_speed_simple(final int dir, final int speed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only logs; nothing is sent.
                    Log.i("ROBOTIS", "### ollok_level_00_port_motor_speed_simple : " + dir + ", " + speed);
                }
            });
        }

        @JavascriptInterface
        public int ollok_level_00_controller_sensor(int block) {
            // Runs synchronously on the bridge thread so the value can be returned to the script.
            // Any block outside 0 to 4 skips the switch and returns -1.
            int    returnValue = -1;

            mSmart.clearStatus();
            switch( block) {
                case 0 :
                    // Blocks 0 and 1 read one byte, at 86 and 87. Blocks 2, 3 and 4 read two
                    // bytes, at 91, 95 and 93.
                    returnValue = getReadValue(86, 1);
                    break;

                case 1 :
                    returnValue = getReadValue(87, 1);
                    break;

                case 2 :
                    returnValue = getReadValue(91, 2);
                    break;

                case 3 :
                    returnValue = getReadValue(95, 2);
                    break;

                case 4 :
                    returnValue = getReadValue(93, 2);
                    break;
            }

            Log.i("ROBOTIS", "### returnValue : " + block + " : " + returnValue);
            return  returnValue;
        }

        private int getReadValue(int address, int length) {
            int[]   packet = null;

            // Polls up to 25 times and sleeps 30 ms after each empty poll. A reply that never
            // comes therefore costs about 750 ms before -1 is returned.
            sendReadPacket(address, length);
            // Poll for the status packet, giving up after 25 attempts
            for(int i = 0; i < 25; i++) {
                packet = mSmart.getStatusPacket();
                if( packet != null) {
                    break;
                }

                delayDefault();
            }

            if( packet == null) {
                return -1;
            }

            // A one-byte read returns the slot after PARAMETER.idx. A two-byte read passes the
            // next two slots to Dynamixel.makeWord. Any other length returns -1.
            if( length == 1) {
                return packet[Dynamixel.PKT.PARAMETER.idx + 1];
            }
            else if( length == 2) {
                return Dynamixel.makeWord((byte)packet[Dynamixel.PKT.PARAMETER.idx + 1], (byte)packet[Dynamixel.PKT.PARAMETER.idx + 2]);
            }

            return -1;
        }

        @JavascriptInterface
        public void ollok_level_00_move_forward(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_move_forward : " + value);
                    // Writes value to word 138, then value + 1024 to word 136, so value 300 sends
                    // 300 and 1324. Moving backward swaps the two addresses.
                    sendWriteWordPacket(138, value);
                    delayDefault();
                    sendWriteWordPacket(136, value + 1024);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_move_backward(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_move_backward : " + value);
                    sendWriteWordPacket(136, value);
                    delayDefault();
                    sendWriteWordPacket(138, value + 1024);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_move_left(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_move_left : " + value);
                    // Left writes value + 1024 to 136 and zero to 138. Right writes zero to 136
                    // and value to 138.
                    sendWriteWordPacket(136, value + 1024);
                    delayDefault();
                    sendWriteWordPacket(138, 0);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_00_move_right(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_00_move_right : " + value);
                    sendWriteWordPacket(136, 0);
                    delayDefault();
                    sendWriteWordPacket(138, value);
                }
            });
        }

        @JavascriptInterface
        public void ollok_level_01_move_stop() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("ROBOTIS", "### ollok_level_01_move_stop : ");
                    // Zeroes both words, the same values initController writes there.
                    sendWriteWordPacket(136, 0);
                    delayDefault();
                    sendWriteWordPacket(138, 0);
                }
            });
        }
    }

}
