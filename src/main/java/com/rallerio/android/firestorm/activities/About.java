/*
 * Shows a bundled HTML about page in a WebView and lets the user e-mail diagnostics. The
 * diagnostics button asks for confirmation. sendDiagnosticData then shows a progress dialog and
 * runs a traceroute to each listed server in turn, writing each result to a numbered file. After
 * the last one, TaskDiagnosticsPrepareAndSend resolves a set of host names and saves the logcat on
 * a worker thread. Back on the UI thread it attaches logs, a copy of the config file and the
 * traceroute files to a share chooser. The progressDialog field is shared by these steps and is
 * dismissed when the task ends, when sending fails or when the activity is destroyed.
 */
package com.rallerio.android.firestorm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rallerio.android.firestorm.helpers.AppSettings;
import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Connectivity;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.log.ErrorLog;
import com.rallerio.android.firestorm.network.TracerouteWithPing;

import ed.firestorm.lib.R;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class About extends Activity {

    public interface OnMainEvents {
        void onInitComplete(int intent);
    }

    /**
     * Loaded from the app's assets folder, so the page can show without a network connection.
     */
    private static final String ABOUT_URL = "file:///android_asset/About/about.html";

    private static final String TAG = "ED.Firestorm";
    private static final String ANAME = "About";

    private AppSettings appSettings;
    private boolean deviceIsOnline;
    private ProgressBar mainProgressBar;
    private WebView webView;

    /**
     * Package-private and created lazily by sendDiagnosticData. It is kept between runs so a
     * second send reuses the same dialog, and it is read by the background task and by onDestroy.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ANAME + ".Create");
        setContentView(R.layout.activity_about);

        appSettings = new AppSettings(this);
        mainProgressBar = findViewById(R.id.aboutProgress);

        ImageView buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Asks before sending. The dialog cannot be cancelled by back or outside taps, so the user
        // must pick Yes or No. No only closes it, which AlertDialog does for any button press.
        final ImageView buttonDiag = findViewById(R.id.buttonDiag);
        buttonDiag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(About.this, R.style.AlertDialog).create();
                    alertDialog.setIcon(R.drawable.custom_app_icon_small);
                    alertDialog.setTitle(getResString(R.string.Diagnostics));
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(getResString(R.string.diagnostics_msg_send));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResString(R.string.Yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    sendDiagnosticData();
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResString(R.string.No),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // Skipping show while the activity is finishing avoids attaching a dialog
                    // window to an activity that is going away.
                    if (!isFinishing()) alertDialog.show();
            }
        });

        webView = findViewById(R.id.webAbout);
        // The layer type comes from the stored setting and is applied before any content loads.
        setWebViewLayerType();
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // The trailer is appended only if the agent string does not already contain it, so
        // recreating the activity does not stack it. For example, agent "A" with trailer "T"
        // becomes "A +T".
        String trailer = getHttpUserAgentStringTrailer();
        if (!webSettings.getUserAgentString().contains(trailer)) {
            webSettings.setUserAgentString(webSettings.getUserAgentString().concat(" +").concat(trailer));
        }
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner when a page completes loading; nothing in this class shows it
                // again.
                mainProgressBar.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors here go only to the debug log; unlike Browser, they are not added to
                // ErrorLog.
                String logMessage = ANAME + ".ReceivedError: (" + errorCode+ ") " + description + " URL=" + failingUrl;
                Log.e(TAG, logMessage);
            }
        };
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient());
        // Passing false clears only the in-memory cache and keeps disk files. Clearing history
        // means back navigation covers just this visit.
        webView.clearCache(false);
        webView.clearHistory();

        deviceIsOnline = Connectivity.deviceIsOnline(this);
        Log.d(TAG, ANAME + ".deviceIsOnline = " + deviceIsOnline);

        webView.loadUrl(ABOUT_URL);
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
        // A progress dialog still on screen when the activity is destroyed would leak its window,
        // so it is dismissed first.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
        Log.d(TAG, ANAME + ".Destroy");
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages opened from the about page before leaving the activity.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * Maps the stored layer setting onto the WebView. Any value other than the two known constants
     * falls back to hardware rendering, the same as the hardware case.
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
     * Returns the "UAG" string from the private "General" preferences. When that key is absent, it
     * returns the JVM http.agent property instead.
     */
    private String getHttpUserAgentStringTrailer() {
        // Get the shared preferences
        SharedPreferences settings = getSharedPreferences("General", MODE_PRIVATE);
        // Load the last known user agent value, falling back to the system one
        return settings.getString("UAG", System.getProperty("http.agent"));
    }

    private String getResString(int resID) {
        return getResources().getString(resID);
    }

    /**
     * @function - sendDiagnosticData
     * @arguments - void
     * returned value - void
     * descriptions - Prepare the log, config and traceroute data to send via send email intent
     **/

    private void sendDiagnosticData() {
        Log.d(TAG, ANAME + ".sendDiagnosticData");

        // Traceroute targets are traced one after another, and each host's index in this array
        // becomes the suffix of its result file.
        String[] servers = {"cdn-content-ssl.publisher.example"};

        // The dialog is reused across runs. Dismissing it before show hides any instance still up
        // from an earlier run, and it then stays up until the background task or the error path
        // dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.AlertDialog);
        }
        progressDialog.setCancelable(false);

        progressDialog.setMessage(getResString(R.string.diagnostics_wait));
        progressDialog.dismiss();
        progressDialog.show();

        TracerouteWithPing tracerouteWithPing = new TracerouteWithPing(this);

        Log.d(TAG, ANAME + ".tracerouteWithPing.executeTraceroute(" + servers[0] + ")");
        try {
            // Starts with the first server. The listener below chains the rest, and each callback
            // receives the host it traced.
            tracerouteWithPing.executeTraceroute(servers[0], 4000);
            tracerouteWithPing.setOnTracerouteEvents(new TracerouteWithPing.OnTracerouteEvents() {
                @Override
                public void onTracerouteFinished(String host, String result) {
                    // Finds the traced host's index; a host not in the list is stored under index
                    // 0. With the single server here, a match gives i = 0, which is also
                    // servers.length - 1, so the result is saved with suffix .0 and the send task
                    // starts at once.
                    int i = 0;
                    for (i = 0; i < servers.length; i++)
                        if (servers[i].equals(host)) break;
                    // Unknown host falls back to the first server slot
                    if (i >= servers.length) i = 0;

                    // Extract data to processable text
                    String rData = host.concat("\n").concat(result.replace(" > ", "\n"));
                    // The saved text puts the host on its first line and then one hop per line,
                    // because each " > " becomes a newline. For example, host h with result "a >
                    // b" gives "h\na\nb". The file name is the traceroute base path, then ".",
                    // then the index.
                    Common.stringToFile(Storage.appTracerouteFile().concat(".").concat(Integer.toString(i)), rData);

                    // After the last server the results are packaged. Otherwise the next server is
                    // traced and this listener fires again for it.
                    if (i == servers.length - 1) new TaskDiagnosticsPrepareAndSend().execute();
                    else {
                        i++;
                        Log.d(TAG, ANAME + ".tracerouteWithPing.executeTraceroute(" + servers[i] + ")");
                        tracerouteWithPing.executeTraceroute(servers[i], 4000);
                    }
                }
            });
        } catch (Exception ex) {
            // If tracing fails to start, the error is logged and recorded, and the send task still
            // runs without new traceroute results.
            String logMessage = ANAME + ".sendDiagnosticData.Error: " + Common.formatException(ex);
            Log.e (TAG, logMessage);
            ErrorLog.add(logMessage);
            try {
                new TaskDiagnosticsPrepareAndSend().execute();
            } catch (Exception ex2) {
                logMessage = ANAME + ".TaskDiagnosticsPrepareAndSend.Error: " + Common.formatException(ex2);
                Log.e(TAG, logMessage);
                ErrorLog.add(logMessage);
                // Only when even the send task cannot start are the wait dialog closed and an
                // error dialog shown; Continue just closes it.
                progressDialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
                alertDialog.setIcon(R.drawable.custom_app_icon_small);
                alertDialog.setTitle(getResString(R.string.Diagnostics));
                alertDialog.setCancelable(false);
                alertDialog.setMessage(getResString(R.string.diagnostics_msg_error));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResString(R.string.Continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                if (!isFinishing()) alertDialog.show();
            }
        }
    }

    /**
     * Runs the slow diagnostic steps off the UI thread, then builds the e-mail back on it. As an
     * inner class it reads progressDialog and the activity's resources directly.
     */
    public class TaskDiagnosticsPrepareAndSend extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Names the worker thread so it can be told apart in thread listings while this work
            // runs.
            Thread.currentThread().setName("EDF." + ANAME + "$sendDiagnosticData");
            // Each name is resolved and every returned address is logged with its 1-based
            // position. A name that fails to resolve has its stack trace printed and the loop
            // moves on.
            String[] dns = {"cdn-content-ssl.publisher.example",
                            "live.publisher.example",
                            "stat.publisher.example",
                            "content.publisher.example"};
            for (int i=0; i<dns.length; i++) {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(dns[i]);
                    for (int j = 0; j < addresses.length; j++) {
                        Log.d(TAG, ANAME + ".DNS#" + (i+1) + "(" + dns[i] + ") = " + addresses[j].getHostAddress());
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the DNS loop, so the lookup lines are already logged before this call.
            Log.d(TAG, ANAME + ".saveLogCat: " + Common.saveLogCat());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread, so it can close the wait dialog and start the chooser.
            progressDialog.dismiss();

            // Get application version name
            String packageVersionName = null;
            // If the package is not found, the version stays null and is passed to the body format
            // as is.
            try {
                PackageInfo pInfo = About.this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                packageVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // ACTION_SEND_MULTIPLE carries its attachments as a list in EXTRA_STREAM.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(
                    getResString(R.string.diagnostics_email_subject), getResString(R.string.app_name)));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(
                    getResString(R.string.diagnostics_email_text), packageVersionName));

            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Log cat file
            if (Common.fileExists(Storage.appLogCatFile()))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uris.add(FileProvider.getUriForFile(About.this,
                            About.this.getResString(R.string.file_provider_name),
                            new File(Storage.appLogCatFile())));
                } else uris.add(Uri.parse("file://" + Storage.appLogCatFile()));

            // Error log file
            if (Common.fileExists(Storage.appErrorLogFile()))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uris.add(FileProvider.getUriForFile(About.this,
                            About.this.getResString(R.string.file_provider_name),
                            new File(Storage.appErrorLogFile())));
                } else uris.add(Uri.parse("file://" + Storage.appErrorLogFile()));

            // Config file
            Common.deleteFile(Storage.appConfigFileNamePublic(null));
            // Any old public copy is deleted first, then the private config is copied out, so the
            // attachment is the current config. If the copy fails, the existence check below
            // leaves it out.
            Common.copyFile(Storage.appConfigFileName(null), Storage.appConfigFileNamePublic(null));
            if (Common.fileExists(Storage.appConfigFileNamePublic(null)))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uris.add(FileProvider.getUriForFile(About.this,
                            About.this.getResString(R.string.file_provider_name),
                            new File(Storage.appConfigFileNamePublic(null))));
                } else uris.add(Uri.parse("file://" + Storage.appConfigFileNamePublic(null)));

            // Trace route files
            for (int i = 0; i < 10; i++) {
                // Checks suffixes .0 through .9, so any traceroute file present with those
                // suffixes is attached, including ones left from earlier runs.
                String fileNamePath = Storage.appTracerouteFile().concat(".").concat(Integer.toString(i));
                if (Common.fileExists(fileNamePath))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uris.add(FileProvider.getUriForFile(About.this,
                                About.this.getResString(R.string.file_provider_name),
                                new File(fileNamePath)));
                    } else uris.add(Uri.parse("file://" + fileNamePath));

            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // Wrapping in a chooser makes the user pick the receiving app each time, even when a
            // default is set.
            startActivity(Intent.createChooser(emailIntent, getResString(R.string.diagnostics_email_chooser)));
        }
    }
}
