/*
 * Callback pair for requested friends: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnGetRequestedFriends<T> {

    void onGetRequestedFriendsCanceled();

    void onGetRequestedFriendsCompleted(T param);
}
