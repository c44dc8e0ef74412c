/*
 * Checks through Robolectric shadows how the inherited printer sets up its Bluetooth service:
 * argument and hardware checks in initService, the prompt to turn Bluetooth on and the outcome
 * when the user declines, and debug logging that follows a runtime switch. Each test uses the
 * printer, activity, handler and adapter fields from PrinterTestBase.
 */
package com.renvevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

public class ServiceTest extends PrinterTestBase {

    @Test
    public void initServiceRejectsMissingBluetoothContextAndHandler() {
        assertThrows(IllegalArgumentException.class, () -> printer.initService(null, handler));
        assertThrows(IllegalArgumentException.class, () -> printer.initService(activity, null));
        // Only the last call passes a valid activity and handler, so its exception can come only
        // from the unsupported adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothNotSupportedException.class, () -> printer.initService(activity, handler));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        shadowOf(adapter).setEnabled(false);
        printer.initService(activity, handler);
        // A disabled adapter makes initService start the system enable prompt for a result, under
        // request code 2.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);

        // Replays a declined prompt in lifecycle order: pause, then a cancelled result under the
        // same code 2, then resume.
        printer.onActivityPause();
        printer.onActivityResult(2, Activity.RESULT_CANCELED, null, activity);
        printer.onActivityResume();
        assertEquals("Bluetooth not enabled", printer.getPrinterStatusMessage());
    }

    @Test
    public void debugServiceLogsMethodNamesOnlyWhileOn() {
        printer.setDebugService(true);
        printer.getPrinterStatus();
        assertTrue(ShadowLog.getLogsForTag("BluetoothPrinter").stream()
                .anyMatch(log -> log.msg.equals("getPrinterStatus")));

        printer.setDebugService(false);
        // Clearing first keeps the earlier log line from making the empty check fail.
        ShadowLog.clear();
        printer.getPrinterStatus();
        assertTrue(ShadowLog.getLogsForTag("BluetoothPrinter").isEmpty());
    }
}
