/*
 * Has alice and bob befriend on the server and bob send sound messages, then opens bob's
 * conversation from FriendsListActivity as the app's user alice and checks MessagesListActivity's
 * rows: text, relative date, the read state shown by background and play icon, playback through
 * ShadowMediaPlayer, and deletion. bobSends must run first in each test, because it fills the
 * alice and bob fields and logs the app in, and openConversation and inbox rely on that. Send
 * dates are written in UTC with DATE, so the shown hour depends on the default time zone, which
 * one test pins.
 */
package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.model.MinionMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Jobs 7, 8 and 9 and issue 9: a conversation opened from the friends list, playing and deleting
 * the sounds received in it.
 */
public class MessagesTest extends AppTest {

    /**
     * Pattern of the sendDate field in the requests bobSends builds.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Cut to whole seconds, which DATE keeps; set once when the class loads, so every test in the
     * run shares it.
     */
    private static final LocalDateTime NOW = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    private Peer alice;
    private Peer bob;

    /** The app's user alice is bob's friend; bob sends her the given messages (sound, text, UTC date). */
    private void bobSends(Object... messages) throws IOException {
        // Arguments are read in triples of sound id, text and LocalDateTime, so their count must
        // be a multiple of 3; bobSends(3, "now", NOW) sends one message with sound 3. The text
        // goes into the JSON unescaped.
        alice = new Peer("alice", "pw");
        bob = new Peer("bob", "pw");
        bob.befriend(alice);
        for (int i = 0; i < messages.length; i += 3) {
            bob.send("{\"receiver\":\"alice\",\"soundID\":" + messages[i] + ",\"txtMsg\":\"" + messages[i + 1]
                    + "\",\"sendDate\":\"" + DATE.format((LocalDateTime) messages[i + 2]) + "\"}");
        }
        loggedInAs("alice", "pw");
    }

    /** Taps that row of the friends list and waits for the conversation it opens to load. */
    private ListView openConversation(String friend) {
        FriendsListActivity friends = launch(FriendsListActivity.class, null);
        ListView rows = (ListView) friends.findViewById(R.id.friendsListLayout);
        // Waits for an adapter and for a row holding the friend's name before tapping it.
        waitUntil(() -> rows.getAdapter() != null && shadowOf(rows).findIndexOfItemContainingText(friend) >= 0);
        shadowOf(rows).clickFirstItemContainingText(friend);
        Intent intent = waitForStarted(friends);
        assertEquals(MessagesListActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is launched by hand, since the friends list only records it.
        ListView messages = (ListView) launch(MessagesListActivity.class, intent).findViewById(R.id.friendsMessagesListLayout);
        waitUntil(() -> messages.getAdapter() != null);
        // Lays out the rows so getChildAt returns views to read.
        shadowOf(messages).populateItems();
        return messages;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Wraps the IOException so inbox can be called inside waitUntil lambdas.
     */
    private String inbox() {
        try {
            return alice.send("{\"getMessages\":true}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void friendRowOpensThatFriendsSoundsWithRelativeDates() throws IOException {
        // carol's message to alice and alice's own message to bob must not appear, which leaves
        // bob's two.
        bobSends(3, "now", NOW, 5, "old", NOW.minusDays(1));
        Peer carol = new Peer("carol", "pw");
        alice.befriend(carol);
        carol.send("{\"receiver\":\"alice\",\"soundID\":2,\"txtMsg\":\"carol's\"}");
        alice.send("{\"receiver\":\"bob\",\"soundID\":1}");
        ListView messages = openConversation("bob");

        View root = messages.getRootView();
        assertEquals("bob", text(root, R.id.friendName));
        assertEquals(2, messages.getAdapter().getCount());
        String hourFormat = RuntimeEnvironment.getApplication().getString(R.string.hourFormat);
        assertEquals("now", text(messages.getChildAt(0), R.id.messageTV));
        // Today's message shows its hour in the hourFormat pattern, yesterday's shows "Yesterday".
        assertEquals(new SimpleDateFormat(hourFormat).format(Date.from(NOW.toInstant(ZoneOffset.UTC))),
                text(messages.getChildAt(0), R.id.date));
        assertEquals("Yesterday", text(messages.getChildAt(1), R.id.date));
        assertEquals(View.GONE, root.findViewById(R.id.tutorial).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonFloatSendMessage).getVisibility());

        // onCreate's own load, before onResume loads again, already asks for bob's sounds
        ListView created = (ListView) Robolectric.buildActivity(MessagesListActivity.class,
                new Intent().putExtra("friend", "bob")).create().get().findViewById(R.id.friendsMessagesListLayout);
        // onCreate alone already fills the adapter with bob's two sounds.
        waitUntil(() -> created.getAdapter() != null);
        assertEquals(2, created.getAdapter().getCount());
    }

    @Test
    public void emptyConversationShowsTutorialAndWaitingFriendHasNoButtons() throws IOException {
        // No arguments means no messages, so the conversation is empty and shows the tutorial.
        bobSends();
        View root = openConversation("bob").getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tutorial).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tvWaitingFriend).getVisibility());

        // dan is only created; alice's request leaves him waiting, so his conversation shows the
        // waiting text and hides the tutorial, send and delete buttons.
        new Peer("dan", "pw");
        alice.send("{\"addFriendRequest\":\"dan\"}");
        root = openConversation("dan").getRootView();
        assertEquals("Waiting for dan to accept your request", text(root, R.id.tvWaitingFriend));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvWaitingFriend).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tutorial).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.buttonFloatSendMessage).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.deleteFriend).getVisibility());
    }

    @Test
    public void playIconPlaysTheSoundAndMarksTheMessageRead() throws IOException {
        bobSends(3, "fight", NOW, 5, "ok", NOW.minusMinutes(1));
        ListView messages = openConversation("bob");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player the app creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        int fight = R.raw.fight;
        // Registers the fight resource with a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.norvavio/" + fight),
                new ShadowMediaPlayer.MediaInfo(200, 0));

        View row = messages.getChildAt(0);
        click(row, R.id.play);
        // One click must create exactly one player, playing the tapped row's sound.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("android.resource://com.norvavio/" + fight), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(((MinionMessage) messages.getItemAtPosition(0)).isRead());
        // Advancing the looper by the 200 ms duration ends playback; the row then shows the replay
        // icon and the background checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(R.drawable.ic_replay_grey600_48dp,
                shadowOf(((ImageView) row.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
        // Only the played message turns read on the server; the match depends on the server
        // writing "read" right after "txtMsg".
        waitUntil(() -> inbox().contains("\"txtMsg\":\"fight\",\"read\":true"));
        assertTrue(inbox().contains("\"txtMsg\":\"ok\",\"read\":false"));
    }

    @Test
    public void readRowShowsReplayAndUnknownSoundAsksForNewVersion() throws IOException {
        bobSends(3, "read", NOW, 5, "newer app", NOW.minusMinutes(1));
        alice.send("{\"messageRead\":\"1\"}");
        ListView messages = openConversation("bob");
        assertEquals(R.drawable.ic_replay_grey600_48dp,
                shadowOf(((ImageView) messages.getChildAt(0).findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
        // The second, unread row keeps a background colour different from a played row's.
        assertEquals(0xFFBBDEFB, ((ColorDrawable) messages.getChildAt(1).getBackground()).getColor());

        // A sound id this version lacks, as a newer app would send (the server replacement refuses it)
        ((MinionMessage) messages.getItemAtPosition(1)).setSoundID("11");
        // Playing a sound id the app lacks must open the dialog titled "New sound".
        click(messages.getChildAt(1), R.id.play);
        assertEquals("New sound", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void deleteIconDeletesTheMessageAndReloadsTheList() throws IOException {
        bobSends(3, "gone", NOW, 5, "kept", NOW.minusMinutes(1));
        ListView messages = openConversation("bob");
        // Deleting the first row must show the toast, leave one row and remove the message from
        // the server.
        click(messages.getChildAt(0), R.id.deleteMessage);

        waitUntil(() -> "Message deleted".equals(ShadowToast.getTextOfLatestToast())
                && messages.getAdapter().getCount() == 1);
        assertFalse(inbox().contains("gone"));
        assertTrue(inbox().contains("kept"));
        // The rows changed, so they are laid out again before reading.
        shadowOf(messages).populateItems();
        assertEquals("kept", text(messages.getChildAt(0), R.id.messageTV));
    }

    @Test
    public void noonMessageShowsItsHourInTwentyFourHourForm() throws IOException {
        // Pinning UTC makes the 12:30 UTC send date show as 12:30; the finally restores the zone
        // for the other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            bobSends(3, "noon", LocalDateTime.of(LocalDate.now(ZoneOffset.UTC), LocalTime.of(12, 30)));
            assertEquals("12:30", text(openConversation("bob").getChildAt(0), R.id.date));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
