/*
 * Records every script the app evaluates, every URL it loads and each script's result callback
 * keyed by the script text. Each call is then handed on to ShadowWebView, so its own getters still
 * report the latest values.
 */
package nl.cyrotia.kentekenchallenge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Robolectric's ShadowWebView keeps only the last script and URL: this one keeps them all
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> scripts = new ArrayList<>();
    final Map<String, ValueCallback<String>> callbacks = new LinkedHashMap<>();
    final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        if (callback != null) {
            // Evaluating the same script again replaces its earlier callback, so Host.answer
            // reaches the latest caller.
            callbacks.put(script, callback);
        }
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        super.loadUrl(url);
    }
}
