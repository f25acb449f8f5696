/*
 * Downloads the Pico diagnostic log over its own BLE GATT connection as a one-shot state machine.
 * After connecting and finding the service, it writes a capture command to the control
 * characteristic and reads a 304-byte status snapshot. Then, for each page, it writes a select
 * command, reads the events characteristic and appends the bytes. Last, it reads the status again
 * and reports success only if it matches the first snapshot. GATT callbacks are re-posted to the
 * handler, where the phase string picks the expected callback and done plus the current gatt drop
 * stale ones.
 */
package cloud.renrofen.cadenza.publictest;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

final class PicoDiagnosticsReader {
    /**
     * Receives either the snapshot and event bytes with a null error, or two nulls and a message;
     * finish makes sure it runs at most once.
     */
    interface Completion { void finish(byte[] status, byte[] events, String error); }
    private static final UUID SERVICE = UUID.fromString("9e5d0001-6a7b-4c8d-9e0f-123456789abc");
    private static final UUID CONTROL = UUID.fromString("9e5d0002-6a7b-4c8d-9e0f-123456789abc");
    private static final UUID STATUS = UUID.fromString("9e5d0003-6a7b-4c8d-9e0f-123456789abc");
    private static final UUID EVENTS = UUID.fromString("9e5d0004-6a7b-4c8d-9e0f-123456789abc");

    private final Handler handler; private final Completion completion;
    /**
     * Posted by start and removed in finish, so the 45 seconds bound the whole download, not each
     * step.
     */
    private final Runnable timeout = () -> fail("Pico log read timed out. Keep the Pico powered, then try again. Your MIDI connection has not been deliberately disconnected.");
    private BluetoothGatt gatt; private BluetoothGattCharacteristic control, statusChar, eventsChar;
    /**
     * phase names the step whose callback is awaited (connect, discover, capture, status, select,
     * page, verify); callbacks that don't fit it are ignored.
     */
    private String phase = "connect"; private boolean done; private byte[] snapshot; private int pageCount, pageSize, eventBytes, page;
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();

    PicoDiagnosticsReader(Handler handler, Completion completion) { this.handler = handler; this.completion = completion; }

    void start(Context context, BluetoothDevice device) {
        handler.postDelayed(timeout, 45_000L);
        try {
            // autoConnect false makes a direct connection attempt over the LE transport; results
            // arrive later through callback.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) fail("Android could not open the Pico diagnostic service.");
        } catch (RuntimeException caught) {
            fail("Android could not access Pico Bluetooth diagnostics. Check Nearby devices permission.");
        }
    }

    void cancel() { fail("Pico log read cancelled because the MIDI connection changed."); }
    private void fail(String error) { finish(null, null, error); }
    private void finish(byte[] status, byte[] data, String error) {
        // The done flag makes finish idempotent, so a timeout, cancel or queued callback after
        // completion has no effect.
        if (done) return;
        done = true; handler.removeCallbacks(timeout);
        // Closing and nulling gatt ends the link, and current() then rejects any callback still
        // queued for the old object.
        if (gatt != null) { try { gatt.close(); } catch (RuntimeException ignored) { } gatt = null; }
        completion.finish(status, data, error);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt source, int status, int newState) {
            handler.post(() -> {
                if (!current(source)) return;
                // Any non-success status or disconnect fails the read, even in the middle of
                // paging.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("The Pico diagnostic link closed (Bluetooth status " + status + "). Keep its power on and retry.");
                } else if (newState == BluetoothProfile.STATE_CONNECTED && phase.equals("connect")) {
                    // Discovery starts only from the connect phase, so a repeated connected event
                    // does not restart it; false means Android did not queue the request.
                    phase = "discover"; try { if (!source.discoverServices()) fail("Could not discover Pico services."); }
                    catch (RuntimeException caught) { fail("Could not discover Pico services. Check Bluetooth permission."); }
                }
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt source, int status) {
            handler.post(() -> {
                if (!current(source) || !phase.equals("discover")) return;
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("Pico service discovery failed (" + status + ")."); return; }
                BluetoothGattService service = source.getService(SERVICE);
                if (service == null) { fail("This keyboard does not expose Pico diagnostics. Check that firmware 1.1.0 or newer is installed; Android may need to rediscover services after flashing."); return; }
                control = service.getCharacteristic(CONTROL); statusChar = service.getCharacteristic(STATUS); eventsChar = service.getCharacteristic(EVENTS);
                if (control == null || statusChar == null || eventsChar == null) { fail("The Pico diagnostic service is incomplete."); return; }
                // Command 1 asks the Pico to capture; its write acknowledgement triggers the
                // status read.
                write(new byte[]{1}, "capture");
            });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (!current(source) || !characteristic.getUuid().equals(CONTROL)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("Pico rejected a diagnostic request (" + status + ")."); return; }
                // A capture write leads to the status read and a page-select write leads to the
                // events read; write callbacks in any other phase are ignored.
                if (phase.equals("capture")) read(statusChar, "status"); else if (phase.equals("select")) read(eventsChar, "page");
            });
        }

        @Override public void onCharacteristicRead(BluetoothGatt source, BluetoothGattCharacteristic characteristic, int status) {
            // The value is cloned before posting because the characteristic object is shared and
            // the handler runs the read later.
            byte[] value = characteristic.getValue(); handleRead(source, characteristic.getUuid(), value == null ? null : value.clone(), status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt source, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handleRead(source, characteristic.getUuid(), value == null ? null : value.clone(), status);
        }
        private void handleRead(BluetoothGatt source, UUID characteristic, byte[] value, int status) {
            handler.post(() -> {
                // In the page phase only EVENTS reads count; in the status and verify phases only
                // STATUS reads do.
                if (!current(source) || !characteristic.equals(phase.equals("page") ? EVENTS : STATUS)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) { fail("Pico log read failed (" + status + ")."); return; }
                received(value);
            });
        }
    };

    /**
     * Rejects callbacks after finish and those from any other BluetoothGatt instance.
     */
    private boolean current(BluetoothGatt source) { return !done && source == gatt; }
    // Little-endian unsigned 16-bit value at offset n.
    private static int u16(byte[] b, int n) { return (b[n] & 255) | ((b[n + 1] & 255) << 8); }
    private void write(byte[] bytes, String next) {
        phase = next;
        // WRITE_TYPE_DEFAULT asks for an acknowledged write, so onCharacteristicWrite reports
        // whether the Pico accepted it; false means Android did not start the write.
        try { control.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); control.setValue(bytes); if (!gatt.writeCharacteristic(control)) fail("Android could not start a Pico log request. Try again after practice."); }
        catch (RuntimeException caught) { fail("Pico log request failed. Check the Bluetooth connection."); }
    }
    private void read(BluetoothGattCharacteristic characteristic, String next) {
        phase = next; try { if (!gatt.readCharacteristic(characteristic)) fail("Android could not start reading the Pico log."); }
        catch (RuntimeException caught) { fail("Pico log read failed. Keep the Pico powered and retry."); }
    }
    /**
     * Command 2 is followed by the page index as a little-endian 16-bit value; for example page
     * 300 sends {2, 44, 1}.
     */
    private void selectPage() { write(new byte[]{2, (byte) page, (byte) (page >> 8)}, "select"); }

    private void received(byte[] value) {
        if (value == null) { fail("Pico returned an empty diagnostic value."); return; }
        if (phase.equals("status")) {
            // Header check: magic, format version, snapshot length, event size, event count limit and page size.
            if (value.length != 304 || !"PMDG".equals(new String(value, 0, 4)) || u16(value, 4) != 1 || u16(value, 6) != 304 || u16(value, 30) != 24 || u16(value, 28) > 128 || u16(value, 32) != 384) {
                fail("Unsupported or incomplete Pico diagnostic format. Use firmware 1.1.0 or newer and retry."); return;
            }
            // eventBytes is the event count times 24; for example 20 events give 480 bytes.
            snapshot = value.clone(); pageCount = u16(value, 34); pageSize = u16(value, 32); eventBytes = u16(value, 28) * 24;
            // pageCount must equal the ceiling of eventBytes / pageSize; for 480 bytes, (480 +
            // 383) / 384 = 2 pages.
            if (pageCount != (eventBytes + pageSize - 1) / pageSize) { fail("Pico returned inconsistent log page counts."); return; }
            // With no events no page is selected, and the status is read again at once for
            // verification.
            if (pageCount == 0) read(statusChar, "verify"); else selectPage();
        } else if (phase.equals("page")) {
            // Only the last page may be short; for 480 bytes, page 1 expects min(384, 480 - 384) =
            // 96 bytes.
            int expected = Math.min(pageSize, eventBytes - page * pageSize);
            if (value.length != expected) { fail("Pico log page was truncated. No incomplete log was saved; please retry."); return; }
            events.write(value, 0, value.length);
            // page advances only after a page of the right length is stored; after the last one
            // the status is re-read.
            if (++page < pageCount) selectPage(); else read(statusChar, "verify");
        } else if (phase.equals("verify")) {
            // A changed snapshot means the log moved during paging, so the pages may not belong
            // together and nothing is returned.
            if (!Arrays.equals(value, snapshot)) { fail("Pico snapshot changed during download. Please read the log again."); return; }
            finish(snapshot, events.toByteArray(), null);
        }
    }
}
