/*
 * Exercises LoginActivity's sign-in and sign-up forms and FriendsListActivity's handling of a
 * stored login, against accounts made on the server through Peer. Each test checks the next
 * activity started, the errors or toasts shown, and the login and pwd values kept in the default
 * SharedPreferences. Passwords typed into the app are plain, while Peer accounts and loggedInAs
 * use the kept form MD5_SECRET, so both must agree for a login to succeed.
 */
package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.service.task.UserSignupTask;
import com.norvavio.service.treatment.LoginTreatment;
import com.norvavio.service.treatment.MyUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1, 2, 3, 18 and 19: logging in, signing up, a lost session and no server.
 */
public class LoginTest extends AppTest {

    /** MD5 of "secret", as LoginActivity keeps it. */
    private static final String MD5_SECRET = "5eb65d433a752f20d1da4eb86c784c8a";

    /**
     * The preferences where a successful login leaves the login and pwd keys.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes the next intent the activity started and compares its class name with the expected
     * activity.
     */
    private static void assertStarted(Class<? extends Activity> expected, Activity from) {
        assertEquals(expected.getName(), waitForStarted(from).getComponent().getClassName());
    }

    /**
     * A missing error is compared as null, so the assertion shows the expected text against null
     * instead of throwing.
     */
    private static void assertError(Activity activity, int viewId, int stringId) {
        CharSequence error = ((TextView) activity.findViewById(viewId)).getError();
        assertEquals(activity.getString(stringId), error == null ? null : error.toString());
    }

    @Test
    public void typedLoginOpensFriendsListAndKeepsLogin() throws Exception {
        // The Peer is opened and closed only to create the account on the server.
        new Peer("alice", MD5_SECRET).close();
        LoginActivity activity = launch(LoginActivity.class, null);
        type(activity, R.id.login, "alice");
        type(activity, R.id.password, "secret");
        click(activity.getWindow().getDecorView(), R.id.sign_in_button);

        assertStarted(FriendsListActivity.class, activity);
        assertEquals("alice", preferences().getString("login", null));
        assertEquals(MD5_SECRET, preferences().getString("pwd", null));
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirErrors() throws Exception {
        new Peer("alice", MD5_SECRET).close();
        LoginActivity activity = launch(LoginActivity.class, null);
        EditText password = (EditText) activity.findViewById(R.id.password);

        // Pressing done on the password field starts the same checks as the sign-in button; with
        // both fields empty, each gets the required-field error.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertError(activity, R.id.login, R.string.error_field_required);
        assertError(activity, R.id.password, R.string.error_field_required);

        type(activity, R.id.login, "alice");
        type(activity, R.id.password, "wrong");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wrong password is rejected only after the server replies, so the test waits for the
        // error; nothing is kept and the form stays visible.
        waitUntil(() -> password.getError() != null);
        assertError(activity, R.id.password, R.string.error_incorrect_password);
        assertFalse(preferences().contains("login"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void storedLoginOpensFriendsListWithoutTyping() throws Exception {
        new Peer("alice", MD5_SECRET).close();
        // With a kept login the activity moves on without typing.
        loggedInAs("alice", MD5_SECRET);
        LoginActivity activity = launch(LoginActivity.class, null);

        assertStarted(FriendsListActivity.class, activity);
        assertEquals("alice", MyUser.getInstance().getLogin());
        // After all queued work has run, no second activity may have been started.
        finishQueuedTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("one login, one friends list", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signUpOpensFriendsListOrShowsWhyNot() throws Exception {
        new Peer("taken", MD5_SECRET).close();
        LoginActivity activity = launch(LoginActivity.class, null);
        click(activity.getWindow().getDecorView(), R.id.sign_up_popup_button);
        // The sign-up fields live in the popup's window, so its root view is searched.
        View form = popup(activity).findViewById(R.id.signUpText).getRootView();

        click(form, R.id.sign_up_button);
        assertEquals(activity.getString(R.string.error_field_required),
                ((TextView) form.findViewById(R.id.loginSignup)).getError().toString());

        ((TextView) form.findViewById(R.id.loginSignup)).setText("taken");
        ((TextView) form.findViewById(R.id.passwordSignup)).setText("secret");
        click(form, R.id.sign_up_button);
        waitUntil(() -> activity.getString(R.string.loginAlreadyUsed).equals(ShadowToast.getTextOfLatestToast()));

        // The task is run directly with a blank password, outside the form; its listener, the
        // activity, must show the pbPassword toast.
        UserSignupTask blankPassword = new UserSignupTask("bob", "", activity.getApplicationContext(), activity);
        blankPassword.setListener(activity);
        blankPassword.execute();
        waitUntil(() -> activity.getString(R.string.pbPassword).equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) form.findViewById(R.id.loginSignup)).setText("bob");
        // The password field still holds "secret", so sign-up keeps bob with MD5_SECRET.
        click(form, R.id.sign_up_button);
        assertStarted(FriendsListActivity.class, activity);
        assertEquals("bob", preferences().getString("login", null));
        assertEquals(MD5_SECRET, preferences().getString("pwd", null));
    }

    @Test
    public void lostSessionLogsInAgainFromStoredLogin() throws Exception {
        // Both peers are closed once they are friends, before the app logs in as alice.
        try (Peer alice = new Peer("alice", MD5_SECRET); Peer bob = new Peer("bob", MD5_SECRET)) {
            alice.befriend(bob);
        }
        loggedInAs("alice", MD5_SECRET);
        FriendsListActivity list = launch(FriendsListActivity.class, null);
        ListView friends = (ListView) list.findViewById(R.id.friendsListLayout);
        waitUntil(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        assertEquals("alice", MyUser.getInstance().getLogin());

        // The server forgets the session: the next request logs in again and is sent again.
        new LoginTreatment(list.getApplicationContext()).logOut();
        // The second launch must still show the one friend after the lost session.
        FriendsListActivity again = launch(FriendsListActivity.class, null);
        ListView friendsAgain = (ListView) again.findViewById(R.id.friendsListLayout);
        waitUntil(() -> friendsAgain.getAdapter() != null && friendsAgain.getAdapter().getCount() == 1);
    }

    @Test
    public void refusedStoredLoginGoesBackToLogin() throws Exception {
        new Peer("alice", MD5_SECRET).close();
        // The kept password does not match the account, so the stored login is refused.
        loggedInAs("alice", "not-the-password");
        FriendsListActivity list = launch(FriendsListActivity.class, null);

        Intent started = null;
        // Other started intents are skipped until the one for LoginActivity comes.
        while (started == null || !LoginActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = waitForStarted(list);
        }
        // The task must be cleared and the kept login removed.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(preferences().contains("login"));
    }

    @Test
    public void noServerShowsConnectionFailed() throws Exception {
        // With the server stopped, sign-in fails with the connection toast and the form stays
        // visible.
        server.stop();
        LoginActivity activity = launch(LoginActivity.class, null);
        type(activity, R.id.login, "alice");
        type(activity, R.id.password, "secret");
        click(activity.getWindow().getDecorView(), R.id.sign_in_button);

        waitUntil(() -> activity.getString(R.string.connectionNotEtablished).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }
}
