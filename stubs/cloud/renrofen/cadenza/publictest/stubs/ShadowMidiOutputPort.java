package cloud.renrofen.cadenza.publictest.stubs;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the output port of a stand-in Keyboard: instead of reading packets from the phone's
 * MIDI service, it hands the keyboard's bytes to the receivers connected to it.
 */
@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    final List<MidiReceiver> receivers = new ArrayList<>();
    private Keyboard keyboard;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor descriptor, int portNumber) {
        keyboard = (Keyboard) server;
        keyboard.ports.add(this);
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
        receivers.clear();
        keyboard.ports.remove(this);
    }
}
