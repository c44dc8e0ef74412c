/*
 * Accepts incoming RFCOMM connections from a printer, on behalf of the printer service. The
 * constructor opens a server socket under the service's name and UUID. run blocks in accept and
 * hands each incoming socket to printer.connected, but only while the service is listening or
 * connecting; in any other state it closes the socket. The loop ends once the printer reports
 * connected, or when accept throws, which cancel causes by closing the server socket from another
 * thread.
 */
package com.renvevel;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Listens for a printer that connects to this device, until the service is connected.
 */
class AcceptThread extends Thread {
    private final BluetoothPrinter printer;
    /**
     * Left null when listening fails in the constructor. It is package-visible so ConnectionTest
     * can drive it through a Robolectric shadow.
     */
    BluetoothServerSocket serverSocket;

    AcceptThread(BluetoothPrinter printer) {
        this.printer = printer;
        try {
            serverSocket = printer.adapter.listenUsingRfcommWithServiceRecord(
                    BluetoothPrinter.NAME, BluetoothPrinter.BTP_UUID);
        } catch (IOException e) {
            DebugLog.logException("Listen failed", e);
        }
    }

    @Override
    public void run() {
        DebugLog.logTrace();
        // The state is checked only between accepts, so a connection made elsewhere while accept
        // blocks ends the loop only after accept returns or throws.
        while (printer.getState() != BluetoothPrinter.STATE_CONNECTED) {
            BluetoothSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                DebugLog.logException("Accept failed", e);
                // A failed accept ends the thread for good; nothing here starts listening again.
                break;
            }
            // The state is read and acted on while holding the printer's lock, so it cannot change
            // between the switch and the connected call.
            synchronized (printer) {
                switch (printer.state) {
                    case BluetoothPrinter.STATE_LISTEN:
                    case BluetoothPrinter.STATE_CONNECTING:
                        printer.connected(socket, socket.getRemoteDevice());
                        break;
                    case BluetoothPrinter.STATE_NONE:
                    case BluetoothPrinter.STATE_CONNECTED:
                        // Not ready, or already connected: drop the new socket.
                        try {
                            socket.close();
                        } catch (IOException e) {
                            DebugLog.logException("Socket close failed", e);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Closes the server socket.
     */
    void cancel() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            DebugLog.logException("Server socket close failed", e);
        }
    }
}
