/*
 * Contract for the channel user service: login, account switch, logout, real-name check, player
 * info, gold calls and a set of game-page actions. Results come back through the OnChannel*
 * listeners or the gold listeners. UserServiceAdapter supplies a not-supported default for every
 * method.
 */
package com.zeus.user.impl.ifc;

import com.zeus.core.impl.base.IService;
import com.zeus.user.api.activities.OnGiveGoldListener;
import com.zeus.user.api.activities.OnQueryGoldListener;
import com.zeus.user.api.entity.ExtraPlayerInfo;

/**
 * The channel's user service, registered as "user_service" in the service config.
 */
public interface IUserService extends IService {

    /**
     * Lets a caller ask by name before invoking a method; UserServiceAdapter answers false for
     * every name.
     */
    boolean isSupportMethod(String methodName);

    void login(OnChannelLoginListener listener);

    void switchAccount(OnChannelLoginListener listener);

    void logout(OnChannelLogoutListener listener);

    void exit();

    void realNameCertification(OnChannelRealNameCertificationListener listener);

    void submitPlayerInfo(ExtraPlayerInfo info);

    void gameRecommend(OnGameRecommendCallback callback);

    void reportGameState(int state);

    void sendGameInfo(int type, String params);

    void giveGold(String userCode, int gold, OnGiveGoldListener listener);

    void queryGold(String userCode, String orderId, OnQueryGoldListener listener);

    void gameComment();

    void gameForum();

    void gameUpdate();

    void leisureGameSubject();
}
