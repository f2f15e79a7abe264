/*
 * Immutable pair of the channel-side account id and nickname, both fixed in the constructor.
 */
package com.zeus.core.impl.auth;

/**
 * The channel account a THIRD login is made for: its id at the channel and its nickname.
 */
public class ThirdPartyInfo {
    private final String thirdId;
    private final String nickName;

    public ThirdPartyInfo(String thirdId, String nickName) {
        this.thirdId = thirdId;
        this.nickName = nickName;
    }

    public String getThirdId() {
        return thirdId;
    }

    public String getNickName() {
        return nickName;
    }
}
