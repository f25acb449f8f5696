package cloud.renrofen.cadenza.publictest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBridgeWithPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        PluginHandle handle = bridge.getPlugin("BluetoothMidi");
        assertNotNull(handle);
        assertTrue(handle.getInstance() instanceof BluetoothMidiPlugin);
    }
}
