/*
 * Drives FriendsListActivity and MessagesListActivity through Robolectric with the app logged in
 * as "me", while other accounts are played by Peer objects that send JSON requests to the server.
 * Each test first builds the server-side state with user, friend and ask. Then open launches the
 * list and checks its rows with expectRows, which reduces the visible rows to one string through
 * rows. expectRows and confirmDelete end in settle, so later assertions run only once the
 * AsyncTask pool is empty and the main looper is idle. The me field must be set by user("me")
 * before friend is called, because friend befriends through it.
 */
package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Jobs 4, 5, 6 and 10: the friends list, asking a friend, answering a request, deleting a friend.
 * "me" is the app's user; rows read as in rows(): #header, name, (unread count), ? for to-answer.
 */
public class FriendsTest extends AppTest {

    /**
     * Password for every account made here, and the one open logs the app in with.
     */
    private static final String PWD = "pwd";
    /**
     * Request whose reply is searched for a quoted login to tell whether two accounts are friends.
     */
    private static final String CONTACTS = "{\"getContacts\":true}";
    /**
     * Reassigned at the start of each test; friend relies on it already holding the app's user.
     */
    private Peer me;

    @Test
    public void listShowsFriendsSortedWithUnreadCountsThenWaitingThenRequestsToAnswer() throws Exception {
        me = user("me");
        friend("ann");
        Peer bob = friend("bob");
        // The loop index is both the sound id and the single day digit of the send date, so it
        // stays between 1 and 3 to keep the zero-padded day valid.
        for (int sound = 1; sound <= 3; sound++) {
            bob.send("{\"receiver\":\"me\",\"soundID\":" + sound + ",\"sendDate\":\"2024-05-0" + sound + "T10:00:00\"}");
        }
        // Marks one of bob's three sounds read, leaving the unread count of 2 that the row bob(2)
        // expects.
        me.send("{\"messageRead\":\"1\"}");
        user("dan");
        // Me asking dan puts dan among the friends waiting for an answer, so his row has no "?".
        me.send(ask("dan"));
        // Requests to me land after the header, each row marked "?" by its accept button.
        user("eve").send(ask("me"));
        user("fay").send(ask("me"));

        // bob, with unread sounds, comes before ann; dan follows the friends; the header opens the
        // requests to answer, eve then fay.
        FriendsListActivity a = open("bob(2) ann dan #eve? fay?");
        assertEquals(View.GONE, a.findViewById(R.id.tutorial).getVisibility());
        // Position 2 is dan, so the started intent must carry his WAITING_FOR_ANSWER state.
        list(a).performItemClick(row(a, 2), 2, 0);
        assertEquals("WAITING_FOR_ANSWER", waitForStarted(a).getStringExtra("friendState"));
    }

    @Test
    public void emptyListShowsTutorialAndSwipeRefreshShowsNewRequest() throws Exception {
        me = user("me");
        // With no friends and no requests, the list has no rows and the tutorial shows.
        FriendsListActivity a = open("");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tutorial).getVisibility());

        user("ann").send(ask("me"));
        user("bob").send(ask("me"));
        // The requests reach the server after the first load, so only a refresh can show them.
        SwipeRefreshLayout swipe = swipeToRefresh(a);
        expectRows(a, "#ann? bob?");
        assertEquals(View.GONE, a.findViewById(R.id.tutorial).getVisibility());
        // Once the refreshed rows are in, the refresh indicator must be switched off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void refreshWaitsForNoAnswerAndASecondRefreshMidwayKeepsEveryRow() throws Exception {
        me = user("me");
        friend("ann");
        user("dan");
        me.send(ask("dan"));
        user("eve").send(ask("me"));
        FriendsListActivity a = open("ann dan #eve?");

        // The first refresh starts while withServerSilent is in effect.
        withServerSilent(() -> swipeToRefresh(a));
        finishQueuedTasks();  // the friends are in; their callback waits on the main looper
        // A second refresh starts while the first one's callback is still pending; since
        // expectRows compares the whole string, a lost or repeated row would fail.
        withServerSilent(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            swipeToRefresh(a);
        });
        expectRows(a, "ann dan #eve?");
    }

    @Test
    public void addButtonSendsRequestAndRefreshesList() throws Exception {
        me = user("me");
        friend("ann");
        Peer bob = user("bob");
        FriendsListActivity a = open("ann");

        // addFriend returns the popup, so the test can check it closed after the request
        // succeeded.
        Dialog dialog = addFriend(a, "bob");
        expectRows(a, "ann bob");
        // bob's waiting requests must now name me.
        assertTrue(bob.send("{\"getWaitingRequest\":true}").contains("\"me\""));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addFriendRefusesEmptySelfKnownAndServerErrors() throws Exception {
        me = user("me");
        friend("ann");
        FriendsListActivity a = open("ann");
        // dave's request is not in the loaded list, so adding dave passes the local checks and is
        // refused by the server instead.
        user("dave").send(ask("me"));  // reaches the server after the list was loaded

        // Empty input, my own login and a listed friend are each rejected with an error on the
        // name field, without a request.
        Dialog dialog = addFriend(a, "");
        TextView field = (TextView) dialog.findViewById(R.id.friendsName);
        assertEquals(a.getString(R.string.error_field_required), String.valueOf(field.getError()));
        // addFriend reuses the open popup, so the same field object shows each new error.
        addFriend(a, "me");
        assertEquals(a.getString(R.string.cannot_add_yourself), String.valueOf(field.getError()));
        addFriend(a, "ann");
        assertEquals(a.getString(R.string.already_add_him, "ann"), String.valueOf(field.getError()));

        // An unknown login and a login with a pending request are refused by the server and shown
        // as toasts, and the popup stays open.
        addFriend(a, "nobody");
        waitUntil(() -> a.getString(R.string.friend_does_not_exists).equals(ShadowToast.getTextOfLatestToast()));
        addFriend(a, "dave");
        waitUntil(() -> a.getString(R.string.already_add_him_without_username).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        expectRows(a, "ann");
        // The activity is recreated with the popup showing; the old instance must end up
        // destroyed.
        a.recreate();  // turning the device with the popup open
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isDestroyed());
    }

    @Test
    public void acceptMakesAFriendAndRefuseDropsTheRequest() throws Exception {
        me = user("me");
        Peer dave = user("dave");
        dave.send(ask("me"));
        Peer eve = user("eve");
        eve.send(ask("me"));
        FriendsListActivity a = open("#dave? eve?");

        // Within withServerSilent the accept has no answer yet, so the progress view must be
        // visible.
        withServerSilent(() -> {
            click(row(a, 0), R.id.btnAcceptFriend);
            assertEquals(View.VISIBLE, a.findViewById(R.id.getfiends_progress).getVisibility());
        });
        // dave moves above the header as a friend, and eve becomes the first request, so her row
        // carries the header.
        expectRows(a, "dave #eve?");
        // Both sides' contacts must list each other.
        assertTrue(dave.send(CONTACTS).contains("\"me\""));
        assertTrue(me.send(CONTACTS).contains("\"dave\""));

        // After the accept, row 1 is eve.
        click(row(a, 1), R.id.btnRefuseFriend);
        expectRows(a, "dave");
        // Refusing removes the request from eve's side and adds no contact on mine.
        assertFalse(eve.send("{\"getAskingRequest\":true}").contains("\"me\""));
        assertFalse(me.send(CONTACTS).contains("\"eve\""));
    }

    @Test
    public void deleteFriendFromConversationAfterConfirmOnly() throws Exception {
        me = user("me");
        Peer ann = friend("ann");
        Peer bob = friend("bob");
        FriendsListActivity list = open("ann bob");
        // Tapping ann's row yields the intent that opens her conversation.
        list(list).performItemClick(row(list, 0), 0, 0);
        MessagesListActivity messages = launch(MessagesListActivity.class, waitForStarted(list));
        settle();

        // Cancelling the confirmation must delete nothing and start nothing.
        confirmDelete(messages, DialogInterface.BUTTON_NEGATIVE);
        // Waits on the wall clock so a delete sent by mistake would reach the server before the
        // check below.
        idleFor(300);  // time enough for a wrong delete to reach the server
        assertTrue(ann.send(CONTACTS).contains("\"me\""));
        assertNull(shadowOf(messages).getNextStartedActivity());

        // Confirming removes ann only, finishes the conversation and starts the friends list.
        confirmDelete(messages, DialogInterface.BUTTON_POSITIVE);
        Intent started = waitForStarted(messages);
        assertEquals(FriendsListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(messages.isFinishing());
        assertFalse(ann.send(CONTACTS).contains("\"me\""));
        assertTrue(bob.send(CONTACTS).contains("\"me\""));
    }

    private Peer user(String login) throws IOException {
        return new Peer(login, PWD);
    }

    /** A user who asked me and whom I accepted. */
    private Peer friend(String login) throws IOException {
        Peer peer = user(login);
        me.befriend(peer);
        return peer;
    }

    /**
     * The login goes into the JSON unescaped, so it must not contain a quote or backslash.
     */
    private static String ask(String login) {
        return "{\"addFriendRequest\":\"" + login + "\"}";
    }

    /**
     * Logs the app in as me, launches the list, waits for its adapter and checks the rows; every
     * caller must have created me first.
     */
    private static FriendsListActivity open(String rows) {
        loggedInAs("me", PWD);
        FriendsListActivity activity = launch(FriendsListActivity.class, null);
        waitUntil(() -> list(activity).getAdapter() != null);
        expectRows(activity, rows);
        return activity;
    }

    /** Opens the add-friend popup if needed, types the login and presses add. */
    private static Dialog addFriend(FriendsListActivity activity, String login) {
        // "Tag" is the tag the popup fragment is found by; when it is already there, the float
        // button is not pressed again, so repeated calls type into the same dialog.
        if (activity.getFragmentManager().findFragmentByTag("Tag") == null) {
            click(activity.getWindow().getDecorView(), R.id.buttonFloat);
        }
        Dialog dialog = popup(activity);
        ((TextView) dialog.findViewById(R.id.friendsName)).setText(login);
        dialog.findViewById(R.id.addFriend_button).performClick();
        return dialog;
    }

    /**
     * Sets the refreshing state and calls the listener read from the private mListener field,
     * doing what a swipe gesture would; a rename of that field in the support library breaks this
     * helper.
     */
    private static SwipeRefreshLayout swipeToRefresh(Activity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        return swipe;
    }

    /**
     * Opens the delete confirmation, presses the given button on the latest dialog and waits for
     * the resulting work.
     */
    private static void confirmDelete(MessagesListActivity activity, int button) {
        click(activity.getWindow().getDecorView(), R.id.deleteFriend);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** Runs the main looper until no task of the app is running or waiting. */
    private static void settle() {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor, which exposes the active
        // count and queue read below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Polls the wall clock through waitUntil rather than advancing the looper's clock, so
     * background work gets real time.
     */
    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Waits for the list to show those rows and for the app's tasks to end, then compares. */
    private static void expectRows(Activity activity, String expected) {
        // If waitUntil gives up with an AssertionError, the error is dropped so the assertEquals
        // below reports the rows actually shown.
        try {
            waitUntil(() -> expected.equals(rows(activity)));
        } catch (AssertionError timedOut) {
            // the comparison below tells what the list shows instead
        }
        settle();
        assertEquals(expected, rows(activity));
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.friendsListLayout);
    }

    private static View row(Activity activity, int position) {
        return list(activity).getChildAt(position);
    }

    /**
     * A ListView has child views only for laid-out rows, so rows off screen are not read. A
     * visible header adds "#", a visible unread card adds the count in brackets, and any accept
     * button adds "?", so eve's row with header and button gives "#eve?" and bob's with 2 unread
     * gives "bob(2)".
     */
    private static String rows(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View row = row(activity, i);
            View header = row.findViewById(R.id.header);
            View unread = row.findViewById(R.id.unreadMessagesCardView);
            text.append(i == 0 ? "" : " ").append(header != null && header.getVisibility() == View.VISIBLE ? "#" : "")
                    .append(((TextView) row.findViewById(R.id.friendName)).getText());
            if (unread != null && unread.getVisibility() == View.VISIBLE) {
                text.append('(').append(((TextView) row.findViewById(R.id.unreadMessagesNb)).getText()).append(')');
            }
            // The mark depends only on the accept button being in the row's layout, not on its
            // visibility.
            text.append(row.findViewById(R.id.btnAcceptFriend) != null ? "?" : "");
        }
        return text.toString();
    }
}
