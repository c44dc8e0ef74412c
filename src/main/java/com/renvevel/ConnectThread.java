/*
 * Makes the outgoing connection to a chosen printer. The constructor creates an RFCOMM socket to
 * the device for the service UUID. run cancels discovery and blocks in connect. On success it
 * clears itself from the service under the service's lock and then calls connected. On failure it
 * closes its socket and reports connectionFailed.
 */
package com.renvevel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Opens an RFCOMM connection to the printer and hands the socket to the printer service.
 */
class ConnectThread extends Thread {
    private final BluetoothPrinter printer;
    private final BluetoothDevice device;
    private BluetoothSocket socket;

    ConnectThread(BluetoothPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
        try {
            socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.BTP_UUID);
        } catch (IOException e) {
            DebugLog.logException("Socket create failed", e);
        }
    }

    @Override
    public void run() {
        DebugLog.logTrace();
        // Discovery slows a connection down.
        printer.adapter.cancelDiscovery();
        try {
            socket.connect();
        } catch (IOException e) {
            DebugLog.logException("Unable to connect", e);
            // The socket is closed before the failure is reported, and the thread returns without
            // ever calling connected.
            cancel();
            BluetoothPrinter.connectionFailed(printer);
            return;
        }
        // Done, so the service must not cancel this thread's socket.
        synchronized (printer) {
            BluetoothPrinter.clearConnectThread(printer);
        }
        // Called after the lock is released; from here the service uses the socket and this thread
        // simply ends.
        printer.connected(socket, device);
    }

    /**
     * Closes the socket.
     */
    void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            DebugLog.logException("Socket close failed", e);
        }
    }
}
