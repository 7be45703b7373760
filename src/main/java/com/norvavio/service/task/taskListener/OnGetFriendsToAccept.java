/*
 * Callback pair for friends to accept: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnGetFriendsToAccept<T> {

    void onGetFriendsToAcceptCanceled();

    void onGetFriendsToAcceptCompleted(T param);
}
