/*
 * Drives the avatar screen against AppTest's server replacement, using a Peer connection for bob
 * to set up and read back server state. Each test logs bob in through stored preferences, launches
 * AvatarActivity and waits on the main looper for the screen to show the server's data. The tests
 * check four things. The popup opens on the stored avatar. Choosing an avatar saves it, while
 * closing the popup changes nothing. The bell flips the notification preference and stops or
 * starts GcmIntentService. Logout clears the stored login and leaves the server session logged
 * out.
 */
package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.model.Avatar;
import com.norvavio.service.GcmIntentService;
import com.norvavio.service.MServerConnection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 13, 14 and 17: the avatar screen, its notifications switch and logging out.
 */
public class AvatarTest extends AppTest {

    /**
     * Fixed password shared by the Peer sign-up and loggedInAs, so the app's automatic login
     * matches the created account.
     */
    private static final String PWD = "5ebe2294ecd0e0f08eab7690d2a6ee69";
    /**
     * Page index i is taken as the i-th value of AVATAR_LIST, the order the tests expect the pager
     * to use.
     */
    private static final List<Avatar> PAGES = new ArrayList<>(Constants.AVATAR_LIST.values());

    @Test
    public void menuOpensAvatarScreenAndChosenAvatarIsSaved() throws Exception {
        try (Peer bob = new Peer("bob", PWD)) {
            // Set on the server before the app logs in, so the screen must load Sad rather than
            // the default avatar.
            bob.send("{\"setAvatar\":\"Sad\"}");
            loggedInAs("bob", PWD);
            FriendsListActivity friends = launch(FriendsListActivity.class, null);
            friends.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
            Intent intent = waitForStarted(friends);
            AvatarActivity[] screen = new AvatarActivity[1];
            // withServerSilent fails if the launch waits on a task's result, so the screen must
            // load without blocking; the avatar arrives later, through waitForAvatar.
            withServerSilent(() -> screen[0] = launch(AvatarActivity.class, intent));
            AvatarActivity activity = screen[0];
            waitForAvatar(activity, R.drawable.avatar_sad_brown);
            assertEquals("bob", ((TextView) activity.findViewById(R.id.userNameTv)).getText().toString());

            ViewPager pager = openPopup(activity);
            assertEquals("Sad", PAGES.get(pager.getCurrentItem()).getName());
            pager.setCurrentItem(indexOf("Happy"));
            // The click must also return without waiting for the server; the saved avatar, the
            // toast and the closed dialog are checked once the server answers again.
            withServerSilent(() -> click(pager.getRootView(), R.id.changeAvatarBtn));

            waitForAvatar(activity, R.drawable.avatar_happy_brown);
            assertEquals(activity.getString(R.string.avatar_changed), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Reads the avatar over bob's own connection, checking that the server kept the choice
            // and not just the screen.
            assertTrue(bob.send("{\"getAvatar\":true}").contains("\"Happy\""));
        }
    }

    @Test
    public void closingThePopupChangesNothing() throws Exception {
        try (Peer bob = new Peer("bob", PWD)) {
            AvatarActivity activity = avatarScreenOf("bob");
            ViewPager pager = openPopup(activity);
            // A fresh account shows Normal, so closing after swiping to Mad must leave Normal both
            // on screen and on the server.
            assertEquals("Normal", PAGES.get(pager.getCurrentItem()).getName());
            pager.setCurrentItem(indexOf("Mad"));
            click(pager.getRootView(), R.id.closeBtn);
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ShadowToast.shownToastCount());
            waitForAvatar(activity, R.drawable.avatar_normal_brown);
            assertTrue(bob.send("{\"getAvatar\":true}").contains("\"Normal\""));
        }
    }

    @Test
    public void bellSwitchesNotificationsAndThePushService() throws Exception {
        new Peer("bob", PWD).close();
        AvatarActivity activity = avatarScreenOf("bob");
        SharedPreferences settings = activity.getSharedPreferences(Constants.SHARED_PREFERENCES_LABEL, 0);
        ImageView bell = (ImageView) activity.findViewById(R.id.ivNotification);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(R.drawable.ic_notifications_active_black_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        assertFalse(settings.getBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, true));
        assertEquals(R.drawable.ic_notifications_off_black_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // Switching off stops the push service and starts nothing; switching on below stores true
        // and starts it again.
        assertEquals(GcmIntentService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertNull(app.getNextStartedService());

        bell.performClick();
        assertTrue(settings.getBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, false));
        assertEquals(R.drawable.ic_notifications_active_black_24dp, shadowOf(bell.getDrawable()).getCreatedFromResId());
        assertEquals(GcmIntentService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logoutTellsServerForgetsLoginAndShowsLoginScreen() throws Exception {
        new Peer("bob", PWD).close();
        AvatarActivity activity = avatarScreenOf("bob");
        click(activity.getWindow().getDecorView(), R.id.ivLogout);

        Intent started = waitForStarted(activity);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags so only NEW_TASK and CLEAR_TASK are compared; other flags on the intent
        // don't fail the test.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(activity.isFinishing());
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNull(stored.getString("login", null));
        assertNull(stored.getString("pwd", null));

        // Lets the queued UserLogoutTask reach the server before the app's shared connection asks
        // again, so the answer shows the session is no longer logged in.
        finishQueuedTasks();
        String answer = MServerConnection.getInstance(activity).sendMessageAndGetAnswer("{\"getAvatar\":true}");
        assertTrue(answer, answer.contains("otherRequestWithoutLogged"));
    }

    private AvatarActivity avatarScreenOf(String login) {
        loggedInAs(login, PWD);
        AvatarActivity activity = launch(AvatarActivity.class, null);
        // Waits for the shown user name to equal the login, which means the screen has loaded that
        // user.
        waitUntil(() -> login.equals(((TextView) activity.findViewById(R.id.userNameTv)).getText().toString()));
        return activity;
    }

    private static void waitForAvatar(AvatarActivity activity, int drawable) {
        ImageView avatar = (ImageView) activity.findViewById(R.id.currentAvatar);
        // Compares the resource id the drawable was built from, read through Robolectric's shadow.
        waitUntil(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == drawable);
    }

    private static ViewPager openPopup(AvatarActivity activity) {
        click(activity.getWindow().getDecorView(), R.id.currentAvatar);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ViewPager) dialog.findViewById(R.id.avatarPager);
    }

    private static int indexOf(String name) {
        for (int i = 0; i < PAGES.size(); i++) {
            if (PAGES.get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }
}
