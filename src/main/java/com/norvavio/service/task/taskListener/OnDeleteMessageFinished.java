/*
 * Callbacks for deleting a message: begin, cancelled, or completed with a T.
 */
package com.norvavio.service.task.taskListener;

public interface OnDeleteMessageFinished<T> {

    void onDeleteMessageCanceled();

    void onDeleteMessageComplete(T param);

    void onDeleteMessageBegin();
}
