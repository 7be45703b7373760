/*
 * Callback pair for setting an avatar: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnSetAvatarFinished<T> {

    public void onSetAvatarCanceled();

    public void onSetAvatarCompleted(T param);

}
