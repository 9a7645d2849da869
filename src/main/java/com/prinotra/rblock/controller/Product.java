/*
 * Holds the state and helpers that product controllers share: toolbox file selection, command
 * sending through a Smart link that may be null, highlighting of the running Blockly block, and
 * error and debug dialogs. Subclasses supply titles, asset file names and controller setup, fill
 * mToolboxTitles and mToolboxFiles, and call the send helpers and displayError from their script
 * bridges. mHandler moves UI work and queued commands onto the thread that created the object.
 * mPrevBlock and mPrevColor carry the highlighted block and its original color between
 * highlightRunningBlock and initHighlightRunningBlock.
 */
package com.prinotra.rblock.controller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.blockly.android.ui.HighlightBlock;
import com.google.blockly.model.Block;
import com.google.blockly.model.Connection;
import com.google.blockly.model.Workspace;
import com.prinotra.rblock.R;
import com.prinotra.rblock.Smart;

import java.util.ArrayList;

public abstract class Product {

    public final static String  OLLOK_TITLE = "OLLO K";
    public final static String  DREAM_TITLE = "DREAM";

    public final static String  OLLOK_CONTROLLER = "CM-50";
    public final static String  DREAM_CONTROLLER = "CM-150";

    public final static String   MESSAGE_STOP = "message_stop";

    public final static String[]  LIST = { OLLOK_TITLE, DREAM_TITLE };

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so a Product must be
     * built on a thread that has a Looper.
     */
    public final Handler mHandler = new Handler();

    String[]    mToolboxTitles;
    String[]    mToolboxFiles;
    String      mCurrentToolboxFile;

    /**
     * Set while an error or debug dialog is showing and cleared only by its OK button. While it is
     * set, any further dialog is dropped.
     */
    boolean     mDisplayError = false;

    Activity    mActivity;
    Smart       mSmart;
    int         mErrorCount = 0;
    /**
     * The color to restore on mPrevBlock; reset to RED whenever the highlight is cleared.
     */
    int         mPrevColor = Color.RED;
    Block       mPrevBlock = null;

    public OnSendMessageListener    mSendMessageListener;
    public OnOutputListener         mOutputListener;

    public Product(Activity activity, Smart smart) {
        mSmart = smart;
        mActivity = activity;
    }

    public String[] getToolboxTitles() {

        return mToolboxTitles;
    }

    public String[] getToolboxFiles() {

        return mToolboxFiles;
    }

    public abstract String  getProductTitle();

    public abstract String getControllerTitle();

    public void setOnSendMessageListener(OnSendMessageListener listener) {

        this.mSendMessageListener = listener;
    }

    public void setOnOutputListener(OnOutputListener listener) {

        mOutputListener = listener;
    }

    public abstract String getBlockGeneratorFile();

    public abstract String getBlockDefinitionFile();

    public String getToolboxFile(int index) {
        // Returns null when no files are loaded. An index past the end falls back to the first
        // file: index 5 with three files picks mToolboxFiles[0]. The choice also becomes
        // mCurrentToolboxFile.
        if( mToolboxFiles == null || mToolboxFiles.length < 1) {
            return null;
        }

        if( index <= mToolboxFiles.length - 1) {
            mCurrentToolboxFile = mToolboxFiles[index];
        }
        else {
            mCurrentToolboxFile = mToolboxFiles[0];
        }

        return mCurrentToolboxFile;
    }

    public void setToolboxFile(String filename) {
        // null picks the first loaded file, or null when the list is empty. mToolboxFiles must
        // already be assigned, as OlloK's constructor does before calling this.
        if( filename == null) {
            if( mToolboxFiles.length > 0) {
                mCurrentToolboxFile = mToolboxFiles[0];
            }
            else {
                mCurrentToolboxFile = null;
            }
        }
        else {
            mCurrentToolboxFile = filename;
        }
    }

    public abstract String getToolboxFile();

    public abstract void initController();

    public abstract void startSensorPacket();

    public abstract void stopSensorPacket();

    /**
     * Sleeps the calling thread 30 ms, the pause used between controller writes. An interrupt ends
     * the pause early and is only printed.
     */
    public static void delayDefault() {
        try {
            Thread.sleep(30);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void delay(int time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each send helper does nothing when no Smart link was given.
     */
    public void sendWriteBytePacket(int address, int value) {
        if( mSmart != null) {
            mSmart.sendWriteBytePacket(address, value);
        }
    }

    public void sendWriteWordPacket(int address, int value) {
        if( mSmart != null) {
            mSmart.sendWriteWordPacket(address, value);
        }
    }

    public void sendReadPacket(int address, int length) {
        if( mSmart != null) {
            mSmart.sendReadPacket(address, length);
        }
    }

    public void sendPacket(String packet) {
        // An empty string sends nothing. Otherwise the string's bytes in the platform default
        // charset are sent.
        if( packet.length() <= 0) {
            return;
        }

        byte[]  data = packet.getBytes();

        if( mSmart != null) {
            mSmart.sendPacket(data);
        }
    }

    public void sendPacket(byte[] packet) {
        if( packet.length <= 0) {
            return;
        }

        if( mSmart != null) {
            mSmart.sendPacket(packet);
        }
    }

    public void initHighlightRunningBlock() {
        // If restoring the color throws, the restore is retried 10 ms later on mHandler. It uses
        // copies of the block and color because the fields are cleared right after.
        if( mPrevBlock != null) {
            try {
                HighlightBlock.setBlockColor(mPrevBlock, mPrevColor, false);
            }
            catch(Exception e) {
                final Block prevBlock = mPrevBlock;
                final int prevColor = mPrevColor;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HighlightBlock.setBlockColor(prevBlock, prevColor, false);
                    }
                }, 10);
            }
        }

        mPrevColor = Color.RED;
        mPrevBlock = null;
    }

    public void highlightRunningBlock(Workspace workspace, String srcId) {
        // The previous highlight is restored first, with the same delayed retry as
        // initHighlightRunningBlock.
        ArrayList<Block> root = workspace.getRootBlocks();
        ArrayList<Connection> conn;
        int     color = -1;
        Block   newBlock = null;

        if( mPrevBlock != null) {
            try {
                HighlightBlock.setBlockColor(mPrevBlock, mPrevColor, false);
            }
            catch(Exception e){
                final Block prevBlock = mPrevBlock;
                final int prevColor = mPrevColor;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HighlightBlock.setBlockColor(prevBlock, prevColor, false);
                    }
                }, 10);
            }
        }

        // Only the first root block of type start_block is searched, over every connection under
        // it, with ids compared case-insensitively. Blocks in other stacks are never found.
        for (int i = 0; i < root.size(); i++) {
            if( "start_block".equalsIgnoreCase(root.get(i).getType())) {
                conn = new ArrayList<Connection>();
                root.get(i).getAllConnectionsRecursive(conn);
                for (int j = 0; j < conn.size(); j++) {
                    if( conn.get(j).getTargetBlock() == null) {
                        continue;
                    }

                    if( conn.get(j).getTargetBlock().getId().equalsIgnoreCase(srcId)) {
                        color =  HighlightBlock.getBlockColor(conn.get(j).getTargetBlock());
                        newBlock = conn.get(j).getTargetBlock();
                        break;
                    }
                }
                break;
            }
        }

        // The matched block's own color is saved so the next call can restore it before painting
        // another block red. With no match, mPrevBlock becomes null and mPrevColor becomes -1.
        mPrevColor = color;
        mPrevBlock = newBlock;
        try {
            HighlightBlock.setBlockColor(mPrevBlock, Color.RED, false);
        }
        catch (Exception e) {
            // The recolor is retried on mHandler, which reads mPrevBlock when the Runnable runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    HighlightBlock.setBlockColor(mPrevBlock, Color.RED, false);
                }
            });
        }
    }

    void displayDebug(final String message) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stop is sent before the Activity check, so the program stops even when no dialog
                // can be shown.
                mSendMessageListener.onSendMessage(Product.MESSAGE_STOP);
                if( mActivity == null) {
                    return;
                }

                if( mDisplayError == false) {
                    mDisplayError = true;
                    new MaterialStyledDialog.Builder(mActivity)
                            .setTitle("DEBUG")
                            .setDescription(message)
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setCancelable(false)
                            .setScrollable(true, 15)
                            .setPositiveText("OK")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    mDisplayError = false;
                                }
                            }).show();
                }
            }
        });
    }

    void displayError(final Workspace workspace, String err, String no, String detail) {
        // no must be a decimal integer string, or parseInt throws NumberFormatException. It is
        // read as a 1-based line of detail after the highlightBlock calls are removed.
        int     line = Integer.parseInt(no);
        String  message;

        if( detail != null) {
            int             beg, end;
            // Strip the injected highlightBlock(...) calls from the generated code
            while(detail.contains("highlightBlock")) {
                // Each pass cuts from highlightBlock through the next semicolon and removes every
                // identical copy. For example, "highlightBlock('a');x();" becomes "x();".
                beg = detail.indexOf("highlightBlock");
                end = detail.indexOf(";", beg) + 1;
                detail = detail.replace(detail.substring(beg, end), "");
            }

            String[]        lines;
            String          listing = "";

            lines = detail.split("\n");
            // Each line gets a 1-based, four-digit prefix and loses everything from //ID: onward.
            // For example, "y = 2; //ID:k" at index 2 lists as "[0003] y = 2; ".
            for(int i = 0 ; i < lines.length; i++) {
                beg = lines[i].indexOf("//ID:");
                if( beg >= 0) {
                    listing += String.format("[%04d] ", i + 1) + lines[i].substring(0, beg) + "\n";
                }
                else {
                    listing += String.format("[%04d] ", i + 1) + lines[i] + "\n";
                }
            }

            // Highlight the nearest block at or above the failing line
            for(int i = line - 1; i >= 0; i--) {
                // The search starts at index line - 1, the failing line itself. blockId is that
                // whole line with the marker removed and then trimmed, so it matches a block id
                // only when the line holds nothing else.
                if( lines[i].indexOf("//ID:") >= 0) {
                    final String    blockId = lines[i].replace("//ID:", "").trim();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Searches the same way as highlightRunningBlock, but paints the match
                            // red without saving its old color for a later restore.
                            ArrayList<Block> root = workspace.getRootBlocks();
                            ArrayList<Connection> conn;
                            for (int i = 0; i < root.size(); i++) {
                                if( "start_block".equalsIgnoreCase(root.get(i).getType())) {
                                    conn = new ArrayList<Connection>();
                                    root.get(i).getAllConnectionsRecursive(conn);
                                    for (int j = 0; j < conn.size(); j++) {
                                        if( conn.get(j).getTargetBlock() == null) {
                                            continue;
                                        }

                                        if( conn.get(j).getTargetBlock().getId().equalsIgnoreCase(blockId)) {
                                            HighlightBlock.setBlockColor(conn.get(j).getTargetBlock(), Color.RED, false);
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    });
                    break;
                }
            }

            message = listing;
        }
        else {
            message = detail;
        }

        message = mActivity.getString(R.string.err_at) + String.format("[%04d] ", line) + "\n" + err + "\n\n" + message;
        final String      msg = message;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stop, the Activity check and the one-dialog gate work as in displayDebug.
                mSendMessageListener.onSendMessage(Product.MESSAGE_STOP);

                if( mActivity == null) {
                    return;
                }

                if( mDisplayError == false) {
                    mDisplayError = true;
                    new MaterialStyledDialog.Builder(mActivity)
                            .setTitle("Error")
                            .setDescription(msg)
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setCancelable(false)
                            .setScrollable(true, 15)
                            .setPositiveText("OK")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    mDisplayError = false;
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Receives MESSAGE_STOP when a script finishes or fails, and the id of each block to highlight
     * as the script runs.
     */
    public interface OnSendMessageListener {
        void onSendMessage(String msg);
        void onHighlightRunningBlock(String id);
     }

    public interface OnOutputListener {
        /**
         * Receives the text the script sends through window_alert.
         */
        void onOutput(String msg);
    }
}
