/*
 * Holds one account's id, password, real-name flag and age as a plain mutable bean that setters
 * fill in.
 */
package com.zeus.account.impl;

public class ZeusAccountInfo {

    private String accountId;
    private String password;
    private boolean isRealName;
    /**
     * -1 means the age was never set. setAge takes any int without checking it.
     */
    private int age = -1;

    public ZeusAccountInfo() {

    }

    public String getAccountId() {
        return accountId;
    }

    public int getAge() {
        return age;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRealName() {
        return isRealName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRealName(boolean realName) {
        isRealName = realName;
    }

    @Override
    public String toString() {
        // A null string prints as null inside the quotes, e.g. accountId='null'.
        return "ZeusAccountInfo{" +
                "accountId='" + accountId + '\'' +
                ", password='" + password + '\'' +
                ", isRealName=" + isRealName +
                ", age=" + age +
                '}';
    }
}
