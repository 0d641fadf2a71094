/*
 * Checks the Login screen through the page's JS bridge. The login helper sends app.loginEdUser
 * with callback id 7, and the answer comes back as a chooserJS.appActionComplete event whose error
 * text is empty on success. A successful login moves to the chooser, saves the account so the next
 * start skips Login, and must let Login's online-status checker thread end.
 */
package com.rallerio.android.firestorm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallerio.android.firestorm.classes.AppAccount;
import com.rallerio.android.firestorm.host.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends HostTest {

    private void login(String user, String password) {
        // User and password are pasted into the JSON without escaping, so callers pass values that
        // contain no quotes or backslashes.
        host.js("{\"action\":\"app.loginEdUser\",\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"callbackId\":7}");
    }

    @Test
    public void pageLoginOpensChooserAndSavedAccountsLogInAutomatically() throws Exception {
        backend("preview");
        startApp();
        assertTrue(host.top() instanceof Login);
        login("editor@example.com", "wrong");
        assertEvent("chooserJS.appActionComplete(7,{error:'Invalid username or password.'})");
        assertTrue(host.top() instanceof Login);
        login("editor@example.com", "preview1");
        assertEvent("chooserJS.appActionComplete(7,{error:''})");
        assertTrue(host.top() instanceof Chooser);
        // Joins each thread named like Login's checker for up to 20 s; a thread still alive
        // afterwards has outlived Login.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals("EDF.Login$OnlineStatusChecker")) continue;
            t.join(20000);
            assertFalse("the online status checker runs on after Login finished", t.isAlive());
        }
        // AppAccount reads the saved account back, and its u field holds the user name used at
        // login.
        assertEquals("editor@example.com", new AppAccount(RuntimeEnvironment.getApplication()).getAppAccount().u);
        host.kill();
        startApp();
        assertTrue(host.top() instanceof Chooser);
    }

    @Test
    public void anAccountWithoutAccessToThisAppIsRefused() {
        backend("preview");
        startApp();
        login("reader@example.com", "secret");
        assertEvent("chooserJS.appActionComplete(7,{error:'This account has no access to this app.'})");
        assertTrue(host.top() instanceof Login);
    }
}
