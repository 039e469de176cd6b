/*
 * Holds the last user. uid and account can be read back, while token, phone and loginTime have
 * setters but no getters in this class.
 */
package com.peltetra.msdk.api;

/**
 * The last logged-in user, stored as JSON.
 */
public class UserInfo {
    private String uid;
    private String token;
    private String account;
    private String phone;
    private long loginTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
