/*
 * A user with a username, an avatar, an unread count, a live list of messages and a few public
 * status fields.
 */
package com.norvavio.model;

import com.norvavio.Constants;

import java.util.ArrayList;
import java.util.List;

public class User implements Comparable<User> {

    private String username;
    private Avatar avatar;
    private int unreadMessages;
    private List<MinionMessage> messages = new ArrayList<>();
    public Constants.userState state;
    public boolean first;
    private String password;

    private List<User> userFriends;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the list itself, so callers that add to it change this user's messages.
     */
    public List<MinionMessage> getMessages() {
        return messages;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    /**
     * A user with messages sorts before one with none, and two users without messages compare
     * equal. When both have messages, a user with unread messages sorts before one with none, and
     * two users without unread messages compare equal. When both have unread messages, the users
     * are ordered by the time of their first messages, the earlier one first.
     */
    @Override
    public int compareTo(User u) {
        int ret = 1;

        if (messages.isEmpty()) {
            if(u.messages.isEmpty())
                ret = 0;
        }else if(u.messages.isEmpty()) {
            ret = -1;
        }else if (unreadMessages == 0) {
            if(u.unreadMessages == 0)
                ret = 0;
        }else if(u.unreadMessages == 0) {
            ret = -1;
        }else{
            ret = messages.get(0).compareTo(u.getMessages().get(0));
        }

        return ret;
    }

}
