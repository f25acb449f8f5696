/*
 * Stands in for Android's MIDI system service in Robolectric tests. Registering it in the
 * constructor makes the platform's MidiManager talk to it. It keeps the plugged keyboards, the BLE
 * keyboards advertised by address, and the listeners told of each plug and pull.
 */
package cloud.renrofen.cadenza.publictest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's MIDI system service, with its Bluetooth MIDI part: it serves the
 * keyboards plugged in, tells registered listeners of each plug and pull, opens keyboards, and
 * lets a BLE MIDI keyboard advertise through Robolectric's Bluetooth shadows.
 */
public class MidiService extends IMidiManager.Default {
    private static final UUID BLE_MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    private final List<Keyboard> plugged = new ArrayList<>();
    private final Map<String, Keyboard> advertised = new HashMap<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private int nextId = 1;

    /** Publishes this service as the phone's MIDI service; Android's own MidiManager then uses it. */
    public MidiService() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, this);
    }

    public Keyboard plug(String name, int outputs, int type) throws RemoteException {
        Keyboard keyboard = new Keyboard(nextId++, type, name, outputs);
        plugged.add(keyboard);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) listener.onDeviceAdded(keyboard.info);
        return keyboard;
    }

    public void pull(Keyboard keyboard) throws RemoteException {
        plugged.remove(keyboard);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) listener.onDeviceRemoved(keyboard.info);
    }

    /** A plugged or advertised keyboard by its name. */
    public Keyboard keyboard(String name) {
        return all().stream().filter(keyboard -> keyboard.name().equals(name)).findFirst().orElseThrow();
    }

    /** A BLE MIDI keyboard at this address advertises the BLE-MIDI service under its name. */
    public Keyboard advertise(String address, String name, int outputs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Keyboard keyboard = new Keyboard(nextId++, MidiDeviceInfo.TYPE_BLUETOOTH, name, outputs);
        advertised.put(address, keyboard);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // Advertising data: flags, the complete list of 128-bit service UUIDs, the complete local name.
        ByteBuffer data = ByteBuffer.allocate(23 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[] { 2, 0x01, 0x06, 17, 0x07 });
        data.putLong(BLE_MIDI_SERVICE.getLeastSignificantBits()).putLong(BLE_MIDI_SERVICE.getMostSignificantBits());
        data.put((byte) (text.length + 1)).put((byte) 0x09).put(text);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.array()), -60, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return keyboard;
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return keyboard;
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        return plugged.stream().map(keyboard -> keyboard.info).toArray(MidiDeviceInfo[]::new);
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        Keyboard keyboard = plugged.stream().filter(each -> each.info.getId() == info.getId()).findFirst().orElse(null);
        // An unknown device gets a null device through the callback in this stub, whereas
        // Android's MIDI service throws IllegalArgumentException.
        if (keyboard == null) callback.onDeviceOpened(null, null);
        else keyboard.open(callback);
    }

    @Override
    public void openBluetoothDevice(IBinder clientToken, BluetoothDevice device, IMidiDeviceOpenCallback callback) throws RemoteException {
        Keyboard keyboard = advertised.get(device.getAddress());
        if (keyboard == null) callback.onDeviceOpened(null, null);
        else keyboard.open(callback);
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        for (Keyboard keyboard : all()) if (keyboard.token == deviceToken) keyboard.openDevices--;
    }

    private List<Keyboard> all() {
        List<Keyboard> all = new ArrayList<>(plugged);
        all.addAll(advertised.values());
        return all;
    }
}
