/*
 * Callback pair for deleting a friend: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnDeleteFriendFinished<T> {

    void onDeleteFriendCanceled();

    void onDeleteFriendComplete(T param);
}
