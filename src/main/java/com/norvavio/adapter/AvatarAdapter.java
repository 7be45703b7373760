/*
 * Supplies one pager page per avatar in Constants.AVATAR_LIST, each inflated from item_avatar with
 * the avatar's drawable and its translated name. The list is copied once from the map's values, so
 * page order follows that map's iteration order and positions stay fixed for this adapter.
 * getAvatar maps a page position back to its Avatar.
 */
package com.norvavio.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.Constants;
import com.norvavio.R;
import com.norvavio.model.Avatar;

import java.util.ArrayList;

/**
 * Avatar pager adapter displaying avatar list from Constants
 *
 */

public class AvatarAdapter extends PagerAdapter {

  private Context context;

  private ArrayList<Avatar> allImages;

  public AvatarAdapter(Context context) {
    this.context = context;
    allImages = new ArrayList<Avatar>(Constants.AVATAR_LIST.values());

  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
      Context.LAYOUT_INFLATER_SERVICE
    );
    View viewLayout = inflater.inflate(R.layout.item_avatar, container, false);
    String avatarTranslatedName =
      context.getResources().getString(allImages.get(position).getStringNameResource());

    ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.minion_pic);
    imgDisplay.setImageDrawable(
      context.getResources().getDrawable(allImages.get(position).getDrawableResource())
    );

    TextView txtAvatar = (TextView) viewLayout.findViewById(R.id.minion_title);
    txtAvatar.setText(avatarTranslatedName);

    // The page must be attached here; the same view is returned as the pager's key object.
    container.addView(viewLayout);
    return viewLayout;
  }

  /**
   * The avatar shown on that page
   */
  public Avatar getAvatar(int position) {
    return allImages.get(position);
  }

  @Override
  public int getCount() {
    return allImages.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself as the key, so an identity check suffices.
    return view == object;

  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    View view = (View) object;
    // Detaches the view that instantiateItem added.
    container.removeView(view);

  }

}
