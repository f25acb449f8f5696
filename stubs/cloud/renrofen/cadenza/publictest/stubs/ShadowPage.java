package cloud.renrofen.cadenza.publictest.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the web page in the WebView: each script the bridge sends it goes to the listener. */
@Implements(WebView.class)
public class ShadowPage extends ShadowWebView {
    public static Consumer<String> listener = script -> { };

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        listener.accept(script);
    }
}
