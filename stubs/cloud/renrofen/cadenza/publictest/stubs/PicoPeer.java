package cloud.renrofen.cadenza.publictest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a PicoMIDI keyboard's diagnostic GATT service at one Bluetooth address. Opcode 1 on
 * CONTROL captures a snapshot of its event log; STATUS reads the 304-byte status of its log;
 * opcode 2 with a page index selects a 384-byte page of the snapshot, which EVENTS reads.
 */
public class PicoPeer {
    private static final UUID SERVICE = UUID.fromString("9e5d0001-6a7b-4c8d-9e0f-123456789abc");
    private static final int EVENT_SIZE = 24;
    private static final int PAGE_SIZE = 384;

    private final String address;
    private final BluetoothGattCharacteristic control = characteristic("9e5d0002", BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic status = characteristic("9e5d0003", BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic events = characteristic("9e5d0004", BluetoothGattCharacteristic.PROPERTY_READ);
    private byte[] log;
    private byte[] snapshot = new byte[0];
    private BluetoothGatt gatt;
    private int reads;
    /** Told the number of each read before it is answered: it may change the log or drop the link. */
    public IntConsumer onRead = read -> { };
    /** Applied to every status and page value that the peer serves. */
    public UnaryOperator<byte[]> tamper = value -> value;

    public PicoPeer(BluetoothDevice device, byte[] log) {
        address = device.getAddress();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(control);
        service.addCharacteristic(status);
        service.addCharacteristic(events);
        log(log);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> connect(newGatt, service));
    }

    /** Replaces the event log (24-byte events); the status follows it at once. */
    public void log(byte[] newLog) {
        log = newLog.clone();
        int count = log.length / EVENT_SIZE;
        ByteBuffer value = ByteBuffer.allocate(304).order(ByteOrder.LITTLE_ENDIAN);
        value.put("PMDG".getBytes(StandardCharsets.US_ASCII));
        value.putShort(4, (short) 1).putShort(6, (short) 304).putShort(28, (short) count).putShort(30, (short) EVENT_SIZE);
        value.putShort(32, (short) PAGE_SIZE).putShort(34, (short) ((count * EVENT_SIZE + PAGE_SIZE - 1) / PAGE_SIZE));
        status.setValue(tamper.apply(value.array()));
    }

    /** Drops the link, as a keyboard that is switched off. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void connect(BluetoothGatt newGatt, BluetoothGattService service) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt source, int result, int state) {
                app.onConnectionStateChange(source, result, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt source, int result) {
                app.onServicesDiscovered(source, result);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic written, int result) {
                byte[] request = written.getValue();
                if (request[0] == 1) {
                    snapshot = log.clone();
                    // The status is served again, so that a tamper set since the log was given applies.
                    log(log);
                } else if (request[0] == 2) {
                    int from = ((request[1] & 255) | (request[2] & 255) << 8) * PAGE_SIZE;
                    // A page past the end of the snapshot is refused.
                    if (from >= snapshot.length) result = BluetoothGatt.GATT_INVALID_OFFSET;
                    else events.setValue(tamper.apply(Arrays.copyOfRange(snapshot, from, Math.min(snapshot.length, from + PAGE_SIZE))));
                }
                app.onCharacteristicWrite(source, written, result);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt source, BluetoothGattCharacteristic read, byte[] value, int result) {
                onRead.accept(++reads);
                app.onCharacteristicRead(source, read, value, result);
            }
        });
        shadow.notifyConnection(address);
    }

    private static BluetoothGattCharacteristic characteristic(String prefix, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(prefix + "-6a7b-4c8d-9e0f-123456789abc"), properties, 0);
    }
}
