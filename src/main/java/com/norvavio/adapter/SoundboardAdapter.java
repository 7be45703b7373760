package com.norvavio.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.norvavio.model.Sound;

import java.util.List;

/**
 * Adapter for the soundboard grid: tapping a cell plays its sound
 *
 */
public class SoundboardAdapter extends SoundAdapter {

  public SoundboardAdapter(Context context, List<Sound> sounds) {
    super(context, sounds);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View cell = super.getView(position, convertView, parent);
    final Sound sound = getItem(position);
    cell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playSound(sound);
      }
    });
    return cell;
  }

  /**
   * Plays the sound, releasing the player once it is done
   *
   * @param sound sound to play
   */
  private void playSound(Sound sound) {
    MediaPlayer mPlayer = MediaPlayer.create(getContext(), sound.getResource());
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
    mPlayer.start();
  }
}
