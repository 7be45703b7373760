/*
 * Callback pair for fetching messages: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnGetMessagesFinished<T> {

    void onGetMessagesCanceled();

    void onGetMessagesCompleted(T param);
}
