/*
 * Callback pair for fetching an avatar: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnGetAvatarFinished<T> {

    void onGetAvatarCanceled();

    void onGetAvatarCompleted(T param);
}
