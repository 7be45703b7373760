/*
 * Drives the sounds list and the soundboard screens with Robolectric, with alice as the app's user
 * and bob as her friend. The setup gives every sound media info and records each player the app
 * creates. The send helper picks a sound by its title, types the text and confirms in the popup.
 * Each test then checks the toast, whether the screen finishes, and what bob's own requests to the
 * server answer. Fight is the sound followed throughout: the list sends it as sound id 3, and the
 * grid shows it at position 3.
 */
package com.norvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.model.Sound;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 11 and 12: sending a sound from a conversation, and the soundboard.
 */
public class SoundsTest extends AppTest {

    /**
     * Kept as a field because the tests use bob's own requests to read his received messages and
     * to end the friendship, while alice is only needed during setup.
     */
    private Peer bob;
    /**
     * Filled by the create listener in the order the app creates players, so index 0 is the first
     * sound tapped.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The app's user alice and bob are friends; every sound can be played. */
    @Before
    public void friendsAndSounds() throws IOException {
        Peer alice = new Peer("alice", "pw");
        bob = new Peer("bob", "pw");
        bob.befriend(alice);
        loggedInAs("alice", "pw");
        for (Sound sound : Constants.SOUNDS_LIST) {
            // Media info of 200 ms duration and no preparation delay, registered under the same
            // URI that source builds for each sound's resource.
            ShadowMediaPlayer.addMediaInfo(source(sound.getResource()), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        // Runs for each MediaPlayer created from here on and keeps its shadow for the later data
        // source and state checks.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static DataSource source(int raw) {
        // The URI is built from the resource id, so the getDataSource checks in the soundboard
        // test pass only if the app's player is given this same URI.
        return DataSource.toDataSource("android.resource://com.norvavio/" + raw);
    }

    /** Opens the sounds list of that intent, picks the sound, types the text and sends; waits for the toast. */
    private SoundsListActivity send(Intent intent, String sound, String text) {
        SoundsListActivity sounds = launch(SoundsListActivity.class, intent);
        // Clicks the first row whose views contain the sound's title, which opens the send popup
        // fetched on the next line.
        shadowOf((ListView) sounds.findViewById(R.id.soundsListLayout)).clickFirstItemContainingText(sound);
        Dialog dialog = popup(sounds);
        ((EditText) dialog.findViewById(R.id.message)).setText(text);
        dialog.findViewById(R.id.sendMessageBtn).performClick();
        // The send's result arrives asynchronously, so the test polls until a toast exists before
        // reading its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return sounds;
    }

    @Test
    public void sendButtonSendsThePickedSoundToTheFriend() throws IOException {
        MessagesListActivity conversation = launch(MessagesListActivity.class,
                new Intent().putExtra("friend", "bob").putExtra("friendState", "FRIEND"));
        // Waits until the messages list has an adapter, a sign the screen has finished loading,
        // before clicking the floating button.
        waitUntil(() -> ((ListView) conversation.findViewById(R.id.friendsMessagesListLayout)).getAdapter() != null);
        click(conversation.getWindow().getDecorView(), R.id.buttonFloatSendMessage);
        // getNextStartedActivity hands back the intent without running the activity, so send
        // launches SoundsListActivity itself with that intent.
        Intent intent = shadowOf(conversation).getNextStartedActivity();
        assertEquals(SoundsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("receiverName"));

        SoundsListActivity sounds = send(intent, "Fight", "hello");
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertTrue(sounds.isFinishing());
        // The fields appear in the order receivedMessages writes them; the .* between soundID and
        // txtMsg skips the date.
        assertTrue(bob.send("{\"getMessages\":true}").matches(
                ".*\"sender\":\"alice\",\"receiver\":\"bob\",\"soundID\":\"3\",.*\"txtMsg\":\"hello\".*"));
    }

    @Test
    public void sendingToWhoIsNoLongerAFriendShowsIncorrectReceiver() throws IOException {
        // Ends the friendship on the server, so sendMessage answers status 1 for alice's send and
        // the app shows this test's toast.
        bob.send("{\"deleteContact\":\"alice\"}");
        SoundsListActivity sounds = send(new Intent().putExtra("receiverName", "bob"), "Fight", "hello");
        assertEquals("Incorrect receiver", ShadowToast.getTextOfLatestToast());
        assertFalse(sounds.isFinishing());
        // An empty array shows the server stored nothing for bob.
        assertEquals("[]", bob.send("{\"getMessages\":true}"));
    }

    @Test
    public void soundboardButtonOpensAGridThatPlaysTheTappedSound() {
        FriendsListActivity friends = launch(FriendsListActivity.class, null);
        waitUntil(() -> ((ListView) friends.findViewById(R.id.friendsListLayout)).getAdapter() != null);
        click(friends.getWindow().getDecorView(), R.id.btnSoundboard);
        Intent intent = shadowOf(friends).getNextStartedActivity();
        assertEquals(SoundBoardActivity.class.getName(), intent.getComponent().getClassName());

        GridView grid = (GridView) launch(SoundBoardActivity.class, intent).findViewById(R.id.soundsListLayout);
        // Makes the grid build its cell views, so getChildCount and getChildAt can see them.
        shadowOf(grid).populateItems();
        assertEquals(11, grid.getChildCount());
        View cell = grid.getChildAt(3);
        assertEquals("Fight", ((TextView) cell.findViewById(R.id.soundTitle)).getText().toString());
        cell.performClick();
        // Index 10 is the last of the 11 cells, the laughing sound.
        grid.getChildAt(10).performClick();
        // One player for each tap, in tap order.
        assertEquals(2, players.size());
        assertEquals(source(R.raw.fight), players.get(0).getDataSource());
        assertEquals(source(R.raw.laughing), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }
}
