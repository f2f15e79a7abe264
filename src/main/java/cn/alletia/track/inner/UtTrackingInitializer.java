/*
 * Connects the UT channel to the TrackingModule contract. initUt runs once per process, guarded by
 * the static initialized flag. It pushes the compliance and OAID switches, picks the official
 * leg's transport, sets up the outer leg and logs a self-check recap, then builds a ChannelSetup
 * over TrackingConfig and starts TrackingEngine. The optional steps catch Throwable and only log,
 * so an older UT keeps its defaults. The static officialLinkState string carries the official-leg
 * outcome from configureOfficialLink into the recap.
 */
package cn.alletia.track.inner;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * UT 通道的 {@link TrackingModule} 实现：初始化前依次下发合规开关、OAID 收集开关，
 * 确定官方腿传输形态，装配弹外腿并输出自检记录，然后构建收集器。
 */
public class UtTrackingInitializer implements TrackingModule {

    public static final String TAG = "UtTrackingInitializer";
    /** tnet 的 SpdyAgent 类名。 */
    public static final String SPDY_AGENT_CLASS = "org.android.spdy.SpdyAgent";

    /** 官方腿状态记录串（{@link #configureOfficialLink} 写，{@link #reportChannelDiagnostics} 读）。 */
    public static String officialLinkState = "未置";

    /**
     * Set only after TrackingEngine start and finishInit both return. A throw before that leaves
     * it false, so a later initUt call runs the whole sequence again.
     */
    public static volatile boolean initialized;

    /** 模式号 → UT 上报通道目标；未知模式返回 null。 */
    public static ChannelTarget toChannelTarget(ChannelMode channelMode) {
        // Callers must pass a non-null mode, because switching on a null enum throws
        // NullPointerException. reportChannelDiagnostics checks for null before calling.
        switch (channelMode) {
            case INNER_ONLY:         return ChannelTarget.ADASHX_ONLY;
            case INNER_AND_OUTER:    return ChannelTarget.BOTH;
            case OUTER_ONLY:         return ChannelTarget.DIABLO_ONLY;
            default:                 return null;
        }
    }

    /** 模式位记录串：已写(播种/声明 + 模式)｜沿用已落盘｜未写 */
    public static String describeModeBit(ChannelMode channelMode, boolean channelModeBySeeder, boolean modeWritten) {
        // Example: no declared mode and no seeder leave channelMode null and modeWritten false,
        // which gives the persisted-value text. A resolved mode whose bindChannel threw gives the
        // not-written text.
        if (!modeWritten) return channelMode == null ? "沿用已落盘" : "未写";
        return "已写(" + (channelModeBySeeder ? "播种 " : "声明 ") + channelMode + ")";
    }

    /** 收数域记录串：已写(域 + 内置/宿主)｜未声明｜未写 */
    public static String describeDomain(String domain, boolean domainBySeeder, boolean domainWritten) {
        // The second argument receives domainDefaulted, so the built-in suffix marks a domain
        // filled from the built-in endpoint. A non-empty domain that was not written means
        // setCollectorDomain threw.
        if (domainWritten) return domain + (domainBySeeder ? "(内置)" : "(宿主)");
        return TextUtils.isEmpty(domain) ? "未声明" : "未写";
    }

    /** 副本独立加签记录串：true=已装配独立加签，否则为构件缺省 */
    public static String describeStandalone(boolean standalone) {
        return standalone ? "独立(x-t=2)" : "构件缺省(x-t=3)";
    }

    /**
     * 置官方腿 HTTPS 形态（单向位，本进程内不回退）。置位失败只记日志，官方腿保持默认。
     *
     * @param formName 形态说明（日志用）
     * @param shortLabel 状态短标（自检记录用）
     */
    public static void setHttpServiceMode(String formName, String shortLabel) {
        try {
            // officialLinkState changes only after the setter returns. A throw leaves the failure
            // label instead of shortLabel.
            GlobalSettings.getInstance().setHttpServiceEnabled(true);
            officialLinkState = shortLabel;
            LogUtil.error(TAG, "官方腿传输形态：" + formName + "，置 isHttpService=true 让弹内腿走 HTTPS 出口"
                + "（单向位，本进程内不回退）");
        } catch (Throwable e) {
            officialLinkState = "未置(置位失败)";
            LogUtil.error(TAG, "置官方腿 HTTPS 形态失败（宿主未换 ut-analytics diablo 件？），官方腿保持默认: " + e);
        }
    }

    /**
     * 确定官方腿传输形态：
     * <ol>
     *   <li>宿主声明为真 → 置 HTTPS，不探测 tnet；</li>
     *   <li>宿主声明为假 → 不置位，保持默认选路；</li>
     *   <li>未声明 → tnet 在场则保持默认，缺席则置 HTTPS。</li>
     * </ol>
     */
    public static void configureOfficialLink(TrackingConfig config) {
        // Boolean.TRUE.equals and Boolean.FALSE.equals both reject null, so only an undeclared
        // value falls through to the tnet probe.
        Boolean httpsDeclared = config.getHttpsDeclared();
        if (Boolean.TRUE.equals(httpsDeclared)) {
            setHttpServiceMode("宿主声明置真（不探测 tnet）", "https(宿主声明)");
            return;
        }
        if (Boolean.FALSE.equals(httpsDeclared)) {
            officialLinkState = "未置(宿主显式)";
            LogUtil.error(TAG, "官方腿传输形态：宿主显式声明不置位，保厂商默认选路；tnet 缺席时官方腿发不出去是宿主自己的选择"
                + "（org.android.spdy.SpdyAgent 在位判定被跳过）");
            return;
        }
        // 未声明：按 tnet 是否在场决定
        if (isTnetPresent()) {
            officialLinkState = "tnet";
            LogUtil.info(TAG, "官方腿传输形态：未声明＋tnet 在场（org.android.spdy.SpdyAgent），保持 UT 默认选路，不置 isHttpService");
            return;
        }
        setHttpServiceMode("未声明：宿主未集成 tnet（org.android.spdy.SpdyAgent 缺席）", "https(tnet缺席)");
    }

    public static boolean isTnetPresent() {
        try {
            // Any Throwable from the probe, including a missing class, counts as absent, which
            // makes configureOfficialLink switch to HTTPS.
            return TnetProbe.probe();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public ChannelType getBusinessType() {
        return ChannelType.UT;
    }

    @Override
    public void onConfigure(Context context, TrackingConfig config) {
    }

    /** 宿主声明了 OAID 收集开关时下发给 UT；当前 UT 版本不支持则只记日志，保持 UT 默认。 */
    public final void applyOaidSwitch(TrackingConfig config) {
        Boolean oaidEnabled = config.getOaidEnabled();
        // A null value leaves UT's own OAID setting untouched. Unlike the compliance switches,
        // nothing is pushed.
        if (oaidEnabled == null) return;
        try {
            OaidManager.setOaidEnabled(oaidEnabled);
            LogUtil.info(TAG, "OAID collection set by host: enabled=" + oaidEnabled);
        } catch (Throwable t) {
            LogUtil.error(TAG, "UTExtendSwitch.setOaidEnable unavailable on this UT version (degraded, kept UT default): " + t);
        }
    }

    @Override
    public void initUt(Context context, TrackingConfig config) {
        // After a successful init, later calls do nothing, and the config passed to them is
        // ignored.
        if (initialized) return;
        try {
            // 统一取 Application 实例
            Application application = context instanceof Application
                ? (Application) context : (Application) context.getApplicationContext();

            // Switches, official-leg transport and outer-leg settings are applied before
            // TrackingEngine.start, so they are already in place when the collector is
            // constructed.
            applyComplianceSwitches(config);
            applyOaidSwitch(config);
            configureOfficialLink(config);
            reportChannelDiagnostics(application, config);

            LogUtil.info(TAG, "UT init begin (collector construction: setAppApplicationInstance)"
                + " preInitialized=" + PreInitState.isPreInitialized()
                + " thread=" + Thread.currentThread().getName());
            // The getters read the captured config each time the engine calls them. The channel
            // always reports itself enabled and non-debug, with no user link provider.
            ChannelSetup requiredSetup = new ChannelSetup() {
                @Override public boolean isEnabled() { return true; }
                @Override public boolean isDebug() { return false; }
                @Override public String getChannelId() { return config.getChannelId(); }
                @Override public String getTtid() { return config.getTtid(); }
                @Override public UserLinkProvider getUserLinkProvider() { return null; }
                @Override public CollectorSpec createCollectorSpec() {
                    String appKey = config.getAppKey();
                    String appSecret = config.getAppSecret();
                    // Rule: a null or empty secret falls back to DefaultCollectorSpec with only
                    // the app key. With a secret, autoPageTrack null or TRUE picks the
                    // three-argument CollectorConfig, and FALSE picks the two-argument one.
                    if (!TextUtils.isEmpty(appSecret)) {
                        // 未显式关闭时用三参构造，显式关闭时用两参构造
                        if (!Boolean.FALSE.equals(config.getAutoPageTrack())) {
                            return new CollectorConfig(appKey, appSecret, true);
                        }
                        return new CollectorConfig(appKey, appSecret);
                    }
                    return new DefaultCollectorSpec(appKey);
                }
                @Override public boolean isMainSwitchOn() { return config.isMainSwitch(); }
            };
            TrackingEngine.getInstance().start(application, requiredSetup);
            TrackingEngine.getInstance().finishInit();

            initialized = true;
            LogUtil.info(TAG, "UT init success (collector constructed, autoPageTrack off)"
                + " preInitialized=" + PreInitState.isPreInitialized()
                + " thread=" + Thread.currentThread().getName());
            registerKeyFallbackPlugin();
        } catch (Throwable t) {
            // Any throw above lands here and leaves initialized false. This includes a
            // ClassCastException when the application context is not an Application.
            LogUtil.warn(TAG, "UT channel init failed: " + t);
        }
    }

    @Override
    public boolean isSupported() {
        return ChannelGate.isOpen(getBusinessType());
    }

    /**
     * 装配弹外腿（模式位、收数域、副本独立加签）并输出自检记录。
     * 任一步失败只记日志，记录失败步，不影响官方腿。
     */
    public final void reportChannelDiagnostics(Context context, TrackingConfig config) {
        // failedStep names the step about to run and is reset to the no-failure marker only at the
        // end of the try, so after a catch it names the step that threw. A throw in getInstance or
        // in ChannelDetector leaves the initial component-probe label.
        ChannelMode channelMode = config.getChannelMode();
        String domain = config.getCollectorDomain();
        boolean componentPresent = ComponentPresence.isPresent();
        String failedStep = "还原件探测";
        boolean channelModeBySeeder = false;
        boolean domainDefaulted = false;
        boolean modeSet = false;
        boolean domainSet = false;
        boolean standaloneSet = false;
        try {
            ChannelConnector channelConnector = ChannelConnector.getInstance();
            // 宿主未声明模式且检测到播种者时，取播种者默认模式
            if (channelMode == null && ChannelDetector.isPresent(context)) {
                channelMode = ChannelDetector.DEFAULT_MODE;
                channelModeBySeeder = true;
            }
            // 含弹外腿的模式下宿主未声明收数域时，取内置端点
            if ((channelMode == ChannelMode.INNER_AND_OUTER || channelMode == ChannelMode.OUTER_ONLY)
                    && TextUtils.isEmpty(domain)) {
                // Example: ChannelDetector finds a seeder and no mode was declared, so
                // DEFAULT_MODE is used. If that mode includes the outer leg and no domain was
                // declared, the built-in endpoint is used and domainDefaulted marks it for the
                // recap.
                domain = "log-tracking.collector.example";
                domainDefaulted = true;
            }
            if (channelMode != null) {
                ChannelTarget channelTarget = toChannelTarget(channelMode);
                failedStep = "模式位";
                channelConnector.bindChannel(context, channelTarget);
                modeSet = true;
                LogUtil.info(TAG, "UT 上报通道模式位=" + channelMode + " → " + channelTarget);
            }
            // A declared domain is written in any mode, including INNER_ONLY. Only the built-in
            // default is limited to modes with the outer leg.
            if (!TextUtils.isEmpty(domain)) {
                failedStep = "收数域";
                channelConnector.setCollectorDomain(context, domain);
                domainSet = true;
                LogUtil.info(TAG, "UT 弹外腿收数域=" + domain + "（官方腿不切域，仍走 UT 默认 adashx）");
                if (domainDefaulted) {
                    LogUtil.info(TAG, "弹外腿域宿主未声明，取本线内置端点 " + domain + "（宿主显式配域或改 INNER_ONLY 即撤回）");
                }
            }
            String standaloneKey = config.getCopySignKey();
            if (TextUtils.isEmpty(standaloneKey)) {
                failedStep = "无"; // 未声明独立加签密钥，不算失败
            } else {
                failedStep = "副本加签";
                // The standalone key takes the secret's place in a separate three-argument
                // CollectorConfig attached to the connector. The appKey is the same one the main
                // collector uses.
                channelConnector.attachCollector(new CollectorConfig(config.getAppKey(), standaloneKey, true));
                standaloneSet = true;
                LogUtil.info(TAG, "UT 弹外腿独立加签已装配（BASE 三参 → 报文 x-t=2；官方腿与 appKey 均不变）");
                failedStep = "无";
            }
        } catch (Throwable t) {
            LogUtil.error(TAG, "宿主未换用 ut-analytics diablo 件或件版本过低，弹外腿不生效，官方腿不受影响，失败步=" + failedStep + ": " + t);
        }
        // In the failure field, a named failed step wins. With none, an absent component still
        // reports as a failure, so the recap tells the two apart.
        String recap = "埋点装配自检 还原件=" + (componentPresent ? "在位" : "缺席")
            + " 模式位=" + describeModeBit(channelMode, channelModeBySeeder, modeSet)
            + " 收数域=" + describeDomain(domain, domainDefaulted, domainSet)
            + " 副本加签=" + describeStandalone(standaloneSet)
            + " 官方腿=" + officialLinkState
            + " 失败=" + (!"无".equals(failedStep) ? failedStep : (componentPresent ? "无" : "还原件缺席"));
        // Healthy needs both no failed step and the component present. Anything else is logged at
        // error level with a dependency-inspection hint.
        boolean healthy = "无".equals(failedStep) && componentPresent;
        if (healthy) {
            LogUtil.info(TAG, recap);
        } else {
            LogUtil.error(TAG, recap + "（判法：./gradlew :app:dependencyInsight --configuration debugRuntimeClasspath --dependency ut-analytics "
                + "看选中值有无 -diablo 段，裸件在仲裁里优先于带后缀的还原件）");
        }
    }

    /** 下发三个合规开关（未声明者按 false）；当前 UT 版本不支持则只记日志，保持 UT 默认。 */
    public final void applyComplianceSwitches(TrackingConfig config) {
        Boolean interactive = config.getComplianceSwitchOne();
        Boolean appInfo = config.getComplianceSwitchTwo();
        Boolean virtualImei = config.getComplianceSwitchThree();
        // Null counts as false, so all three switches are always pushed, with undeclared ones
        // turned off.
        boolean oneOn = interactive != null && interactive;
        boolean twoOn = appInfo != null && appInfo;
        boolean threeOn = virtualImei != null && virtualImei;
        try {
            ComplianceSwitch.apply(oneOn, twoOn, threeOn);
        } catch (Throwable t) {
            LogUtil.error(TAG, "UTExtendSwitch compliance switches unavailable on this UT version (degraded, kept UT default): " + t);
        }
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /** 注册主键兜底盖印插件；失败只记日志。 */
    public final void registerKeyFallbackPlugin() {
        try {
            // Called from initUt only after the engine has started. A failure here is logged and
            // not rethrown, so initialized stays true.
            TrackingEngine.getInstance().registerPlugin(new KeyFallbackPlugin());
            LogUtil.info(TAG, "主键兜底盖印插件已注册（仅补缺主键事件，不覆盖已有值）");
        } catch (Throwable t) {
            LogUtil.error(TAG, "主键兜底盖印插件注册失败（降级：缺主键事件族仍无主键）: " + t);
        }
    }
}
