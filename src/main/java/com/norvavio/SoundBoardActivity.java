/*
 * Shows the soundboard: a grid that SoundboardAdapter fills from Constants.SOUNDS_LIST, with
 * navigation and resume events sent to GoogleAnalyticsTracker. Through SoundsActivity it logs the
 * user in again when the stored login is empty. Parameters.onPause clears MServerConnection's
 * foreground flag, and onResume here sets it again.
 */
package com.norvavio;

import android.os.Bundle;
import android.widget.GridView;

import com.norvavio.adapter.SoundboardAdapter;
import com.norvavio.service.GoogleAnalyticsTracker;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.Utilities;

/**
 * Sound board Activity
 *
 */
public class SoundBoardActivity extends SoundsActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before setUIReferences, or findViewById finds no soundsListLayout.
    setContentView(R.layout.activity_soundboard);
    Utilities.trackNavigation(this);
    setUIReferences();
  }

  /**
   * Tracks user's navigation
   *
   * @param labelTracking label tracked
   */
  private void trackAction(String labelTracking) {
    GoogleAnalyticsTracker.trackAction(this, SoundBoardActivity.class.getName(), labelTracking);
  }

  /**
   * Set sound board layout
   */
  private void setUIReferences() {
    GridView soundListView = (GridView) findViewById(R.id.soundsListLayout);

    SoundboardAdapter soundListAdapter = new SoundboardAdapter(this, Constants.SOUNDS_LIST);
    soundListView.setAdapter(soundListAdapter);
  }

  /**
   * Updates server connection state
   */
@Override
protected void onResume() {
  trackAction("Resume app");
  // Set before super.onResume, and SoundsActivity.onResume sets it again before its relogin check.
  MServerConnection.getInstance(getApplicationContext()).setInForeground(true);
  super.onResume();
}
}
