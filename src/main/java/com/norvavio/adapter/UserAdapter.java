package com.norvavio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvavio.ConnectionListener;
import com.norvavio.Constants;
import com.norvavio.R;
import com.norvavio.model.Avatar;
import com.norvavio.model.User;
import com.norvavio.service.task.AcceptFriendTask;
import com.norvavio.service.task.RefuseFriendTask;
import com.norvavio.service.task.taskListener.OnAcceptOrRefuseFriend;

import java.util.List;

/**
 * Adapter for user list
 *
 */
public class UserAdapter extends ArrayAdapter<User> implements ConnectionListener {

  private OnAcceptOrRefuseFriend acceptOrRefuseListener;
  public List<User> users;

  public UserAdapter(Context context, List<User> users, OnAcceptOrRefuseFriend acceptOrRefuseListener) {
    super(context, 0, users);
    // Same list object as the adapter's backing list, so changing users changes what the list
    // shows.
    this.users = users;
    this.acceptOrRefuseListener = acceptOrRefuseListener;
  }

  /**
   * Notify list user change/update
   *
   * @param newlist users replacing the current list
   */
  public void updateUsersList(List<User> newlist) {
    // newlist must be a different list: if it were users itself, clear would empty it and nothing
    // would be added back.
    users.clear();
    users.addAll(newlist);
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // There is no convertView reuse: each call inflates a new row, so layout defaults apply and
    // nothing needs resetting.
    final User user = getItem(position);
    Avatar friendAvatar = user.getAvatar();
    // Pending requests get accept and refuse buttons, while friends and users still waiting for an
    // answer share the friend row. Any other state returns null, so every user needs one of these
    // three.
    return user.state == Constants.userState.TO_ANSWER ?
      getViewForUserToAdd(parent, user, friendAvatar) :
      user.state == Constants.userState.FRIEND ?
        getViewForFriend(parent, user, friendAvatar) :
        user.state == Constants.userState.WAITING_FOR_ANSWER ?
          getViewForFriend(parent, user, friendAvatar) :
          null;
  }

  /**
   * Creates friend element from xml template and model
   *
   * @param parent list container
   * @param user list contained elements model
   * @param friendAvatar friend representation
   * @return friend row view
   */
  private View getViewForFriend(ViewGroup parent, User user, Avatar friendAvatar) {
    View friendRowView = LayoutInflater
      .from(getContext())
      .inflate(
        R.layout.item_friend,
        parent,
        false
      );

    ImageView imageView = (ImageView) friendRowView.findViewById(R.id.icon);

    // Users without an avatar show Constants.AVATAR_DEFAULT.
    if (user.getAvatar() == null)
      imageView.setImageDrawable(
        getContext().getResources().getDrawable(Constants.AVATAR_DEFAULT.getDrawableResource())
      );
    else
      imageView.setImageDrawable(
        getContext().getResources().getDrawable(friendAvatar.getDrawableResource())
      );

    TextView friendItem = (TextView) friendRowView.findViewById(R.id.friendName);
    friendItem.setText(user.getUsername());

    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Young.ttf");
    friendItem.setTypeface(myTypeface);

    TextView unreadMessages = (TextView) friendRowView.findViewById(R.id.unreadMessagesNb);
    CardView mCardView = (CardView) friendRowView.findViewById(R.id.unreadMessagesCardView);

    // The card is shown only for a positive count; otherwise it keeps the layout's own visibility.
    if (user.getUnreadMessages() > 0) {
      mCardView.setVisibility(View.VISIBLE);
      unreadMessages.setText("" + user.getUnreadMessages());
    }

    return friendRowView;
  }

  /**
   * Creates user element from xml template and model
   *
   * @param parent list container
   * @param user list contained elements model
   * @param friendAvatar friend representation
   * @return friend request row view
   */
  private View getViewForUserToAdd(ViewGroup parent, final User user, Avatar friendAvatar) {
    View acceptUserRowView = LayoutInflater
      .from(getContext())
      .inflate(
        R.layout.item_friend_to_accept,
        parent,
        false
      );
    ImageView imageView = (ImageView) acceptUserRowView.findViewById(R.id.icon);
    if (user.getAvatar() == null)
      imageView.setImageDrawable(
        getContext().getResources().getDrawable(Constants.AVATAR_DEFAULT.getDrawableResource())
      );
    else
      imageView.setImageDrawable(
        getContext().getResources().getDrawable(friendAvatar.getDrawableResource())
      );

    ImageButton acceptFriend = (ImageButton) acceptUserRowView
      .findViewById(R.id.btnAcceptFriend);
    acceptFriend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        responseToFriendRequestTask(user, true);
      }
    });

    ImageButton refuseFriend = (ImageButton) acceptUserRowView
      .findViewById(R.id.btnRefuseFriend);
    refuseFriend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        responseToFriendRequestTask(user, false);
      }
    });
    TextView friendItem = (TextView) acceptUserRowView.findViewById(R.id.friendName);
    friendItem.setText(user.getUsername());

    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Young.ttf");
    friendItem.setTypeface(myTypeface);

    TableRow rowHeader = (TableRow) acceptUserRowView.findViewById(R.id.header);
    // The header is shown only on rows whose user has first set.
    if (user.first)
      rowHeader.setVisibility(View.VISIBLE);
    else
      rowHeader.setVisibility(View.GONE);

    return acceptUserRowView;
  }

  /**
   * Accept or refuse a friend request
   *
   * @param friend user who sent the request
   * @param demandAccepted true to accept, false to refuse
   */
  private void responseToFriendRequestTask(final User friend, boolean demandAccepted) {
    if (demandAccepted)
      launchAcceptTask(friend);
    else
      launchRefuseTask(friend);
  }

  /**
   * Refuse friend demand
   *
   * @param friend user whose request is refused
   */
  private void launchRefuseTask(User friend) {
    RefuseFriendTask refuseFriendTask = new RefuseFriendTask(friend.getUsername(), getContext(), this);
    refuseFriendTask.setListener(acceptOrRefuseListener);
    // The click does not wait for the task: from Honeycomb on it runs on AsyncTask's thread pool,
    // not behind the tasks on the serial default executor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      refuseFriendTask
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else refuseFriendTask.execute();
  }

  /**
   * Accept friend demand
   *
   * @param friend user whose request is accepted
   */
  private void launchAcceptTask(User friend) {
    AcceptFriendTask acceptFriendTask = new AcceptFriendTask(friend.getUsername(), getContext(), this);
    acceptFriendTask.setListener(acceptOrRefuseListener);
    // Launched as the refuse task is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      acceptFriendTask
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    else acceptFriendTask.execute();
  }

  /**
   * No operation override listener
   */
  @Override
  public void onFail() {}
}
