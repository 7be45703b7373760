/*
 * Callback pair for signup; UserSignupTask passes createUser's integer result on completion.
 */
package com.norvavio.service.task.taskListener;

public interface OnTaskSignupFinished<T> {

    void onTaskSignupCanceled();

    void OnTaskSignupCompleted(T param);
}
