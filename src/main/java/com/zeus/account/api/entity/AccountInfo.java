/*
 * Plain bean holding an account id, a password and a realName flag, each with a getter and setter
 * and no checks. realName is a primitive, so it reads false until set.
 */
package com.zeus.account.api.entity;

/**
 * A password account as the host game sees it.
 */
public class AccountInfo {
    private String accountId;
    private String password;
    private boolean realName;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRealName() {
        return realName;
    }

    public void setRealName(boolean realName) {
        this.realName = realName;
    }
}
