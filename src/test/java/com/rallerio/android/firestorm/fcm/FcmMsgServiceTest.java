/*
 * Feeds push messages into the app through host.push and checks the notification each one
 * produces, the link it opens and what is kept in preferences. It then checks the backend ping
 * sent when the splash opens for a message, and the push registration that follows the
 * notifications setting across restarts. logged searches Robolectric's captured log for one exact
 * message under the ED.Firestorm tag.
 */
package com.rallerio.android.firestorm.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.rallerio.android.firestorm.activities.Intro;
import com.rallerio.android.firestorm.host.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class FcmMsgServiceTest extends HostTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ED.Firestorm")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void messageShowsNotificationThatOpensIntro() {
        host.push("push", "m1", "Hello", null);
        // Without a link, the notification opens the MAIN action, and its pending intent targets
        // Intro.
        assertEvent("Digital Reader | Hello opens android.intent.action.MAIN");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the Intent saved in the first active notification's PendingIntent through
        // Robolectric's shadow to check its target class.
        assertEquals(Intro.class.getName(), shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Hello", prefs("push").getString("Latest.msg", null));
    }

    @Test
    public void linkOpensWithTheMessageIdAndDataOnlyMessageShowsNothing() {
        host.push("push", "m 2", "New issue", "http://127.0.0.1:18080/online/qw-2024-01.html");
        // The link gets a utm_source=push parameter and the message id, form-encoded so that the
        // space becomes +.
        assertEvent("New issue opens android.intent.action.VIEW http://127.0.0.1:18080/online/qw-2024-01.html?utm_source=push&fcmid=m+2");
        host.events().clear();
        // A message with no text is data only and must show no notification.
        host.push("push", "m3", null, "http://127.0.0.1:18080/");
        assertNull(event("notification"));
    }

    @Test
    public void introOpenedForAMessagePingsTheBackend() {
        backend("newsstand");
        startApp("google.message_id", "m 1");
        // Polls up to 20 times at 500 ms, about 10 s in all, for the ping to finish before its
        // status is checked.
        for (int i = 0; i < 20 && !logged("Intro.sendPushNotificationPing.done"); i++) host.waitMs(500);
        assertTrue(logged("Intro.sendPushNotificationPing.response=200"));
    }

    @Test
    public void notificationsSettingUnregistersAndRegistersAtTheNextStart() {
        backend("newsstand");
        startApp();
        // The first registration id is kept to show that re-enabling notifications produces a
        // different one.
        String first = prefs("FCM").getString("fcm_reg_id", null);
        assertTrue(first != null);
        host.js("{\"action\":\"app.settings\"}");
        host.set("notificationsEnabled", "false");
        host.back();
        host.kill();
        startApp();
        // Disabling takes effect at the next start, which removes the id and sets Push value to 2.
        assertNull(prefs("FCM").getString("fcm_reg_id", null));
        assertEquals(2, prefs("Push").getInt("value", -1));
        host.js("{\"action\":\"app.settings\"}");
        host.set("notificationsEnabled", "true");
        host.back();
        host.kill();
        startApp();
        // The default is the old id, so a missing id fails the same way as an unchanged one.
        assertNotEquals(first, prefs("FCM").getString("fcm_reg_id", first));
        assertEquals(1, prefs("Push").getInt("value", -1));
    }
}
