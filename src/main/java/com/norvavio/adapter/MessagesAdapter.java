package com.norvavio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavio.ConnectionListener;
import com.norvavio.MessagesListActivity;
import com.norvavio.R;
import com.norvavio.model.MinionMessage;
import com.norvavio.model.Sound;
import com.norvavio.service.GoogleAnalyticsTracker;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.DeleteMessageTask;
import com.norvavio.service.task.MessageReadTask;
import com.norvavio.service.task.taskListener.NewVersionListener;
import com.norvavio.service.task.taskListener.OnDeleteMessageFinished;
import com.norvavio.service.task.taskListener.SetMessageReadListener;

import java.util.List;

/**
 * Adapter for list of received messages
 *
 */
public class MessagesAdapter
  extends ArrayAdapter<MinionMessage>
  implements SetMessageReadListener<Boolean>, ConnectionListener {

  private OnDeleteMessageFinished<Boolean> deleteMessageListener;
  private boolean isMusicPlaying = false;
  private NewVersionListener newVersionListener;

  /**
   * messages is the backing list; deleteMessageListener receives delete results and
   * newVersionListener is called for sound ids this build does not know.
   */
  public MessagesAdapter(
    Context context,
    List<MinionMessage> messages,
    OnDeleteMessageFinished<Boolean> deleteMessageListener,
    NewVersionListener newVersionListener
  ) {
    super(context, 0, messages);
    this.deleteMessageListener = deleteMessageListener;
    this.newVersionListener = newVersionListener;
  }

  /**
   * Tracks actions in activity
   *
   * @param labelTracking - label of action to track
   */
  private void trackAction(String labelTracking) {
    GoogleAnalyticsTracker.trackAction(getContext(), MessagesListActivity.class.getName(), labelTracking);
  }

  /**
   * Only redraws: the adapter reads the list given to the constructor, so callers change that list
   * first.
   */
  public void updateMessagesList() {
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    final MinionMessage message = getItem(position);

    // Rows are recycled, so every piece of view state below is set on each call, with both the
    // read and unread branches covered.
    if (convertView == null) {
      convertView =
        LayoutInflater.from(getContext()).inflate(R.layout.item_message_received, parent, false);
    }

    final ImageView playSoundImg = (ImageView) convertView.findViewById(R.id.play);
    final View progressReading = convertView.findViewById(R.id.reading_progress);
    final TextView messageText = (TextView) convertView.findViewById(R.id.messageTV);
    final RelativeLayout messageReceivedLayout =
      (RelativeLayout) convertView.findViewById(R.id.messageReceivedLayout);

    final String hourFormat = getContext().getString(R.string.hourFormat);

    TextView dateRec = (TextView) convertView.findViewById(R.id.date);
    int dateRelative = message.getDateRelative();
    String dateMessage = getContext().getString(dateRelative);
    // dateRelative is a string resource id; for R.string.today the hour, formatted with
    // hourFormat, replaces that label.
    if (dateRelative == R.string.today)
      dateMessage = message.getFormattedHour(hourFormat);
    dateRec.setText(dateMessage);
    messageText.setText(message.getTextMessage());

    Typeface myTypeface =
      Typeface.createFromAsset(getContext().getAssets(), "fonts/Young.ttf");
    messageText.setTypeface(myTypeface);

    if (!message.isRead()) {
      messageReceivedLayout.setBackgroundResource(R.color.blue_highilight);
      playSoundImg
        .setImageDrawable(
          getContext().getResources().getDrawable(R.drawable.ic_play_circle_outline_grey600_48dp)
        );
    } else {
      messageReceivedLayout.setBackgroundResource(R.color.white_background);
      playSoundImg
        .setImageDrawable(
          getContext().getResources().getDrawable(R.drawable.ic_replay_grey600_48dp)
        );
    }

    // Listeners are set again on every bind so they capture this position's message rather than
    // one left from a recycled row.
    playSoundImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // A sound id outside the known sounds throws IndexOutOfBoundsException, which is handled
          // below.
          Sound sound = Utilities.getSoundFrom(Integer.parseInt(message.getSoundID()));

          playSound(sound, playSoundImg, progressReading);

          // Only the first play of an unread message sends the read update; the message and its
          // row are marked read locally without waiting for the server.
          if (!message.isRead()) {
            setMessageRead(message.getMsgID());
            message.setRead(true);
            messageReceivedLayout.setBackgroundResource(R.color.white_background);
            playSoundImg
              .setImageDrawable(
                getContext().getResources().getDrawable(R.drawable.ic_replay_grey600_48dp)
              );
            messageText.setText(message.getTextMessage());
          }
        } catch (IndexOutOfBoundsException e) {
          // Unknown sound id: the message needs a newer app version
          newVersionListener.DownloadNewVersion();
        }
      }
    });

    ImageView deleteMessage = (ImageView) convertView.findViewById(R.id.deleteMessage);
    deleteMessage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteMessage(message);
      }
    });

    return convertView;
  }

  /**
   * Delete message task on user clic
   *
   * @param message message to delete
   */
  private void deleteMessage(MinionMessage message) {
    DeleteMessageTask deleteMessageTask =
      new DeleteMessageTask(message.getMsgID(), getContext(), this);
    deleteMessageTask.addListener(deleteMessageListener);
    // From Honeycomb on, the task runs on AsyncTask's thread pool, so it does not queue behind
    // other tasks on AsyncTask's serial default executor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      deleteMessageTask
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else deleteMessageTask.execute();
  }

  /**
   * Set message read task on user clic
   *
   * @param msgID message read id
   */
  private void setMessageRead(String msgID) {
    // The adapter is both connection listener and read listener, so failures are only tracked.
    MessageReadTask messageReadTask = new MessageReadTask(msgID, getContext(), this);
    messageReadTask.setListener(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      messageReadTask
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else messageReadTask.execute();
  }

  /**
   * Change ui comportment during playing sound
   *
   * @param playSoundImg sound imageView to spin during playing
   * @param progressReading layout view id
   */
  private void setReadingState(ImageView playSoundImg, View progressReading) {
    Utilities.showProgress(true, playSoundImg, progressReading);
  }

  /**
   * Change ui comportment at end of playing sound
   *
   * @param playSoundImg sound imageView to stop spinning during playing
   * @param progressReading layout view id
   */
  private void setStopReadingState(ImageView playSoundImg, View progressReading) {
    Utilities.showProgress(false, playSoundImg, progressReading);
  }

  /**
   * Play selected sound on play ui button click
   *
   * @param sound sound to play
   * @param playSoundImg sound imageView to spin during playing
   * @param progressReading layout view id
   */
  protected void playSound(Sound sound, final ImageView playSoundImg, final View progressReading) {
    // One sound at a time across all rows: clicks made while a sound plays are ignored until the
    // completion listener clears the flag.
    if (!isMusicPlaying) {
      trackAction("Reading message with sound (" + sound.getTitle() + ")");
      setReadingState(playSoundImg, progressReading);
      MediaPlayer mPlayer = MediaPlayer.create(getContext(), sound.getResource());
      mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          isMusicPlaying = false;
          setStopReadingState(playSoundImg, progressReading);
          mp.release();
        }
      });
      mPlayer.start();
      mPlayer.seekTo(0);
      isMusicPlaying = true;
    }
  }

  /**
   * Network fail listener on update message read task
   */
  @Override
  public void onFail() {
    trackAction("Connection failed");
  }

  /**
   * Listener on update message read task finished
   */
  @Override
  public void onSetMessageReadCompleted(Boolean success) {}

  /**
   * Listener on update message read task canceled
   */
  @Override
  public void onSetMessageReadCanceled() {
    trackAction("Set Message To read Failed");
  }
}
