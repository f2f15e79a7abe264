/*
 * Adapts a channel-neutral tracking interface to the UT tracker reached through
 * TrackingEngine.getInstance(). Most methods forward one call and pass any exception to
 * UserTrackRouter.reportRecordFailure instead of letting it reach the caller. record reads
 * page_name, action_id and event_type from the event's properties, picks an event builder by
 * event_type, builds the property map and sends it. Before each recorded event,
 * refreshGlobalProperties pulls values from the EventSupplier given to setEventSupplier and
 * mirrors them into the tracker's global properties, keeping a local cache of what it pushed. A
 * static enabled flag gates record for every instance, and several switches only log that they do
 * nothing.
 */
package cn.alletia.track.inner;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UtRecordChannel implements ChannelAgent {

    public static final String LOG_TAG = "UTRecordApi";
    /**
     * Static, so setTrackingSwitch on any instance turns record on or off for all instances, and
     * isEnabled reads the same shared flag.
     */
    public static boolean enabled = true;
    public static final String REGISTER_URL = "https://market.example/app/register_ut.html?aplus_track_debug_id=DEBUG_ID_PLACEHOLDER&logHost=https://log.example&LogCloud&host=h5.example";
    public static final String USER_ID_KEY = "user_id";
    public static final boolean DEBUG = false;
    /**
     * Volatile so a provider set on one thread is seen by record on another.
     * refreshGlobalProperties copies it into a local once, so a later null assignment cannot take
     * effect partway through a refresh.
     */
    public volatile EventSupplier propertyProvider;
    /**
     * Cache of the keys and values that refreshGlobalProperties last pushed to the tracker, and
     * also that method's lock. Only that method writes it, so keys set directly through
     * setGlobalProperty are never in it and are never pruned by it.
     */
    public final Map<String, String> globalProperties = new HashMap<>();

    /**
     * Maps by constant name, so each PageStatus needs a TrackerPageStatus constant spelled the
     * same. A missing name or a null status throws inside the try and yields null, which
     * updatePageStatus treats as a skip.
     */
    public static TrackerPageStatus parsePageStatus(PageStatus status) {
        try {
            return TrackerPageStatus.valueOf(status.name());
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public ChannelType channelType() {
        return ChannelType.UT;
    }

    @Override
    public String getPageSpmUrl(Object page) {
        // Only Activity pages can be queried. Any other object, including null, is logged at debug
        // level, and a null or failing lookup also gives an empty string, so callers never receive
        // null.
        if (page instanceof Activity) {
            Activity activity = (Activity) page;
            try {
                String spmUrl = TrackingEngine.getInstance().getTracker().getPageSpmUrl(activity);
                return spmUrl == null ? "" : spmUrl;
            } catch (Exception e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "getPageSpmUrl", null, null);
                return "";
            }
        }
        UTLogAdapter.d(LOG_TAG, "getPageSpmUrl skipped: non-Activity page object, page=" + page);
        return "";
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void setEventSupplier(EventSupplier provider) {
        // Only the provider is stored here. Its values are pulled on each record through
        // refreshGlobalProperties. Registering null stops those pulls but leaves the keys already
        // pushed in place.
        this.propertyProvider = provider;
        UTLogAdapter.i(LOG_TAG,
                "registerDynamicGlobalProperty on UT channel (simulated via per-event gp refresh, UT has no native dynamic global property), provider="
                        + provider);
    }

    @Override
    public void record(RecordEvent event) {
        // Does nothing when tracking is switched off or the event is null. The supplier's current
        // values are pushed to the tracker before this event is built and sent.
        if (enabled && event != null) {
            refreshGlobalProperties();
            Map<String, String> args = event.getProperties();
            String pageName = args.get("page_name");
            String actionId = args.get("action_id");
            String eventType = args.get("event_type");
            // A missing event_type becomes empty, which matches no branch below and is logged and
            // dropped.
            if (eventType == null) {
                eventType = "";
            }
            try {
                Map<String, String> synthesized;
                EventBuilders.TrackingEvent record;
                // ctrl, expose, other and developer each use their own builder. Any other type is
                // sent only when it starts with CustomEventId:, and otherwise it is logged and
                // dropped without sending.
                if ("ctrl".equals(eventType)) {
                    record = new UtCtrlEventBuilder(pageName, actionId);
                    record.setProperties(args);
                    synthesized = record.build();
                } else if ("expose".equals(eventType)) {
                    record =
                            new UtExposeEventBuilder(pageName, 2201, actionId, "", "", args);
                    record.setProperties(args);
                    synthesized = record.build();
                } else if ("other".equals(eventType)) {
                    // This builder takes the page name through a setter rather than its
                    // constructor, so it is held in its own typed variable.
                    EventBuilders.UtOtherEventBuilder otherRecord = new EventBuilders.UtOtherEventBuilder(actionId);
                    otherRecord.setPageName(pageName);
                    otherRecord.setProperties(args);
                    synthesized = otherRecord.build();
                } else if ("developer".equals(eventType)) {
                    record = new UtDeveloperEventBuilder(pageName, actionId);
                    record.setProperties(args);
                    synthesized = record.build();
                } else if (!eventType.startsWith("CustomEventId:")) {
                    UTLogAdapter.e(LOG_TAG, "record skip, unknown event_type: " + eventType);
                    return;
                } else {
                    String eventId;

                    // 14 is the length of the "CustomEventId:" prefix
                    if (event instanceof CustomEventSource) {
                        eventId = ((CustomEventSource) event).getEventId();
                    } else {
                        eventId = eventType.substring(14);
                    }

                    Map<String, String> queueArgs = args;
                    // For these two ids the id is also stored as _original_eid. The copy leaves
                    // the event's own property map unchanged.
                    if ("1010".equals(eventId) || "1023".equals(eventId)) {
                        queueArgs = new HashMap<>(args);
                        queueArgs.put("_original_eid", eventId);
                    }

                    record = new UtCustomEventBuilder(eventId, pageName, actionId);
                    record.setProperties(queueArgs);
                    synthesized = record.build();
                }

                // A builder or send failure is reported with the page, action and properties, and
                // the event is not retried.
                TrackingEngine.getInstance().getTracker().send(synthesized);
            } catch (Exception e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, pageName, actionId, args);
            }
        }
    }

    @Override
    public void updatePageStatus(Object page, PageStatus status) {
        // A null status is ignored without logging, and a status with no tracker mapping is logged
        // and skipped.
        if (status != null) {
            TrackerPageStatus mapped = parsePageStatus(status);
            if (mapped == null) {
                UTLogAdapter.e(LOG_TAG, "updatePageStatus skip, no UTPageStatus mapping for " + status);
                return;
            }

            try {
                TrackingEngine.getInstance().getTracker().updatePageStatus(page, mapped);
            } catch (Exception e) {
                // The failure is keyed by the page's string form, or by the text null when there
                // is no page.
                String pageKey = page != null ? page.toString() : "null";
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, pageKey, null, null);
            }
        }
    }

    @Override
    public void updatePageName(Object page, String pageName) {
        try {
            TrackingEngine.getInstance().getTracker().updatePageName(page, pageName);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updatePageName", pageName, null);
        }
    }

    @Override
    public void updatePagePropertiesForPageObject(Object page, Map<String, String> properties) {
        try {
            TrackingEngine.getInstance().getTracker().updatePageProperties(page, properties);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updatePagePropertiesForPageObject", null, properties);
        }
    }

    @Override
    public void pageAppearForPageObject(Object page, boolean isHandleProper) {
        try {
            // true uses the one-argument pageAppear; false passes null and false as the extra
            // arguments.
            if (isHandleProper) {
                TrackingEngine.getInstance().getTracker().pageAppear(page);
            } else {
                TrackingEngine.getInstance().getTracker().pageAppear(page, null, false);
            }
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "pageAppearForPageObject", null, null);
        }
    }

    @Override
    public void updateNextPageUtparam(String utParam) {
        try {
            TrackingEngine.getInstance().getTracker().updateNextPageUtparam(utParam);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updateNextPageUtparam", null, null);
        }
    }

    @Override
    public void addTpkItem(String teeHost, String invokeSrc, String statusCode) {
        try {
            // Packs the three strings into one TpkItem, and a failure is reported with the host as
            // the action argument.
            TpkItem item = new TpkItem();
            item.setHost(teeHost);
            item.setSource(invokeSrc);
            item.setStatus(statusCode);
            TrackingEngine.getInstance().getTracker().addTpkItem(item);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "addTPKItem", teeHost, null);
        }
    }

    @Override
    public void updateEventProperties(String eventType, Map<String, String> properties) {
        try {
            TrackingEngine.getInstance().getTracker().updateEventProperties(eventType, properties);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, eventType, null, properties);
        }
    }

    @Override
    public void turnOnRealTimeDebug(Map<String, String> params) {
        try {
            TrackingEngine.getInstance().turnOnRealTimeDebug(params);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "turnOnRealTimeDebug", null, params);
        }
    }

    @Override
    public void setOaidCollectionEnabled(boolean enabled) {
        try {
            // Throwable is caught rather than Exception, so a method missing from the linked
            // tracker library, which surfaces as an Error, is logged instead of crashing the
            // caller.
            OaidManager.setOaidEnabled(enabled);
            UTLogAdapter.i(LOG_TAG,
                    "setOaidCollectionEnabled applied on UT channel, enabled=" + enabled);
        } catch (Throwable e) {
            UTLogAdapter.e(LOG_TAG,
                    "setOaidCollectionEnabled unavailable on this UT version (需要 ut-analytics 6.5.12.33-compliance 及以后), enabled="
                            + enabled + ": " + e);
        }
    }

    @Override
    public String getPageSpmPre(Object page) {
        // Same Activity-only rule and empty-string fallback as getPageSpmUrl.
        if (page instanceof Activity) {
            Activity activity = (Activity) page;
            try {
                String spmPre = TrackingEngine.getInstance().getTracker().getPageSpmPre(activity);
                return spmPre == null ? "" : spmPre;
            } catch (Exception e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "getPageSpmPre", null, null);
                return "";
            }
        }
        UTLogAdapter.d(LOG_TAG, "getPageSpmPre skipped: non-Activity page object, page=" + page);
        return "";
    }

    @Override
    public String getGlobalProperty(String key) {
        try {
            // A null value comes back as an empty string, so callers cannot tell an unset key from
            // one set to empty.
            String value = TrackingEngine.getInstance().getTracker().getGlobalProperty(key);
            return value == null ? "" : value;
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, key, "getGlobalProperty", null);
            return "";
        }
    }

    @Override
    public void updatePageUtparam(Object page, String utParam) {
        try {
            TrackingEngine.getInstance().getTracker().updatePageUtparam(page, utParam);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updatePageUtparam", null, null);
        }
    }

    @Override
    public void updateUserAccount(String loginId, String nick, String userId) {
        try {
            // Throwable is caught so that if the three-argument form is absent or fails, the
            // two-argument form without userId is tried. Only a failure of that second call is
            // reported.
            TrackingEngine.getInstance().updateUserAccount(nick, loginId, userId);
        } catch (Throwable e) {
            try {
                TrackingEngine.getInstance().updateUserAccount(nick, loginId);
            } catch (Exception ex) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, ex, "updateUserAccount", null, null);
            }
        }
    }

    @Override
    public void updateNextPageProperties(Map<String, String> properties) {
        try {
            TrackingEngine.getInstance().getTracker().updateNextPageProperties(properties);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updateNextPageProperties", null, properties);
        }
    }

    @Override
    public void setAutoPageCollectionEnabled(boolean enabled) {
        // Only turning collection off makes a tracker call; passing true just logs.
        if (enabled) {
            UTLogAdapter.d(LOG_TAG, "setAutoPageCollectionEnabled(true) no-op on UT channel (无开启 API)");
        } else {
            try {
                TrackingEngine.getInstance().turnOffAutoPageTrack();
            } catch (Exception e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "turnOffAutoPageTrack", null, null);
            }
        }
    }

    @Override
    public boolean isSupported() {
        // Independent of the enabled switch, because it asks ChannelGate about the UT channel
        // type.
        return ChannelGate.isOpen(channelType());
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setTrackingSwitch(boolean on) {
        enabled = on;
    }

    @Override
    public PageAdapter getPageAgent() {
        // Returns a new adapter bound to this channel on each call.
        return new UtPageAdapter(this);
    }

    @Override
    public Map<String, String> getPageAllProperties(Object page) {
        if (page instanceof Activity) {
            Activity activity = (Activity) page;
            try {
                Map<String, String> props = TrackingEngine.getInstance().getTracker().getPageAllProperties(activity);
                // Returns Collections.EMPTY_MAP, an immutable shared map, when the page is not an
                // Activity, the tracker returns null or the lookup fails, so callers must not
                // write into the result.
                return props == null ? Collections.EMPTY_MAP : props;
            } catch (Exception e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "getPageAllProperties", null, null);
                return Collections.EMPTY_MAP;
            }
        }
        UTLogAdapter.d(LOG_TAG, "getPageAllProperties skipped: non-Activity page object, page=" + page);
        return Collections.EMPTY_MAP;
    }

    @Override
    public void updatePageUrl(Object page, String url) {
        try {
            // The string is parsed into a Uri inside the try, so a parse or tracker failure is
            // reported with the url.
            TrackingEngine.getInstance().getTracker().updatePageUrl(page, Uri.parse(url));
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updatePageUrl", url, null);
        }
    }

    @Override
    public void removeGlobalProperty(String key) {
        try {
            // Also used by refreshGlobalProperties to drop keys. Failures are reported keyed by
            // the property name and not rethrown.
            TrackingEngine.getInstance().getTracker().removeGlobalProperty(key);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, key, null, null);
        }
    }

    @Override
    public void setGlobalProperties(Map<String, String> properties) {
        // Null or empty input does nothing. Each entry goes through setGlobalProperty, which
        // catches its own failures, so one bad key does not stop the rest.
        if (properties != null && !properties.isEmpty()) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                setGlobalProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void setCuspDedupByGpEnabled(boolean enabled) {
        UTLogAdapter.d(LOG_TAG,
                "setCuspDedupByGpEnabled no-op on UT channel (UT 单 Map 平铺每 key 只一份、无全量枚举 API 可构 gp 快照；保未治理基线供 t5 等价复验), enabled="
                        + enabled);
    }

    @Override
    public void pageDestroyed(Object page) {
        try {
            // The page is cast to Activity inside the try, so a non-Activity page raises
            // ClassCastException, which is reported rather than thrown. This call goes to
            // UtPageLifecycle, not to the tracker.
            UtPageLifecycle.getInstance().pageDestroyed((Activity) page);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "pageDestroyed", null, null);
        }
    }

    @Override
    public void updatePageLabel(Object page, String label) {
        try {
            TrackingEngine.getInstance().getTracker().updatePageLabel(page, label);
        } catch (Exception e) {
            String pageKey = page != null ? page.toString() : "null";
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, pageKey, null, null);
        }
    }

    @Override
    public void setUserId(String userId) {
        // A null id is stored as an empty string under user_id rather than removing the key.
        String value = userId == null ? "" : userId;
        setGlobalProperty(USER_ID_KEY, value);
    }

    @Override
    public void setGlobalProperty(String key, String value) {
        try {
            // An exception is reported under the key and not rethrown. refreshGlobalProperties
            // therefore still caches the value after a failed push and will not retry it until the
            // supplier's value changes.
            TrackingEngine.getInstance().getTracker().setGlobalProperty(key, value);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, key, null, null);
        }
    }

    @Override
    public void updateSessionProperties(Map<String, String> properties) {
        try {
            TrackingEngine.getInstance().updateSessionProperties(properties);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "updateSessionProperties", null, properties);
        }
    }

    @Override
    public void setUserInfoReportEnabled(boolean enabled) {
        UTLogAdapter.d(LOG_TAG,
                "setUserInfoReportEnabled no-op on UT channel (当前单通道形态下本开关无生效对象，保留为对外接口兼容), enabled="
                        + enabled);
    }

    @Override
    public boolean isOaidCollectionEnabled() {
        try {
            // When the OAID state cannot be read, this answers true so that reporting is not
            // blocked.
            return OaidManager.isOaidEnabled();
        } catch (Throwable e) {
            UTLogAdapter.e(LOG_TAG,
                    "isOaidCollectionEnabled unavailable on this UT version, report not-blocking: " + e);
            return true;
        }
    }

    @Override
    public String getPageSpmCnt(Object page) {
        // Always returns an empty string after logging.
        UTLogAdapter.d(LOG_TAG,
                "getPageSpmCnt not accepted on UT channel (UTTracker 无 spmCnt 查询面，javap 实证)");
        return "";
    }

    @Override
    public void agreeToGetOaid() {
        try {
            OaidManager.agreeToGetOaid();
            UTLogAdapter.i(LOG_TAG, "agreeToGetOaid applied on UT channel");
        } catch (Throwable e) {
            UTLogAdapter.e(LOG_TAG,
                    "agreeToGetOaid unavailable on this UT version (需要 ut-analytics 6.5.12.33-compliance 及以后): "
                            + e);
        }
    }

    @Override
    public void reportUserInfo(String petalFramePayload) {
        UTLogAdapter.d(LOG_TAG,
                "reportUserInfo no-op on UT channel (本通道无原生 mobile 承载语义，故显式 no-op 不静默)");
    }

    @Override
    public void setOversizeFieldSplitEnabled(boolean enabled) {
        UTLogAdapter.d(LOG_TAG,
                "setOversizeFieldSplitEnabled no-op on UT channel (其治理目标〔超长值整条丢弃闸门〕属已退役通道，本通道无该形态), enabled="
                        + enabled);
    }

    // Mirrors the provider's current values into UT global properties and
    // removes previously pushed keys the provider no longer supplies.
    public final void refreshGlobalProperties() {
        // With no supplier, both the cache and the tracker are left as they are.
        EventSupplier supplier = propertyProvider;
        if (supplier != null) {
            Map<String, String> values;
            try {
                values = supplier.getProperties();
            } catch (Throwable e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "refreshDynamicGlobalProperties", null, null);
                return;
            }

            // Locking on the cache keeps two records on different threads from interleaving their
            // push and prune passes.
            synchronized (globalProperties) {
                if (values != null) {
                    for (Map.Entry<String, String> entry : values.entrySet()) {
                        String key = entry.getKey();
                        if (key != null) {
                            String value = entry.getValue();
                            String cachedValue = globalProperties.get(key);
                            // TextUtils.equals treats two nulls as equal, so an unchanged value,
                            // or a null for a key never pushed, makes no tracker call. The
                            // comparison is against this cache, not the tracker, so a key changed
                            // in the tracker by other calls is not pushed again while the
                            // supplier's value stays the same.
                            if (TextUtils.equals(cachedValue, value)) {
                                continue;
                            }

                            // A null value removes the key from both the tracker and the cache.
                            if (value == null) {
                                removeGlobalProperty(key);
                                globalProperties.remove(key);
                            } else {
                                setGlobalProperty(key, value);
                                globalProperties.put(key, value);
                            }
                        }
                    }
                }

                // Prune pass: each cached key that the supplier's map lacks is removed from the
                // tracker and the cache, and a null map removes every cached key. Example: cache
                // {a=1,b=2} with supplier {a=1,b=3,c=null} leaves a unchanged, sets b to 3 and
                // skips c, and the prune keeps both. A later supplier {a=1} then removes b.
                if (!globalProperties.isEmpty()) {
                    Iterator<String> iterator = globalProperties.keySet().iterator();

                    // Each break leaves only the innermost loop, and the outer loops re-enter it,
                    // so the walk continues until the iterator is exhausted. Removal goes through
                    // iterator.remove, which keeps the walk over the cache valid.
                    while (true) {
                        while (true) {
                            while (true) {
                                if (!iterator.hasNext()) {
                                    return;
                                }

                                String cachedKey = iterator.next();
                                if (values != null && values.containsKey(cachedKey)) {
                                    break;
                                }

                                removeGlobalProperty(cachedKey);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void userRegister(String oaid) {
        try {
            TrackingEngine.getInstance().userRegister(oaid);
        } catch (Exception e) {
            // A failure is reported with the oaid in the action position.
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "userRegister", oaid, null);
        }
    }

    @Override
    public void setCuspDeduplicationEnabled(boolean enabled) {
        UTLogAdapter.d(LOG_TAG,
                "setCuspDeduplicationEnabled no-op on UT channel (UT 平铺 k=v + gp 覆盖 args 自然去重，无分层歧义；保未治理基线供 t5 等价复验), enabled="
                        + enabled);
    }

    @Override
    public void skipPage(Object page) {
        try {
            TrackingEngine.getInstance().getTracker().skipPage(page);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "skipPage", null, null);
        }
    }

    @Override
    public void updateSessionId(String sessionId) {
        try {
            TrackingEngine.getInstance().updateSessionId(sessionId);
        } catch (Exception e) {
            // A failure is reported with the session id as the page key.
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, sessionId, null, null);
        }
    }

    @Override
    public void pageDisAppear(Object page) {
        try {
            TrackingEngine.getInstance().getTracker().pageDisAppear(page);
        } catch (Exception e) {
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "pageDisAppearForPageObject", null, null);
        }
    }

    @Override
    public void turnOnRealTimeDebugWithKey(String debugKey) {
        // A null or empty key does nothing. Otherwise the key is sent as the only entry, under
        // debug_key, through the same engine call that turnOnRealTimeDebug uses.
        if (debugKey != null && !debugKey.isEmpty()) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("debug_key", debugKey);
                TrackingEngine.getInstance().turnOnRealTimeDebug(params);
            } catch (Exception e) {
                UserTrackRouter.reportRecordFailure(ChannelType.UT, e, "turnOnRealTimeDebug", null, null);
            }
        }
    }

    @Override
    public void pageEnd(Object page) {
        try {
            // Ends a page through the same tracker pageDisAppear call as pageDisAppear does. Only
            // the failure report differs, keyed here by the page's string form.
            TrackingEngine.getInstance().getTracker().pageDisAppear(page);
        } catch (Exception e) {
            String pageKey = page != null ? page.toString() : "null";
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, pageKey, null, null);
        }
    }

    @Override
    public void updatePageKey(String pageName) {
        try {
            TrackingEngine.getInstance().getTracker().updatePageKey(pageName);
        } catch (Exception e) {
            // A failure is reported with the page name as the page key.
            UserTrackRouter.reportRecordFailure(ChannelType.UT, e, pageName, null, null);
        }
    }
}
