/*
 * Checks push registration started by launching FriendsListActivity, which keeps a registration id
 * and the app version in the GCM preferences, and the path from a delivered push broadcast through
 * GcmIntentService to a posted notification. Registration runs again when the kept version differs
 * from the current one, and a kept id under the current version is left as it is. A notification
 * appears only when the notification setting is on and MServerConnection is not in the foreground.
 */
package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.norvavio.service.GcmIntentService;
import com.norvavio.service.MServerConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/**
 * Jobs 15 and 16: registering for push when the friends list starts, and a delivered push
 * becoming a notification.
 */
public class PushTest extends AppTest {

    private static final String PWD = "5ebe2294ecd0e0f08eab7690d2a6ee69";

    /**
     * Fields are set for each test instance, from the Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences gcm = Constants.getGCMPreferences(app);
    private final int version = Constants.getAppVersion(app);

    @Test
    public void friendsListStartRegistersForPushOnce() throws Exception {
        new Peer("carol", PWD).close();
        startFriendsList();
        // After the first launch a non-empty id must be kept under the current version.
        waitUntil(() -> gcm.contains(Constants.PROPERTY_REG_ID));
        assertTrue(gcm.getString(Constants.PROPERTY_REG_ID, "").length() > 0);
        assertEquals(version, gcm.getInt(Constants.PROPERTY_APP_VERSION, -1));

        // An id kept under the current version must survive a second launch and all queued work.
        keep("kept-id", version);
        startFriendsList();
        finishQueuedTasks();
        assertEquals("kept-id", gcm.getString(Constants.PROPERTY_REG_ID, null));
    }

    @Test
    public void idKeptUnderAnotherAppVersionIsRegisteredAgain() throws Exception {
        new Peer("carol", PWD).close();
        // One version back makes the kept id stale, so the launch must register again and replace
        // it.
        keep("old-id", version - 1);
        startFriendsList();
        waitUntil(() -> gcm.getInt(Constants.PROPERTY_APP_VERSION, -1) == version);
        assertNotEquals("old-id", gcm.getString(Constants.PROPERTY_REG_ID, "old-id"));
    }

    @Test
    public void pushBecomesNotification() {
        // Out of the foreground, with notifications on, one push yields one notification with the
        // pushed text.
        MServerConnection.getInstance(app).setInForeground(false);
        deliver("bob sent you a sound");
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("bob sent you a sound", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noNotificationWhenSwitchedOffOrAppShowing() {
        MServerConnection.getInstance(app).setInForeground(false);
        // commit writes the setting before the push is delivered.
        app.getSharedPreferences(Constants.SHARED_PREFERENCES_LABEL, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, false).commit();
        deliver("while off");
        assertEquals(0, notifications().size());

        app.getSharedPreferences(Constants.SHARED_PREFERENCES_LABEL, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, true).commit();
        // With notifications back on, the foreground flag alone must suppress the notification.
        MServerConnection.getInstance(app).setInForeground(true);
        deliver("while showing");
        assertEquals(0, notifications().size());
    }

    private void startFriendsList() throws Exception {
        loggedInAs("carol", PWD);
        launch(FriendsListActivity.class, null);
    }

    private void keep(String registrationId, int appVersion) {
        gcm.edit().putString(Constants.PROPERTY_REG_ID, registrationId)
                .putInt(Constants.PROPERTY_APP_VERSION, appVersion).commit();
    }

    /** GCM delivers a push: the receiver starts the service, which then handles the intent. */
    private void deliver(String text) {
        // The category must be the package name for the receiver to match. After the looper runs
        // the receiver, Robolectric has only recorded the started service, so the test builds it
        // and calls handleIntent itself.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", text));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow of the notification manager lists what has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
