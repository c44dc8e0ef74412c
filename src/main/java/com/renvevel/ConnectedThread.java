/*
 * Runs an open printer connection. run reads the printer's replies in fixed 4-byte frames, turns
 * each one into hex text and maps the known ones to status events for the service. Meanwhile write
 * sends command bytes on the same socket from the caller's thread. cancel sets a volatile flag
 * before closing the socket, so the IOException that the close causes in readFully is treated as a
 * deliberate stop, not a lost connection.
 */
package com.renvevel;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Runs a made connection: writes to the printer and passes its replies to the service.
 */
class ConnectedThread extends Thread {
    private final BluetoothPrinter printer;
    private final BluetoothSocket socket;
    /**
     * Set by cancel on another thread and read by run, hence volatile.
     */
    private volatile boolean cancelled = false;

    ConnectedThread(BluetoothPrinter printer, BluetoothSocket socket) {
        this.printer = printer;
        this.socket = socket;
    }

    @Override
    public void run() {
        DebugLog.logTrace();
        // Each reply of the printer is 4 bytes.
        byte[] frame = new byte[4];
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // readFully blocks until all 4 bytes arrive, so a reply split across reads is
                // joined. A stream that ends mid-frame throws EOFException, an IOException, which
                // ends the loop.
                in.readFully(frame);
                // A frame that arrives after cancel is dropped without being reported.
                if (cancelled) {
                    return;
                }
                // Replies are compared as hex text with a trailing space, e.g. bytes 1B 00 42 50
                // give "1B 00 42 50 ", so the ACK constants have to match that exact format.
                String reply = DebugLog.bytesToHex(frame);
                // The first matching branch wins. Any frame starting 1B 00 42 is a battery reply;
                // its last byte, masked to 0..255, is sent as decimal text, so 1B 00 42 50 reports
                // "80".
                if (reply.equals(BluetoothPrinter.PAPER_OUT_ACK)) {
                    report(BluetoothPrinter.PRINTER_PAPER_OUT, "Printer Paper-Out");
                } else if (reply.equals(BluetoothPrinter.PAPER_IN_ACK)) {
                    report(BluetoothPrinter.PRINTER_PAPER_IN, "Printer Paper-In");
                } else if (reply.equals(BluetoothPrinter.POWER_OFF_ACK)) {
                    report(BluetoothPrinter.PRINTER_SWITCHED_OFF, "Printer Switched-Off");
                } else if (reply.startsWith("1B 00 42 ")) {
                    // The last byte is the battery charge level.
                    report(BluetoothPrinter.BATTERY_CHARGE_LEVEL, String.valueOf(frame[3] & 0xFF));
                } else {
                    DebugLog.logTrace("Unknown reply : " + reply);
                }
            }
        } catch (IOException e) {
            // Only an unexpected failure is reported; after cancel, the exception caused by the
            // close passes silently.
            if (!cancelled) {
                DebugLog.logException("Connection lost", e);
                BluetoothPrinter.connectionFailed(printer);
            }
        }
    }

    /**
     * Each event reaches the service twice: as a status message with the given code, and as its
     * new status text, which is why ConnectionTest reads "80" from getPrinterStatusMessage after a
     * battery reply.
     */
    private void report(int what, String text) {
        BluetoothPrinter.sendStatusMessage(printer, what, text);
        BluetoothPrinter.updateStatusMessage(printer, text);
    }

    /**
     * Sends the bytes to the printer.
     */
    void write(byte[] buffer) {
        // Runs on the caller's thread, not this one; a failed write is only logged, so the caller
        // sees no error.
        try {
            socket.getOutputStream().write(buffer);
        } catch (IOException e) {
            DebugLog.logException("Write failed", e);
        }
    }

    /**
     * Closes the socket; the thread then reports nothing more.
     */
    void cancel() {
        // The flag is set before the close so that run sees it when readFully fails.
        cancelled = true;
        try {
            socket.close();
        } catch (IOException e) {
            DebugLog.logException("Socket close failed", e);
        }
    }
}
