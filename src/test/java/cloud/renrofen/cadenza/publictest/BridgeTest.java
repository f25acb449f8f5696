package cloud.renrofen.cadenza.publictest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import cloud.renrofen.cadenza.publictest.stubs.PicoPeer;
import cloud.renrofen.cadenza.publictest.stubs.Start;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the start does, with the page listening to every plugin event. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    private static final List<String> EVENTS = List.of("deviceFound", "scanStateChanged", "connectionChanged", "midiMessage");
    protected Start host;

    @Before
    public void open() throws Exception {
        host = new Start();
        host.open();
        for (String event : EVENTS) host.run("addListener {\"eventName\":\"" + event + "\"}");
    }

    /** Connects the BLE keyboard at that address, with a Pico peer serving the log unless it is null. */
    protected PicoPeer connectBle(String address, byte[] log) throws Exception {
        grantBluetooth();
        PicoPeer peer = log == null ? null : new PicoPeer(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), log);
        run("advertise {\"address\":\"" + address + "\",\"name\":\"PicoMIDI\"}", "connect {\"id\":\"ble:" + address + "\"}");
        return peer;
    }

    protected void grantBluetooth() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) host.run(line);
    }

    private List<JSONObject> messages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : host.sent) {
            if (script.startsWith(prefix)) messages.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
        }
        return messages;
    }

    /** The data of each event of that name, in order, as JSON text. */
    protected List<String> events(String name) throws Exception {
        String callbackId = String.valueOf(EVENTS.indexOf(name) + 1);
        List<String> events = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (message.getString("callbackId").equals(callbackId)) events.add(message.get("data").toString());
        }
        return events;
    }

    /** The data of the last reply to that method as JSON text, or its error message when it was rejected. */
    protected String reply(String method) throws Exception {
        String reply = null;
        for (JSONObject message : messages()) {
            if (!message.getString("methodName").equals(method)) continue;
            reply = message.getBoolean("success") ? String.valueOf(message.opt("data")) : message.getJSONObject("error").getString("message");
        }
        return reply;
    }
}
