/*
 * Drives each job of the app through the plugin bridge, the way the page calls it, and checks the
 * replies and events the bridge sends back. Each test starts from the app opened in
 * BridgeTest.open, feeds the Start host command lines such as plug, connect, picker and wait, then
 * reads results back with reply and events. Those results are cross-checked against the Keyboard
 * open counts, Robolectric's Bluetooth and activity shadows, and files in a temporary folder. The
 * constants here are shared with RulesTest.
 */
package cloud.renrofen.cadenza.publictest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test for each job of the app, through the bridge as the page uses it. */
public class JobsTest extends BridgeTest {
    static final String PIANO = "plug {\"name\":\"Piano\"}";
    static final String CONNECT_PIANO = "connect {\"id\":\"midi:1\"}";
    static final String PICO = "C0:FF:EE:00:00:01";
    static final String PICO_LOG_JSON = "{\"format\":\"cadensa-pico-diagnostics-v1\"}";
    /**
     * Twenty-two bytes: a header chunk followed by one empty track chunk. RulesTest cuts it to 21
     * bytes and alters its fourth byte to get files that must be refused.
     */
    static final byte[] MIDI = "MThd\0\0\0\6\0\0\0\1\0\140MTrk\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startLoadsThePluginIntoTheBridge() throws Exception {
        // The plugin is checked by type, so the test fails both when nothing is registered under
        // BluetoothMidi and when another class is.
        assertTrue(host.activity.getBridge().getPlugin("BluetoothMidi").getInstance() instanceof BluetoothMidiPlugin);
        run("getDevices");
        // Robolectric's default adapter is on, so bluetoothEnabled reads true with no setup. Only
        // the start of the reply is checked because the device list follows it.
        assertTrue(reply("getDevices").startsWith("{\"supported\":true,\"bluetoothEnabled\":true"));
    }

    @Test
    public void getDevicesListsWiredKeyboardsAndTheConnection() throws Exception {
        // Only Piano is listed: Pad has no output port and Link is plugged as Bluetooth, and both
        // are left out of the wired list. MidiService numbers keyboards from 1 in plug order,
        // which is where midi:1 comes from.
        run(PIANO, "plug {\"name\":\"Pad\",\"outputs\":0}", "plug {\"name\":\"Link\",\"bluetooth\":true}", "getDevices");
        assertTrue(reply("getDevices").endsWith("\"devices\":[{\"id\":\"midi:1\",\"name\":\"Piano\",\"transport\":\"USB\",\"connected\":false}],\"connected\":null}"));
        // After the connect, the same keyboard also fills connected, without its connected flag.
        run(CONNECT_PIANO, "getDevices");
        assertTrue(reply("getDevices").endsWith("\"connected\":{\"id\":\"midi:1\",\"name\":\"Piano\",\"transport\":\"USB\"}}"));
    }

    @Test
    public void findDevicesScansForBleKeyboards() throws Exception {
        // The scan waits on the permission prompt, which the second line allows. The advertisement
        // arrives while the scan runs, so the scanner callback turns it into a deviceFound event.
        run("startScan", "permission {\"allow\":true}", "advertise {\"address\":\"" + PICO + "\",\"name\":\"PicoMIDI\"}");
        assertEquals("{\"scanning\":true}", reply("startScan"));
        assertEquals(List.of("{\"id\":\"ble:" + PICO + "\",\"name\":\"PicoMIDI\",\"transport\":\"Bluetooth\",\"connected\":false}"), events("deviceFound"));
        run("stopScan");
        // The first false is sent before the true of the scan start, and stopScan adds the last
        // one.
        assertEquals(List.of("{\"scanning\":false}", "{\"scanning\":true}", "{\"scanning\":false}"), events("scanStateChanged"));
        // An empty callback list on the shadow scanner shows that stopScan really unregistered the
        // app's scan, not just its state flag.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectOpensWiredAndBleKeyboards() throws Exception {
        run(PIANO, CONNECT_PIANO);
        assertEquals("{\"id\":\"midi:1\",\"name\":\"Piano\"}", reply("connect"));
        // connectBle grants the Bluetooth permissions and advertises the keyboard before
        // connecting. A null log means no Pico peer answers GATT requests.
        connectBle(PICO, null);
        assertEquals("{\"id\":\"ble:" + PICO + "\",\"name\":\"PicoMIDI\"}", reply("connect"));
        // Connecting the BLE keyboard first disconnects the wired one, so its false event,
        // carrying only the id, sits between the two true events.
        assertEquals(List.of("{\"connected\":true,\"id\":\"midi:1\",\"name\":\"Piano\"}", "{\"connected\":false,\"id\":\"midi:1\"}",
            "{\"connected\":true,\"id\":\"ble:" + PICO + "\",\"name\":\"PicoMIDI\"}"), events("connectionChanged"));
    }

    @Test
    public void playedBytesAreHeard() throws Exception {
        run(PIANO, CONNECT_PIANO, "play {\"name\":\"Piano\",\"data\":[144,60,100]}");
        JSONObject message = new JSONObject(events("midiMessage").get(0));
        assertEquals("[144,60,100]", message.get("data").toString());
        // timestampMs is only checked to be positive, because Keyboard.play stamps bytes with
        // System.nanoTime, whose value differs from run to run.
        assertTrue(message.getDouble("timestampMs") > 0);
    }

    @Test
    public void hotPlugIsAnnouncedAndPullingDisconnects() throws Exception {
        run(PIANO);
        // A keyboard plugged after the app started is announced at once as deviceFound, with no
        // scan running.
        assertEquals(List.of("{\"id\":\"midi:1\",\"name\":\"Piano\",\"transport\":\"USB\",\"connected\":false}"), events("deviceFound"));
        run(CONNECT_PIANO, "pull {\"name\":\"Piano\"}");
        // Index 0 is the connect, so pulling the connected keyboard puts its disconnect event at
        // index 1.
        assertEquals("{\"connected\":false,\"id\":\"midi:1\"}", events("connectionChanged").get(1));
    }

    @Test
    public void disconnectClosesTheKeyboard() throws Exception {
        run(PIANO, CONNECT_PIANO, "disconnect", "getDevices");
        assertEquals("{\"connected\":false,\"id\":\"midi:1\"}", events("connectionChanged").get(1));
        assertTrue(reply("getDevices").endsWith("\"connected\":null}"));
        // openDevices counts opens less the closes reported to MidiService. Zero means the app
        // closed its MidiDevice rather than just dropping it.
        assertEquals(0, host.midi.keyboard("Piano").openDevices);
    }

    @Test
    public void readPicoDiagnosticsReturnsTheLogByteForByte() throws Exception {
        // 20 events of 24 bytes make 480 bytes, which span a full 384-byte page and a 96-byte
        // partial one. The index * 7 pattern makes neighbouring bytes differ, so a misplaced page
        // would show.
        byte[] log = new byte[20 * 24];
        for (int index = 0; index < log.length; index++) log[index] = (byte) (index * 7);
        connectBle(PICO, log);
        run("readPicoDiagnostics");
        JSONObject result = new JSONObject(reply("readPicoDiagnostics"));
        JSONArray events = result.getJSONArray("events");
        assertEquals(log.length, events.length());
        // Bytes are compared unsigned, since the JSON holds 0 to 255 while the log's bytes wrap
        // past 127.
        for (int index = 0; index < log.length; index++) assertEquals(log[index] & 255, events.getInt(index));
        JSONArray status = result.getJSONArray("status");
        // PicoPeer.log writes the ASCII tag PMDG, then 1 and 304 as little-endian shorts. 304 is
        // 0x130, hence the bytes 48 and 1.
        assertTrue(status.toString().startsWith("[80,77,68,71,1,0,48,1,"));
        assertEquals(304, status.length());
        // Byte 28 holds the event count, 480 / 24 = 20. Byte 34 holds the page count, (480 + 383)
        // / 384 = 2, rounded up.
        assertEquals(20, status.getInt(28));
        assertEquals(2, status.getInt(34));
        assertEquals(1, result.getInt("nativeBuild"));
        assertEquals("1.0", result.getString("nativeVersion"));
    }

    @Test
    public void savePicoDiagnosticLogWritesThePickedFile() throws Exception {
        File file = temp.newFile();
        run("savePicoDiagnosticLog " + new JSONObject().put("json", PICO_LOG_JSON), "picker {\"file\":\"" + file + "\"}");
        assertEquals("{\"saved\":true}", reply("savePicoDiagnosticLog"));
        assertEquals(PICO_LOG_JSON, Files.readString(file.toPath()));
        // An empty picker answer is a cancelled save, which resolves with saved false instead of
        // rejecting.
        run("savePicoDiagnosticLog " + new JSONObject().put("json", PICO_LOG_JSON), "picker {}");
        assertEquals("{\"saved\":false}", reply("savePicoDiagnosticLog"));
    }

    @Test
    public void savePracticeMidiWritesThePickedFile() throws Exception {
        File file = temp.newFile();
        run("savePracticeMidi " + new JSONObject().put("name", "my take!").put("base64", Base64.getEncoder().encodeToString(MIDI)));
        // The suggested title comes from the name: the space and the exclamation mark each become
        // a hyphen and .mid is appended, so my take! gives my-take-.mid.
        assertEquals("my-take-.mid", shadowOf(host.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        run("picker {\"file\":\"" + file + "\"}");
        assertEquals("{\"saved\":true}", reply("savePracticeMidi"));
        assertArrayEquals(MIDI, Files.readAllBytes(file.toPath()));
        // An empty cache folder after the save means no copy of the take stays behind once the
        // picked file is written.
        assertEquals(0, host.activity.getCacheDir().list().length);
    }

    @Test
    public void closingTheAppRejectsAPendingConnectAndClosesTheKeyboard() throws Exception {
        run(PIANO, CONNECT_PIANO, "plug {\"name\":\"Organ\"}");
        // An asleep keyboard holds open requests, which keeps the Organ connect pending when the
        // app is closed.
        host.midi.keyboard("Organ").asleep = true;
        run("connect {\"id\":\"midi:2\"}");
        // Robolectric's activity controller walks the activity through pause, stop and destroy, as
        // when the user closes the app.
        host.controller.pause().stop().destroy();
        // Idling the main looper runs any work queued on the main thread, so the rejection and the
        // close have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("App closed while the keyboard was connecting.", reply("connect"));
        // The already connected Piano's device is closed too, not just the pending Organ connect
        // rejected.
        assertEquals(0, host.midi.keyboard("Piano").openDevices);
    }
}
