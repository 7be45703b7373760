/*
 * Callback pair for adding a user: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnTaskAddUserFinished<T> {

    public void onTaskAddUserCanceled();

    public void OnTaskAddUserCompleted(T param);

}
