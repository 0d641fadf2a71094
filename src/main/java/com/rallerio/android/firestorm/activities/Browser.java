/*
 * Opens the URL passed in the "paramURL" intent extra in a WebView with JavaScript enabled; the
 * back button in the layout closes it. Setup follows About: the stored layer type, a user agent
 * trailer from preferences, cleared cache and history, and a spinner hidden once a page finishes.
 * Load errors are also recorded in ErrorLog. The back key walks the WebView history before closing
 * the activity.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.log.ErrorLog;

import ed.firestorm.lib.R;

public class Browser extends Activity {
    public interface OnMainEvents {
        void onInitComplete(int intent);
    }

    private static final String TAG = "ED.Firestorm";
    private static final String ANAME = "Browser";

    private AppSettings appSettings;
    private boolean deviceIsOnline;
    private ProgressBar mainProgressBar;
    private String paramURL;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ANAME + ".Create");
        setContentView(R.layout.activity_browser);

        // Read once at creation. The page is loaded only at the end of onCreate, after the WebView
        // is configured.
        paramURL = getIntent().getStringExtra("paramURL");

        appSettings = new AppSettings(this);
        mainProgressBar = findViewById(R.id.browserProgress);
        ImageView buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView = findViewById(R.id.webBrowser);
        setWebViewLayerType();
        WebSettings webSettings = webView.getSettings();
        // Unlike About, scripts run here and may open windows without a user action.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        String trailer = getHttpUserAgentStringTrailer();
        if (!webSettings.getUserAgentString().contains(trailer)) {
            webSettings.setUserAgentString(webSettings.getUserAgentString().concat(" +").concat(trailer));
        }
        // Remote debugging of page content is enabled only when the app's FLAG_DEBUGGABLE bit is
        // set. This is a static switch that affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mainProgressBar.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are recorded in ErrorLog as well as in the debug log.
                String logMessage = ANAME + ".ReceivedError: (" + errorCode+ ") " + description + " URL=" + failingUrl;
                Log.e(TAG, logMessage);
                ErrorLog.add(logMessage);
            }
        };
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient());
        webView.clearCache(false);
        webView.clearHistory();

        deviceIsOnline = Connectivity.deviceIsOnline(this);
        Log.d(TAG, ANAME + ".deviceIsOnline = " + deviceIsOnline);
        Log.d(TAG, ANAME + ".url = " + paramURL);

        webView.loadUrl(paramURL);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, ANAME + ".Start");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, ANAME + ".Stop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, ANAME + ".Destroy");
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited since creation, because history is cleared before
        // loading, and only then closes the activity.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * Any stored value other than the two known constants falls back to hardware rendering.
     */
    private void setWebViewLayerType() {
        int layerType = appSettings.webViewLayerType();
        switch (layerType) {
            case AppSettings.LAYER_TYPE_HARDWARE: {
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                break;
            }
            case AppSettings.LAYER_TYPE_SOFTWARE: {
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                break;
            }
            default: {
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }
        }
        Log.d(TAG, ANAME + ".setWebViewLayerType = " + layerType);
    }

    /**
     * Returns the "UAG" preference from the private "General" store, or the JVM http.agent
     * property when the key is absent.
     */
    private String getHttpUserAgentStringTrailer() {
        // Get the shared preferences
        SharedPreferences settings = getSharedPreferences("General", MODE_PRIVATE);
        // Load the last known user agent value, falling back to the system one
        return settings.getString("UAG", System.getProperty("http.agent"));
    }

    private boolean sandbox() {
        return getResources().getBoolean(R.bool.sandbox);
    }
}
