/*
 * Receives the message SendMessageFragment builds, after its dialog is dismissed.
 */
package com.norvavio.dialogfragment.popuplistener;

import com.norvavio.model.MinionMessage;

public interface SendMessageListener {
    void OnSendMessageClick(MinionMessage message);
}
