/*
 * Bridges Android MIDI and Bluetooth LE to a Capacitor web layer. Wired and system MIDI devices
 * come from MidiManager, both by listing and through a device callback; Bluetooth keyboards come
 * from an LE scan filtered on one service UUID. Each discovery is reported as a "deviceFound"
 * event. At most one device is open at a time, and its output ports feed a receiver that emits
 * "midiMessage" events. Connection and scan state is changed inside runnables posted to the
 * main-looper handler. A connection attempt counter makes late open callbacks and timeouts
 * harmless, and one flag allows a single file-save picker at a time.
 */
package cloud.renrofen.cadenza.publictest;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The "nearby" alias covers scanning and connecting on Android 12 (API S) and newer; below S,
 * scanning asks for the "location" alias instead.
 */
@CapacitorPlugin(
	name = "BluetoothMidi",
	permissions = {
		@Permission(alias = "nearby", strings = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }),
		@Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
	}
)
public class BluetoothMidiPlugin extends Plugin {
	// Only advertisers of this service UUID pass the scan filter built in beginScan.
	private static final UUID BLE_MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
	// beginScan posts scanTimeout after this many milliseconds, so a scan stops on its own after
	// 12 s.
	private static final long SCAN_MILLIS = 12000;
	// A pending connect is rejected after 20 s unless finishOpen or failConnect clears it first.
	private static final long CONNECT_MILLIS = 20000;

	// Most plugin-method bodies, the MidiManager callbacks and both timeouts run on this
	// main-looper handler, so the fields below change on one thread.
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Keyed "ble:" plus the device address, in discovery order; cleared at each scan start and
	// refilled by connect when an address is not in it.
	private final Map<String, BluetoothDevice> bluetoothDevices = new LinkedHashMap<>();
	// Keyed "midi:" plus the MidiDeviceInfo id; rebuilt by collectSystemDevices and updated by
	// deviceCallback.
	private final Map<String, MidiDeviceInfo> systemDevices = new LinkedHashMap<>();
	// Ports of openDevice that are connected to receiver; closeConnectedDevice disconnects, closes
	// and empties them.
	private final List<MidiOutputPort> outputPorts = new ArrayList<>();
	// One Runnable instance, so removeCallbacks in stopScanning cancels exactly the timeout that
	// beginScan posted.
	private final Runnable scanTimeout = this::stopScanning;

	private MidiManager midiManager;
	private BluetoothLeScanner scanner;
	private MidiDevice openDevice;
	private String connectedId;
	private String connectedName;
	private String connectedTransport;
	// Non-null while an open request is outstanding; only one connect may be pending at a time.
	private PluginCall pendingConnectCall;
	private String pendingConnectId;
	private Runnable connectTimeout;
	// Generation counter: begin, fail, cancel and timeout each increment it, and callbacks holding
	// an older value are ignored. Example: attempt 3 times out, the counter becomes 4, and a late
	// open callback carrying 3 only closes its device.
	private long connectionAttempt;
	// Non-null while a log read runs, which blocks a second read; its completion callback sets it
	// back to null.
	private PicoDiagnosticsReader picoReader;
	// Shared by the JSON and MIDI save flows; set before a picker opens and cleared in both
	// activity callbacks.
	private boolean fileSavePending;

	private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
		@Override
		public void onDeviceAdded(MidiDeviceInfo info) {
			// Devices with no output port cannot send notes. Bluetooth-type entries are skipped
			// here because Bluetooth keyboards are listed by the LE scan under "ble:" ids.
			if (info.getOutputPortCount() < 1 || info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) return;
			String id = "midi:" + info.getId();
			systemDevices.put(id, info);
			// The device that is already open is not announced again.
			if (!isOpenDevice(info)) {
				emitDevice(id, midiName(info), transportName(info), id.equals(connectedId));
			}
		}

		@Override
		public void onDeviceRemoved(MidiDeviceInfo info) {
			systemDevices.remove("midi:" + info.getId());
			// Removing the open device tears down the connection, which also emits
			// connectionChanged with connected false.
			if (isOpenDevice(info)) closeConnectedDevice();
		}
	};

	private final MidiReceiver receiver = new MidiReceiver() {
		@Override
		public void onSend(byte[] msg, int offset, int count, long timestamp) {
			JSArray data = new JSArray();
			for (int index = offset; index < offset + count; index++) {
				// Masking turns the signed byte into 0 to 255, so byte -112 becomes 144 (0x90).
				int value = msg[index] & 0xff;
				// Skip system real-time bytes (0xF8-0xFD: clock, start, continue, stop).
				if (value < 0xf8 || value > 0xfd) data.put(value);
			}
			// A message made only of the skipped real-time bytes produces no event.
			if (data.length() == 0) return;
			JSObject event = new JSObject();
			event.put("data", data);
			// The timestamp is in nanoseconds, so dividing by 1,000,000 gives fractional
			// milliseconds: 1,500,000 becomes 1.5. A zero timestamp is left out.
			if (timestamp > 0) event.put("timestampMs", timestamp / 1_000_000.0);
			notifyListeners("midiMessage", event);
		}
	};

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			String id = "ble:" + device.getAddress();
			// Repeated results for the same address overwrite the entry and emit deviceFound
			// again.
			bluetoothDevices.put(id, device);
			// The advertised name becomes the fallback when the device name cannot be read.
			String advertisedName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
			emitDevice(id, safeBluetoothName(device, advertisedName), "Bluetooth", id.equals(connectedId));
		}

		@Override
		public void onScanFailed(int errorCode) {
			// stopScanning already emits scanning false; this second event adds the error code.
			stopScanning();
			emitScanState(false, "Bluetooth scan failed (code " + errorCode + ").");
		}
	};

	@Override
	public void load() {
		// midiManager is null when the system offers no MIDI service, and each plugin method
		// checks it. Callbacks are delivered on mainHandler.
		midiManager = (MidiManager) getContext().getSystemService(Context.MIDI_SERVICE);
		if (midiManager != null) midiManager.registerDeviceCallback(deviceCallback, mainHandler);
	}

	@PluginMethod
	public void getDevices(PluginCall call) {
		// Posted so that the connection fields are read on the main looper.
		mainHandler.post(() -> {
			JSObject result = new JSObject();
			result.put("supported", midiManager != null);
			result.put("bluetoothEnabled", bluetoothEnabled());
			result.put("picoDiagnosticsSupported", true);
			result.put("midiFileExportSupported", true);
			// collectSystemDevices also rebuilds systemDevices and emits deviceFound for each
			// listed device.
			result.put("devices", collectSystemDevices());
			// A connection is reported only when both the id and the open device are set.
			if (connectedId != null && openDevice != null) {
				JSObject connection = new JSObject();
				connection.put("id", connectedId);
				connection.put("name", connectedName == null ? "MIDI keyboard" : connectedName);
				connection.put("transport", connectedTransport == null ? "MIDI" : connectedTransport);
				result.put("connected", connection);
			} else {
				result.put("connected", JSONObject.NULL);
			}
			call.resolve(result);
		});
	}

	@PluginMethod
	public void startScan(PluginCall call) {
		if (midiManager == null) {
			call.reject("Bluetooth MIDI needs Android 6 or newer.");
			return;
		}
		// On Android 12 and newer, scanning needs the nearby permissions; older releases need fine
		// location.
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location";
		if (getPermissionState(permission) != PermissionState.GRANTED) {
			// After the user answers, Capacitor calls scanPermissionResult with this same call.
			requestPermissionForAlias(permission, call, "scanPermissionResult");
			return;
		}
		mainHandler.post(() -> beginScan(call));
	}

	@PermissionCallback
	private void scanPermissionResult(PluginCall call) {
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location";
		if (getPermissionState(permission) != PermissionState.GRANTED) {
			call.reject("Bluetooth permission was not granted.");
			return;
		}
		beginScan(call);
	}

	private void beginScan(PluginCall call) {
		BluetoothAdapter adapter = null;
		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) adapter = bluetoothManager.getAdapter();
		if (adapter == null) {
			call.reject("This device has no Bluetooth adapter.");
			return;
		}
		if (!adapter.isEnabled()) {
			call.reject("Turn Bluetooth on, then try Find devices again.");
			return;
		}
		// Fetched first so the call can be rejected before anything changes.
		scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) {
			call.reject("Bluetooth scanning is not available right now.");
			return;
		}

		// stopScanning ends any earlier scan and its timeout, but it also sets scanner to null, so
		// the scanner is fetched again.
		stopScanning();
		scanner = adapter.getBluetoothLeScanner();
		// Bluetooth results start empty while wired devices are re-listed, so the UI receives
		// those at scan start.
		bluetoothDevices.clear();
		collectSystemDevices();

		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BLE_MIDI_SERVICE)).build();
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
		emitScanState(true, null);
		// scanTimeout calls stopScanning after SCAN_MILLIS unless stopScanning removes it earlier.
		mainHandler.postDelayed(scanTimeout, SCAN_MILLIS);

		// Resolves at once; found devices arrive later as deviceFound events.
		JSObject result = new JSObject();
		result.put("scanning", true);
		call.resolve(result);
	}

	@PluginMethod
	public void stopScan(PluginCall call) {
		mainHandler.post(() -> {
			stopScanning();
			call.resolve();
		});
	}

	@PluginMethod
	public void connect(PluginCall call) {
		// The connection state is changed on the main looper only, where the open callbacks and the
		// timeout also change it.
		mainHandler.post(() -> {
			if (midiManager == null) {
				call.reject("This Android device does not support MIDI.");
				return;
			}
			// A missing id becomes "", which matches neither prefix and is rejected as unavailable
			// by the system-device lookup.
			String id = call.getString("id", "");
			// Asking for the device that is already connected resolves with its name and does not
			// reopen it.
			if (id.equals(connectedId) && openDevice != null) {
				JSObject result = new JSObject();
				result.put("id", id);
				result.put("name", id.startsWith("ble:") ? safeBluetoothName(bluetoothDevices.get(id), null) : midiName(openDevice.getInfo()));
				call.resolve(result);
				return;
			}
			// The message tells whether the pending attempt is for this same id.
			if (pendingConnectCall != null) {
				call.reject(id.equals(pendingConnectId) ? "That keyboard is already connecting." : "Another keyboard is still connecting. Wait a moment or disconnect it first.");
				return;
			}
			if (id.startsWith("ble:")) {
				if (!hasConnectPermission()) {
					// connectPermissionResult re-enters connect with this same call after the user
					// answers.
					requestPermissionForAlias("nearby", call, "connectPermissionResult");
					return;
				}
				BluetoothDevice device = bluetoothDevices.get(id);
				if (device == null) {
					// The address follows the 4-character "ble:" prefix, so
					// "ble:AA:BB:CC:DD:EE:FF" yields "AA:BB:CC:DD:EE:FF".
					device = remoteDevice(id.substring(4));
					if (device != null) bluetoothDevices.put(id, device);
				}
				if (device == null) {
					call.reject("That keyboard is no longer in the scan results. Find devices again.");
					return;
				}
				final BluetoothDevice bluetoothDevice = device;
				stopScanning();
				// The call is registered as pending and the timeout is armed before the open, so
				// the callback can be matched by its attempt number.
				long attempt = beginConnect(call, id);
				try {
					midiManager.openBluetoothDevice(bluetoothDevice, midiDevice -> finishOpen(call, attempt, id, safeBluetoothName(bluetoothDevice, null), midiDevice), mainHandler);
				} catch (RuntimeException error) {
					// failConnect rejects only if this attempt is still the current one.
					failConnect(call, attempt, "Android could not start the Bluetooth MIDI connection. Try finding the keyboard again.");
				}
				return;
			}

			MidiDeviceInfo info = systemDevices.get(id);
			if (info == null) {
				// An unknown id triggers a fresh listing, for example when a device was plugged in
				// after the last list.
				collectSystemDevices();
				info = systemDevices.get(id);
			}
			if (info == null) {
				call.reject("That MIDI device is no longer available.");
				return;
			}
			final MidiDeviceInfo deviceInfo = info;
			long attempt = beginConnect(call, id);
			try {
				midiManager.openDevice(deviceInfo, midiDevice -> finishOpen(call, attempt, id, midiName(deviceInfo), midiDevice), mainHandler);
			} catch (RuntimeException error) {
				failConnect(call, attempt, "Android could not start the MIDI connection. Unplug the keyboard and try again.");
			}
		});
	}

	@PermissionCallback
	private void connectPermissionResult(PluginCall call) {
		if (!hasConnectPermission()) {
			call.reject("Bluetooth permission was not granted.");
			return;
		}
		// Re-runs connect, which posts again and repeats every check.
		connect(call);
	}

	@PluginMethod
	public void disconnect(PluginCall call) {
		mainHandler.post(() -> {
			// Cancelling first bumps the counter, so an open callback that arrives later closes
			// its device instead of installing it.
			cancelPendingConnect("Connection cancelled.");
			closeConnectedDevice();
			call.resolve();
		});
	}

	@PluginMethod
	public void readPicoDiagnostics(PluginCall call) {
		mainHandler.post(() -> {
			if (!hasConnectPermission()) {
				call.reject("Grant Nearby devices permission before reading the Pico log.");
				return;
			}
			if (picoReader != null) {
				call.reject("A Pico log read is already running.");
				return;
			}
			// A log read needs an established Bluetooth connection with no connect pending.
			if (pendingConnectCall != null || openDevice == null || connectedId == null || !connectedId.startsWith("ble:")) {
				call.reject("Connect PicoMIDI over Bluetooth first, then read its log.");
				return;
			}
			// The Bluetooth device is rebuilt from the stored "ble:" address.
			BluetoothDevice device = remoteDevice(connectedId.substring(4));
			if (device == null) {
				call.reject("The connected Bluetooth device is unavailable.");
				return;
			}
			// The completion callback clears picoReader first, so a failed read still allows the
			// next one.
			picoReader = new PicoDiagnosticsReader(mainHandler, (status, events, error) -> {
				picoReader = null;
				if (error != null) {
					call.reject(error);
					return;
				}
				JSObject result = new JSObject();
				result.put("status", unsignedBytes(status));
				result.put("events", unsignedBytes(events));
				try {
					PackageInfo packageInfo = getContext().getPackageManager()
						.getPackageInfo(getContext().getPackageName(), 0);
					result.put("nativeBuild", packageInfo.versionCode);
					result.put("nativeVersion", packageInfo.versionName);
				} catch (PackageManager.NameNotFoundException ignored) {
				}
				call.resolve(result);
			});
			picoReader.start(getContext(), device);
		});
	}

	private JSArray unsignedBytes(byte[] bytes) {
		JSArray values = new JSArray();
		// Masking keeps values in 0 to 255, so byte 0xFF is reported as 255 rather than -1.
		for (byte value : bytes) values.put(value & 0xff);
		return values;
	}

	@PluginMethod
	public void savePicoDiagnosticLog(PluginCall call) {
		mainHandler.post(() -> savePicoFile(call));
	}

	private void savePicoFile(PluginCall call) {
		String json = call.getString("json");
		// A null value or more than 200,000 characters is rejected before parsing.
		if (json == null || json.length() > 200000) {
			call.reject("Invalid Pico log size.");
			return;
		}
		try {
			JSONObject parsed = new JSONObject(json);
			// The "format" field must match this exact string; optString gives "" when it is
			// absent, which is rejected.
			if (!"cadensa-pico-diagnostics-v1".equals(parsed.optString("format"))) {
				call.reject("Not a Cadensa Pico diagnostic log.");
				return;
			}
		} catch (Exception error) {
			call.reject("Invalid Pico log JSON.");
			return;
		}
		// fileSavePending is shared by both save flows, so only one file-save picker is open at a
		// time.
		if (fileSavePending) {
			call.reject("Finish the current file save first.");
			return;
		}
		// Set before the picker opens, so a second save request is refused until the activity
		// callback clears it.
		fileSavePending = true;
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/json");
		intent.putExtra(Intent.EXTRA_TITLE, "cadensa-pico-log-" + System.currentTimeMillis() + ".json");
		try {
			// picoLogSaved receives this same call, whose data still holds the JSON to write.
			startActivityForResult(call, intent, "picoLogSaved");
		} catch (RuntimeException error) {
			fileSavePending = false;
			call.reject("Android could not open the file-save picker.");
		}
	}

	@ActivityCallback
	private void picoLogSaved(PluginCall call, ActivityResult activityResult) {
		// Cleared before anything else, so the flag is reset even when the call is null.
		fileSavePending = false;
		if (call == null) return;
		Intent data = activityResult.getData();
		JSObject result = new JSObject();
		// Cancelling the picker or getting no URI resolves with saved false; it is not treated as
		// an error.
		if (activityResult.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
			result.put("saved", false);
			call.resolve(result);
			return;
		}
		// Mode "wt" truncates, so an existing document chosen in the picker is fully replaced.
		try (OutputStream stream = getContext().getContentResolver().openOutputStream(data.getData(), "wt")) {
			if (stream == null) throw new IOException("No output stream");
			stream.write(call.getString("json", "").getBytes(StandardCharsets.UTF_8));
			result.put("saved", true);
			call.resolve(result);
		} catch (Exception error) {
			call.reject("The file could not be saved. Your log is still stored in Cadensa; try another folder.");
		}
	}

	@PluginMethod
	public void savePracticeMidi(PluginCall call) {
		// Decoding and the temp-file write run before the post; only the picker step moves to the
		// main looper.
		String encoded = call.getString("base64");
		// At most 2,800,000 Base64 characters, which decode to about 2,100,000 bytes (3 bytes for
		// every 4 characters).
		if (encoded == null || encoded.length() > 2_800_000) {
			call.reject("MIDI file is too large to export here.");
			return;
		}
		File cacheFile;
		try {
			// Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
			// rejection.
			byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
			// The decoded data must be at least 22 bytes long and start with the ASCII chunk id
			// "MThd".
			if (bytes.length < 22
				|| bytes[0] != 'M'
				|| bytes[1] != 'T'
				|| bytes[2] != 'h'
				|| bytes[3] != 'd') {
				call.reject("Not a MIDI performance file.");
				return;
			}
			// The prefix is checked again in practiceMidiSaved before the file is read.
			cacheFile = File.createTempFile("cadensa-midi-", ".mid", getContext().getCacheDir());
			try (OutputStream output = new FileOutputStream(cacheFile)) {
				output.write(bytes);
			}
			// The large Base64 value is dropped from the call data; only the temp file name
			// travels to the activity callback.
			call.getData().remove("base64");
			call.getData().put("cacheFile", cacheFile.getName());
		} catch (Exception error) {
			call.reject("Could not prepare the MIDI file. Your local take is unchanged.");
			return;
		}

		mainHandler.post(() -> {
			if (fileSavePending) {
				// The temp file is removed whenever this export stops before the picker opens.
				cacheFile.delete();
				call.reject("Finish the current file save first.");
				return;
			}
			fileSavePending = true;
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("audio/midi");
			// Every character outside letters, digits, dot, underscore and hyphen becomes "-", so
			// "My take #1" becomes "My-take--1", which then gets ".mid" added.
			String safeName = call.getString("name", "cadensa-take.mid").replaceAll("[^a-zA-Z0-9._-]", "-");
			if (!safeName.endsWith(".mid")) safeName += ".mid";
			intent.putExtra(Intent.EXTRA_TITLE, safeName);
			try {
				startActivityForResult(call, intent, "practiceMidiSaved");
			} catch (RuntimeException error) {
				fileSavePending = false;
				cacheFile.delete();
				call.reject("Android could not open the MIDI file-save picker.");
			}
		});
	}

	@ActivityCallback
	private void practiceMidiSaved(PluginCall call, ActivityResult activityResult) {
		// Cleared unconditionally, so a lost call cannot keep later saves blocked.
		fileSavePending = false;
		if (call == null) return;
		String cacheName = call.getString("cacheFile", "");
		// Only names made by savePracticeMidi are accepted, and path separators are refused, so
		// the file resolves directly inside the cache directory.
		if (!cacheName.startsWith("cadensa-midi-") || cacheName.contains("/") || cacheName.contains("\\")) {
			call.reject("The temporary MIDI file is unavailable. Export your local take again.");
			return;
		}
		File cacheFile = new File(getContext().getCacheDir(), cacheName);
		try {
			Intent data = activityResult.getData();
			JSObject result = new JSObject();
			// A cancelled picker resolves with saved false; the finally block still deletes the
			// temp file.
			if (activityResult.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
				result.put("saved", false);
				call.resolve(result);
				return;
			}
			try (InputStream input = new FileInputStream(cacheFile);
				OutputStream output = getContext().getContentResolver().openOutputStream(data.getData(), "wt")) {
				if (output == null) throw new IOException("No output stream");
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
			}
			result.put("saved", true);
			call.resolve(result);
		} catch (Exception error) {
			call.reject("Could not save the MIDI file. Your local take is unchanged.");
		} finally {
			// The temp file is deleted on every path after the name check: saved, cancelled or
			// failed.
			cacheFile.delete();
		}
	}

	private long beginConnect(PluginCall call, String id) {
		// The pre-increment gives this attempt a number that no earlier callback carries.
		long attempt = ++connectionAttempt;
		pendingConnectCall = call;
		pendingConnectId = id;
		connectTimeout = () -> {
			// Matching both the number and the call makes a timeout left over from an older
			// attempt do nothing.
			if (attempt != connectionAttempt || pendingConnectCall != call) return;
			pendingConnectCall = null;
			pendingConnectId = null;
			connectTimeout = null;
			// Bumping the counter makes the still-pending open callback close its device when it
			// finally arrives.
			connectionAttempt++;
			call.reject("The keyboard did not finish connecting. Keep it awake, then try again.");
		};
		mainHandler.postDelayed(connectTimeout, CONNECT_MILLIS);
		return attempt;
	}

	private void finishOpen(PluginCall call, long attempt, String id, String name, MidiDevice device) {
		// A stale or cancelled attempt closes the new device and leaves the current connection
		// untouched.
		if (attempt != connectionAttempt || pendingConnectCall != call) {
			closeDeviceQuietly(device);
			return;
		}
		// Cleared before the null check, so a failed open also frees the pending slot and removes
		// the timeout.
		clearPendingConnect();
		if (device == null) {
			call.reject("Android could not open this MIDI keyboard. Make sure it is awake and not connected to another device.");
			return;
		}

		// Any earlier connection is closed first, which emits connectionChanged with connected
		// false for the old id.
		closeConnectedDevice();
		openDevice = device;
		MidiDeviceInfo info = device.getInfo();
		try {
			// Every output port is connected to the shared receiver; ports that fail to open as
			// null are skipped.
			for (int index = 0; index < info.getOutputPortCount(); index++) {
				MidiOutputPort port = device.openOutputPort(index);
				if (port != null) {
					port.connect(receiver);
					outputPorts.add(port);
				}
			}
		} catch (RuntimeException error) {
			closeConnectedDevice();
			call.reject("The keyboard connected, but Android could not open its MIDI output. Wake it and try again.");
			return;
		}
		// A device with no usable output port cannot deliver notes, so it is closed and the call
		// is rejected.
		if (outputPorts.isEmpty()) {
			closeConnectedDevice();
			call.reject("The device connected but did not expose a MIDI output.");
			return;
		}

		connectedId = id;
		connectedName = name;
		connectedTransport = id.startsWith("ble:") ? "Bluetooth" : transportName(info);
		// The screen stays on while a keyboard is connected; closeConnectedDevice turns this off.
		setKeepScreenOn(true);

		JSObject event = new JSObject();
		event.put("connected", true);
		event.put("id", id);
		event.put("name", name);
		notifyListeners("connectionChanged", event);

		JSObject result = new JSObject();
		result.put("id", id);
		result.put("name", name);
		call.resolve(result);
	}

	private JSArray collectSystemDevices() {
		JSArray devices = new JSArray();
		// Cleared first, so devices that have disappeared drop out. Each listed device also
		// triggers a deviceFound event.
		systemDevices.clear();
		if (midiManager == null) return devices;
		for (MidiDeviceInfo info : midiManager.getDevices()) {
			// Same filter as onDeviceAdded, so both paths list the same set.
			if (info.getOutputPortCount() < 1 || info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) continue;
			String id = "midi:" + info.getId();
			systemDevices.put(id, info);
			JSObject item = deviceObject(id, midiName(info), transportName(info), id.equals(connectedId));
			devices.put(item);
			notifyListeners("deviceFound", item);
		}
		return devices;
	}

	private JSObject deviceObject(String id, String name, String transport, boolean connected) {
		JSObject item = new JSObject();
		item.put("id", id);
		item.put("name", name);
		item.put("transport", transport);
		item.put("connected", connected);
		return item;
	}

	private void emitDevice(String id, String name, String transport, boolean connected) {
		notifyListeners("deviceFound", deviceObject(id, name, transport, connected));
	}

	private void emitScanState(boolean scanning, String error) {
		JSObject event = new JSObject();
		event.put("scanning", scanning);
		if (error != null) event.put("error", error);
		notifyListeners("scanStateChanged", event);
	}

	private boolean isOpenDevice(MidiDeviceInfo info) {
		// Devices are compared by their integer MidiDeviceInfo id.
		return openDevice != null && openDevice.getInfo().getId() == info.getId();
	}

	private void clearPendingConnect() {
		// Removing the posted runnable keeps an old timeout from firing after the attempt has
		// ended.
		if (connectTimeout != null) mainHandler.removeCallbacks(connectTimeout);
		connectTimeout = null;
		pendingConnectCall = null;
		pendingConnectId = null;
	}

	private void failConnect(PluginCall call, long attempt, String message) {
		if (attempt != connectionAttempt || pendingConnectCall != call) return;
		// Bumping the counter makes a late open callback for this attempt close its device.
		connectionAttempt++;
		clearPendingConnect();
		call.reject(message);
	}

	private void cancelPendingConnect(String reason) {
		PluginCall call = pendingConnectCall;
		if (call == null) return;
		// Bumped before clearing, so the outstanding open callback sees a mismatch in finishOpen.
		connectionAttempt++;
		clearPendingConnect();
		call.reject(reason);
	}

	private void closeDeviceQuietly(MidiDevice device) {
		if (device == null) return;
		try {
			device.close();
		} catch (IOException ignored) {
		}
	}

	private void stopScanning() {
		// Removes the auto-stop even when no scan is running.
		mainHandler.removeCallbacks(scanTimeout);
		// stopScan is attempted only while scan permission is still granted, and runtime errors
		// from it are ignored.
		if (scanner != null && hasScanPermission()) {
			try {
				scanner.stopScan(scanCallback);
			} catch (RuntimeException ignored) {
			}
		}
		scanner = null;
		// Emits scanning false on every call, even when no scan was running.
		emitScanState(false, null);
	}

	private void closeConnectedDevice() {
		// A running log read is cancelled because it relies on the connection being torn down
		// here.
		if (picoReader != null) picoReader.cancel();
		// The id is kept so the disconnect event can name it after the fields are cleared.
		String previousId = connectedId;
		connectedId = null;
		connectedName = null;
		connectedTransport = null;
		setKeepScreenOn(false);
		for (MidiOutputPort port : outputPorts) {
			try {
				port.disconnect(receiver);
				port.close();
			} catch (IOException ignored) {
			}
		}
		outputPorts.clear();
		if (openDevice != null) {
			try {
				openDevice.close();
			} catch (IOException ignored) {
			}
			openDevice = null;
		}
		// The event is sent only when something was connected.
		if (previousId != null) {
			JSObject event = new JSObject();
			event.put("connected", false);
			event.put("id", previousId);
			notifyListeners("connectionChanged", event);
		}
	}

	private void setKeepScreenOn(boolean keepOn) {
		// Window flags change on the UI thread; the activity or window may be gone by then, so
		// both are checked again inside.
		if (getActivity() == null) return;
		getActivity().runOnUiThread(() -> {
			if (getActivity() == null || getActivity().getWindow() == null) return;
			if (keepOn) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		});
	}

	private BluetoothDevice remoteDevice(String address) {
		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		// An invalid address format, a missing adapter or a disabled adapter gives null, and so do
		// the two caught exceptions.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
		try {
			return adapter.isEnabled() ? adapter.getRemoteDevice(address) : null;
		} catch (IllegalArgumentException | SecurityException error) {
			return null;
		}
	}

	private boolean bluetoothEnabled() {
		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		try {
			return adapter != null && adapter.isEnabled();
		} catch (SecurityException error) {
			return false;
		}
	}

	private boolean hasScanPermission() {
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? Manifest.permission.BLUETOOTH_SCAN
			: Manifest.permission.ACCESS_FINE_LOCATION;
		return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasConnectPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
			|| ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}

	private String safeBluetoothName(BluetoothDevice device, String fallback) {
		// The name comes from getName when permitted and non-blank, then from the fallback, then
		// from the fixed default text.
		if (device == null) return fallback == null || fallback.trim().isEmpty() ? "Bluetooth MIDI keyboard" : fallback;
		if (hasConnectPermission()) {
			try {
				String name = device.getName();
				if (name != null && !name.trim().isEmpty()) return name;
			} catch (SecurityException ignored) {
			}
		}
		return fallback == null || fallback.trim().isEmpty() ? "Bluetooth MIDI keyboard" : fallback;
	}

	private String midiName(MidiDeviceInfo info) {
		Bundle properties = info.getProperties();
		// The first non-blank value among name, product and manufacturer wins; otherwise the
		// default text is returned.
		String[] keys = { MidiDeviceInfo.PROPERTY_NAME, MidiDeviceInfo.PROPERTY_PRODUCT, MidiDeviceInfo.PROPERTY_MANUFACTURER };
		for (String key : keys) {
			String value = properties.getString(key);
			if (value != null && !value.trim().isEmpty()) return value;
		}
		return "MIDI keyboard";
	}

	private String transportName(MidiDeviceInfo info) {
		if (info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) return "Bluetooth";
		if (info.getType() == MidiDeviceInfo.TYPE_USB) return "USB";
		return "MIDI";
	}

	@Override
	protected void handleOnDestroy() {
		// Teardown order: stop device callbacks, reject a pending connect, stop scanning, then
		// close the open device.
		if (midiManager != null) midiManager.unregisterDeviceCallback(deviceCallback);
		cancelPendingConnect("App closed while the keyboard was connecting.");
		stopScanning();
		closeConnectedDevice();
	}
}
