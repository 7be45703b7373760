/*
 * Callback pair for fetching friends: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnGetFriendsTaskFinished<T> {

    void onGetFriendsTaskCanceled();

    void onGetFriendsTaskCompleted(T param);
}
