/*
 * Callback pair for login; UserLoginTask passes a Boolean on completion.
 */
package com.norvavio.service.task.taskListener;

public interface OnLoginTaskFinished<T> {

    void onLoginTaskCanceled();

    void OnLoginTaskCompleted(T param);
}
