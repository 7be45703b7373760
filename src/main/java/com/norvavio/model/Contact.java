/*
 * Bare holder whose public login and avatar fields are both strings.
 */
package com.norvavio.model;

public class Contact {

    public String login;
    public String avatar;

    public Contact() {
    }
}
