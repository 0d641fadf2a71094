/*
 * Drives the app from the chooser into Settings and then into its connected-account screen. Each
 * test fills the user and password fields, taps connect or disconnect, and checks the dialogs and
 * toasts the host records as events. It also checks the accounts that the platform AccountManager
 * holds for the app's account type. Each test first picks a backend scenario by name, so the same
 * screen is checked against backends that accept the login, refuse it or cannot be reached. The
 * result Settings hands to the chooser is read from the event log only after both screens are left
 * with back.
 */
package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;

import com.rallerio.android.firestorm.helpers.Common;
import com.rallerio.android.firestorm.helpers.Storage;
import com.rallerio.android.firestorm.host.HostTest;

import ed.firestorm.lib.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConnectedAccountTest extends HostTest {
    /**
     * Robolectric's AccountManager for the test application; tests seed it with
     * addAccountExplicitly and read it back through saved().
     */
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

    /**
     * Every account of the app's type; an empty array means nothing was saved or the account was
     * disconnected.
     */
    private Account[] saved() {
        return accounts.getAccountsByType("com.quavaren.player.digital");
    }

    /** Chooser, then Settings, then its Connected account entry. */
    private void openConnectedAccount() {
        startApp();
        host.js("{\"action\":\"app.settings\"}");
        host.pref("connectedAccountEntry");
        // Fails at once if the pref tap did not bring ConnectedAccount to the top, so later field
        // lookups never run against another screen.
        assertTrue(host.top() instanceof ConnectedAccount);
    }

    private void connect(String user, String password) {
        host.text("accountUsername", user);
        host.text("accountPass", password);
        // The second argument is false here, while IntroTest passes true for its long-press test.
        host.tap("accountConnect", false);
    }

    @Test
    public void connectSavesTheAccountAndSettingsReportsIt() {
        backend("newsstand");
        openConnectedAccount();
        connect("reader@example.com", "secret");
        assertEvent("dialog: Connected account | The account is connected. [neutral: OK]");
        // Connect stores both the name and the password in AccountManager, so both are read back
        // from the first saved account.
        assertEquals("reader@example.com", saved()[0].name);
        assertEquals("secret", accounts.getPassword(saved()[0]));
        host.button("neutral");
        // Two backs leave ConnectedAccount and then Settings; only then does the chooser receive
        // the settings result.
        host.back();
        host.back();
        assertEvent("result to Chooser: 1 changes=");
        // The changes list ends with connectedAccount, so a new connection is reported to the
        // chooser as a changed setting.
        assertTrue(event("result to Chooser: ").endsWith("connectedAccount"));
    }

    @Test
    public void wrongCredentialsAndRequestErrorsShowTheirAlerts() {
        backend("newsstand");
        startApp();
        // the backend can't be reached: the saved config points at a closed port
        String config = Common.fileToString(Storage.appConfigFileName(null), false);
        host.js("{\"action\":\"app.settings\"}");
        host.pref("connectedAccountEntry");
        connect("reader@example.com", "wrong");
        assertEvent("dialog: Login | Invalid username or password. [neutral: Continue]");
        host.button("neutral");
        host.back();
        // The rewritten config on disk is used by the next connect without a restart, which turns
        // the second attempt into a request error instead of a credential error.
        Common.stringToFile(Storage.appConfigFileName(null), config.replace("127.0.0.1:18080", "127.0.0.1:9"));
        host.pref("connectedAccountEntry");
        connect("reader@example.com", "secret");
        assertEvent("dialog: Login | The login could not be processed. Please try again later. [neutral: Continue]");
        // Neither the refused attempt nor the failed attempt leaves an account behind.
        assertEquals(0, saved().length);
    }

    @Test
    public void accountWithoutAccessToTheAppIsRefused() {
        backend("folio");
        openConnectedAccount();
        connect("subscriber@example.com", "secret2");
        assertEvent("dialog: Login | This account has no access to this app. [neutral: Continue]");
        assertEquals(0, saved().length);
    }

    @Test
    public void disconnectNeedsTheSavedUserNameAndConfirmation() {
        backend("newsstand");
        accounts.addAccountExplicitly(new Account("reader@example.com", "com.quavaren.player.digital"), "secret", null);
        openConnectedAccount();
        // A saved account fills the user-name field as soon as the screen opens.
        assertEquals("reader@example.com", ((android.widget.TextView) host.top().findViewById(R.id.accountUsername)).getText().toString());
        host.text("accountUsername", "other@example.com");
        host.tap("accountDisconnet", false);
        assertEvent("toast: The user name was changed; it can't be disconnected.");
        // This name differs from the saved one only in case and is accepted, while the different
        // address above was refused with a toast, so the comparison ignores case.
        host.text("accountUsername", "Reader@example.com");
        host.tap("accountDisconnet", false);
        assertEvent("dialog: Disconnect account | Do you really want to disconnect this account? [positive: Yes] [negative: No]");
        host.button("positive");
        assertEquals(0, saved().length);
        // After disconnecting, the button is hidden because no account is left to remove.
        assertEquals(View.GONE, host.top().findViewById(R.id.accountDisconnet).getVisibility());
    }

    @Test
    public void aNewlyConnectedOtherAccountCanBeDisconnected() {
        backend("newsstand");
        accounts.addAccountExplicitly(new Account("reader@example.com", "com.quavaren.player.digital"), "secret", null);
        openConnectedAccount();
        connect("subscriber@example.com", "secret2");
        // With an account already saved, connecting another one first asks for confirmation, which
        // is answered with the positive button before the connected dialog appears.
        host.button("positive");
        assertEvent("dialog: Connected account | The account is connected. [neutral: OK]");
        host.button("neutral");
        host.tap("accountDisconnet", false);
        assertEvent("dialog: Disconnect account | Do you really want to disconnect this account?");
        host.button("positive");
        // Zero accounts afterwards shows that the first account did not stay next to the newly
        // connected one.
        assertEquals(0, saved().length);
    }

    @Test
    public void offlineHidesConnect() {
        backend("newsstand");
        startApp();
        // Going offline before Settings opens is what hides the connect button on the
        // connected-account screen.
        host.online(false);
        host.js("{\"action\":\"app.settings\"}");
        host.pref("connectedAccountEntry");
        assertEquals(View.GONE, host.top().findViewById(R.id.accountConnect).getVisibility());
    }
}
