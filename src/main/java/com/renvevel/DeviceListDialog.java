/*
 * Holds one shared dialog for picking a paired printer. init creates the list adapter and must run
 * before show. show refills the list from the bonded devices whose names pass isPrinterDeviceName
 * and opens an AlertDialog; dismiss closes it. Picking an entry clears the service's dialog flag
 * and passes the entry's trailing address to selectPrinter, while cancelling only clears the flag.
 */
package com.renvevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The dialog that lists the paired printers, so the user can pick the one to connect to.
 */
public enum DeviceListDialog {
    INSTANCE;

    /**
     * Length of a Bluetooth address, which ends each entry.
     */
    private static final int ADDRESS_LENGTH = 17;
    private ArrayAdapter<String> pairedPrinters;
    private AlertDialog dialog;

    /**
     * Prepares the list of paired printers for the given context.
     */
    void init(Context context) {
        DebugLog.logTrace();
        pairedPrinters = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
    }

    /**
     * Shows the paired devices whose names mark them as printers, each with its name and address.
     */
    void show(Activity activity) {
        DebugLog.logTrace();
        // Cleared first so that repeated shows don't pile up duplicate entries.
        pairedPrinters.clear();
        for (BluetoothDevice device : BluetoothPrinter.INSTANCE.adapter.getBondedDevices()) {
            if (BluetoothPrinter.isPrinterDeviceName(device.getName())) {
                // Each entry is the name, a newline, then the address. The click handler relies on
                // the address being the last 17 characters, e.g. "BTP-01\n00:11:22:33:44:55"
                // yields 00:11:22:33:44:55.
                pairedPrinters.add(device.getName() + "\n" + device.getAddress());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Select a printer")
                .setOnCancelListener(d -> BluetoothPrinter.clearDialogShown());
        // With no printers the dialog shows a message and has no items, so only cancelling closes
        // it.
        if (pairedPrinters.isEmpty()) {
            builder.setMessage("No paired printer found");
        } else {
            builder.setAdapter(pairedPrinters, (d, which) -> {
                String entry = pairedPrinters.getItem(which);
                BluetoothPrinter.clearDialogShown();
                BluetoothPrinter.selectPrinter(BluetoothPrinter.INSTANCE,
                        entry.substring(entry.length() - ADDRESS_LENGTH));
            });
        }
        // The shown dialog is kept so that dismiss can close it later.
        dialog = builder.show();
    }

    /**
     * Closes the dialog if it is showing.
     */
    void dismiss() {
        DebugLog.logTrace();
        // Does nothing before the first show, or once the dialog is already gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
