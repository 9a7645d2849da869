/*
 * Drives one robot controller product from Blockly programs. The constructor loads this product's
 * toolbox resources and, when a Smart connection exists, registers a listener that copies fixed
 * fields of each received packet into an address-to-value map. JavaScript calls the nested bridge.
 * Its write methods post packet writes to the shared handler, while its sensor reads answer at
 * once from that cached map instead of asking the device. initController zeroes the output fields
 * the bridge writes. startSensorPacket and stopSensorPacket repeat a write to address 21 until
 * packets start arriving or stop arriving.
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

import java.util.Calendar;
import java.util.HashMap;

public class Dream extends Product {

    /**
     * Created lazily by getAndroidBridge and reused afterwards.
     */
    AndroidBridge mAndroidBridge;
    /**
     * Holds the latest value per address from received packets. Words at 12, 14, 16, 22 and 24 are
     * stored after scaling in updateControlTable.
     */
    HashMap<Integer, Integer> mControlTable;

    public Dream(Activity activity, Smart smart, String toolboxFile) {
        super(activity, smart);

        mToolboxTitles = activity.getResources().getStringArray(R.array.dream_block_title);
        mToolboxFiles = activity.getResources().getStringArray(R.array.dream_block_file);

        setToolboxFile(toolboxFile);

        // setting on packet listener
        if (mSmart != null) {
            mSmart.setOnPacketRecvListener(new Smart.OnPacketRecvListener() {
                @Override
                public void onPacketRecv(int[] packet) {
                    // Each packet overwrites the cached values for addresses 9 to 49. The listed
                    // offsets and sizes must match the packet layout. The packet must hold at
                    // least 50 entries, because the word at 48 also reads index 49.
                    updateControlTable(9
                            , 1, packet);
                    updateControlTable(10, 1, packet);
                    updateControlTable(11, 1, packet);
                    updateControlTable(12, 2, packet);
                    updateControlTable(14, 2, packet);
                    updateControlTable(16, 2, packet);
                    updateControlTable(18, 2, packet);
                    updateControlTable(20, 2, packet);
                    updateControlTable(22, 2, packet);
                    updateControlTable(24, 2, packet);
                    updateControlTable(26, 1, packet);
                    updateControlTable(27, 1, packet);
                    updateControlTable(28, 2, packet);
                    updateControlTable(30, 2, packet);
                    updateControlTable(32, 1, packet);
                    updateControlTable(33, 1, packet);
                    updateControlTable(34, 1, packet);
                    updateControlTable(35, 1, packet);
                    updateControlTable(36, 1, packet);
                    updateControlTable(37, 1, packet);
                    updateControlTable(38, 1, packet);
                    updateControlTable(39, 1, packet);
                    updateControlTable(40, 1, packet);
                    updateControlTable(41, 1, packet);
                    updateControlTable(42, 1, packet);
                    updateControlTable(43, 1, packet);
                    updateControlTable(44, 1, packet);
                    updateControlTable(45, 1, packet);
                    updateControlTable(46, 2, packet);
                    updateControlTable(48, 2, packet);
                }

                @Override
                public void onPacketError() {
                    // A packet error calls the application's onTerminate.
                    Log.i("ROBOTIS", "### onPacketError Dream");
                    ((ApplicationROBOTIS) mActivity.getApplication()).onTerminate();
                }
            });
        }
        // The map starts empty, so bridge reads return -1 until the first packet has been stored.
        mControlTable = new HashMap<Integer, Integer>();
    }

    // update ctrl table values
    public void updateControlTable(int id, int read_byte, int[] packet) {
        // Sizes other than 1 or 2 store nothing. A 2-byte value joins packet[id] and packet[id +
        // 1] with Dynamixel.makeWord. At 12, 14 and 16 it becomes value*100/500 (500 gives 100),
        // and at 22 and 24 it becomes value*100/600 (300 gives 50); integer division truncates.
        if (read_byte == 1)
            mControlTable.put(id, packet[id]);
        else if (read_byte == 2) {
            int value = Dynamixel.makeWord((byte) packet[id], (byte) packet[id + 1]);
            int divisor = 0;
            if(id == 12 || id == 14 || id == 16)
                divisor = 500;
            else if(id == 22 || id == 24)
                divisor = 600;
            if(divisor > 0) value = value*100/divisor;
            mControlTable.put(id, value);
        }
    }

    @Override
    public void initController() {
        // Zeroes the bytes 212 and 213 and the words 152, 154, 136 and 138, with delayDefault
        // between writes. These are the same addresses the bridge's port LED, DC motor, servo
        // speed and move methods write for ports 0 and 1.
        sendWriteBytePacket(212, 0);
        delayDefault();
        sendWriteBytePacket(213, 0);
        delayDefault();
        sendWriteWordPacket(152, 0);
        delayDefault();
        sendWriteWordPacket(154, 0);
        delayDefault();
        sendWriteWordPacket(136, 0);
        delayDefault();
        sendWriteWordPacket(138, 0);
    }

    @Override
    public void startSensorPacket() {
        if (mSmart != null) {
            // Snapshot of the last receive time. The loop writes 0x08 to 21 up to 100 times, 10 ms
            // apart (about one second), and stops as soon as a newer packet has been received.
            long lastRecvTime = mSmart.mPacketRecvTime;
            for (int i = 0; i < 100; i++) {
                sendWriteBytePacket(21, 0x08);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mSmart.mPacketRecvTime > lastRecvTime) {
                    break;
                }
            }
        }
    }

    @Override
    public void stopSensorPacket() {
        // Writes 0x02 to 21 up to 20 times, 50 ms apart, and stops once more than 200 ms have
        // passed since the last packet was received.
        for (int i = 0; i < 20; i++) {
            sendWriteBytePacket(21, (0x02));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (Calendar.getInstance().getTimeInMillis() - mSmart.mPacketRecvTime > 200) {
                break;
            }
        }
    }

    @Override
    public String getProductTitle() {
        return DREAM_TITLE;
    }

    @Override
    public String getControllerTitle() {
        return DREAM_CONTROLLER;
    }

    @Override
    public String getBlockDefinitionFile() {
        return "block_dream.json";
    }

    @Override
    public String getBlockGeneratorFile() {
        return "block_dream.js";
    }

    @Override
    public String getToolboxFile() {
        return mCurrentToolboxFile;
    }

    public AndroidBridge getAndroidBridge(Workspace workspace) {
        // Every later call returns this same bridge, still bound to the workspace passed first.
        if (mAndroidBridge == null) {
            mAndroidBridge = new AndroidBridge(workspace);
        }

        return mAndroidBridge;
    }

    private class AndroidBridge {

        Workspace   mWorkspace;

        public AndroidBridge(Workspace workspace) {
            mWorkspace = workspace;
        }

        @JavascriptInterface
        public void highlightBlock(final String id) {
            // Forwards the block id to the listener on the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSendMessageListener.onHighlightRunningBlock( id );
                }
            });
        }

        @JavascriptInterface
        public void done() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When the script finishes, sends the stop message and then clears the
                    // running-block highlight.
                    mSendMessageListener.onSendMessage(MESSAGE_STOP);
                    initHighlightRunningBlock();
                }
            });
        }

        @JavascriptInterface
        public String error(String err, String no, String detail) {
            // Returns err unchanged to the calling script after showing it.
            displayError(mWorkspace, err, no, detail);
            return err;
        }

        @JavascriptInterface
        public void debug( String msg ) {
            displayDebug( msg );
        }

        /**
         * 문자열 처리 함수 +
         */
        @JavascriptInterface
        public String text_append2(String str0, String str1) {
            // Java string concatenation turns a null argument into "null".
            return ( str0 + str1 );
        }

        /**
         * 알럿 표시 함수
         */
        @JavascriptInterface
        public void window_alert(String msg) {
            mOutputListener.onOutput(msg );
        }

        /**
         * 피에조 음계 출력 함수
         * @param number degree
         * @param duration_ms duration, scaled by 10 and capped at 50
         */
        @JavascriptInterface
        public void dream_level_00_controller_sound(final int number, final int duration_ms) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Duration is scaled by 10 and capped at 50: 3 gives 30, and 6 gives 60, which
                    // is cut to 50. It is written to 85 before the note number goes to 84.
                    int value = duration_ms*10;

                    if (value > 50)
                        value = 50;

                    sendWriteBytePacket(85, value);
                    delayDefault();
                    sendWriteBytePacket(84, number);
                }
            });

        }

        @JavascriptInterface
        public void controller_sound_reset() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Writes 0 to 86, next to the 84 and 85 pair the sound methods use.
                    sendWriteBytePacket(86, 0);
                }
            });

        }

        /**
         * 피에조 멜로디 출력 함수
         * @param number mellody
         */
        @JavascriptInterface
        public void dream_level_00_controller_melody(final int number) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the same address pair as the note sound, with 0xFF in place of a
                    // duration.
                    sendWriteBytePacket(85, 0xFF);
                    delayDefault();
                    sendWriteBytePacket(84, number);
                }
            });
        }

        /**
         * LED 출력 함수
         */
        @JavascriptInterface
        public void dream_level_00_controller_led(final int on_off, final int number) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 0 writes address 79 and 1 writes 80; 2 writes both with a pause between
                    // them; any other value does nothing.
                    switch (on_off) {
                        case 0:
                        case 1:
                            sendWriteBytePacket(79 + on_off, number);
                            break;
                        case 2:
                            sendWriteBytePacket(79, number);
                            delayDefault();
                            sendWriteBytePacket(80, number);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * 모터 속도 설정 함수
         * @param number motor port number
         */
        @JavascriptInterface
        public void dream_level_00_port_motor_speed_simple(final int number, final int speed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * 컨트롤러 센서값 읽어오는 함수
         */
        @JavascriptInterface
        public int dream_level_00_controller_sensor(final int type) {
            // Maps the block's type to a cached address. Unknown types leave target at -1 and
            // return -1, as does an address no packet has filled yet.
            int value = -1;
            int target = -1;
            switch (type) {
                case 0: // EXTERNAL / SOUND
                    target = 10;
                    break;
                case 1: // EXTERNAL / LIGHT
                    target = 11;
                    break;
                case 2: // INTERNAL / X-AXIS
                    target = 14;
                    break;
                case 3: // INTERNAL / Z-AXIS
                    target = 16;
                    break;
                case 4: // INTERNAL / VOLTAGE
                    target = 12;
                    break;
            }

            if(target >= 0) {
                value = getControlTable(target);
            }

            // Logs the chosen address, the value and the requested type on every call.
            Log.i("ROBOTIS", "@@@ address " + target + " : " + value + " / " + type);

            return value;
        }

        /**
         * 포트 센서값 읽어오는 함수
         */
        @JavascriptInterface
        public int dream_level_00_port_sensor(int mode, int number) {
            int address = -1;
            // Each port sensor has two cached fields: mode 1 reads the higher address and any
            // other mode the lower one. For example, number 10 with mode 1 reads 48, otherwise 46.
            // Numbers outside 0 to 11 return -1.
            switch (number) {
                case 0://NONE &gt; 2
                    if(mode == 1)
                        address = 20;
                    else
                        address = 18;
                    break;
                case 1://TOUCH &gt; 4
                    if(mode == 1)
                        address = 24;
                    else
                        address = 22;
                    break;
                case 2://SOUND &gt; 5
                    if(mode == 1)
                        address = 27;
                    else
                        address = 26;
                    break;
                case 3://COLOR &gt; 6 / B
                    if(mode == 1)
                        address = 33;
                    else
                        address = 32;
                    break;
                case 4://COLOR &gt; 6 / G
                    if(mode == 1)
                        address = 35;
                    else
                        address = 34;
                    break;
                case 5://COLOR &gt; 6 / R
                    if(mode == 1)
                        address = 37;
                    else
                        address = 36;
                    break;
                case 6://USER &gt; 7 / IR
                    if(mode == 1)
                        address = 39;
                    else
                        address = 38;
                    break;
                case 7://2V &gt; 8
                    if(mode == 1)
                        address = 41;
                    else
                        address = 40;
                    break;
                case 8://7.6V &gt; 9
                    if(mode == 1)
                        address = 43;
                    else
                        address = 42;
                    break;
                case 9://13.6V &gt; 10
                    if(mode == 1)
                        address = 45;
                    else
                        address = 44;
                    break;
                case 10://ENCODER (AX) &gt; A
                    if(mode == 1)
                        address = 48;
                    else
                        address = 46;
                    break;
                case 11://ENCODER (AX) &gt; A
                    if(mode == 1)
                        address = 30;
                    else
                        address = 28;
                    break;
                default:
                    break;
            }

            int value = -1;
            if(address >= 0) {
                value = getControlTable(address);
            }

            return value;
        }

        @JavascriptInterface
        public int dream_level_01_port_sensor(int mode, int number) {
            int address = -1;
            // Uses the same number-to-address mapping as dream_level_00_port_sensor; only number 0
            // is rescaled afterwards.
            switch (number) {
                case 0://NONE &gt; 2
                    if(mode == 1)
                        address = 20;
                    else
                        address = 18;
                    break;
                case 1://TOUCH &gt; 4
                    if(mode == 1)
                        address = 24;
                    else
                        address = 22;
                    break;
                case 2://SOUND &gt; 5
                    if(mode == 1)
                        address = 27;
                    else
                        address = 26;
                    break;
                case 3://COLOR &gt; 6 / B
                    if(mode == 1)
                        address = 33;
                    else
                        address = 32;
                    break;
                case 4://COLOR &gt; 6 / G
                    if(mode == 1)
                        address = 35;
                    else
                        address = 34;
                    break;
                case 5://COLOR &gt; 6 / R
                    if(mode == 1)
                        address = 37;
                    else
                        address = 36;
                    break;
                case 6://USER &gt; 7 / IR
                    if(mode == 1)
                        address = 39;
                    else
                        address = 38;
                    break;
                case 7://2V &gt; 8
                    if(mode == 1)
                        address = 41;
                    else
                        address = 40;
                    break;
                case 8://7.6V &gt; 9
                    if(mode == 1)
                        address = 43;
                    else
                        address = 42;
                    break;
                case 9://13.6V &gt; 10
                    if(mode == 1)
                        address = 45;
                    else
                        address = 44;
                    break;
                case 10://ENCODER (AX) &gt; A
                    if(mode == 1)
                        address = 48;
                    else
                        address = 46;
                    break;
                case 11://ENCODER (AX) &gt; A
                    if(mode == 1)
                        address = 30;
                    else
                        address = 28;
                    break;
                default:
                    break;
            }

            int value = -1;
            if(address >= 0) {
                value = getControlTable(address);
                // Scales 0–1023 to 0–300: 1023 gives 300 and 512 gives 150. A missing value of -1
                // becomes 0 through integer division.
                if(number == 0)
                    value = value*300/1023;
            }

            return value;
        }

        /**
         * 사용자 DC모터 회전 함수
         * @param port motor port number
         */
        @JavascriptInterface
        public void dream_level_00_port_motor_speed(final int port, final int rotation, final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int target_value = value;

                    // Rotation 0 adds 1024 and caps at 2047, so 300 gives 1324 and 1500 gives
                    // 2047. Any other rotation caps at 1023.
                    if(rotation == 0) {
                        target_value += 1024;
                        if(target_value > 2047)
                            target_value = 2047;
                    } else {
                        if(target_value > 1023)
                            target_value = 1023;
                    }

                    // Port n writes the word at 152 + 2n, so port 0 uses 152 and port 1 uses 154.
                    sendWriteWordPacket( 152 + port*2, target_value );
                }
            });
        }

        /**
         * 사용자 RC서보 회전 함수
         */
        @JavascriptInterface
        public void dream_level_00_port_servo_speed(final int port, final int rotation, final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int target_value = value;

                    // Same rotation encoding as dream_level_00_port_motor_speed.
                    if(rotation == 0) {
                        target_value += 1024;
                        if(target_value > 2047)
                            target_value = 2047;
                    } else {
                        if(target_value > 1023)
                            target_value = 1023;
                    }
                    // Writes 0 to 128 + port before the speed word at 136 + 2*port. The position
                    // method writes 1 there instead.
                    sendWriteBytePacket(128 + port, 0);
                    delayDefault();
                    sendWriteWordPacket(136 + port*2, target_value );
                }
            });
        }

        /**
         * 사용자 RC서보 모션 함수
         */
        @JavascriptInterface
        public void dream_level_00_port_servo_position(final int port, final int position, final int speed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int target_value = position;
                    // Values below 1 become 0 and values above 1023 become 1023. Speed is clamped
                    // the same way below.
                    if(target_value < 1) {
                        target_value = 0;
                    } else if(target_value > 1023) {
                        target_value = 1023;
                    }

                    int target_speed = speed;
                    if(target_speed < 1) {
                        target_speed = 0;
                    } else if(target_speed > 1023) {
                        target_speed = 1023;
                    }

                    // Writes 1 to 128 + port, then speed to 136 + 2*port, then position to 156 +
                    // 2*port, pausing between writes. For example, port 1 uses 129, 138 and 158.
                    sendWriteBytePacket(128 + port, 1);
                    delayDefault();
                    sendWriteWordPacket(136 + port*2, target_speed );
                    delayDefault();
                    sendWriteWordPacket(156 + port*2, target_value );
                }
            });
        }

        @JavascriptInterface
        public void dream_level_00_port_led(final int port, final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Port n writes the byte at 212 + n; initController zeroes these bytes for
                    // ports 0 and 1.
                    sendWriteBytePacket(212 + port, value);
                }
            });

        }

        private int getControlTable( int id ) {
            // Returns -1 for an address that no received packet has filled yet.
            int value = -1;
            if(mControlTable.get(id) != null)
                value = mControlTable.get(id);
            return value;
        }

        private int getReadValue( int id, int read_byte ) {
            // Sends a read request, then polls getStatusPacket up to 50 times with delayDefault
            // between tries; -1 means no reply arrived. The result starts at the parameter index
            // plus one: a single byte, or a word built with makeWord from two bytes.
            sendReadPacket( id, read_byte );
            int readValue[] = null;
            for(int i = 0; i < 50; i++) {
                readValue = mSmart.getStatusPacket();
                if(readValue != null)
                    break;
                delayDefault();
            }
            if(readValue == null) {
                return -1;
            }
            int value = -1;
            if(read_byte == 1)
                value = readValue[Dynamixel.PKT.PARAMETER.idx + 1];
            else if(read_byte == 2)
                value = Dynamixel.makeWord((byte) readValue[Dynamixel.PKT.PARAMETER.idx + 1], (byte) readValue[Dynamixel.PKT.PARAMETER.idx + 2]);
            return value;
        }

        // move

        @JavascriptInterface
        public void dream_level_00_move_forward(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Sends value to 136 and value + 1024 to 138, the same 1024 offset the motor
                    // methods add for rotation 0. No clamping is done here.
                    sendWriteWordPacket(136, value);
                    delayDefault();
                    sendWriteWordPacket(138, value + 1024);
                }
            });
        }

        @JavascriptInterface
        public void dream_level_00_move_backward(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Mirrors the forward method: the 1024 offset moves to 136 and the plain value
                    // goes to 138.
                    sendWriteWordPacket(136, value + 1024);
                    delayDefault();
                    sendWriteWordPacket(138, value);
                }
            });
        }

        @JavascriptInterface
        public void dream_level_00_move_left(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Zeroes 136 and writes value + 1024 to 138 only.
                    sendWriteWordPacket(136, 0);
                    delayDefault();
                    sendWriteWordPacket(138, value + 1024);
                }
            });
        }

        @JavascriptInterface
        public void dream_level_00_move_right(final int value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Writes value to 136 only and zeroes 138.
                    sendWriteWordPacket(136, value);
                    delayDefault();
                    sendWriteWordPacket(138, 0);
                }
            });
        }

        @JavascriptInterface
        public void dream_level_01_move_stop() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Zeroes both words, the same pair initController clears.
                    sendWriteWordPacket(136, 0);
                    delayDefault();
                    sendWriteWordPacket(138, 0);
                }
            });
        }

    }
}
