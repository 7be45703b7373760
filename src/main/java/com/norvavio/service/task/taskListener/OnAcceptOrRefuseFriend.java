/*
 * Two callbacks marking the start and end of accepting or refusing a friend.
 */
package com.norvavio.service.task.taskListener;

public interface OnAcceptOrRefuseFriend {

    public void onAcceptOrRefuseFriendBegin();

    public void onAcceptOrRefuseFriendEnd();

}
