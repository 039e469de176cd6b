/*
 * Holds one saved account. upwd can be set but no getter reads it. equals is not overridden, so
 * two beans are equal only when they are the same object.
 */
package com.peltetra.msdk.api;

/**
 * One saved account of the device, stored as JSON in a list.
 */
public class UserInfoBean {
    private String account;
    private String phone;
    private String token;
    private String upwd;
    private long loginTime;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUpwd(String upwd) {
        this.upwd = upwd;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }
}
