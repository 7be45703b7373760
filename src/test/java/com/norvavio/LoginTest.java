package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1 and 2: logging in from LoginActivity against the server replacement.
 */
public class LoginTest extends AppTest {

    private static final String MD5_SECRET = "5ebe2294ecd0e0f08eab7690d2a6ee69";

    @Test
    public void typedLoginOpensFriendsListAndKeepsLogin() throws Exception {
        new Peer("alice", MD5_SECRET).close();
        LoginActivity activity = launch(LoginActivity.class, null);
        type(activity, R.id.login, "alice");
        type(activity, R.id.password, "secret");
        click(activity.getWindow().getDecorView(), R.id.sign_in_button);

        Intent started = waitForStarted(activity);
        assertEquals(FriendsListActivity.class.getName(), started.getComponent().getClassName());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("alice", preferences.getString("login", null));
        assertEquals(MD5_SECRET, preferences.getString("pwd", null));
    }
}
