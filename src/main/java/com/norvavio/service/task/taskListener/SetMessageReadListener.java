/*
 * Callback pair for marking a message read: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface SetMessageReadListener<T> {
    public void onSetMessageReadCanceled();

    public void onSetMessageReadCompleted(T param);
}
