package cloud.renrofen.cadenza.publictest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cloud.renrofen.cadenza.publictest.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: stands in for the phone and for the web page. It hands in the stand-in devices,
 * starts MainActivity under Robolectric, then runs lines of the form {@code word {json}} from the
 * file named by -Dinput: plugin calls posted through the bridge as the page posts them, and the
 * device's and the system's part (see {@link #run(String)}). Every message that the bridge sends
 * back to the page is printed as it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public final List<String> sent = new ArrayList<>();
    public MidiService midi;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private Looper plugins;
    private int callbackId;
    private ShadowActivity.PermissionsRequest answeredPermission;

    @Test
    public void run() throws Exception {
        open();
        ShadowPage.listener = ShadowPage.listener.andThen(script -> System.out.println("< " + script));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            run(line);
        }
    }

    /** Hands in the MIDI service, turns Bluetooth on and starts the app. */
    public void open() {
        ShadowPage.listener = sent::add;
        midi = new MidiService();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugins = ((Handler) ReflectionHelpers.getField(activity.getBridge(), "taskHandler")).getLooper();
        settle();
    }

    /**
     * Runs one line. Plugin calls: any plugin method, or addListener {"eventName": ...}. The rest:
     * plug {"name", "outputs" (1), "bluetooth" (false)}; pull {"name"}; advertise {"address", "name",
     * "outputs" (1)}; play {"name", "data": [bytes]}; pico {"address", "log": hex of 24-byte events};
     * permission {"allow"}; picker {"file"} or picker {} to cancel; wait {"seconds"}.
     */
    public void run(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        JSONObject options = new JSONObject(parts.length > 1 ? parts[1] : "{}");
        switch (parts[0]) {
            case "plug":
                midi.plug(options.getString("name"), options.optInt("outputs", 1),
                    options.optBoolean("bluetooth") ? MidiDeviceInfo.TYPE_BLUETOOTH : MidiDeviceInfo.TYPE_USB);
                break;
            case "pull":
                midi.pull(midi.keyboard(options.getString("name")));
                break;
            case "advertise":
                midi.advertise(options.getString("address"), options.getString("name"), options.optInt("outputs", 1));
                break;
            case "play":
                JSONArray data = options.getJSONArray("data");
                byte[] bytes = new byte[data.length()];
                for (int index = 0; index < bytes.length; index++) bytes[index] = (byte) data.getInt(index);
                midi.keyboard(options.getString("name")).play(bytes);
                break;
            case "pico":
                String hex = options.getString("log");
                byte[] log = new byte[hex.length() / 2];
                for (int index = 0; index < log.length; index++) log[index] = (byte) Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
                new PicoPeer(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(options.getString("address")), log);
                break;
            case "permission":
                // Answered as Android answers its prompt: through the activity's permission result.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null || request == answeredPermission) {
                    System.out.println("no permission prompt is open");
                    break;
                }
                answeredPermission = request;
                boolean allow = options.getBoolean("allow");
                if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
                break;
            case "picker":
                Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("picker: " + picked.getStringExtra(Intent.EXTRA_TITLE));
                if (options.has("file")) {
                    Intent result = new Intent().setData(Uri.fromFile(new File(options.getString("file")).getAbsoluteFile()));
                    shadowOf(activity).receiveResult(picked, Activity.RESULT_OK, result);
                } else {
                    shadowOf(activity).receiveResult(picked, Activity.RESULT_CANCELED, null);
                }
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (options.getDouble("seconds") * 1000)));
                break;
            default:
                JSONObject message = new JSONObject();
                message.put("callbackId", String.valueOf(++callbackId));
                message.put("pluginId", "BluetoothMidi");
                message.put("methodName", parts[0]);
                message.put("options", options);
                Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        }
        settle();
    }

    /** Lets the plugin thread and the main thread run until neither has work that is due. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(plugins).isIdle() && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }
}
