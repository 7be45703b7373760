/*
 * Callback pair for refusing a contact: cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnRefuseContactFinished<T> {

    void onRefuseContactCanceled();

    void onRefuseContactComplete(T param);
}
