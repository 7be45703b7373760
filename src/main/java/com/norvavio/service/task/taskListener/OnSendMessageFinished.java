/*
 * Callback pair for sending a message: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnSendMessageFinished<T> {

    void onSendMessageCanceled();

    void OnSendMessageCompleted(T param);
}
