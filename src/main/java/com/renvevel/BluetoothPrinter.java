package com.renvevel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A single shared instance, so every caller sees the same connection, threads and saved printer.
 */
public enum BluetoothPrinter {
    INSTANCE;

    public static final int BATTERY_CHARGE_LEVEL = 6;
    private static final int BTP_BT_ON = 0x01;
    private static final int BTP_NONE = 0x00;
    /**
     * Device Name.
     */
    public static final String DEVICE_NAME = "device_name";
    /**
     * Device Name.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;
    /**
     * Change of connection state.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Status Message.
     */
    public static final int MESSAGE_STATUS = 5;
    static final String NAME = "NGX-BTP";
    /**
     * Paper-In event.
     */
    public static final String PAPER_IN_ACK = "1B 00 67 00 ";
    /**
     * Paper-Out event.
     */
    public static final String PAPER_OUT_ACK = "1B 00 66 00 ";
    /**
     * Acknowledgement to the power-off command.
     */
    public static final String POWER_OFF_ACK = "1B 00 55 00 ";
    /**
     * Current Status : Printer Paper-In status.
     */
    public static final int PRINTER_PAPER_IN = 8;
    /**
     * Current Status : Printer Paper-Out status.
     */
    public static final int PRINTER_PAPER_OUT = 7;
    /**
     * Current Status : Printer Switched-Off.
     */
    public static final int PRINTER_SWITCHED_OFF = 9;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Connection state: Connected.
     */
    public static final int STATE_CONNECTED = 3;
    /**
     * Connection state: Connecting.
     */
    public static final int STATE_CONNECTING = 2;
    /**
     * Returned to the callee if the internal Bluetooth connection failed due to
     * any error.
     */
    public static final int STATE_CONNECT_EXCEPTION = 4;
    /**
     * Connection state: Listening.
     */
    public static final int STATE_LISTEN = 1;
    /**
     * Connection state: None.
     */
    public static final int STATE_NONE = 0;
    /**
     * Status Text.
     */
    public static final String STATUS_TEXT = "status_text";
    /**
     * UUID of the Bluetooth serial port profile.
     */
    static final UUID BTP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * This flag is static. It is set when the device list is shown and cleared by resetFields or
     * clearDialogShown.
     */
    static boolean bDialogShown = false;
    /**
     * Disable Auto Switch-Off command.
     */
    private static byte[] BTPC_DISABLE_AUTO_SWITCHOFF = new byte[]{0x1B, 0x41};
    private static byte[] BTPC_BATTERY_STATUS = new byte[]{0x1B, 0x42};
    private static byte[] BTPC_PAPER_ERROR_CMD = new byte[]{0x1B, 0x43};
    ConnectThread connectThread;
    SharedPreferences preferences;
    /**
     * Current connection state.
     */
    int state;

    private AcceptThread acceptThread;
    BluetoothAdapter adapter = null;
    private ConnectedThread connectedThread;
    private String statusMessage;
    /**
     * Context passed to initService.
     */
    private Context mContext;
    Handler mHandler = null;
    String savedDeviceAddress = "";
    /**
     * Current internal status of the service.
     */
    private int printerStatus = BTP_NONE;
    private DeviceListDialog deviceListDialog = DeviceListDialog.INSTANCE;
    private TextPaint textPaint;

    /**
     * resetFields writes the 4-byte headers. lineBuffer holds that header plus 48 data bytes, and
     * 4 + 48 = 52.
     */
    byte[] initCommand = new byte[4];
    byte[] commandBuffer = new byte[4];
    int lineCount = 0;
    byte[] lineBuffer = new byte[52];
    boolean keepRunning = false;
    private boolean enableRequested = false;
    ArrayBlockingQueue pendingQueue = new ArrayBlockingQueue(1);

    BluetoothPrinter() {
        resetFields();
    }

    /**
     * Intialize class members to their natural states.
     */
    private void resetFields() {
        DebugLog.logTrace("initClassMembers");
        adapter = null;
        mHandler = null;
        acceptThread = null;
        connectThread = null;
        connectedThread = null;
        state = STATE_NONE;
        mContext = null;
        preferences = null;
        savedDeviceAddress = "";
        printerStatus = BTP_NONE;
        statusMessage = "";
        bDialogShown = false;
        keepRunning = false;
        // printImage only writes lineBuffer from index 4 on, so these headers last until the next
        // reset.
        initCommand[0] = '\033'; // ESC
        initCommand[1] = '1';
        initCommand[2] = 0x00;
        initCommand[3] = 0x00;
        lineBuffer[0] = '\033'; // ESC
        lineBuffer[1] = '1';
        lineBuffer[2] = '0';
        lineBuffer[3] = 0x00;
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    private synchronized void connect(BluetoothDevice device) {
        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING) {
            // A pending attempt is cancelled only while connecting. Otherwise connectThread is
            // simply replaced.
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(this, device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    final synchronized void connected(BluetoothSocket socket,
                                      BluetoothDevice device) {
        DebugLog.logTrace("bluetooth connection established to : "
                + device.getAddress());
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Cancel the accept thread because we only want to connect to one
        // device
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(this, socket);
        connectedThread.start();

        // Send the name of the connected device back to the UI Activity
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(DEVICE_NAME, device.getName());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        setState(STATE_CONNECTED);
    }

    /**
     * Sends a status text with the given message type to the handler.
     */
    static void sendStatusMessage(BluetoothPrinter printer, int what, String text) {
        if (printer.mHandler != null) {
            Message msg = printer.mHandler.obtainMessage(what);
            Bundle bundle = new Bundle();
            bundle.putString(STATUS_TEXT, text);
            msg.setData(bundle);
            printer.mHandler.sendMessage(msg);
        }
    }

    /**
     * Lets other classes in the package set the status through the private setter.
     */
    static void updateStatusMessage(BluetoothPrinter printer, String message) {
        printer.setStatusMessage(message);
    }

    /**
     * Stores the status message and sends it to the handler.
     */
    private void setStatusMessage(String message) {
        // The message is stored even without a handler, so getPrinterStatusMessage still returns
        // it.
        statusMessage = message;
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MESSAGE_STATUS);
            Bundle bundle = new Bundle();
            bundle.putString(STATUS_TEXT, message);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Checks bytes 4 to 51 (inclusive) for any non-zero byte.
     *
     * @param buffer
     *            The buffer to be checked.
     * @return {@code true}, if all bytes from 4 to 51 (inclusive) are 0;
     *         {@code false}, if any one of those bytes are non-zero.
     */
    private static boolean isBlankLine(byte[] buffer) {
        // Only the 48 data bytes are checked. The non-zero 4-byte header is skipped.
        for (int i = 4; i < 52; i++) {
            if (buffer[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the given device address as the preferred printer and connects to it.
     */
    static void selectPrinter(BluetoothPrinter printer, String deviceAddress) {
        DebugLog.logTrace();
        printer.savedDeviceAddress = deviceAddress;
        // apply() writes to disk asynchronously. The address is already in memory, so the connect
        // below does not depend on the write.
        SharedPreferences.Editor editor = printer.preferences.edit();
        editor.putString("mBtpDevice", printer.savedDeviceAddress);
        editor.apply();
        printer.connectToPrinter();
    }

    /**
     * Return if a particular bluetooth name is acceptable for generating a
     * filtered list from the paired devices.
     *
     * @param deviceName
     *            Device Name of a particular paired device.
     * @return {@code true}, if deviceName starts with "BTP" or "NDP"; {@code false},
     *         if deviceName is either NULL or starts with neither
     */
    static boolean isPrinterDeviceName(String deviceName) {
        // Prefix match using default-locale upper case. "btp-01" passes and a null name fails.
        return (deviceName != null)
                && (deviceName.toUpperCase(Locale.getDefault()).startsWith("BTP") || deviceName
                .toUpperCase(Locale.getDefault()).startsWith("NDP"));
    }

    /**
     * Reports the failed connection and stops all threads.
     */
    static void connectionFailed(BluetoothPrinter printer) {
        DebugLog.logTrace("Bluetooth connection failed");
        // The state goes to CONNECT_EXCEPTION first. stop() then reports NONE, so the handler
        // receives both.
        printer.setState(STATE_CONNECT_EXCEPTION);
        printer.stop();
    }

    /**
     * Always returns false after clearing the flag.
     */
    static boolean clearDialogShown() {
        bDialogShown = false;
        return false;
    }

    /**
     * Always returns null after clearing the field.
     */
    static ConnectThread clearConnectThread(BluetoothPrinter printer) {
        printer.connectThread = null;
        return null;
    }

    /**
     * Sets the current connection state in the InternalHandler and sends the
     * same information to the callee.
     *
     * @param newstate
     */
    final synchronized void setState(int newstate) {
        DebugLog.logTrace("conn state" + state + " -> " + newstate);
        state = newstate;
        // Give the new state to the Handler so the UI Activity can update
        if (mHandler != null) {
            // arg1 carries the new state and arg2 is always -1.
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, newstate, -1)
                    .sendToTarget();
        }
    }

    /**
     * Start the chat service. Specifically start AcceptThread to begin a
     * session in listening (server) mode. Called by the Activity onResume()
     */
    final synchronized void start() {
        DebugLog.logTrace();

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to listen on a BluetoothServerSocket
        if (acceptThread == null) {
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Stop all threads.
     */
    final synchronized void stop() {
        DebugLog.logTrace();

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        // onActivityResume checks for STATE_NONE before restarting.
        setState(STATE_NONE);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see ConnectedThread#write(byte[])
     */
    private void write(byte[] out) {
        DebugLog.logTrace("Write bytes : " + DebugLog.bytesToHex(out));
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != STATE_CONNECTED)
                return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * @return {@code true} if command was sent to the printer; {@code false},
     *         if printer is not connected.
     * @see com.renvevel.BluetoothPrinter#BATTERY_CHARGE_LEVEL
     */
    public final boolean GetBatteryStatus() {
        DebugLog.logTrace();
        if (getState() != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        } else {
            // true means the bytes were handed to write, not that the printer answered.
            write(BTPC_BATTERY_STATUS);
            setStatusMessage("Battery Status Command Sent");
            return true;
        }
    }

    /**
     * @return {@code true} if command was sent to the printer; {@code false},
     *         if printer is not connected.
     * @see com.renvevel.BluetoothPrinter#PRINTER_PAPER_IN
     */
    public final boolean GetPaperStatus() {
        DebugLog.logTrace();
        if (getState() != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        } else {
            write(BTPC_PAPER_ERROR_CMD);
            setStatusMessage("Paper Status Command Sent");
            return true;
        }
    }

    /**
     * Clear Saved Device.
     */
    public final void clearPreferredPrinter() {
        DebugLog.logTrace();
        savedDeviceAddress = "";
        // preferences is set only by initService, so calling this earlier throws
        // NullPointerException.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mBtpDevice", savedDeviceAddress);
        editor.apply();
        DebugLog.logTrace();
        stop();
    }

    /**
     * Should be called by the user when his application exits.
     */
    public final void closeService() {
        DebugLog.logTrace();
        // stop runs only once Bluetooth was reported on.
        if (printerStatus > BTP_NONE) {
            stop();
        }
        if (bDialogShown) {
            deviceListDialog.dismiss();
        }
        // This clears the handler, context and preferences, so initService must run again before
        // further use.
        resetFields();
    }

    /**
     * Connects to the saved printer if Bluetooth is on.
     *
     * @see com.renvevel.DeviceListDialog
     * @see com.renvevel.BluetoothPrinter#printerStatus
     */
    public final void connectToPrinter() {
        if (printerStatus == BTP_BT_ON) {
            // Does nothing while Bluetooth is off or no address is saved. getRemoteDevice throws
            // IllegalArgumentException for a malformed address.
            if (savedDeviceAddress.length() > 0) {
                DebugLog.logTrace("Saved Bluetooth Device : "
                        + savedDeviceAddress);
                connect(adapter.getRemoteDevice(savedDeviceAddress));
            } else {
                DebugLog.logTrace("No Saved Bluetooth Device");
            }
        }
    }

    /**
     *
     * @return boolean status.
     */
    public final boolean disableAutoSwitchOff() {
        DebugLog.logTrace();
        if (getState() != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        } else {
            write(BTPC_DISABLE_AUTO_SWITCHOFF);
            setStatusMessage("Disabled Autoswitch off");
            return true;
        }
    }

    public final void disconnectFromPrinter() {
        DebugLog.logTrace();
        stop();
    }

    public final String getPrinterFirmwareVersion() {
        DebugLog.logTrace();
        return "---";
    }

    /**
     *
     * @return the current status of the service.
     */
    public final int getPrinterStatus() {
        DebugLog.logTrace();
        return printerStatus;
    }

    /**
     *
     * @return the current (or last event) status message.
     */
    public final String getPrinterStatusMessage() {
        DebugLog.logTrace();
        return statusMessage;
    }

    public final synchronized int getState() {
        DebugLog.logTrace();
        return state;
    }

    /**
     * Checks if the local Bluetooth adapter exists and is enabled, with a dialog
     * prompt option.
     *
     * @return true, always.
     * @throws BluetoothNotSupportedException
     *             {@code BluetoothNotSupportedException} will be raised if
     *             {@code BluetoothAdapter} could not be retrieved.
     */
    public final boolean initService(Context ctx)
            throws BluetoothNotSupportedException {
        DebugLog.logTrace();
        // A repeated call only reports the current status. The context and handler setup are not
        // redone.
        if (printerStatus != BTP_NONE) {
            setStatusMessage("Bluetooth Printer is already initialized - "
                    + printerStatus);
        } else {
            if (ctx == null)
                throw new IllegalArgumentException("Context cannot be Null");
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new BluetoothNotSupportedException();
            }
            mContext = ctx;
            printerStatus = BTP_NONE;

            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            savedDeviceAddress = preferences.getString("mBtpDevice", "");

            state = STATE_NONE;
            deviceListDialog.init(mContext);
            setStatusMessage("Bluetooth Printer is initialized OK");
            // The context must be an Activity here, because the enable request starts from it. The
            // answer returns through onActivityResult with REQUEST_ENABLE_BT.
            if (!adapter.isEnabled()) {
                // Keeps the pause and resume caused by the enable prompt from stopping or
                // restarting the service.
                enableRequested = true;
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) mContext).startActivityForResult(enableBtIntent,
                        REQUEST_ENABLE_BT);
            } else {
                printerStatus = BTP_BT_ON;
            }
            // The default paint used by printUnicodeText(String) exists only after this branch has
            // run.
            textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16.0F);
        }
        return true;
    }

    /**
     * Checks if the local Bluetooth adapter exists and is enabled, with a dialog
     * prompt option.
     *
     * @param mHandler
     *            A {@code Handler} object for transmitting state changes and
     *            event statuses back to the user-interface.
     * @return true, always.
     *
     * @throws BluetoothNotSupportedException
     *             {@code BluetoothNotSupportedException} will be raised if
     *             {@code BluetoothAdapter} could not be retrieved.
     */
    public final boolean initService(Context ctx,
                                     Handler mHandler)
            throws BluetoothNotSupportedException {
        DebugLog.logTrace();
        if (mHandler == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }
        // Set before initService so the "initialized" status message already reaches this handler.
        this.mHandler = mHandler;
        return initService(ctx);
    }

    /**
     * Call back for onDestroy() activity event. Should always be called before
     * the callee dies.
     */
    public final void onActivityDestroy() {
        DebugLog.logTrace();
        closeService();
    }

    /**
     * Call back for onPause() activity event. Stops the connection unless the
     * service is kept running or enabling Bluetooth was requested.
     *
     * @see com.renvevel.BluetoothPrinter#onActivityResume()
     */
    public final void onActivityPause() {
        DebugLog.logTrace();
        // While keepRunning is set or an enable request is pending, the connection is left alone.
        if (keepRunning || enableRequested) {

        } else {
            DebugLog.logTrace();
            stop();
        }
    }

    /**
     * Call this from the callee's
     * {@code Activity#onActivityResult(int requestCode, int resultCode, Intent data)
     * onActivityResult(...)} method.
     *
     * @param requestCode
     *            as passed to the callee.
     * @param resultCode
     *            as passed to the callee.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        DebugLog.logTrace();
        switch (requestCode) {
            // Other request codes are ignored.
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up
                    printerStatus = BTP_BT_ON;
                    // With no saved printer, the user is asked to pick one.
                    if (savedDeviceAddress.length() > 0) {
                        connectToPrinter();
                    } else {
                        showDeviceList(activity);
                    }
                } else {
                    // User did not enable Bluetooth or an error occured
                    setStatusMessage("Bluetooth not enabled");
                }
                break;
        }
    }

    /**
     * Call back for onResume() activity event.
     */
    public final void onActivityResume() {
        DebugLog.logTrace();
        DebugLog.logTrace("mPrinterStatus : " + printerStatus + "; state : " + getState());

        if (keepRunning || enableRequested) {

        } else {
            if (printerStatus > BTP_NONE) {
                // Listening restarts only when Bluetooth is on and no thread is running.
                if (getState() == STATE_NONE) {
                    // Start the Bluetooth services
                    start();
                }
            }
        }
        // Cleared on the resume that follows the enable prompt. Connecting happens in
        // onActivityResult, not here.
        if (enableRequested)
            enableRequested = false;
    }

    /**
     * This method prints out a raster image read from an image file over bluetooth.
     *
     * @param imgPath path of the image file.
     */
    public final boolean printImage(String imgPath) {
        return printImage(NgxImageFactory.getImageBytes(imgPath));
    }

    /**
     * This method prints out a raster image supplied as byte data over bluetooth.
     *
     * @param binaryOrderedBmpData the byte-data.
     */
    public final boolean printImage(byte[] binaryOrderedBmpData) {
        // Each printed line takes 48 data bytes. For example, 100 bytes give 2 full lines and a
        // 4-byte tail.
        int noOfLines = binaryOrderedBmpData.length / 48;

        DebugLog.logTrace("data length " + noOfLines);

        for (int lineNo = 0; lineNo < noOfLines; lineNo++) {
            System.arraycopy(binaryOrderedBmpData, lineNo * 48, lineBuffer, 4, 48);
            try {
                // An 8 ms pause before each full line. An interrupt is only logged and printing
                // continues.
                Thread.sleep(8);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An all-zero line is sent as the 4-byte initCommand instead of the full 52 bytes.
            if (isBlankLine(lineBuffer)) {
                write(initCommand);
                DebugLog.logTrace("Print Image Blank Line");
            } else {
                write(lineBuffer);
                DebugLog.logTrace("Print Image Data Line");
            }
        }
        if (binaryOrderedBmpData.length % 48 == 0) {

        } else {
            // Last partial line, padded with zeros
            int remaining = binaryOrderedBmpData.length % 48;
            // The tail goes in at index 4 and the rest is zeroed, so data from the previous line
            // is not sent again. A 4-byte tail leaves 44 zeros.
            System.arraycopy(binaryOrderedBmpData, noOfLines * 48, lineBuffer,
                    4, remaining);
            Arrays.fill(lineBuffer, 4 + remaining, lineBuffer.length, (byte) 0);
            write(lineBuffer);
        }
        // Always returns true, even when write dropped the data while disconnected. Empty input
        // sends nothing.
        return true;
    }

    /**
     * Prints a text with normal alignment and the default text paint.
     *
     * @param text the Text to be printed
     */
    public final boolean printUnicodeText(String text) {
        return printUnicodeText(text, Layout.Alignment.ALIGN_NORMAL, textPaint);
    }

    /**
     * Prints a text by converting it into a bitmap
     *
     * @param text    the text
     * @param align   text alignment
     * @param textPaint the TextPaint configuration
     * @return {@code true} if the text was sent to the printer.
     */
    public final boolean printUnicodeText(String text, Layout.Alignment align, TextPaint textPaint) {
        DebugLog.logTrace();
        if (text == null || text.length() == 0) {
            setStatusMessage("No text to print");
            return false;
        } else if (getState() != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        } else {
            // The bitmap is recycled only after printImage has written every line.
            Bitmap bitmap = NgxImageFactory.textToBitmap(text, align, textPaint);
            printImage(NgxImageFactory.bitmapToBytes(bitmap));
            bitmap.recycle();
            return true;
        }
    }

    /**
     * @param hoursAfterWhichAutoSwitchOffOccurs
     *            Specifies some hours after which the printer should be switched
     *            off, if idle.
     * @param isSwitch
     *            {@code true} or {@code false}. When TRUE the BTP printer
     *            switches off after some hours according to the input parameter,
     *            otherwise continues to remain ON.
     * @return boolean status.
     */
    public final boolean setAutoSwitchOffTime(int hoursAfterWhichAutoSwitchOffOccurs, boolean isSwitch) {
        DebugLog.logTrace();
        if (getState() != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        } else {
            // Seven bytes: ESC '@', the hours as a 32-bit big-endian value, then the flag. For
            // example, 5 hours with switching on gives 1B 40 00 00 00 05 1B.
            byte[] command = new byte[] {0x1B,
                    0x40,
                    (byte) (hoursAfterWhichAutoSwitchOffOccurs >> 24),
                    (byte) (hoursAfterWhichAutoSwitchOffOccurs >> 16),
                    (byte) (hoursAfterWhichAutoSwitchOffOccurs >> 8),
                    (byte) hoursAfterWhichAutoSwitchOffOccurs,
                    (byte) (isSwitch ? 0x1B : 0x00)
            };
            DebugLog.logTrace(DebugLog.bytesToHex(command));
            write(command);
            setStatusMessage("Set Autoswitch off Time OK");
            return true;
        }
    }

    /**
     * Enable/Disable logging service.
     */
    public final void setDebugService(boolean enableLogging) {
        DebugLog.setDebugMode(enableLogging);
        if (enableLogging) {
            DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
        } else {
            DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");
        }
    }

    public final void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Sets Logo data.
     *
     * @param imageWidth  pixel-length along X-axis (8 to 255, multiple of 8).
     * @param imageHeight pixel-length along Y-axis (8 to 255, multiple of 8).
     * @param logoData    The logo data.
     * @return {@code true}, if the image dimensions were valid and the data was
     *         sent; {@code false}, otherwise.
     */
    public final boolean setLogo(int imageWidth, int imageHeight, byte[] logoData) {
        DebugLog.logTrace();
        byte[] logoBuffer;
        // Both sides must be multiples of 8 from 8 to 255, which in practice means 8 to 248.
        if (imageWidth > 0xff || imageWidth < 0x08 || imageWidth % 8 != 0) {
            return false;
        } else if (imageHeight > 0xff || imageHeight <= 0x00 || imageHeight % 8 != 0) {
            return false;
        } else if (getState() != STATE_CONNECTED) {
            setStatusMessage("Not connected to any bluetooth printer");
            return false;
        } else {
            // The height byte holds half the pixel height. For example, 64 becomes 32.
            imageHeight /= 2;
            logoBuffer = new byte[6];
            logoBuffer[0] = 0x1b;
            logoBuffer[1] = 0x2A;
            logoBuffer[2] = (byte) (imageWidth & 0xff);
            logoBuffer[3] = (byte) (imageHeight & 0xff);
            byte[] headerBuffer = new byte[4];
            headerBuffer[0] = logoBuffer[0];
            headerBuffer[1] = logoBuffer[1];
            headerBuffer[2] = logoBuffer[2];
            headerBuffer[3] = logoBuffer[3];
            byte[] targetBuffer = new byte[headerBuffer.length + logoData.length];
            System.arraycopy(headerBuffer, 0, targetBuffer, 0,
                    headerBuffer.length);
            System.arraycopy(logoData, 0, targetBuffer, headerBuffer.length,
                    logoData.length);

            try {
                // A 100 ms pause before writing. An interrupt is only logged.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            write(targetBuffer);
        }

        // Returns true whenever the checks passed and write was called.
        return true;
    }

    /**
     * This method prints out a logo loaded from an image file.
     *
     * @param logoPath
     *            as a string FULL filename of the image.
     * @param invertColors
     *            {@code true}, if the image colors need to be inverted. By
     *            default, any dark color will be considered black.
     * @param isFloydSteinburg
     *            {@code true} if dithering should be done using Floyd-Steinburg
     *            algorithm; {@code false}, otherwise, to the use the normal
     *            thresholding algorithm.
     * @param threshold
     *            Any number between 0 and 255. This determines a boundary colour
     *            value, above which the pixels would be considered white and
     *            below which they would be considered black.
     *
     * @return {@code true} if the image was loaded and printed;
     *         {@code false}, otherwise.
     */
    public final boolean setLogo(String logoPath, boolean invertColors, boolean isFloydSteinburg, int threshold) {
        // Load the supplied image as a bitmap
        Bitmap bmp = NgxImageFactory.LoadLogo(logoPath);
        // Only a failed load returns false here. After that, the result of printImage is returned.
        if (bmp == null) {
            return false;
        }
        byte[] binaryOrderedBmpData = NgxImageFactory.BinarizeImage(bmp, invertColors, isFloydSteinburg, threshold);
        byte[] revisedOrderedData = NgxImageFactory.reorderData(binaryOrderedBmpData);
        return printImage(revisedOrderedData);
    }

    /**
     * This method shows a dialog for the user to connect to some Bluetooth
     * pairings available. Any saved printer is cleared first.
     *
     * @see com.renvevel.DeviceListDialog
     * @see com.renvevel.BluetoothPrinter#printerStatus
     */
    public final void showDeviceList(Activity act) {
        DebugLog.logTrace();
        // Picking a new printer first forgets the saved one, and clearPreferredPrinter also stops
        // any connection.
        if (savedDeviceAddress.length() > 0) {
            clearPreferredPrinter();
        }
        bDialogShown = true;

        deviceListDialog.show(act);
    }

    /**
     * Removes the pairing of all paired printers whose names start with
     * "BTP" or "NDP".
     *
     * @return {@code true}, if at least one printer pairing was removed;
     *         {@code false}, if none was found or an error occurred.
     */
    public final boolean unPairBluetoothPrinters() {
        DebugLog.logTrace();
        // adapter is set only by initService, so calling this earlier throws outside the try.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        boolean isBTP = false;
        try {
            // removeBond is not part of the public SDK, so it is looked up by reflection.
            Method removeBond = BluetoothDevice.class.getMethod("removeBond");
            Iterator<BluetoothDevice> iterator = pairedDevices.iterator();

            while (iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                String deviceName = device.getName();
                DebugLog.logTrace("Device Name : " + deviceName);
                if (isPrinterDeviceName(deviceName)) {
                    // If an invoke throws, pairings already removed stay removed, the remaining
                    // devices are skipped and false is returned.
                    removeBond.invoke(device);
                    isBTP = true;
                    DebugLog.logTrace("Cleared Pairing");
                }
            }
            // remove savedDevice
            if (isBTP) {
                // Whenever any printer was unpaired, the connection is stopped and the saved
                // address cleared, whichever printer it named.
                disconnectFromPrinter();
                clearPreferredPrinter();
                return true;
            }
        } catch (Exception e) {
            DebugLog.logException("Error pairing", e);
            return false;
        }
        return false;
    }
}
