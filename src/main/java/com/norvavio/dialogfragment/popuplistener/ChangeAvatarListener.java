/*
 * Callbacks for a chosen new Avatar or for cancelling the choice.
 */
package com.norvavio.dialogfragment.popuplistener;

import com.norvavio.model.Avatar;

public interface ChangeAvatarListener {
    void OnChangeAvatarClick(Avatar newAvatar);
    void OnChangeAvatarCancel();
}
