/*
 * With the newsstand backend and the app started, adding an account of the app's type through the
 * host must record the add-account event and leave ConnectedAccount as the top screen.
 */
package com.rallerio.android.firestorm.account;

import static org.junit.Assert.assertTrue;

import com.rallerio.android.firestorm.activities.ConnectedAccount;
import com.rallerio.android.firestorm.host.HostTest;

import org.junit.Test;

public class AuthenticationServiceTest extends HostTest {

    @Test
    public void addingAnAccountOfTheAppsTypeOpensConnectedAccount() throws Exception {
        backend("newsstand");
        startApp();
        host.addAccount();
        assertEvent("add account opens " + ConnectedAccount.class.getName());
        assertTrue(host.top() instanceof ConnectedAccount);
    }
}
