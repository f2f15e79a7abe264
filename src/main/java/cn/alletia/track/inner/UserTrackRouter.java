/*
 * Routes tracking calls from the host to pluggable channel agents kept in static enum-keyed
 * registries, which registerChannelAgent fills, starting with the UT channel in the static
 * initializer before INSTANCE exists. On each call the active set is recomputed as the effective
 * set (override, then channel source, then default UT) intersected with the registered channels.
 * Event and page calls reach only active channels, while account, global-property and flag setters
 * reach every registered channel. Before init(), record() caches events and page appear/disappear
 * calls are dropped; init() sets the flag and then flushes the cache. Each channel's failure is
 * caught and sent to reportRecordFailure so the remaining channels still run, and user_id values
 * seen in properties are turned into updateUserIdentity calls posted to the main looper.
 */
package cn.alletia.track.inner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.ut.UT4Aplus;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 埋点路由：把埋点调用分发到已注册且处于活动集中的通道 agent；init 之前的事件先缓存，init 时统一冲刷。
 */
public final class UserTrackRouter implements TrackingApi {

    public static final String TAG = "DiabloUserTrackRouter";

    /** 调用方显式指定的活动通道集（非空时优先）。 */
    public static volatile Set<ChannelType> overrideChannels;

    /** 外部注入的通道源。 */
    public static volatile ChannelSource channelSource;

    /** 上一次求得的活动通道集，用于变更日志。 */
    public static volatile Set<ChannelType> lastActiveChannels;

    /** init 前缓存事件的上限，超出时丢弃最早的一条。 */
    public static final int MAX_PRE_INIT_EVENTS = 10000;

    /**
     * Key matched case-sensitively by setUserProperty and applyUserId; its value changes drive
     * identity binding rather than being treated as a plain property.
     */
    public static final String USER_ID_KEY = "user_id";

    /** 记录失败时的宿主回调。 */
    public static volatile TrackingCallback trackingCallback;

    /** 已注册的通道 agent。 */
    public static final Map<ChannelType, ChannelAgent> channelAgents = new EnumMap<ChannelType, ChannelAgent>(ChannelType.class);

    /** 通道对应的页面级 agent。 */
    public static final Map<ChannelType, PageAdapter> pageAgents = new EnumMap<ChannelType, PageAdapter>(ChannelType.class);

    /** 因不支持而被拒绝注册的通道（每个通道只告警一次）。 */
    public static final Set<ChannelType> unsupportedChannels = EnumSet.noneOf(ChannelType.class);

    /** 事件级保留键，不允许经全局公参或用户属性下发。 */
    public static final String[] RESERVED_KEYS = {"unique_log_id", "local_time_millis"};

    /** 无活动通道的告警只打一次。 */
    public static volatile boolean noActiveChannelWarned = false;

    /** 单例：须在通道表就绪并完成 UT 通道注册之后构造。 */
    public static UserTrackRouter INSTANCE;

    static {
        // The static fields declared above are initialized before this block in textual order, so
        // the registries exist when the UT agent registers; registerUtChannel catches every
        // Throwable, so INSTANCE is still built when the UT implementation cannot load.
        registerUtChannel();
        INSTANCE = new UserTrackRouter();
    }

    /**
     * Written by pageAppear through setCurrentPageName and read by getCurrentPageName, with no
     * locking.
     */
    public String currentPageName;
    public EventSink eventSink;
    /**
     * Null means no user_id has been seen yet; applyUserId and updateUserIdentity read and write
     * it while holding the lock on this instance.
     */
    public volatile String lastUserId;
    /**
     * Copy-on-write, so each cached or removed event copies the array (up to MAX_PRE_INIT_EVENTS
     * entries), and traceFlush iterates over a snapshot that concurrent adds cannot disturb.
     */
    public final List<EventBuilder> pendingEvents = new CopyOnWriteArrayList<EventBuilder>();
    /**
     * Set only by init() and never cleared; record, pageAppear and pageDisappearEvent branch on it
     * to cache or drop their work.
     */
    public boolean trackingInitialized = false;
    /**
     * dispatchEvent forwards only events this filter accepts; if setEventFilter(null) is called,
     * every event is dropped because the null check fails.
     */
    public EventFilter eventFilter = new DefaultEventFilter();
    /**
     * Used only by newUniqueLogId for the random suffix.
     */
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Bound to the main looper, so identity updates posted by applyUserId run on the main thread
     * whichever thread saw the user_id change.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 已剔除过的保留键，告警去抖。 */
    public final Set<String> reservedKeysRemoved = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());

    /** init 前的页面调用丢弃日志只打一次。 */
    public volatile boolean preInitDropLogged = false;

    /**
     * Synchronized with the class lock, but reportRecordFailure reads the volatile field without
     * taking that lock.
     */
    public static synchronized void setTrackingCallback(TrackingCallback callback) {
        trackingCallback = callback;
    }

    /**
     * 统一失败上报：打印堆栈、记错误日志，并交给宿主回调（若有）。
     */
    public static void reportRecordFailure(ChannelType channel, Throwable t, String pageKey, String actionId, Map<String, String> ctnt) {
        // The failure is always printed and logged first; the host callback is an extra step that
        // runs only when one is set.
        t.printStackTrace();
        // Non-Exception throwables such as Errors are wrapped so the callback always receives an
        // Exception that keeps the original as its cause.
        Exception e = (t instanceof Exception) ? (Exception) t : new RuntimeException(String.valueOf(t), t);
        // Example: channel UT, pageKey "UT", actionId "dispatch", ctnt null produces "ut record
        // fail. pageid : UT actionId: dispatch. paramMap:null".
        String msg = channel.name().toLowerCase(Locale.ROOT) + " record fail. pageid : " + pageKey
                + (actionId != null ? " actionId: " + actionId : "")
                + ". paramMap:" + (ctnt != null ? ctnt.toString() : "null");
        LogUtil.error(TAG, msg);
        // Reading the volatile field once into a local keeps a concurrent
        // setTrackingCallback(null) from clearing it between the null check and the call.
        TrackingCallback cb = trackingCallback;
        if (cb != null) {
            // A throwing host callback is caught here, so it cannot escape into the dispatch loops
            // that call this method.
            try {
                cb.onRecordFailure(e, pageKey, actionId, ctnt, msg);
            } catch (Exception ce) {
                LogUtil.error(TAG, "Exception callback failed: " + ce.getMessage());
            }
        }
    }

    /** 通道是否可用：分发闸门放行，或已注册且受支持。 */
    public static boolean isChannelAvailable(ChannelType type) {
        // An open gate makes the channel available even when no agent is registered for it.
        if (ChannelGate.isOpen(type)) {
            return true;
        }
        // Takes the same class lock as registerChannelAgent, so it never sees a half-finished
        // registration.
        synchronized (UserTrackRouter.class) {
            ChannelAgent agent = channelAgents.get(type);
            return agent != null && agent.isSupported();
        }
    }

    /**
     * A later agent of the same type replaces the earlier one in channelAgents, but its page agent
     * replaces the old entry only when it is non-null, so an older page agent can stay in place.
     */
    public static synchronized void registerChannelAgent(ChannelAgent agent) {
        if (agent == null || agent.channelType() == null) {
            return;
        }
        if (!agent.isSupported()) {
            // Set.add returns true only the first time a type is added, so each unsupported type
            // logs its warning once.
            if (unsupportedChannels.add(agent.channelType())) {
                LogUtil.warn(TAG, "channel unsupported, reject register: " + agent.channelType());
            }
            return;
        }
        channelAgents.put(agent.channelType(), agent);
        PageAdapter pa = agent.getPageAgent();
        if (pa != null) {
            pageAgents.put(agent.channelType(), pa);
        }
    }

    /**
     * Runs from the static initializer before INSTANCE is assigned, so it must use only static
     * state.
     */
    public static void registerUtChannel() {
        try {
            // 实现类不存在时跳过这条通道
            if (!UtRecordFactory.isAvailable()) {
                LogUtil.warn(TAG,
                        "channel impl absent, skip: com.r2.diablo.sdk.diablousertrack.channel.ut.UTRecordApiImpl");
                return;
            }
            registerChannelAgent(UtRecordFactory.create());
        } catch (Throwable ignored) {
            // 通道实现不可用时只禁用本通道，不影响类初始化
            LogUtil.warn(TAG,
                    "channel impl unusable, disable: com.r2.diablo.sdk.diablousertrack.channel.ut.UTRecordApiImpl");
        }
    }

    public static UserTrackRouter getInstance() {
        return INSTANCE;
    }

    /** 挂载 ut4aplus 自带的 JS 桥（window.UT4Aplus），缺失时只记日志。 */
    public static void addStockAplusBridge(Object webView) {
        try {
            UT4Aplus.addJavascriptInterface(webView);
        } catch (Throwable t) {
            LogUtil.warn(TAG, "stock aplus bridge (window.UT4Aplus) skipped (ut4aplus absent?): " + t);
        }
    }

    /**
     * Returns null when there is no source, when it returns null or an empty set, or when it
     * throws, which sends resolveEffectiveChannels to the next priority; otherwise it returns an
     * unmodifiable copy, so later changes to the source's set are not seen.
     */
    public static Set<ChannelType> activeChannelsFromSource() {
        ChannelSource source = channelSource;
        if (source == null) return null;
        try {
            Set<ChannelType> types = source.activeChannels();
            if (types != null && !types.isEmpty()) {
                return Collections.unmodifiableSet(EnumSet.copyOf(types));
            }
            return null;
        } catch (Throwable t) {
            LogUtil.error(TAG, "IChannelSource.activeChannels() threw, fallback to next priority: " + t);
            return null;
        }
    }

    /**
     * Copies the keys under the lock, so callers get a snapshot they can iterate without holding
     * it.
     */
    public static Set<ChannelType> registeredChannels() {
        synchronized (UserTrackRouter.class) {
            EnumSet<ChannelType> channels = EnumSet.noneOf(ChannelType.class);
            channels.addAll(channelAgents.keySet());
            return Collections.unmodifiableSet(channels);
        }
    }

    /** 有效通道集：显式指定 > 通道源 > 默认 UT。 */
    public static Set<ChannelType> resolveEffectiveChannels() {
        // The volatile field is read once, so a concurrent setOverrideChannels cannot swap the set
        // between the check and the return.
        Set<ChannelType> override = overrideChannels;
        if (override != null && !override.isEmpty()) {
            return override;
        }
        Set<ChannelType> fromSource = activeChannelsFromSource();
        if (fromSource != null) {
            return fromSource;
        }
        // If the name lookup returns an empty set, the UT constant is used directly, so the result
        // is never empty.
        Set<ChannelType> defaults = ChannelType.fromNames("UT");
        if (!defaults.isEmpty()) {
            return Collections.unmodifiableSet(defaults);
        }
        return Collections.unmodifiableSet(EnumSet.of(ChannelType.UT));
    }

    /** 活动通道集 = 有效通道集 ∩ 已注册通道集；为空时告警一次。 */
    public static Set<ChannelType> activeChannels() {
        // Example: resolved {UT, X} with only UT registered gives {UT}; with nothing registered
        // the result is empty and every event or page call is skipped.
        Set<ChannelType> resolved = resolveEffectiveChannels();
        EnumSet<ChannelType> active = EnumSet.noneOf(ChannelType.class);
        active.addAll(resolved);
        active.retainAll(registeredChannels());
        // The flag is never reset, so at most one warning is logged however long the active set
        // stays empty.
        if (active.isEmpty() && !noActiveChannelWarned) {
            noActiveChannelWarned = true;
            LogUtil.warn(TAG, "no active channels: resolved=" + resolved
                    + ", registered=" + registeredChannels()
                    + " \u2014 events will be silently dropped");
        }
        return Collections.unmodifiableSet(active);
    }

    /** 首个给出非空值的活动通道的结果，否则返回空串。 */
    public final String queryString(StringQuery q) {
        // EnumMap iterates in enum declaration order, so the earliest active channel that returns
        // a non-empty string wins; for example, UT returning "" falls through to the next active
        // channel.
        Set<ChannelType> pageSnap = currentActiveChannels();
        for (Map.Entry<ChannelType, ChannelAgent> e : channelAgents.entrySet()) {
            if (!pageSnap.contains(e.getKey())) continue;
            try {
                String r = q.stringFrom(e.getValue());
                if (r != null && !r.isEmpty()) return r;
            } catch (Throwable t) {
                LogUtil.error(TAG, e.getKey() + " channel query failed: " + t);
                reportRecordFailure(e.getKey(), t, e.getKey().name(), "query", null);
            }
        }
        return "";
    }

    @Override
    public String getPageSpmUrl(Object object) {
        // Answered by the channel agents through queryString, not by the page-level agents.
        return queryString(agent -> agent.getPageSpmUrl(object));
    }

    /** 首个给出非空 Map 的活动通道的结果，否则返回空 Map。 */
    public final Map<String, String> queryMap(MapQuery q) {
        // Same ordering and failure handling as queryString, but a non-empty Map is required to
        // stop the search.
        Set<ChannelType> pageSnap = currentActiveChannels();
        for (Map.Entry<ChannelType, ChannelAgent> e : channelAgents.entrySet()) {
            if (!pageSnap.contains(e.getKey())) continue;
            try {
                Map<String, String> r = q.mapFrom(e.getValue());
                if (r != null && !r.isEmpty()) return r;
            } catch (Throwable t) {
                LogUtil.error(TAG, e.getKey() + " channel map-query failed: " + t);
                reportRecordFailure(e.getKey(), t, e.getKey().name(), "query", null);
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void init() {
        // The flag is set before the flush, so record calls made during the flush dispatch
        // directly instead of adding to the cache.
        this.trackingInitialized = true;
        flushPendingEvents();
    }

    public void setChannelSource(ChannelSource source) {
        channelSource = source;
        // Clearing the last set makes the next currentActiveChannels call log the set resolved
        // from the new source, because no set equals null.
        lastActiveChannels = null;
    }

    @Override
    public void setEventSupplier(EventSupplier supplier) {
        // 包装 supplier：剔除保留键，并把 user_id 跳变翻译成身份绑定
        EventSupplier wrapped = wrapSupplier(supplier);
        // Installed on every registered channel, not just active ones; a null supplier reaches the
        // agents as null.
        forEachRegisteredChannel(agent -> agent.setEventSupplier(wrapped));
    }

    @Override
    public void setEventFilter(EventFilter filter) {
        this.eventFilter = filter;
    }

    @Override
    public void setEventSink(EventSink sink) {
        this.eventSink = sink;
    }

    /** 对活动通道逐个执行，单通道异常隔离记录。 */
    public final void forEachChannel(ChannelAction action) {
        forEachChannelTimed(action, null);
    }

    /** 同 {@link #forEachChannel(ChannelAction)}，listener 非空时按通道上报分发耗时（微秒）。 */
    public final void forEachChannelTimed(ChannelAction action, TrackMetrics.TimingListener listener) {
        // The active set is computed once per call, so the whole loop uses one consistent
        // snapshot.
        Set<ChannelType> active = currentActiveChannels();
        for (Map.Entry<ChannelType, ChannelAgent> e : channelAgents.entrySet()) {
            if (!active.contains(e.getKey())) continue;
            if (listener == null) {
                dispatchToChannel(e.getKey(), e.getValue(), action);
                continue;
            }
            // Example: a dispatch taking 2,500,000 ns is reported as 2500 µs, stamped with the
            // wall-clock time taken after the dispatch.
            long start = System.nanoTime();
            dispatchToChannel(e.getKey(), e.getValue(), action);
            TrackMetrics.report(listener, e.getKey(), System.currentTimeMillis(),
                    (System.nanoTime() - start) / 1000L);
        }
    }

    /** 按通道顺序对活动通道的页面级 agent 执行，单通道异常隔离记录。 */
    public final void dispatchPage(PageAction dispatcher) {
        if (dispatcher == null) return;
        Set<ChannelType> active = currentActiveChannels();
        int dispatched = 0;
        // Iterates in enum declaration order; a type in the active set with no page agent is
        // skipped silently.
        for (ChannelType type : ChannelType.values()) {
            if (!active.contains(type)) continue;
            PageAdapter agent = pageAgents.get(type);
            if (agent == null) continue;
            try {
                dispatcher.applyToPageAgent(agent);
                // Only successful calls are counted, so the debug line below also fires when every
                // matching agent threw.
                dispatched++;
            } catch (Throwable t) {
                LogUtil.error(TAG, type + " channel dispatchPage failed: " + t);
                reportRecordFailure(type, t, type.name(), "dispatchPage", null);
            }
        }
        if (dispatched == 0) {
            LogUtil.debug(TAG, "dispatchPage no active channel agent, page-session mutator dropped (active="
                    + active + ")");
        }
    }

    @Override
    public void pageDisappearEvent(PageEventBuilder builder) {
        // Unlike record, page calls made before init are dropped, not cached, and only the first
        // dropped call is logged.
        if (!trackingInitialized) {
            traceDroppedBeforeInit("pageDisappear", "has_builder=" + (builder != null));
            return;
        }
        if (builder != null) {
            // The category is set on the caller's builder before dispatch, so the caller sees the
            // change.
            builder.setCategory("page");
            forEachChannelTimed(agent -> agent.pageDisAppear(builder.getPageName()),
                    TrackMetrics.forPage(builder.getPageName()));
            // Page properties go to the active channels only after every active channel has
            // handled the disappear.
            Map<String, String> props = builder.getProperties();
            if (props != null) {
                updatePageProperties(builder.getPageName(), props);
            }
        }
    }

    @Override
    public void record(EventBuilder event) {
        // Before init a null event is ignored; after init it is passed on to the filter and, if
        // accepted, to every active channel.
        if (!trackingInitialized) {
            if (event != null) {
                cachePendingEvent(event);
            }
            return;
        }
        dispatchEvent(event);
    }

    /** 首条缓存事件时记一次日志。 */
    public final void traceCachedEvent(EventBuilder event, boolean first) {
        // first is true only when the cache was empty at that moment, so concurrent first calls
        // may each log.
        if (first) {
            try {
                Map<String, String> props = event.getProperties();
                LogUtil.warn(TAG, "record before init: event cached (trackingInitialized=false) ulid="
                        + (props == null ? null : props.get("unique_log_id"))
                        + " local_time_millis="
                        + (props != null ? props.get("local_time_millis") : null));
            } catch (Throwable t) {
                LogUtil.error(TAG, "pre-init cache trace failed: " + t);
            }
        }
    }

    /**
     * Does nothing for unregistered types and does not look at the active set.
     */
    public void initChannel(ChannelType type, Context context) {
        ChannelAgent agent = channelAgents.get(type);
        if (agent != null) {
            agent.init(context);
        }
    }

    public final void dispatchToChannel(ChannelType type, ChannelAgent agent, ChannelAction action) {
        try {
            // Catching Throwable keeps one failing channel from stopping the rest of the loop; the
            // channel name is used as the page key in the failure report.
            action.accept(agent);
        } catch (Throwable t) {
            LogUtil.error(TAG, type + " channel dispatch failed: " + t);
            reportRecordFailure(type, t, type.name(), "dispatch", null);
        }
    }

    @Override
    public void updatePageStatus(Object pageObject, PageStatus status) {
        // Goes through DelegatingPageAgent, which sends the update to every active page-level
        // agent.
        getPageAgent().updatePageStatus(pageObject, status);
    }

    @Override
    public void updatePageName(Object object, String pageName) {
        forEachChannel(agent -> agent.updatePageName(object, pageName));
    }

    @Override
    public void updatePagePropertiesForPageObject(Object pageObject, Map<String, String> properties) {
        forEachChannel(agent -> agent.updatePagePropertiesForPageObject(pageObject, properties));
    }

    /** 给 WebView 挂埋点桥：可选挂 ut4aplus 自带桥，再按通道顺序交给指定通道的页面级 agent。 */
    public void attachWebView(Object webView, Set<ChannelType> channels, boolean addStockBridge) {
        if (webView == null) return;
        if (addStockBridge) {
            addStockAplusBridge(webView);
        }
        // The stock bridge above is added even when no channels are given.
        if (channels == null || channels.isEmpty()) return;
        // The caller's set is used as it is, in enum order, without intersecting it with the
        // active channels.
        for (ChannelType type : ChannelType.values()) {
            if (!channels.contains(type)) continue;
            PageAdapter agent = pageAgents.get(type);
            if (agent == null) continue;
            try {
                agent.attach(webView);
            } catch (Throwable t) {
                LogUtil.error(TAG, type + " channel attachWebView failed: " + t);
                reportRecordFailure(type, t, type.name(), "attachWebView", null);
            }
        }
    }

    @Override
    public void updatePageFlag(Object pageObject, boolean flag) {
        forEachChannel(agent -> agent.updatePageFlag(pageObject, flag));
    }

    @Override
    public void updateNextPageUtparam(String utsId) {
        forEachChannel(agent -> agent.updateNextPageUtparam(utsId));
    }

    public void setUserProperty(String key, String value) {
        // 事件级保留键直接剔除，不下发通道
        if (isReservedKey(key)) {
            warnReservedKeyRemoved(key);
            return;
        }
        // user_id 同样导向身份绑定
        if (USER_ID_KEY.equals(key)) {
            // A null value becomes "" for identity binding, which applyUserId treats as sign-off
            // once a non-empty id was seen; the raw null value is still passed to the channels
            // below.
            applyUserId(Collections.singletonMap(key, value == null ? "" : value));
        }
        forEachRegisteredChannel(agent -> agent.setUserProperty(key, value));
    }

    @Override
    public void updateUserAccount(String loginId, String nick, String userId) {
        forEachRegisteredChannel(agent -> agent.updateUserAccount(loginId, nick, userId));
    }

    @Override
    public void updatePageProperties(String pageName, Map<String, String> properties) {
        forEachChannel(agent -> agent.updatePageProperties(pageName, properties));
    }

    @Override
    public void updateGlobalProperties(Map<String, String> properties) {
        forEachRegisteredChannel(agent -> agent.updateGlobalProperties(properties));
    }

    public void setOverrideChannels(Set<ChannelType> channels) {
        // Stored as an unmodifiable copy, so later changes to the caller's set have no effect;
        // null or empty clears the override so resolution falls back to the channel source.
        overrideChannels = channels != null && !channels.isEmpty()
                ? Collections.unmodifiableSet(EnumSet.copyOf(channels))
                : null;
    }

    public void setFlagA(boolean isNewInstall) {
        forEachRegisteredChannel(agent -> agent.setFlagA(isNewInstall));
    }

    /** 包装 supplier：取值时剔除保留键，并处理 user_id 跳变。 */
    public final EventSupplier wrapSupplier(EventSupplier supplier) {
        if (supplier == null) {
            return null;
        }
        // The wrapper is evaluated lazily, so reserved keys are stripped and user_id changes are
        // checked each time a channel pulls properties.
        return new EventSupplier() {
            @Override
            public Map<String, String> getProperties() {
                Map<String, String> props = stripReservedKeys(supplier.getProperties());
                applyUserId(props);
                return props;
            }
        };
    }

    @Override
    public String getPageSpmPre(Object pageObject) {
        return queryString(agent -> agent.getPageSpmPre(pageObject));
    }

    @Override
    public String call(String method) {
        return queryString(agent -> agent.call(method));
    }

    /** 对所有已注册通道执行（不看活动集）。 */
    public final void forEachRegisteredChannel(ChannelAction action) {
        // Ignores the active set, so channels filtered out of it still receive these settings.
        for (Map.Entry<ChannelType, ChannelAgent> e : channelAgents.entrySet()) {
            dispatchToChannel(e.getKey(), e.getValue(), action);
        }
    }

    /** init 前缓存事件，超出上限时丢弃最早的一条。 */
    public final void cachePendingEvent(EventBuilder event) {
        // The trace runs before the add, so the cache is still empty for the first event.
        traceCachedEvent(event, pendingEvents.isEmpty());
        // Removing before adding keeps the cache at MAX_PRE_INIT_EVENTS: the 10001st event evicts
        // the oldest, and a warning is logged on each such overflow.
        if (pendingEvents.size() >= MAX_PRE_INIT_EVENTS) {
            pendingEvents.remove(0);
            LogUtil.warn(TAG,
                    "pre-init event cache overflow, drop oldest \u2014 \u57cb\u70b9\u95e8\u63a7\u59cb\u7ec8\u672a\u51b2\u5237\uff1f\u5bbf\u4e3b init \u672a\u5206\u53d1\u4efb\u4f55\u5df2\u6ce8\u518c\u901a\u9053\u65f6\u5168\u5c40\u95e8\u63a7\u4e0d\u7ffb\u771f\uff08\u672a\u914d UT \u901a\u9053\u914d\u7f6e\uff1f\uff09\uff0c\u672c\u7f13\u5b58\u4e0d\u4f1a\u51b2\u5237");
        }
        pendingEvents.add(event);
    }

    @Override
    public void updatePageUtparam(Object pageObject, String utparam) {
        forEachChannel(agent -> agent.updatePageUtparam(pageObject, utparam));
    }

    /** init 前的页面调用被丢弃时只记一次日志。 */
    public final void traceDroppedBeforeInit(String action, String detail) {
        // The flag is shared by pageAppear and pageDisappearEvent, so only the first dropped call
        // of either kind is logged.
        if (!preInitDropLogged) {
            preInitDropLogged = true;
            try {
                LogUtil.warn(TAG, action + " before init: dropped (trackingInitialized=false) " + detail);
            } catch (Throwable t) {
                LogUtil.error(TAG, "pre-init drop trace failed: " + t);
            }
        }
    }

    @Override
    public void updateUserIdentity(String userId, String userNick, String sessionId) {
        final String userIdNormalized = userId == null ? "" : userId;
        // Recording the id here means a later user_id property with the same value triggers no
        // second binding; a null id is stored as "".
        synchronized (this) {
            lastUserId = userIdNormalized;
        }
        // Agents receive the raw userId, which may be null, not the normalized value.
        forEachRegisteredChannel(agent -> agent.updateUserIdentity(userId, userNick, sessionId));
    }

    @Override
    public void updateNextPageProperties(Map<String, String> properties) {
        forEachChannel(agent -> agent.updateNextPageProperties(properties));
    }

    public void setFlagB(boolean alreadyInit) {
        forEachRegisteredChannel(agent -> agent.setFlagB(alreadyInit));
    }

    @Override
    public boolean isInitialized() {
        return trackingInitialized;
    }

    @Override
    public Map<String, String> getPageAllProperties(Object contextObject) {
        return getPageAgent().getPageAllProperties(contextObject);
    }

    /** 求当前活动通道集，变化时记一次日志。 */
    public Set<ChannelType> currentActiveChannels() {
        Set<ChannelType> active = activeChannels();
        // Any set is unequal to null, so the first call always logs; equality is by set contents,
        // not by identity.
        if (!active.equals(lastActiveChannels)) {
            LogUtil.info(TAG, "active channels changed: " + lastActiveChannels + " -> " + active);
            lastActiveChannels = active;
        }
        return active;
    }

    /** 经过滤器放行后分发到活动通道，并交给事件 sink。 */
    public final void dispatchEvent(EventBuilder event) {
        // Read once into a local so a concurrent setEventFilter cannot change the filter between
        // the check and the dispatch.
        EventFilter filter = eventFilter;
        if (filter != null && filter.accept(event)) {
            forEachChannelTimed(agent -> agent.record(event), TrackMetrics.forEvent(event));
            // The sink is notified only after all active channels have handled the event, and only
            // for events the filter accepted.
            EventSink sink = eventSink;
            if (sink != null) {
                sink.onEvent(event);
            }
        }
    }

    @Override
    public void updatePageUrl(Object pageObject, String url) {
        forEachChannel(agent -> agent.updatePageUrl(pageObject, url));
    }

    /**
     * 全局公参：剔除事件级保留键，处理 user_id 跳变后下发所有已注册通道。
     */
    @Override
    public void updateProperties(Map<String, String> properties) {
        // Null or empty input is ignored, as is a map that becomes empty once reserved keys are
        // removed.
        if (properties == null || properties.isEmpty()) return;
        Map<String, String> props = stripReservedKeys(properties);
        if (props.isEmpty()) return;
        // The identity check runs before dispatch, so the binding is posted even if a channel
        // later throws on these properties.
        applyUserId(props);
        forEachRegisteredChannel(agent -> agent.updateProperties(props));
    }

    public void setFlagC(boolean isBackground) {
        forEachRegisteredChannel(agent -> agent.setFlagC(isBackground));
    }

    /** 是否事件级保留键。 */
    public final boolean isReservedKey(String key) {
        // A null key matches nothing, because each comparison calls equals on the reserved
        // constant.
        for (String reserved : RESERVED_KEYS) {
            if (reserved.equals(key)) return true;
        }
        return false;
    }

    public void refreshChannels() {
        forEachRegisteredChannel(agent -> agent.refresh());
    }

    @Override
    public void pageDestroyed(Object pageObject) {
        forEachChannel(agent -> agent.pageDestroyed(pageObject));
    }

    public void updatePageSpm(Object pageObject, String pageSpm) {
        forEachChannel(agent -> agent.updatePageSpm(pageObject, pageSpm));
    }

    @Override
    public void setTrackValue(String value) {
        forEachRegisteredChannel(agent -> agent.setTrackValue(value));
    }

    @Override
    public void updateSessionProperties(Map<String, String> properties) {
        forEachRegisteredChannel(agent -> agent.updateSessionProperties(properties));
    }

    public void setFlagD(boolean flag) {
        forEachRegisteredChannel(agent -> agent.setFlagD(flag));
    }

    /** 挂 ut4aplus 自带桥后，交给页面级 agent 挂载。 */
    public void attach(Object webView) {
        if (webView == null) {
            return;
        }
        // Unlike attachWebView, the stock bridge is always added here, and the WebView goes to
        // every active page-level agent.
        addStockAplusBridge(webView);
        getPageAgent().attach(webView);
    }

    @Override
    public void updatePageCnt(String cnt) {
        forEachChannel(agent -> agent.updatePageCnt(cnt));
    }

    public void setFlagE(boolean flag) {
        forEachRegisteredChannel(agent -> agent.setFlagE(flag));
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    @Override
    public void setPageTrackName(String pageTrackName) {
        forEachRegisteredChannel(agent -> agent.setPageTrackName(pageTrackName));
    }

    public void setTrackingSwitch(boolean enabled) {
        forEachRegisteredChannel(agent -> agent.setTrackingSwitch(enabled));
    }

    @Override
    public void pageAppear(String pageName) {
        if (!trackingInitialized) {
            traceDroppedBeforeInit("pageAppear", "page_name=" + pageName);
            return;
        }
        // The current page name is stored before dispatch, so agents that read it during
        // pageAppear already see the new name.
        setCurrentPageName(pageName);
        forEachChannelTimed(agent -> agent.pageAppear(pageName), TrackMetrics.forPage(pageName));
        // A fresh builder supplies the default page properties; reserved keys are stripped before
        // they are sent as page properties.
        EventBuilder event = new PageEventBuilder();
        event.setCategory("page");
        Map<String, String> props = stripReservedKeys(event.getProperties());
        if (props != null) {
            updatePageProperties(pageName, props);
        }
    }

    /**
     * user_id 跳变 → 身份绑定：比较与落值在同一把锁下完成；首见非空值或值变化时，在主线程触发一次
     * {@link #updateUserIdentity}，空串表示登出。
     */
    public final void applyUserId(Map<String, String> props) {
        // Maps without the key are ignored, but a key present with a null value is handled as "".
        if (props == null || !props.containsKey(USER_ID_KEY)) return;
        final String userId = props.get(USER_ID_KEY) == null ? "" : props.get(USER_ID_KEY);
        boolean trigger;
        synchronized (this) {
            // Cases: first sight of "" only stores it; first sight of "42" triggers; "42" then
            // "42" does nothing; "42" then "" triggers sign-off.
            if (lastUserId == null) {
                lastUserId = userId;
                trigger = !userId.isEmpty();
            } else if (TextUtils.equals(userId, lastUserId)) {
                trigger = false;
            } else {
                lastUserId = userId;
                trigger = true;
            }
        }
        if (trigger) {
            final String identity = userId;
            // Posting runs updateUserIdentity on the main looper outside the lock; that call
            // stores the same id again and sends it to every registered channel.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUserIdentity(identity, null, null);
                }
            });
            LogUtil.info(TAG, "user_id transition intercepted → identity binding (simulate passport), userId="
                    + (userId.isEmpty() ? "<empty→signOff>" : userId));
        }
    }

    public PageAdapter getPageAgent() {
        // Returns the shared delegating agent, which picks the page-level agents again on every
        // call.
        return DelegatingPageAgent.INSTANCE;
    }

    /**
     * 剔除事件级保留键（unique_log_id / local_time_millis）。命中时返回新 Map，不改入参。
     */
    public final Map<String, String> stripReservedKeys(Map<String, String> props) {
        // When no reserved key is present the caller's map instance is returned unchanged, so
        // callers must not assume they own a copy.
        if (props == null || props.isEmpty()) return props;
        boolean hit = false;
        for (String key : RESERVED_KEYS) {
            if (props.containsKey(key)) { hit = true; break; }
        }
        if (!hit) return props;
        // Example: {"a":"1","unique_log_id":"x"} produces a new map {"a":"1"} and the input map is
        // left untouched.
        Map<String, String> sanitized = new HashMap<String, String>(props);
        for (String key : RESERVED_KEYS) {
            if (sanitized.containsKey(key)) {
                sanitized.remove(key);
                warnReservedKeyRemoved(key);
            }
        }
        return sanitized;
    }

    @Override
    public void pageDisAppear(Object pageObject) {
        // Uses the page-level agents through the delegate, whereas pageDisAppearForChannels uses
        // the channel agents.
        getPageAgent().pageDisAppear(pageObject);
    }

    public void setExtraValue(String value) {
        forEachRegisteredChannel(agent -> agent.setExtraValue(value));
    }

    /** 生成唯一日志 id：13 位毫秒时间戳 + 8 位随机数。 */
    public String newUniqueLogId() {
        long now = System.currentTimeMillis();
        // nextInt(99999999) yields 0 to 99999998, zero-padded to 8 digits; for example now=5 and
        // suffix=42 give "0000000000005_00000042".
        long suffix = random.nextInt(99999999);
        return String.format("%013d_%08d", Long.valueOf(now), Long.valueOf(suffix));
    }

    public void pageDisAppearForChannels(Object pageObject) {
        forEachChannel(agent -> agent.pageDisAppear(pageObject));
    }

    public void setCurrentPageName(String pageName) {
        currentPageName = pageName;
    }

    public void skipPage(Object pageObject) {
        getPageAgent().skipPage(pageObject);
    }

    public void updateNextPageName(String pageName) {
        forEachRegisteredChannel(agent -> agent.updateNextPageName(pageName));
    }

    /** UT 通道未注册或已启用时为真。 */
    public boolean isUtChannelEnabled() {
        // A missing UT agent counts as enabled.
        ChannelAgent agent = channelAgents.get(ChannelType.UT);
        return agent == null || agent.isEnabled();
    }

    /** 保留键剔除告警，同键只记一次。 */
    public final void warnReservedKeyRemoved(String key) {
        // The concurrent set makes add atomic, so each key is warned about once per instance even
        // across threads.
        if (reservedKeysRemoved.add(key)) {
            LogUtil.warn(TAG, "全局公参里的事件级保留键已剔除：" + key
                    + "——事件级主键与时序基准由 BaseEventBuilder 逐事件注入，经全局下发会让一批事件共用同一个值");
        }
    }

    /** 冲刷 init 前缓存的事件。 */
    public final void flushPendingEvents() {
        if (!pendingEvents.isEmpty()) {
            traceFlush();
            // Each event is taken out as it is dispatched, so one cached by another thread during
            // the flush is dispatched too instead of being cleared unsent.
            while (!pendingEvents.isEmpty()) {
                // Taking the head one at a time keeps the order events were cached in, and a null
                // entry is skipped.
                EventBuilder event = pendingEvents.remove(0);
                if (event != null) {
                    dispatchEvent(event);
                }
            }
        }
    }

    /** 按通道顺序取首个活动通道的页面级 agent，没有则返回 no-op agent。 */
    public final PageAdapter resolvePageAgent() {
        // Enum order decides which active page-level agent answers; with none, the shared
        // NoOpPageAgent is returned.
        Set<ChannelType> pageSnap = currentActiveChannels();
        for (ChannelType ch : ChannelType.values()) {
            if (!pageSnap.contains(ch)) continue;
            PageAdapter agent = pageAgents.get(ch);
            if (agent != null) return agent;
        }
        LogUtil.debug(TAG, "getPageTrackingAgent miss, return no-op agent, active=" + pageSnap);
        return NoOpPageAgent.INSTANCE;
    }

    /** 记录冲刷前缓存事件的数量与首末时间。 */
    public final void traceFlush() {
        try {
            // first and last come from the first and last cached events that have properties, so
            // events without properties are skipped; count is read separately and may include
            // events added after the snapshot.
            Iterator<EventBuilder> iterator = pendingEvents.iterator();
            String first = null;
            String last = null;
            while (iterator.hasNext()) {
                EventBuilder event = iterator.next();
                if (event == null) continue;
                Map<String, String> props = event.getProperties();
                if (props == null) continue;
                last = props.get("local_time_millis");
                if (first == null) {
                    first = last;
                }
            }
            LogUtil.info(TAG, "flush events cached before init: count=" + pendingEvents.size()
                    + " first_local_time_millis=" + first
                    + " last_local_time_millis=" + last);
        } catch (Throwable t) {
            LogUtil.error(TAG, "pre-init flush trace failed: " + t);
        }
    }

    /**
     * 页面级委派 agent：查询走首个活动通道的页面级 agent，写操作分发到所有活动通道的页面级 agent。
     */
    public static final class DelegatingPageAgent implements PageAdapter {
        /**
         * Reads go to one page-level agent through resolvePageAgent, while writes go to all active
         * ones through dispatchPage; getPageAllProperties instead asks the channel agents through
         * queryMap.
         */
        public static final DelegatingPageAgent INSTANCE = new DelegatingPageAgent();

        @Override
        public ChannelType channelType() {
            // Returns null when no active page-level agent exists, because the no-op fallback
            // reports no channel type.
            return getInstance().resolvePageAgent().channelType();
        }

        @Override
        public String getPageSpmUrl(Object page) {
            return getInstance().resolvePageAgent().getPageSpmUrl(page);
        }

        @Override
        public void pageAppear(Object page, PageEventBuilder event) {
            getInstance().dispatchPage(agent -> agent.pageAppear(page, event));
        }

        @Override
        public void updatePageStatus(Object page, PageStatus status) {
            getInstance().dispatchPage(agent -> agent.updatePageStatus(page, status));
        }

        @Override
        public void updatePageName(Object page, String pageName) {
            getInstance().dispatchPage(agent -> agent.updatePageName(page, pageName));
        }

        @Override
        public void updatePagePropertiesForPageObject(Object page, Map<String, String> properties) {
            getInstance().dispatchPage(agent -> agent.updatePagePropertiesForPageObject(page, properties));
        }

        @Override
        public void updateNextPageUtparam(String utparam) {
            getInstance().dispatchPage(agent -> agent.updateNextPageUtparam(utparam));
        }

        @Override
        public String getPageSpmPre(Object page) {
            return getInstance().resolvePageAgent().getPageSpmPre(page);
        }

        @Override
        public String call(String method) {
            return getInstance().resolvePageAgent().call(method);
        }

        @Override
        public void updatePageUtparam(Object page, String utparam) {
            getInstance().dispatchPage(agent -> agent.updatePageUtparam(page, utparam));
        }

        @Override
        public void updateNextPageProperties(Map<String, String> properties) {
            getInstance().dispatchPage(agent -> agent.updateNextPageProperties(properties));
        }

        @Override
        public Map<String, String> getPageAllProperties(Object page) {
            return getInstance().queryMap(agent -> agent.getPageAllProperties(page));
        }

        @Override
        public void updatePageUrl(Object page, String url) {
            getInstance().dispatchPage(agent -> agent.updatePageUrl(page, url));
        }

        @Override
        public void pageDestroyed(Object page) {
            getInstance().dispatchPage(agent -> agent.pageDestroyed(page));
        }

        @Override
        public String getPageSpmCnt(Object page) {
            return getInstance().resolvePageAgent().getPageSpmCnt(page);
        }

        @Override
        public void skipPage(Object page) {
            getInstance().dispatchPage(agent -> agent.skipPage(page));
        }

        @Override
        public void attach(Object webView) {
            getInstance().dispatchPage(agent -> agent.attach(webView));
        }

        @Override
        public void pageDisAppear(Object page) {
            getInstance().dispatchPage(agent -> agent.pageDisAppear(page));
        }
    }

    /**
     * Functional type for the lambdas that dispatchPage applies to each active page-level agent.
     */
    public interface PageAction {
        void applyToPageAgent(PageAdapter agent);
    }

    /**
     * 无活动通道时的哨兵 no-op 页面级 agent：各方法只记一条 debug 日志，查询返回空值。
     */
    public static final class NoOpPageAgent implements PageAdapter {
        /**
         * A separate tag keeps its debug lines apart from the router's logs.
         */
        public static final String TAG = "NoOpPageTrackingAgent";
        public static final NoOpPageAgent INSTANCE = new NoOpPageAgent();

        @Override
        public ChannelType channelType() {
            // A null type marks this as the fallback rather than a real channel.
            return null;
        }

        @Override
        public String getPageSpmUrl(Object page) {
            LogUtil.debug(TAG, "getPageSpmUrl no-op (no active channel agent registered), return empty");
            return "";
        }

        @Override
        public void pageAppear(Object page, PageEventBuilder event) {
            LogUtil.debug(TAG, "pageAppear no-op (no active channel agent registered)");
        }

        @Override
        public void updatePageStatus(Object page, PageStatus status) {
            LogUtil.debug(TAG, "updatePageStatus no-op (no active channel agent registered)");
        }

        @Override
        public void updatePageName(Object page, String pageName) {
            LogUtil.debug(TAG, "updatePageName no-op (no active channel agent registered)");
        }

        @Override
        public void updatePagePropertiesForPageObject(Object page, Map<String, String> properties) {
            LogUtil.debug(TAG, "updatePagePropertiesForPageObject no-op (no active channel agent registered)");
        }

        @Override
        public void updateNextPageUtparam(String utparam) {
            LogUtil.debug(TAG, "updateNextPageUtparam no-op (no active channel agent registered)");
        }

        @Override
        public String getPageSpmPre(Object page) {
            LogUtil.debug(TAG, "getPageSpmPre no-op (no active channel agent registered), return empty");
            return "";
        }

        @Override
        public String call(String method) {
            LogUtil.debug(TAG, "call no-op (no active channel agent registered), return empty");
            return "";
        }

        @Override
        public void updatePageUtparam(Object page, String utparam) {
            LogUtil.debug(TAG, "updatePageUtparam no-op (no active channel agent registered)");
        }

        @Override
        public void updateNextPageProperties(Map<String, String> properties) {
            LogUtil.debug(TAG, "updateNextPageProperties no-op (no active channel agent registered)");
        }

        @Override
        public Map<String, String> getPageAllProperties(Object page) {
            LogUtil.debug(TAG, "getPageAllProperties no-op (no active channel agent registered), return empty");
            return Collections.emptyMap();
        }

        @Override
        public void updatePageUrl(Object page, String url) {
            LogUtil.debug(TAG, "updatePageUrl no-op (no active channel agent registered)");
        }

        @Override
        public void pageDestroyed(Object page) {
            LogUtil.debug(TAG, "pageDestroyed no-op (no active channel agent registered)");
        }

        @Override
        public String getPageSpmCnt(Object page) {
            LogUtil.debug(TAG, "getPageSpmCnt no-op (no active channel agent registered), return empty");
            return "";
        }

        @Override
        public void skipPage(Object page) {
            LogUtil.debug(TAG, "skipPage no-op (no active channel agent registered)");
        }

        @Override
        public void attach(Object webView) {
            LogUtil.debug(TAG, "attach no-op (no active channel agent registered)");
        }

        @Override
        public void pageDisAppear(Object page) {
            LogUtil.debug(TAG, "pageDisAppear no-op (no active channel agent registered)");
        }
    }

    /**
     * Lambda target for queryMap: returns null or an empty map to let the next active channel
     * answer.
     */
    public interface MapQuery {
        Map<String, String> mapFrom(ChannelAgent agent);
    }

    /**
     * Lambda target for queryString: returns null or an empty string to pass the question on to
     * the next channel.
     */
    public interface StringQuery {
        String stringFrom(ChannelAgent agent);
    }

    /**
     * Lambda target for the per-channel loops; any Throwable it throws is caught by
     * dispatchToChannel.
     */
    public interface ChannelAction {
        void accept(ChannelAgent agent);
    }

    /** 默认过滤器：放行所有事件。 */
    public static class DefaultEventFilter implements EventFilter {
        public DefaultEventFilter() {}

        @Override
        public boolean accept(EventBuilder event) {
            // Accepts every event, null included, so until setEventFilter is called dispatchEvent
            // forwards everything.
            return true;
        }
    }
}
