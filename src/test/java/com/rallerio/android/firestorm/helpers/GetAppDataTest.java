/*
 * Calls GetAppData directly against a backend scenario, using a SOAP client built for the test's
 * local endpoints instead of the app's screens. The tests cover a stale session id that must be
 * renewed, wrong credentials that give no data and leave a fault as the last result, and a
 * password with a quote and a backslash that must survive the request.
 */
package com.rallerio.android.firestorm.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallerio.android.firestorm.host.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GetAppDataTest extends HostTest {
    /**
     * The versions the request reports for its cached config, screens and data.
     */
    private static final String VERSIONS = "\"versions\":{\"config\":\"300\",\"screens\":\"20\",\"data\":\"7\"}";

    private static SOAP soap() {
        // as Intro does before any request: errors are logged into app storage
        Storage.init(RuntimeEnvironment.getApplication());
        Storage.checkAppDirectories();
        return new SOAP("http://127.0.0.1:18080/soap/edapp", "http://127.0.0.1:18080/soap/edapp", "http://127.0.0.1:18080/soap/service.php",
                "quavaren-hub", "hub-7f3a9c", "edapp", 300, "quavaren-digital", "EDFApp/Android/35", "5e1f0c2a9b7d3e48");
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheRequestRepeated() {
        backend("newsstand");
        SOAP soap = soap();
        // An unknown session id makes the backend reject the session, so the call must fetch a new
        // session and repeat the request, returning the config JSON.
        String data = new GetAppData(soap).execute("no-such-session", "users_user", VERSIONS, null, null, "[]", "[]", "0", false, null, false);
        assertTrue(data, data.startsWith("{\"config\""));
        assertNotEquals("no-such-session", soap.getSessionId());
    }

    @Test
    public void wrongCredentialsGiveNoData() {
        backend("newsstand");
        SOAP soap = soap();
        assertNull(new GetAppData(soap).execute(null, "users_user", VERSIONS, "reader@example.com", "nope", "[]", "[]", "0", false, null, false));
        // A failed login returns null from execute and leaves SOAP.GENERIC_SOAP_FAULT as the
        // client's last result.
        assertEquals(SOAP.GENERIC_SOAP_FAULT, soap.getLastResult());
    }

    @Test
    public void aPasswordWithAQuoteAndABackslashLogsIn() {
        backend("newsstand");
        SOAP soap = soap();
        // A session must exist before the user can be added.
        soap.requestSessionId();
        // Creates a user whose password contains the quote and the backslash, so the login that
        // follows has to send both characters intact.
        assertEquals("true", soap.addNewsstandUser("quote@example.com", "se\"cr\\et", "users_user"));
        String data = new GetAppData(soap).execute(soap.getSessionId(), "users_user", VERSIONS, "quote@example.com", "se\"cr\\et", "[]", "[]", "0", false, null, false);
        assertTrue(data, data != null && data.contains("\"username\":\"quote@example.com\""));
    }
}
