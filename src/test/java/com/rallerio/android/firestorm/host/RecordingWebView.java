/*
 * Writes each URL load and each script run by a WebView to AppHost's journal, tagged with the
 * class of the view's context, before Robolectric's own handling runs.
 */
package com.rallerio.android.firestorm.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Host part: Robolectric's WebView keeps only the last script; this one logs every load and script. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    @RealObject WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        AppHost.record(view.getContext(), "load: " + url);
        // super keeps the last loaded URL current, and AppHost.finishPages reads it to fire
        // onPageFinished.
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        AppHost.record(view.getContext(), "js: " + script);
        super.evaluateJavascript(script, callback);
    }
}
