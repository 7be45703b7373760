/*
 * Lets the user pick a sound to send to the receiver named in the "receiverName" intent extra.
 * Tapping a row opens a SendMessageFragment for that sound. The popup's send click comes back
 * through OnSendMessageClick, which starts a SendMessageTask. The task's integer result then shows
 * a toast, and on success closes the popup and this screen.
 */
package com.norvavio;

import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.adapter.SoundAdapter;
import com.norvavio.dialogfragment.SendMessageFragment;
import com.norvavio.dialogfragment.popuplistener.SendMessageListener;
import com.norvavio.model.MinionMessage;
import com.norvavio.model.Sound;
import com.norvavio.service.GoogleAnalyticsTracker;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.SendMessageTask;
import com.norvavio.service.task.taskListener.OnSendMessageFinished;

/**
 * Activity displaying sound list from Constants
 *
 */
public class SoundsListActivity
  extends SoundsActivity
  implements OnSendMessageFinished<Integer>, SendMessageListener {

  /**
   * Non-null only from a send click until one of the task callbacks below resets it.
   */
  private SendMessageTask mSendMessageTask = null;
  /**
   * The popup most recently shown, which the success branch dismisses.
   */
  private SendMessageFragment sendMessagePopup;
  /**
   * Read once in onCreate and passed unchecked to the title and to each popup; it is null if the
   * extra is absent.
   */
  private String receiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_soundslist);
    // Must be read before setUIReferences, which puts it in the title.
    receiver = getIntent().getStringExtra("receiverName");
    Utilities.trackNavigation(this);
    setUIReferences();
  }

  /**
   * Tracks user's navigation
   *
   * @param labelTracking label to track
   */
  private void trackAction(String labelTracking) {
    GoogleAnalyticsTracker.trackAction(this, SoundsListActivity.class.getName(), labelTracking);
  }

  /**
   * Set sound list layout
   */
  private void setUIReferences() {
    ListView soundListView = (ListView) findViewById(R.id.soundsListLayout);
    TextView receiverTV = (TextView)findViewById(R.id.messageTo);
    // message_to is a format string, and the receiver name fills its argument.
    receiverTV.setText(getString(R.string.message_to, receiver));

    Typeface myTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Young.ttf");
    receiverTV.setTypeface(myTypeface);

    SoundAdapter soundListAdapter = new SoundAdapter(this, sounds);
    soundListView.setAdapter(soundListAdapter);
    soundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter was built from the same sounds list, so position maps straight to the tapped
        // Sound.
        displaySendingMessage(sounds.get(position));
      }
    });
  }

  /**
   * Display popup listening on sound chosen
   *
   * @param soundToSend model on sound chosen
   */
  private void displaySendingMessage(Sound soundToSend) {
    trackAction("Click to show popup to send message (" + soundToSend.getTitle() + ")");
    FragmentManager fm = getFragmentManager();
    // Each tap builds a new popup and replaces the reference, so later send results act on the
    // latest one.
    sendMessagePopup = new SendMessageFragment();
    sendMessagePopup.initFragment(soundToSend, receiver);
    // Registering this activity routes the popup's send click to OnSendMessageClick.
    sendMessagePopup.addListener(this);
    sendMessagePopup.show(fm, "Tag");
  }

  /**
   * Send message task during send popup buton click
   *
   * @param message message created at clic
   */
  @Override
  public void OnSendMessageClick(MinionMessage message) {
    trackAction("Click to send message (" + message + ")");
    mSendMessageTask = new SendMessageTask(message, getApplicationContext(), this);
    // The task reports its outcome through this activity's OnSendMessageFinished methods.
    mSendMessageTask.setListener(this);
    mSendMessageTask.execute();
  }

  /**
   * Listener on send message success
   *
   * @param result multiple codes match with success or fail results
   */
  @Override
  public void OnSendMessageCompleted(Integer result) {
    mSendMessageTask = null;
    // Codes 1, 2 and 3 are failures that leave the popup open for another try; any other value,
    // such as 0, counts as success.
    switch (result) {
      case 1:
        trackAction("Send message failed - Incorrect receiver");
        Toast
          .makeText(getApplicationContext(), "Incorrect receiver", Toast.LENGTH_SHORT)
          .show();
        break;

      case 2:
        trackAction("Send message failed -  Incorrect Message Id");
        Toast
          .makeText(getApplicationContext(), "Incorrect Message Id", Toast.LENGTH_SHORT)
          .show();
        break;
      case 3:
        trackAction("Send message failed - Error occured");
        Toast
          .makeText(
            getApplicationContext(),
            getString(R.string.errorOccured),
            Toast.LENGTH_SHORT
          )
          .show();
        break;
      default:
        trackAction("Send message succedeed");
        Toast
          .makeText(
            getApplicationContext(),
            getString(R.string.messageSuccessfullySent),
            Toast.LENGTH_SHORT
          )
          .show();
        // Success closes the popup first and then finishes the activity, ending this screen.
        sendMessagePopup.dismiss();
        this.finish();
    }
  }

  /**
   * Network fail listener on send message task
   */
  @Override
  public void onFail() {
    // SoundsActivity.onFail shows the connection-not-established toast.
    super.onFail();
    mSendMessageTask = null;
    trackAction("Connection failed");
  }

  /**
   * Listener on send task cancel
   */
  @Override
  public void onSendMessageCanceled() {
    trackAction("Send message failed");
    mSendMessageTask = null;
  }

  @Override
  protected void onResume() {
    // Runs first, so SoundsActivity's foreground update and relogin check happen before the
    // tracking and before the flag is set again.
    super.onResume();
    trackAction("Resume app");
    MServerConnection.getInstance(getApplicationContext()).setInForeground(true);
  }
}
