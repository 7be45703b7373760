/*
 * Callback pair for a connection check: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnTaskCheckConnectionFinished<T> {

    public void onTaskCheckConnectionCanceled();

    public void OnTaskCheckConnectionCompleted(T param);

}
