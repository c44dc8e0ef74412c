/*
 * Checks the printer-picking dialog end to end. Only printer-named bonds are listed, each as name
 * and address, and a click saves the chosen address and connects. An empty list shows a message,
 * and closeService dismisses the dialog. After Bluetooth is enabled through onActivityResult,
 * resume either opens the list or connects straight to a saved printer.
 */
package com.renvevel;

import static com.renvevel.BluetoothPrinter.STATE_CONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceListTest extends PrinterTestBase {
    static final String NDP_ADDRESS = "00:11:22:33:44:66";

    @Test
    public void listsPairedPrintersAndConnectsToThePickedOne() throws Exception {
        pair("BTP-01", PRINTER_ADDRESS);
        // Prepares the socket that the connection to this device will use, so that picking it can
        // reach STATE_CONNECTED.
        printerSocket(pair("NDP 2", NDP_ADDRESS));
        pair("Headset", "00:11:22:33:44:77");
        printer.initService(activity, handler);

        printer.showDeviceList(activity);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> items = Arrays.asList(dialog.getItems());
        // Compared as sets because the order of bonded devices is not fixed; "Headset" fails
        // isPrinterDeviceName and is left out.
        assertEquals(Set.of("BTP-01\n" + PRINTER_ADDRESS, "NDP 2\n" + NDP_ADDRESS), new HashSet<>(items));

        // The index is looked up from the items, so the click picks NDP 2 whatever the list order.
        dialog.clickOnItem(items.indexOf("NDP 2\n" + NDP_ADDRESS));
        assertEquals(NDP_ADDRESS, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("mBtpDevice", null));
        awaitState(STATE_CONNECTED);
        // An item click in an AlertDialog list dismisses the dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void saysWhenNoPrinterIsPairedAndCloses() throws Exception {
        pair("Headset", "00:11:22:33:44:77");
        printer.initService(activity, handler);
        printer.showDeviceList(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No paired printer found", shadowOf(dialog).getMessage());

        // Cancelling runs the cancel listener, which clears the service's dialog flag so the list
        // can be shown again.
        dialog.cancel();
        printer.showDeviceList(activity);
        // closeService has to dismiss the second dialog.
        printer.closeService();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void enablingBluetoothShowsTheListOrConnectsToTheSavedPrinter() throws Exception {
        pair("BTP-01", PRINTER_ADDRESS);
        // Bluetooth is off at initService and on before the result arrives, as if the user
        // accepted the enable request.
        shadowOf(adapter).setEnabled(false);
        printer.initService(activity, handler);
        shadowOf(adapter).setEnabled(true);
        printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
        printer.onActivityResume();
        // With no saved printer, resume opens the list holding the one paired printer.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        printer.closeService();
        // Reset so that getLatestAlertDialog returning null later proves that no dialog opened.
        ShadowAlertDialog.reset();

        printerSocket(adapter.getRemoteDevice(PRINTER_ADDRESS));
        savePrinter(PRINTER_ADDRESS);
        shadowOf(adapter).setEnabled(false);
        printer.initService(activity, handler);
        printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
        printer.onActivityResume();
        awaitState(STATE_CONNECTED);
        // With a saved printer, resume connects directly and opens no list.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
