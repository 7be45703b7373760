package com.norvavio.service.treatment;

/**
 * The logged-in user, in memory only: empty again after the process restarts.
 */
public class MyUser {

    private static final MyUser instance = new MyUser();

    private String login;
    private String pwd;

    private MyUser() {
    }

    public static MyUser getInstance() {
        return instance;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
