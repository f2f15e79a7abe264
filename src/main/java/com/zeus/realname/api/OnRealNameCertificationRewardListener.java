/*
 * Single callback that signals the real-name certification reward.
 */
package com.zeus.realname.api;

public interface OnRealNameCertificationRewardListener {

    void OnRealNameCertificationReward();
}
