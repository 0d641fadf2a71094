/*
 * Drives the app under Robolectric the way a device would, so tests and the interactive start can
 * act on it and read back a log of what it did. Each public action changes something and then
 * settles: settle repeats step until twenty steps in a row add no event, or a minute of real time
 * passes. A step sleeps in real time and moves the main looper's simulated clock five times as
 * far. It then repeatedly opens screens that were started, tears down finishing ones, fires
 * page-finished for new URLs and idles the looper. report turns screen changes, journal lines, new
 * dialogs, toasts and notification changes into lines in events, also printed to out when one is
 * given.
 */
package com.rallerio.android.firestorm.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerio.android.firestorm.account.AuthenticationService;
import com.rallerio.android.firestorm.activities.Intro;
import com.rallerio.android.firestorm.fcm.FcmMsgService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Android plays on a device: starts activities, hands results back, finishes
 * pages in the WebView, delivers user and page actions, and reports what the app did.
 */
public class AppHost {
    /**
     * Static so that shadows, which hold no host, can write to it through record. It is written
     * and drained from different threads, so record and report both lock it; report moves its
     * lines into events and clears it.
     */
    private static final List<String> journal = new ArrayList<>();
    /**
     * Real milliseconds a step sleeps, and also the poll interval in kill; one step advances the
     * simulated clock by STEP_MS * CLOCK_FACTOR = 250 ms.
     */
    private static final long STEP_MS = 50;
    /** Simulated time runs this much faster than the real time the background threads get. */
    private static final int CLOCK_FACTOR = 5;

    /**
     * Controllers in start order; the last one is the top screen. finishPending removes entries
     * and kill clears the list.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps a child screen to the screen that started it for a result. It is only filled together
     * with requestCodes, and both are read and removed when the child finishes so that
     * onActivityResult reaches the parent.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * The last URL for which onPageFinished was fired, per WebView. A second load of the same URL
     * in a row is therefore not reported again.
     */
    private final Map<WebView, String> finishedPages = new HashMap<>();
    /**
     * Notification id mapped to its description as of the last report; comparing with the current
     * set finds new, changed and removed notifications.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    /**
     * May be null, in which case emit only appends to events.
     */
    private final PrintStream out;
    private final List<String> events = new ArrayList<>();
    /** Every screen created so far, in order; tests read it. */
    public final List<Activity> created = new ArrayList<>();
    /**
     * Created on the first js call and kept for the rest of the host's life.
     */
    private HandlerThread bridgeThread;
    /**
     * The dialog last reported, so that one dialog gives one "dialog:" line rather than one per
     * step.
     */
    private Dialog lastDialog;
    /**
     * Index into the list of shown toasts; the toasts before it have already been reported.
     */
    private int toastsSeen;
    /**
     * Starts empty, so the first report always emits a "screen:" line, even for "(none)".
     */
    private String lastScreen = "";

    /**
     * A null out keeps the host silent, which HostTest uses unless host.verbose is set.
     */
    public AppHost(PrintStream out) {
        this.out = out;
        newProcess();
        // a device has an id of its own; Robolectric's has none
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only fills the id when none is set, so an id already present is kept.
        if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e48");
        }
    }

    /** What a new process starts with: the system's user agent, which the app extends, and no FileProvider roots cached. */
    private static void newProcess() {
        // A JVM-wide system property, so everything in this process that reads http.agent sees it;
        // kill sets it again.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        // Robolectric keeps the last test's roots, whose files dirs are gone
        try {
            // Reaches the private static sCache of FileProvider by reflection and empties it.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // If the field is missing or cannot be read, the host refuses to run at all instead of
            // keeping cached roots.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each line gets the simple class name of the context as a prefix, e.g. "[Intro] load: ...".
     * Lines wait here until the next report, so they appear after the step that produced them, in
     * the order they were recorded.
     */
    static void record(Context context, String line) {
        synchronized (journal) {
            journal.add("[" + context.getClass().getSimpleName() + "] " + line);
        }
    }

    // ---------------------------------------------------------------- starting and stopping

    public Activity start(Intent intent) {
        // An intent without a component opens Intro.
        if (intent.getComponent() == null) {
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Intro.class));
        }
        // No parent and request code -1, so this screen never sends a result anywhere.
        launch(intent, null, -1);
        // the first screen shows; its splash time is left to waitMs
        for (int i = 0; i < 4; i++) step();
        // Whatever is on top after those steps, which can already be a later screen if the first
        // one started another within them.
        return top();
    }

    /**
     * Extras are taken as key/value pairs; a trailing key without a value is dropped. For example
     * ("a", "1", "b") puts only a=1, because the loop needs i + 1 < length.
     */
    public Activity start(String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(intent);
    }

    /** The process dies: every screen is dropped without its lifecycle, as a crash would. */
    public void kill() {
        // what the dead process still had running ends with it
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s of real time, polling every STEP_MS, for the AsyncTask pool to have no
        // active threads; after that it goes on regardless.
        while (busy() && System.currentTimeMillis() < end) {
            sleep(STEP_MS);
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        // Each call removes one recorded start, so the empty loop drains them all and nothing
        // started before the kill is opened afterwards.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
        // No lifecycle callbacks run. created is left as is, so tests still see the screens from
        // before the kill.
        stack.clear();
        parents.clear();
        requestCodes.clear();
        // "(none)" equals screenName with an empty stack, so no "screen: (none)" line follows the
        // kill, while the next screen that shows is reported.
        lastScreen = "(none)";
        newProcess();
        emit("process killed");
    }

    /**
     * The previous screen is paused before the new one is set up and stopped after it, following a
     * device's order, and it is not stopped if it finished meanwhile. The class is looked up
     * first, so an unknown class only emits a line and leaves the stack untouched.
     */
    private void launch(Intent intent, Activity parent, int requestCode) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity previous = top();
            if (previous != null) {
                controllerOf(previous).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            created.add(controller.get());
            // Only starts with a request code of 0 or more get a parent link, in line with
            // startActivity passing -1.
            if (parent != null && requestCode >= 0) {
                parents.put(controller.get(), parent);
                requestCodes.put(controller.get(), requestCode);
            }
            // setup takes the new screen through create, start and resume, so by the time the
            // previous screen stops, the new one is showing.
            controller.setup();
            if (previous != null && !previous.isFinishing()) {
                controllerOf(previous).stop();
            }
        } catch (ClassNotFoundException e) {
            emit("no such screen: " + intent.getComponent().getClassName());
        }
    }

    /**
     * Linear search by identity; returns null for a screen no longer on the stack, such as one
     * removed already or one dropped by kill.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) return c;
        }
        return null;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // ---------------------------------------------------------------- actions

    /** The page calls Android.callNativeApp(json); a WebView calls it on its own bridge thread. */
    public void js(String json) {
        // The object registered as "Android" on the top screen's WebView; without a WebView or
        // that interface, a line is emitted and nothing runs.
        final Object bridge = bridge();
        if (bridge == null) {
            emit("no Android bridge on " + screenName());
            return;
        }
        if (bridgeThread == null) {
            // a WebView's bridge calls come on its own looper thread
            bridgeThread = new HandlerThread("JavaBridge");
            bridgeThread.start();
        }
        // The latch keeps the caller waiting, up to 30 s, until the call returns, so whatever it
        // posted to the main looper is queued before settle runs. If the wait times out, settle
        // starts while the call may still be running.
        CountDownLatch done = new CountDownLatch(1);
        new Handler(bridgeThread.getLooper()).post(() -> {
            try {
                // The method is looked up on the runtime class on each call, so any object with a
                // public callNativeApp(String) works. An exception thrown inside it arrives
                // wrapped, and getCause gives the app's own exception.
                Method m = bridge.getClass().getMethod("callNativeApp", String.class);
                m.setAccessible(true);
                m.invoke(bridge, json);
            } catch (Exception e) {
                emit("bridge error: " + e.getCause());
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        settle();
    }

    private Object bridge() {
        WebView web = webView(top());
        return web == null ? null : ((ShadowWebView) shadowOf(web)).getJavascriptInterface("Android");
    }

    /**
     * With BackKeyActivity as the Activity shadow, onBackPressed calls finish(); the screen is
     * then torn down by finishPending during settle.
     */
    public void back() {
        if (top() == null) {
            emit("no screen");   // a device's back key then does nothing
            return;
        }
        top().onBackPressed();
        settle();
    }

    /** Presses a button of the dialog on top: positive, negative or neutral. */
    public void button(String which) {
        // Only the most recently created dialog counts, so a dialog under a newer one cannot be
        // pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            emit("no dialog");
            return;
        }
        // Matched by prefix: "pos..." means positive, "neg..." means negative and anything else
        // means neutral, so "ok" presses neutral.
        int id = which.startsWith("pos") ? AlertDialog.BUTTON_POSITIVE : which.startsWith("neg") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        ((AlertDialog) dialog).getButton(id).performClick();
        settle();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible; a hidden view is
     * reported and not clicked.
     */
    public void tap(String idName, boolean longPress) {
        View view = view(idName);
        if (view == null) return;
        if (!view.isShown()) {
            emit("view " + idName + " is not shown");
            return;
        }
        if (longPress) view.performLongClick(); else view.performClick();
        settle();
    }

    /**
     * Only a TextView (EditText included) takes the text. Any other view found is left alone, but
     * the app still settles.
     */
    public void text(String idName, String value) {
        View view = view(idName);
        if (view instanceof TextView) ((TextView) view).setText(value);
        settle();
    }

    /**
     * Resolves the id name among the app package's id resources of the top screen; 0 means no such
     * id.
     */
    private View view(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) emit("no view " + idName + " on " + screenName());
        return view;
    }

    /** A setting changed in the Settings screen: "true"/"false" are switches, the rest lists. */
    public void set(String key, String value) {
        // Writes the default preferences directly instead of going through the Settings UI, so no
        // Preference handlers run. The write uses commit, not apply, so it is done before settle.
        // Matching is case-sensitive: "TRUE" is stored as a string.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value.equals("true") || value.equals("false")) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
        settle();
    }

    /** A preference tapped in the Settings screen. */
    public void pref(String key) {
        if (!(top() instanceof PreferenceActivity)) {
            emit("not in Settings");
            return;
        }
        // The preference is looked up by key in the fragment held by the content container of the
        // top screen.
        PreferenceFragment fragment = (PreferenceFragment) top().getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        if (preference == null) {
            emit("no preference " + key);
            return;
        }
        try {
            // performClick(PreferenceScreen) is not public, so reflection runs the same click
            // handling that a tap in the list runs. A failure is reported, and the app settles
            // either way.
            Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
            click.setAccessible(true);
            click.invoke(preference, fragment.getPreferenceScreen());
        } catch (Exception e) {
            emit("preference error: " + e);
        }
        settle();
    }

    /** A push message arrives, as the push service delivers it to the app's messaging service. */
    public void push(String from, String messageId, String body, String link) {
        // Each message gets a fresh service created through setupService. The data map holds
        // "link" only when one is given.
        FcmMsgService service = Robolectric.setupService(FcmMsgService.class);
        Map<String, String> data = new HashMap<>();
        if (link != null) data.put("link", link);
        service.onMessageReceived(new RemoteMessage(from, messageId, body, data));
        settle();
    }

    /** The system's "add account" for the app's account type: binds its authenticator and opens the screen it answers with. */
    public void addAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the system holds it
        // Binds the authenticator with the standard authenticator action and calls addAccount over
        // its binder on this thread.
        IBinder binder = Robolectric.setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { answer[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { emit("add account error " + code + ": " + message); }
        }, app.getPackageName(), null, null, new Bundle());
        // answer is read right after addAccount returns, so only a result given during that call
        // counts. Without a KEY_INTENT in it, no screen opens.
        Intent intent = answer[0] == null ? null : (Intent) answer[0].getParcelable(AccountManager.KEY_INTENT);
        if (intent == null) {
            emit("add account: no screen");
            return;
        }
        emit("add account opens " + intent.getComponent().getShortClassName());
        // No parent is linked, so nothing flows back to a screen from the account screen.
        launch(intent, null, -1);
        settle();
    }

    public void online(boolean online) {
        // Online sets the active network to a connected Wi-Fi network; offline sets it to null,
        // which reads as no active network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        // This only changes what the ConnectivityManager reports: nothing is sent to the app here
        // and no settle runs, so the app sees the change when it next asks.
        shadowOf(cm).setActiveNetworkInfo(info);
        emit(online ? "network on" : "network off");
    }

    /** Lets the app run for the given simulated time. */
    public void waitMs(long ms) {
        // Each step covers 250 ms of simulated time, so waitMs(4000) runs 16 steps, about 800 ms
        // of real time. Other values round up: 600 runs 3 steps, which is 750 ms.
        for (long t = 0; t < ms; t += STEP_MS * CLOCK_FACTOR) {
            step();
        }
        // waiting, the user also lets the background work end
        settle(true);
    }

    // ---------------------------------------------------------------- running the main thread

    /** Runs the app until nothing new has happened for a while (at most a minute of real time). */
    public void settle() {
        // Settles without waiting for background tasks; only waitMs passes true.
        settle(false);
    }

    private void settle(boolean tasksToo) {
        // quiet counts steps in a row that emitted nothing, and with tasksToo it also needs the
        // AsyncTask pool to be idle. Twenty quiet steps are 1 s of real time and 5 s of simulated
        // time. A screen that keeps emitting holds settle until the minute runs out.
        int quiet = 0;
        long end = System.currentTimeMillis() + 60000;
        while (quiet < 20 && System.currentTimeMillis() < end) {
            quiet = step() || (tasksToo && busy()) ? 0 : quiet + 1;
        }
    }

    /** Background tasks are still running. */
    private static boolean busy() {
        // Counts only threads of AsyncTask's own pool; work on other executors is not seen here.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    private boolean step() {
        // Returns true when anything, report included, emitted a line during this step.
        int before = events.size();
        // The real sleep gives background threads time to run; idleFor then runs the main-looper
        // messages that fall due within 250 ms of simulated time.
        sleep(STEP_MS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS * CLOCK_FACTOR));
        // The non-short-circuit | runs all three checks in every round, even when the first one
        // found work. Rounds repeat, at most 20, while any check changed something, idling the
        // looper so that what a change posted runs before the next round.
        for (int guard = 0; guard < 20 && (startPending() | finishPending() | finishPages()); guard++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        report();
        return events.size() > before;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private boolean startPending() {
        // with no screen left, the last one may still start another (a share after it finished)
        return startPending(top() != null ? top() : created.isEmpty() ? null : created.get(created.size() - 1));
    }

    /**
     * Takes the oldest start of this screen that has not been handled yet and returns true if
     * there was one, so callers can loop until none are left.
     */
    private boolean startPending(Activity top) {
        if (top == null) return false;
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next == null) return false;
        Intent intent = next.intent;
        ComponentName component = intent.getComponent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // the user allows what the app asks for
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every permission asked
            // for is granted; the grant comes first so that permission checks agree with the
            // result.
            int[] granted = new int[names.length];
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            emit("permission allowed: " + String.join(",", names));
            top.onRequestPermissionsResult(next.requestCode, names, granted);
        } else if (component != null && component.getPackageName().equals(top.getPackageName())) {
            launch(intent, top, next.requestCode);
        } else {
            emit("intent started: " + describe(intent));
        }
        return true;
    }

    /**
     * Walks from the top down. For each finishing or destroyed screen, it opens what the screen
     * started, removes it and delivers its result to the parent. It then resumes the screen below,
     * and only after that stops and destroys it. The result therefore reaches the parent before
     * the parent resumes.
     */
    private boolean finishPending() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity activity = c.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) continue;
            // what a screen started just before it finished (a restart through Intro) still opens
            while (startPending(activity)) {
                changed = true;
            }
            // Taken before removal, because afterwards the index no longer tells whether this was
            // the top.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Activity parent = parents.remove(activity);
            Integer requestCode = requestCodes.remove(activity);
            // Only the top screen is still resumed; the screens below were paused and stopped by
            // launch.
            if (wasTop && !activity.isDestroyed()) c.pause();
            if (parent != null && requestCode != null && controllerOf(parent) != null) {
                Intent result = shadowOf(activity).getResultIntent();
                // describe starts with the action, and replaceFirst drops a leading "null" when
                // there is none. A result intent with no action and an extra id=5 prints as
                // "id=5".
                emit("result to " + parent.getClass().getSimpleName() + ": " + shadowOf(activity).getResultCode() + (result == null ? "" : " " + describe(result).replaceFirst("^null ?", "")));
                shadowOf(parent).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            Activity below = top();
            if (wasTop && below != null && !below.isFinishing()) {
                // restart then resume brings the stopped screen below back, as returning to it
                // does on a device.
                controllerOf(below).restart().resume();
            }
            // A screen already destroyed is only dropped from the stack.
            if (!activity.isDestroyed()) c.stop().destroy();
            changed = true;
        }
        return changed;
    }

    /** A device's WebView finishes loading the page it was given; here the host says so. */
    private boolean finishPages() {
        boolean changed = false;
        // Iterates over a copy, since onPageFinished may start or finish screens and change the
        // stack. Every screen on the stack is checked, not only the top one.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            WebView web = webView(c.get());
            if (web == null) continue;
            ShadowWebView shadow = (ShadowWebView) shadowOf(web);
            String url = shadow.getLastLoadedUrl();
            if (url != null && !url.equals(finishedPages.get(web))) {
                finishedPages.put(web, url);
                if (shadow.getWebViewClient() != null) shadow.getWebViewClient().onPageFinished(web, url);
                changed = true;
            }
        }
        return changed;
    }

    private static WebView webView(Activity activity) {
        // A screen without a window has no WebView.
        return activity == null || activity.getWindow() == null ? null : findWebView(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order; the first WebView found wins.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- what the app did

    private void report() {
        // Lines are always reported in this order: screen change, journal, dialog, toasts,
        // notifications.
        String screen = screenName();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            emit("screen: " + screen);
        }
        synchronized (journal) {
            for (String line : journal) emit(line);
            journal.clear();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reported once, when it is the latest dialog and showing. A new dialog with the same
        // content is a new instance and is reported again.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            emit("dialog: " + describe(dialog));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The text comes from the TextView that RecordingToast gives each toast; a toast without
        // one reports "?".
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            View v = toasts.get(toastsSeen).getView();
            emit("toast: " + (v instanceof TextView ? ((TextView) v).getText() : "?"));
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        // Notifications are compared by their description: a new or changed one is reported with
        // its id, and one that is gone is reported as removed. The snapshot is then replaced.
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            now.put(sbn.getId(), describe(sbn.getNotification()));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notifications.get(e.getKey()))) emit("notification #" + e.getKey() + ": " + e.getValue());
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) emit("notification #" + id + " removed");
        }
        notifications.clear();
        notifications.putAll(now);
    }

    private String screenName() {
        Activity top = top();
        return top == null ? "(none)" : top.getClass().getSimpleName();
    }

    private void emit(String line) {
        events.add(line);
        // Only the printed copy is shortened: a 1000-character line prints its first 600
        // characters and "… (1000 chars)", while events keeps the whole line.
        if (out != null) out.println(line.length() > 600 ? line.substring(0, 600) + "… (" + line.length() + " chars)" : line);
    }

    /** Everything reported so far; tests read it. */
    public List<String> events() {
        // The live list, which keeps growing as the host runs.
        return events;
    }

    /**
     * The action, or "null" when there is none, then the data, the type and each extra as
     * key=value, with nested intents in braces. A send intent of type text/plain whose text extra
     * is hi gives "android.intent.action.SEND type=text/plain android.intent.extra.TEXT=hi".
     */
    public static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(" ").append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(" ").append(key).append("=").append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
            }
        }
        return s.toString();
    }

    /**
     * For an AlertDialog, title | message plus each visible button that has text, e.g. "[positive:
     * OK]"; any other dialog gives an empty string.
     */
    private static String describe(Dialog dialog) {
        StringBuilder s = new StringBuilder();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            s.append(shadow.getTitle()).append(" | ").append(shadow.getMessage());
            String[] names = {"positive", "negative", "neutral"};
            int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int i = 0; i < ids.length; i++) {
                android.widget.Button b = ((AlertDialog) dialog).getButton(ids[i]);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    s.append(" [").append(names[i]).append(": ").append(b.getText()).append("]");
                }
            }
        }
        return s.toString();
    }

    /**
     * Title | text, then the progress when the maximum is above 0, e.g. " (40/100)", then the
     * intent saved in the content PendingIntent.
     */
    private static String describe(Notification n) {
        Bundle x = n.extras;
        String s = x.getCharSequence(Notification.EXTRA_TITLE) + " | " + x.getCharSequence(Notification.EXTRA_TEXT);
        int max = x.getInt(Notification.EXTRA_PROGRESS_MAX);
        if (max > 0) s += " (" + x.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")";
        if (n.contentIntent != null) s += " opens " + describe(shadowOf(n.contentIntent).getSavedIntent());
        return s;
    }
}
