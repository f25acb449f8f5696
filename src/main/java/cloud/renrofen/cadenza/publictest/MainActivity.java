/*
 * Capacitor activity that registers BluetoothMidiPlugin before super.onCreate, where
 * BridgeActivity sets up its bridge.
 */
package cloud.renrofen.cadenza.publictest;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BluetoothMidiPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
