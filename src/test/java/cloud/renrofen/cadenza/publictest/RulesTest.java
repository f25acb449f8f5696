/*
 * Checks the limits and failure paths behind each job. These include which MIDI bytes reach the
 * page, when a scan may start and how long it runs, how a repeated, competing or late connect is
 * handled, which Pico logs are refused, and which save payloads and overlapping pickers are turned
 * away. It shares the setup and reply helpers of BridgeTest and the constants of JobsTest. The
 * Pico test makes each fault through the tamper and onRead hooks of PicoPeer, and assertRead pairs
 * one read with the exact error it must give.
 */
package cloud.renrofen.cadenza.publictest;

import static cloud.renrofen.cadenza.publictest.JobsTest.MIDI;
import static cloud.renrofen.cadenza.publictest.JobsTest.PIANO;
import static cloud.renrofen.cadenza.publictest.JobsTest.PICO;
import static cloud.renrofen.cadenza.publictest.JobsTest.PICO_LOG_JSON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cloud.renrofen.cadenza.publictest.stubs.Keyboard;
import cloud.renrofen.cadenza.publictest.stubs.PicoPeer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on, one test for each group. */
public class RulesTest extends BridgeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void realTimeBytesAreDropped() throws Exception {
        // Every byte of the first play is one the app drops, so it yields no event at all. The
        // second keeps 247 and 254 and drops 248 and 253, hence a single event.
        run(PIANO, JobsTest.CONNECT_PIANO, "play {\"name\":\"Piano\",\"data\":[248,250,252,253]}", "play {\"name\":\"Piano\",\"data\":[247,248,253,254]}");
        List<String> messages = events("midiMessage");
        assertEquals(1, messages.size());
        assertEquals("[247,254]", new JSONObject(messages.get(0)).get("data").toString());
    }

    @Test
    public void scanNeedsPermissionAndBluetoothAndStopsItself() throws Exception {
        // A refused permission rejects the scan. Neither refused attempt sends a scan-state event,
        // which is why the later list holds only three.
        run("startScan", "permission {\"allow\":false}");
        assertEquals("Bluetooth permission was not granted.", reply("startScan"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        run("startScan", "permission {\"allow\":true}");
        assertEquals("Turn Bluetooth on, then try Find devices again.", reply("startScan"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // At 11.9 seconds the scan still runs: only the opening false and the start's true have
        // been sent.
        run("startScan", "wait {\"seconds\":11.9}");
        assertEquals("{\"scanning\":true}", events("scanStateChanged").get(1));
        assertEquals(2, events("scanStateChanged").size());
        // 0.2 more seconds, 12.1 in all, passes the scan's time limit. The scan stops itself with
        // a false event and no stopScan call.
        run("wait {\"seconds\":0.2}");
        assertEquals(List.of("{\"scanning\":false}", "{\"scanning\":true}", "{\"scanning\":false}"), events("scanStateChanged"));
    }

    @Test
    public void connectAllowsOneAttemptAndClosesLateOrUselessOpens() throws Exception {
        // Piano and Organ become midi:1 and midi:2 in plug order.
        run(PIANO, "plug {\"name\":\"Organ\"}");
        Keyboard piano = host.midi.keyboard("Piano");
        piano.asleep = true;
        // The asleep Piano holds the first open, so that connect stays pending and the repeated
        // one is refused.
        run(JobsTest.CONNECT_PIANO, JobsTest.CONNECT_PIANO);
        assertEquals("That keyboard is already connecting.", reply("connect"));
        run("connect {\"id\":\"midi:2\"}");
        assertEquals("Another keyboard is still connecting. Wait a moment or disconnect it first.", reply("connect"));
        // After 20 seconds the pending connect is rejected while the Piano still holds its open
        // request.
        run("wait {\"seconds\":20}");
        assertEquals("The keyboard did not finish connecting. Keep it awake, then try again.", reply("connect"));
        piano.wake();
        // Waking answers the held open after the app gave up, and settling lets the app handle
        // that late open.
        host.settle();
        // The late device was closed again, and no connected event was ever sent for it.
        assertEquals(0, piano.openDevices);
        assertTrue(events("connectionChanged").isEmpty());

        grantBluetooth();
        // Nothing advertises at this address, so MidiService answers the open with a null device.
        run("connect {\"id\":\"ble:C0:FF:EE:00:00:09\"}");
        assertTrue(reply("connect").startsWith("Android could not open this MIDI keyboard."));
        // A keyboard with no output ports opens, but Keyboard.openOutputPort refuses port 0, so
        // the app gets no output.
        run("advertise {\"address\":\"" + PICO + "\",\"name\":\"Synth\",\"outputs\":0}", "connect {\"id\":\"ble:" + PICO + "\"}");
        assertEquals("The device connected but did not expose a MIDI output.", reply("connect"));
        // The opened but useless device is closed again.
        assertEquals(0, host.midi.keyboard("Synth").openDevices);
    }

    @Test
    public void picoReadRefusesEveryLogItCannotTrust() throws Exception {
        // A 129-event log is refused as unsupported, while the 20-event log set next is accepted.
        PicoPeer peer = connectBle(PICO, new byte[129 * 24]);
        assertRead("Unsupported or incomplete Pico diagnostic format. Use firmware 1.1.0 or newer and retry.");
        peer.log(new byte[20 * 24]);
        // Only the 304-byte status is patched: byte 34 claims 3 pages where 20 events need (480 +
        // 383) / 384 = 2.
        peer.tamper = value -> value.length == 304 ? patch(value, 34, 3) : value;
        assertRead("Pico returned inconsistent log page counts.");
        // Each page, but not the status, loses its last byte, so the first page arrives as 383 of
        // 384 bytes.
        peer.tamper = value -> value.length == 304 ? value : Arrays.copyOf(value, value.length - 1);
        assertRead("Pico log page was truncated. No incomplete log was saved; please retry.");
        peer.tamper = value -> value;
        // Each read replaces the log with 21 events and restates the status, so the counts seen
        // during the download stop agreeing.
        peer.onRead = read -> peer.log(new byte[21 * 24]);
        assertRead("Pico snapshot changed during download. Please read the log again.");
        // The link drops at the first read, before that read's value reaches the app.
        peer.onRead = read -> peer.drop();
        assertRead("The Pico diagnostic link closed (Bluetooth status 0). Keep its power on and retry.");
        peer.onRead = read -> { };
        // An empty log has 0 events and 0 pages, and it still reads as a valid, empty list.
        peer.log(new byte[0]);
        run("readPicoDiagnostics");
        assertTrue(reply("readPicoDiagnostics").contains("\"events\":[]"));

        // This second BLE keyboard has no Pico peer, so its GATT requests get no answer and only
        // the 45-second wait ends the read.
        connectBle("C0:FF:EE:00:00:02", null);
        run("readPicoDiagnostics", "wait {\"seconds\":45}");
        assertTrue(reply("readPicoDiagnostics").startsWith("Pico log read timed out."));
        // Disconnecting while a read is pending cancels it with its own message rather than a
        // timeout.
        run("readPicoDiagnostics", "disconnect");
        assertEquals("Pico log read cancelled because the MIDI connection changed.", reply("readPicoDiagnostics"));
        // With a wired keyboard connected there is no BLE link to read from.
        run(PIANO, JobsTest.CONNECT_PIANO);
        assertRead("Connect PicoMIDI over Bluetooth first, then read its log.");
    }

    @Test
    public void savesRefuseBadPayloadsAndOverlappingPickers() throws Exception {
        // This payload is valid JSON with a format field, yet it is refused for its size alone.
        saveLog("{\"format\":\"" + "x".repeat(200000) + "\"}");
        assertEquals("Invalid Pico log size.", reply("savePicoDiagnosticLog"));
        saveLog("{format");
        assertEquals("Invalid Pico log JSON.", reply("savePicoDiagnosticLog"));
        saveLog("{\"format\":\"other\"}");
        assertEquals("Not a Cadensa Pico diagnostic log.", reply("savePicoDiagnosticLog"));
        // MIDI is 22 bytes, so this copy lacks its last byte. The next one keeps the length but
        // changes the d of the MThd tag.
        saveMidi(Arrays.copyOf(MIDI, 21));
        assertEquals("Not a MIDI performance file.", reply("savePracticeMidi"));
        byte[] notMidi = MIDI.clone();
        notMidi[3] = 'x';
        saveMidi(notMidi);
        assertEquals("Not a MIDI performance file.", reply("savePracticeMidi"));

        File file = temp.newFile();
        // 500 bytes already in the file show that the save overwrites it rather than appending or
        // leaving a tail.
        Files.write(file.toPath(), new byte[500]);
        saveLog(PICO_LOG_JSON);
        saveMidi(MIDI);
        // The log's picker is still open, so the MIDI save is refused, and it leaves no file in
        // the cache folder.
        assertEquals("Finish the current file save first.", reply("savePracticeMidi"));
        assertEquals(0, host.activity.getCacheDir().list().length);
        run("picker {\"file\":\"" + file + "\"}");
        // The picked file gets the log, since the log save is the one that opened the picker.
        assertEquals(PICO_LOG_JSON, Files.readString(file.toPath()));
    }

    private void assertRead(String error) throws Exception {
        run("readPicoDiagnostics");
        assertEquals(error, reply("readPicoDiagnostics"));
    }

    /**
     * The value is copied before the byte is changed, so the buffer the peer built is not altered.
     */
    private static byte[] patch(byte[] value, int offset, int number) {
        byte[] patched = value.clone();
        patched[offset] = (byte) number;
        return patched;
    }

    private void saveLog(String json) throws Exception {
        run("savePicoDiagnosticLog " + new JSONObject().put("json", json));
    }

    private void saveMidi(byte[] bytes) throws Exception {
        run("savePracticeMidi " + new JSONObject().put("base64", Base64.getEncoder().encodeToString(bytes)));
    }
}
