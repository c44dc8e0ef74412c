/*
 * A checked exception with one fixed message, so callers must catch or declare it.
 */
package com.renvevel;

/**
 * Thrown by initService when the device has no Bluetooth adapter.
 */
public class BluetoothNotSupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    public BluetoothNotSupportedException() {
        super("Bluetooth is not supported on this device");
    }
}
