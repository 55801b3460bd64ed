/*
 * Holds a user's uid, name and tokens. Each field starts as "" rather than null, so a getter
 * called before any setter returns an empty string. Each setter stores its argument unchanged, so
 * passing null does bring back null.
 */
package com.quicksdk.entity;

/**
 * A channel user: filled by the channel's login, then by the login check's answer.
 */
public class UserInfo {
    private String uid = "";
    private String userName = "";
    private String token = "";
    private String channelToken = "";

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }
}
