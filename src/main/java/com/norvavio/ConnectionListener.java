/*
 * Single callback, onFail, which AvatarActivity implements to show a connection error, close its
 * popup and finish.
 */
package com.norvavio;

public interface ConnectionListener {
    public void onFail();
}
