/*
 * Shared fixture for the printer tests. Before each test it builds an Activity and enables the
 * default adapter with a bonded set that tests fill through pair; after each test it closes the
 * singleton service. Tests may save a preferred printer under mBtpDevice and pipe a device's
 * socket output so sent bytes can be read back. They then poll the main looper until a handler
 * message shows the expected state, and handler messages are collected into a copy-on-write list.
 */
package com.renvevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * An Activity and its Handler driving BluetoothPrinter.INSTANCE, with Robolectric's Bluetooth
 * shadows as the radio and the printer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
    static final String PRINTER_ADDRESS = "00:11:22:33:44:55";
    final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    final List<Message> messages = new CopyOnWriteArrayList<>();
    /**
     * Message.obtain(msg) stores a copy, because the Looper recycles the dispatched message once
     * the callback returns.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
    /**
     * The set given to the adapter shadow; pair adds to it and hands it over again.
     */
    final Set<BluetoothDevice> paired = new HashSet<>();
    Activity activity;
    BluetoothAdapter adapter;
    /** The printer's end: what the service writes arrives here. */
    PipedInputStream sent;

    @Before
    public void setUpBluetooth() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(paired);
    }

    @After
    public void closeService() {
        printer.closeService();
    }

    BluetoothDevice pair(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        paired.add(device);
        // Handed over again after each add so that the adapter's bonded devices include the new
        // one.
        shadowOf(adapter).setBondedDevices(paired);
        return device;
    }

    void savePrinter(String address) {
        // commit writes synchronously, so the service sees the address right away.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("mBtpDevice", address).commit();
    }

    /** The socket the service gets for the device, its output led into {@link #sent}. */
    BluetoothSocket printerSocket(BluetoothDevice device) throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.BTP_UUID);
        // A 1 MiB pipe buffer keeps large rasters from blocking the writer while the test isn't
        // reading.
        sent = new PipedInputStream(1 << 20);
        // The tests rely on the service getting this same socket from the device, so its writes
        // land in sent.
        shadowOf(socket).setOutputStream(new PipedOutputStream(sent));
        return socket;
    }

    /** Connects the service to a saved, paired printer. */
    BluetoothSocket connectPrinter() throws Exception {
        BluetoothSocket socket = printerSocket(pair("BTP-01", PRINTER_ADDRESS));
        savePrinter(PRINTER_ADDRESS);
        printer.initService(activity, handler);
        printer.connectToPrinter();
        awaitState(BluetoothPrinter.STATE_CONNECTED);
        return socket;
    }

    byte[] sentBytes() throws Exception {
        // Reads only what is already buffered, without blocking, so everything sent must have been
        // written before the call.
        return sent.readNBytes(sent.available());
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about 5 s in all, idling the main looper each time
        // so that posted handler messages are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Message msg : messages) {
            if (msg.what == BluetoothPrinter.MESSAGE_STATE_CHANGE) {
                states.add(msg.arg1);
            }
        }
        return states;
    }

    void awaitState(int state) throws InterruptedException {
        // Only the latest state counts, so having passed through the state earlier does not
        // satisfy it.
        await(() -> !states().isEmpty() && states().get(states().size() - 1) == state);
    }
}
