/*
 * Signup callbacks; SignupFragment calls onSignupClick with trimmed, non-empty values.
 */
package com.norvavio.dialogfragment.popuplistener;

public interface OnClickSignup {
    void onSignupClick(String login, String pw);

    void onCancelClick();
}
