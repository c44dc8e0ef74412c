/*
 * Exercises BluetoothPrinter's connection lifecycle through Robolectric's Bluetooth shadows. It
 * covers an outgoing connect to a saved printer, disconnect, and reporting of a refused connect.
 * It also covers accepting an incoming printer, allowing commands only while connected along with
 * the exact bytes they send, decoding reply frames into handler messages, a lost connection, and
 * unpairing only printer-named bonds. Assertions read the MESSAGE_STATE_CHANGE sequence and the
 * handler messages collected by PrinterTestBase.
 */
package com.renvevel;

import static com.renvevel.BluetoothPrinter.STATE_CONNECTED;
import static com.renvevel.BluetoothPrinter.STATE_CONNECTING;
import static com.renvevel.BluetoothPrinter.STATE_CONNECT_EXCEPTION;
import static com.renvevel.BluetoothPrinter.STATE_LISTEN;
import static com.renvevel.BluetoothPrinter.STATE_NONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ConnectionTest extends PrinterTestBase {

    @Test
    public void savedPrinterConnectsAndDisconnectsAndRefusalIsReported() throws Exception {
        // connectPrinter waits for STATE_CONNECTED, so the state list checked next is complete.
        BluetoothSocket socket = connectPrinter();
        assertEquals(asList(STATE_CONNECTING, STATE_CONNECTED), states());
        // The device name arrives in the bundle of a MESSAGE_DEVICE_NAME message, under
        // DEVICE_NAME.
        assertEquals("BTP-01", messages.stream()
                .filter(msg -> msg.what == BluetoothPrinter.MESSAGE_DEVICE_NAME)
                .findFirst().get().getData().getString(BluetoothPrinter.DEVICE_NAME));

        printer.disconnectFromPrinter();
        awaitState(STATE_NONE);

        // Cleared so that states() lists only the refused attempt.
        messages.clear();
        // Arming the connect exception on this socket makes the next socket.connect in
        // ConnectThread throw, which drives the refusal path.
        shadowOf(socket).setConnectException(new IOException("refused"));
        printer.connectToPrinter();
        awaitState(STATE_NONE);
        // A refusal goes through connecting, then STATE_CONNECT_EXCEPTION, then back to none.
        assertEquals(asList(STATE_CONNECTING, STATE_CONNECT_EXCEPTION, STATE_NONE), states());
    }

    @Test
    public void listensAndAcceptsAnIncomingPrinter() throws Exception {
        BluetoothDevice device = pair("BTP-01", PRINTER_ADDRESS);
        printer.initService(activity, handler);
        printer.onActivityResume();
        // The service has to be in STATE_LISTEN before a device connects; in STATE_NONE,
        // AcceptThread would close the socket instead.
        awaitState(STATE_LISTEN);

        // acceptThread is private to the service, so it is read reflectively; its serverSocket
        // field is package-visible.
        AcceptThread acceptThread = ReflectionHelpers.getField(printer, "acceptThread");
        // deviceConnected makes the blocked accept return a socket for this device.
        shadowOf(acceptThread.serverSocket).deviceConnected(device);
        awaitState(STATE_CONNECTED);
    }

    @Test
    public void commandsReachThePrinterOnlyWhileConnected() throws Exception {
        // Before connecting, every command returns false and sets the same status text.
        List<BooleanSupplier> commands = asList(printer::GetPaperStatus, printer::GetBatteryStatus,
                printer::disableAutoSwitchOff, () -> printer.setAutoSwitchOffTime(5, true));
        for (BooleanSupplier command : commands) {
            assertFalse(command.getAsBoolean());
            assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());
        }

        connectPrinter();
        for (BooleanSupplier command : commands) {
            assertTrue(command.getAsBoolean());
        }
        // All 13 bytes arrive in call order; only the stream as a whole is checked, not where each
        // command ends.
        assertArrayEquals(new byte[]{0x1B, 0x43, 0x1B, 0x42, 0x1B, 0x41,
                0x1B, 0x40, 0, 0, 0, 5, 0x1B}, sentBytes());
    }

    @Test
    public void printerRepliesReachTheHandlerAndALostConnectionIsReported() throws Exception {
        BluetoothSocket socket = connectPrinter();
        // This is the printer's side: bytes written to it are what ConnectedThread reads.
        OutputStream printerOut = shadowOf(socket).getInputStreamFeeder();
        // The fourth frame starts 1B 00 42, so its last byte 0x50 is the battery level, reported
        // as "80". The three frames before it give the paper and power events in that order.
        printerOut.write(new byte[]{0x1B, 0, 0x66, 0, 0x1B, 0, 0x67, 0, 0x1B, 0, 0x55, 0,
                0x1B, 0, 0x42, 0x50, 0x1B, 0, 0x11, 0});
        // run handles frames in order, so once the battery message from the fourth frame appears,
        // the first three have been handled too.
        await(() -> messages.stream().anyMatch(msg -> msg.what == BluetoothPrinter.BATTERY_CHARGE_LEVEL));
        List<Integer> events = new ArrayList<>();
        for (Message msg : messages) {
            // Keeps only codes at or above BATTERY_CHARGE_LEVEL, which leaves out the state and
            // name messages this test expects below it.
            if (msg.what >= BluetoothPrinter.BATTERY_CHARGE_LEVEL) {
                events.add(msg.what);
            }
        }
        assertEquals(asList(BluetoothPrinter.PRINTER_PAPER_OUT, BluetoothPrinter.PRINTER_PAPER_IN,
                BluetoothPrinter.PRINTER_SWITCHED_OFF, BluetoothPrinter.BATTERY_CHARGE_LEVEL), events);
        assertEquals("80", printer.getPrinterStatusMessage());

        // Closing the feeder ends the stream, so readFully throws while the thread is not
        // cancelled, and the service reports a lost connection.
        printerOut.close();
        awaitState(STATE_NONE);
        assertTrue(states().contains(STATE_CONNECT_EXCEPTION));
    }

    @Test
    public void unPairRemovesPrinterBondsOnly() throws Exception {
        BluetoothDevice btp = pair("BTP-1", PRINTER_ADDRESS);
        BluetoothDevice ndp = pair("ndp-2", "00:11:22:33:44:66");
        BluetoothDevice phone = pair("Phone", "00:11:22:33:44:77");
        savePrinter(PRINTER_ADDRESS);
        printer.initService(activity, handler);

        // Returns true here because printer-named bonds existed, and false below when only the
        // phone is paired.
        assertTrue(printer.unPairBluetoothPrinters());
        assertEquals(BluetoothDevice.BOND_NONE, btp.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, ndp.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
        // Unpairing also blanks the saved printer address instead of removing the key.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("mBtpDevice", null));

        // paired is the set given to the adapter shadow, so clearing it and re-pairing the phone
        // leaves no printer bond.
        paired.clear();
        pair("Phone", "00:11:22:33:44:77");
        assertFalse(printer.unPairBluetoothPrinters());
    }
}
