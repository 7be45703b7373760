/*
 * Callback for a trimmed, validated friend login from AddFriendFragment.
 */
package com.norvavio.dialogfragment.popuplistener;

public interface AddClickFriend {
    void OnAddClickFriend(String friendLogin);
}
