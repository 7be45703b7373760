/*
 * Single callback asking the implementer to reload its friends list.
 */
package com.norvavio.service.task.taskListener;

public interface FriendsListListener {
    public void refreshFriendsList();
}
