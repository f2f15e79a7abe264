/*
 * Singleton front for the channel's user service. The constructor picks the IUserService
 * registered under "user_service" in ServiceRegistry, or a DefaultUserService when none is
 * registered, and most public methods log, then hand the call to that service inside a Runnable
 * passed to ZeusSDK.runOnMainThread. Login and account switching share one pending listener, so
 * each request reports at most one result to its caller. Real-name certification chooses between
 * the SDK's own verification in RealNameManager, a cached certified age and the channel's flow,
 * depending on which method names the service reports through isSupportMethod. giveGold and
 * queryGold call the service directly on the caller's thread.
 */
package com.zeus.core.impl.user;

import android.widget.Toast;

import com.zeus.core.impl.config.AgreementUrlProvider;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.service.ServiceRegistry;
import com.zeus.core.impl.tracking.RealNameTracker;
import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.log.api.LogUtils;
import com.zeus.realname.api.OnRealNameCertificationListener;
import com.zeus.user.api.activities.OnGiveGoldListener;
import com.zeus.user.api.activities.OnQueryGoldListener;
import com.zeus.user.api.entity.ExtraPlayerInfo;
import com.zeus.user.impl.ifc.DefaultUserService;
import com.zeus.user.impl.ifc.IUserService;
import com.zeus.user.impl.ifc.OnChannelLoginListener;
import com.zeus.user.impl.ifc.OnChannelLogoutListener;
import com.zeus.user.impl.ifc.OnChannelRealNameCertificationListener;
import com.zeus.user.impl.ifc.OnGameRecommendCallback;
import com.zeus.user.impl.ifc.entity.ChannelUserInfo;

public class UserManager {
  private static final String tag = "UserManager";
  
  /**
   * Set once in the constructor and not reassigned anywhere in this class, so every call goes to
   * the same service.
   */
  private IUserService userService;
  
  // shared by login and switchAccount; cleared after the first result
  private OnChannelLoginListener pendingLoginListener;
  
  /**
   * Created lazily through the holder class below; the JVM initialises InstanceHolder on first
   * access, so the constructor runs once even when several threads call this first.
   */
  public static UserManager getInstance() {
    return InstanceHolder.INSTANCE;
  }
  
  public void openGameComment() {
    LogUtils.d(tag, "[gameComment] ");
    // The service call runs later on the main thread and this method returns before it happens;
    // exit, logout, submitPlayerInfo, gameRecommend, reportGameState, sendGameInfo and the other
    // open methods follow the same pattern.
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.gameComment(); 
          }
        });
  }
  
  public void openGameForum() {
    LogUtils.d(tag, "[gameForum] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.gameForum(); 
          }
        });
  }
  
  public void openGameUpdate() {
    LogUtils.d(tag, "[gameUpdate] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.gameUpdate(); 
          }
        });
  }
  
  public boolean isUserAuthSupported() {
    // The block flag overrides everything: with it set the answer is false even if the channel
    // supports "userAuth"; otherwise both channel support and the allow flag must hold, so a
    // supported but not allowed channel gives false.
    if (AgreementUrlProvider.isUserAuthBlocked())
      return false; 
    return (isSupportMethod("userAuth") && AgreementUrlProvider.isUserAuthAllowed());
  }
  
  public boolean isCustomRealNameSupported() {
    boolean supported = false;
    // Offered only to users not yet certified, and only when the channel supports both
    // realNameCertification and selfRealNameCertification; once certified this returns false.
    if (!RealNameManager.isRealNameCertified() && isRealNameCertificationSupported() && isSupportMethod("selfRealNameCertification"))
      supported = true; 
    LogUtils.d(tag, "[isSupportCustomRealName] " + supported);
    return supported;
  }
  
  public boolean isRealNameCertificationSupported() {
    boolean supported = isSupportMethod("realNameCertification");
    LogUtils.d(tag, "[isSupportRealNameCertification] " + supported);
    return supported;
  }
  
  public boolean isRefreshTokenSupported() {
    return isSupportMethod("refreshToken");
  }
  
  public void openLeisureGameSubject() {
    LogUtils.d(tag, "[leisureGameSubject] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.leisureGameSubject(); 
          }
        });
  }
  
  private UserManager() {
    // A registered service of another type is treated like a missing one and replaced by
    // DefaultUserService.
    IService service = ServiceRegistry.getInstance().getService("user_service");
    LogUtils.d(tag, "[UserService init] " + service);
    if (service instanceof IUserService)
      this.userService = (IUserService)service; 
    if (this.userService == null)
      this.userService = new DefaultUserService(); 
  }
  
  public void switchAccount(final OnChannelLoginListener callback) {
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null) {
              // Overwrites any listener still waiting from an earlier login or switchAccount, so
              // only the latest caller hears the next result.
              UserManager.this.pendingLoginListener = callback;
              LogUtils.d(tag, "[调用渠道账号切换...] ");
              UserManager.this.userService.switchAccount(new OnChannelLoginListener() {
                    public void onLoginFailed(int code, String msg) {
                      LogUtils.e(tag, "[渠道账号切换返回失败] code=" + code + " ,msg=" + msg);
                      // Forwarding and then clearing makes the first result the only one
                      // delivered; a second callback from the channel finds null and is dropped.
                      if (UserManager.this.pendingLoginListener != null) {
                        UserManager.this.pendingLoginListener.onLoginFailed(code, msg);
                        UserManager.this.pendingLoginListener = null;
                      } 
                    }
                    
                    public void onLoginSuccess(ChannelUserInfo userInfo) {
                      LogUtils.d(tag, "[渠道账号切换返回成功] " + userInfo);
                      if (UserManager.this.pendingLoginListener != null) {
                        UserManager.this.pendingLoginListener.onLoginSuccess(userInfo);
                        UserManager.this.pendingLoginListener = null;
                      } 
                    }
                  });
            } else if (callback != null) {
              callback.onLoginFailed(302, "UserService is null..");
            } 
          }
        });
  }
  
  public void exit() {
    LogUtils.d(tag, "[exit] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.exit(); 
          }
        });
  }
  
  public boolean isSupportMethod(String funcName) {
    // Combines the presence of a service with the service's own answer for the given method name.
    return (this.userService != null && this.userService.isSupportMethod(funcName));
  }
  
  public void login(final OnChannelLoginListener callback) {
    // Unlike switchAccount, this task is scheduled with a 2000 ms delay, so the channel login
    // starts about two seconds after this call returns.
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null) {
              UserManager.this.pendingLoginListener = callback;
              LogUtils.d(tag, "[调用渠道账号登录...] ");
              UserManager.this.userService.login(new OnChannelLoginListener() {
                    public void onLoginFailed(int code, String msg) {
                      LogUtils.e(tag, "[渠道账号登录返回失败] code=" + code + " ,msg=" + msg);
                      if (UserManager.this.pendingLoginListener != null) {
                        UserManager.this.pendingLoginListener.onLoginFailed(code, msg);
                        UserManager.this.pendingLoginListener = null;
                      } 
                    }
                    
                    public void onLoginSuccess(ChannelUserInfo userInfo) {
                      LogUtils.d(tag, "[渠道账号登录返回成功] " + userInfo);
                      if (UserManager.this.pendingLoginListener != null) {
                        UserManager.this.pendingLoginListener.onLoginSuccess(userInfo);
                        UserManager.this.pendingLoginListener = null;
                      } 
                    }
                  });
            } else if (callback != null) {
              // 302 is the code reported when there is no service, for both login and
              // switchAccount.
              callback.onLoginFailed(302, "UserService is null");
            } 
          }
        }, 2000L);
  }
  
  public void logout(final OnChannelLogoutListener callback) {
    LogUtils.d(tag, "[logout] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.logout(callback); 
          }
        });
  }
  
  public void submitPlayerInfo(final ExtraPlayerInfo info) {
    LogUtils.d(tag, "[submitPlayerInfo] " + info);
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.submitPlayerInfo(info); 
          }
        });
  }
  
  public void gameRecommend(final OnGameRecommendCallback callback) {
    LogUtils.d(tag, "[gameRecommend] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.gameRecommend(callback); 
          }
        });
  }
  
  public void startRealNameCertification(final OnRealNameCertificationListener callback, final boolean isFullScreen) {
    LogUtils.d(tag, "[realNameCertification] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            // Branch order matters: SDK-side verification runs first whenever the channel supports
            // both methods, even for a user already certified, and the cached age is used only
            // otherwise. For example, a channel supporting realNameCertification alone with an
            // uncertified user falls through to the channel call in the last branch.
            if (UserManager.this.isSupportMethod("selfRealNameCertification") && UserManager.this.isSupportMethod("realNameCertification")) {
              OnRealNameCertificationListener listener = new OnRealNameCertificationListener() {
                  public void onCertificationSuccess(int age) {
                    if (callback != null)
                      callback.onCertificationSuccess(age); 
                    // Called after the caller's callback on both outcomes, so the tracker is told
                    // each time this path finishes.
                    RealNameTracker.onCertificationFinished();
                  }
                  
                  public void onCertificationFailed(int errorCode) {
                    if (callback != null)
                      callback.onCertificationFailed(errorCode); 
                    RealNameTracker.onCertificationFinished();
                  }
                };
              // Hands the wrapped listener to RealNameManager's own verification flow.
              RealNameManager.startVerification(listener, false);
            } else if (RealNameManager.isRealNameCertified()) {
              int age = RealNameManager.getAge();
              if (callback != null)
                callback.onCertificationSuccess(age); 
              RealNameTracker.onCertificationFinished();
            } else if (!UserManager.this.isSupportMethod("realNameCertification")) {
              // -2 means the channel has no real-name support; -1 below covers a missing service
              // and a failed channel certification.
              if (callback != null)
                callback.onCertificationFailed(-2); 
              LogUtils.e(tag, "[realNameCertification not support] ");
            } else if (UserManager.this.userService == null) {
              if (callback != null)
                callback.onCertificationFailed(-1); 
              LogUtils.e(tag, "[realNameCertification UserService is null] ");
            } else {
              UserManager.this.userService.realNameCertification(new OnChannelRealNameCertificationListener() {
                    public void onCertificationSuccess(final int age) {
                      // The flag and age are stored before the main-thread hop, so
                      // isRealNameCertified and getAge already report the result when the caller's
                      // callback runs, and a later call takes the cached branch unless both
                      // methods are supported.
                      RealNameManager.saveCertifiedFlag(true);
                      RealNameManager.setAge(age);
                      // The toast and the caller's callback are posted to the main thread
                      // whichever thread the channel calls back on.
                      ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            public void run() {
                              Toast.makeText(ZeusSDK.getInstance().getContext(), "实名认证成功", Toast.LENGTH_SHORT).show();
                              if (callback != null)
                                callback.onCertificationSuccess(age); 
                            }
                          });
                    }
                    
                    // Nothing is stored on failure, and the channel's failure carries no code, so
                    // the caller always receives -1.
                    public void onCertificationFailed() {
                      ZeusSDK.getInstance().runOnMainThread(new Runnable() {
                            public void run() {
                              Toast.makeText(ZeusSDK.getInstance().getContext(), "实名认证失败", Toast.LENGTH_SHORT).show();
                              if (callback != null)
                                callback.onCertificationFailed(-1); 
                            }
                          });
                    }
                  });
            } 
          }
        });
  }
  
  public void reportGameState(final int state) {
    LogUtils.d(tag, "[reportGameState] " + state);
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.reportGameState(state); 
          }
        });
  }
  
  public void sendGameInfo(final int type, final String params) {
    LogUtils.d(tag, "[sendGameInfo] ");
    ZeusSDK.getInstance().runOnMainThread(new Runnable() {
          public void run() {
            if (UserManager.this.userService != null)
              UserManager.this.userService.sendGameInfo(type, params); 
          }
        });
  }
  
  public void giveGold(String userCode, int gold, OnGiveGoldListener listener) {
    // Not posted to the main thread: the service call and any failure callback run on the caller's
    // thread, with -2 reported when there is no service.
    if (this.userService != null) {
      this.userService.giveGold(userCode, gold, listener);
    } else if (listener != null) {
      listener.onFailed(-2, "[give gold failed] channel plugin is null");
    } 
  }
  
  public void queryGold(String userCode, String orderId, OnQueryGoldListener listener) {
    if (this.userService != null) {
      this.userService.queryGold(userCode, orderId, listener);
    } else if (listener != null) {
      listener.onFailed(-2, "[query gold failed] channel plugin is null");
    } 
  }
  
  private abstract static class InstanceHolder {
    static final UserManager INSTANCE = new UserManager();
  }
}
