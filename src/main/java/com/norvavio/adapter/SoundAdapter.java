/*
 * Shows each Sound as a row inflated from item_sound, whose soundTitle text is the sound's title
 * in the Young.ttf asset font; SoundboardAdapter reuses these rows.
 */
package com.norvavio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavio.R;
import com.norvavio.model.Sound;

import java.util.List;

/**
 * Adapter for the list of sounds: a row shows the sound's title
 *
 */
public class SoundAdapter extends ArrayAdapter<Sound> {

  public SoundAdapter(Context context, List<Sound> sounds) {
    // The 0 layout id is never used, since getView inflates every row itself.
    super(context, 0, sounds);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused as it is, and its title and font are set again on each call.
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sound, parent, false);
    }
    TextView title = (TextView) convertView.findViewById(R.id.soundTitle);
    title.setText(getItem(position).getTitle());
    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Young.ttf");
    title.setTypeface(myTypeface);
    return convertView;
  }
}
