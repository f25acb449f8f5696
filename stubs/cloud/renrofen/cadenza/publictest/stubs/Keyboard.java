package cloud.renrofen.cadenza.publictest.stubs;

import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a MIDI keyboard as the phone's MIDI service serves it: a device server with
 * output ports. Bytes played reach every receiver connected to one of its open output ports.
 */
public class Keyboard extends IMidiDeviceServer.Default {
    final MidiDeviceInfo info;
    final List<ShadowMidiOutputPort> ports = new ArrayList<>();
    final List<IMidiDeviceOpenCallback> heldOpens = new ArrayList<>();
    final IBinder token = new Binder();
    /** How many opened MidiDevices of this keyboard are not closed yet. */
    public int openDevices;
    /** An asleep keyboard answers open requests only when woken. */
    public boolean asleep;

    Keyboard(int id, int type, String name, int outputs) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        String[] outputNames = new String[outputs];
        for (int index = 0; index < outputs; index++) outputNames[index] = name + " " + (index + 1);
        info = new MidiDeviceInfo(type, id, 0, outputs, new String[0], outputNames, properties, false,
            MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    public String name() {
        return info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
    }

    void open(IMidiDeviceOpenCallback callback) throws RemoteException {
        if (asleep) {
            heldOpens.add(callback);
            return;
        }
        openDevices++;
        callback.onDeviceOpened(this, token);
    }

    /** Wakes the keyboard, which answers the open requests it held. */
    public void wake() throws RemoteException {
        asleep = false;
        for (IMidiDeviceOpenCallback callback : new ArrayList<>(heldOpens)) open(callback);
        heldOpens.clear();
    }

    /** Plays bytes: each receiver connected to an open output port gets them, timestamped in ns. */
    public void play(byte[] bytes) throws IOException {
        long timestamp = System.nanoTime();
        for (ShadowMidiOutputPort port : new ArrayList<>(ports)) {
            for (MidiReceiver receiver : new ArrayList<>(port.receivers)) receiver.send(bytes, 0, bytes.length, timestamp);
        }
    }

    @Override
    public FileDescriptor openOutputPort(IBinder portToken, int portNumber) {
        // The port itself is the shadow that MidiDevice builds next; this only allows the opening.
        return portNumber < info.getOutputPortCount() ? new FileDescriptor() : null;
    }

    @Override
    public MidiDeviceInfo getDeviceInfo() {
        return info;
    }
}
