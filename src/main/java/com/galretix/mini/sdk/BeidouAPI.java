/*
 * setup must run before use: it creates or reuses the instance for an instance id and starts the
 * collector thread and the timed flush. Event calls build the full event on the caller's thread,
 * while adding it to the cache and posting run as tasks given to CollectTaskManager. flushSync
 * holds mFlushLock for a whole send, but locks mCache only while copying or changing the list. The
 * anonymous id and the login id are kept in a per-instance preferences file, so they survive
 * restarts; timers, view settings and common properties live only in memory.
 */
package com.galretix.mini.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.galretix.mini.sdk.util.WebUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 北斗埋点 SDK 实现：事件在调用线程组装（公共属性、动态公共属性、预置属性），交给
 * CollectTaskManagerThread 放入缓存；缓存达到 pushQueueSize 条或每隔 pushDataIntervalTime 毫秒，
 * 以 JSON 数组 POST 到 serverUrl（跟随 301/302/307 重定向）。发送失败的事件留在缓存中，下次再发。
 */
public class BeidouAPI implements IBeidouAPI {

    private static final String TAG = "BeidouAPI";
    static final String VERSION = "1.0.0";
    /**
     * The loop in post makes at most MAX_REDIRECTS + 1 requests: with 3, the original URL plus
     * three Location hops; a fourth redirect ends the send as a failure.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * One instance per instance id for the whole process; setup reads and writes this map under
     * its own lock.
     */
    private static final Map<String, BeidouAPI> sInstances = new HashMap<>();

    /**
     * Volatile because setup may replace the context of an existing instance from another thread.
     */
    private volatile Context mContext;
    private final String mAppId;
    private final String mInstanceId;
    private final SharedPreferences mPreferences;

    private volatile String mServerUrl;
    private volatile int mPushDataIntervalTime;
    private volatile int mPushQueueSize;
    /**
     * Upper bound on cached events; when an add goes above it, the oldest events are dropped
     * first.
     */
    private volatile long mMaxCacheSize = 10000;
    /**
     * Bit set of the network types on which sending is allowed; see isNetworkAllowed.
     */
    private volatile int mPushDataRule = BeidouNetworkType.TYPE_ALL;
    /**
     * Idle gap in milliseconds after which sessionId starts a new session.
     */
    private volatile int mSessionIntervalTime = 30 * 1000;
    private volatile String mEnvironment;
    private volatile SSLSocketFactory mSSLSocketFactory;

    /**
     * Guarded by this: read in collectEvent's synchronized block and changed only by synchronized
     * methods.
     */
    private JSONObject mCommonProperties = new JSONObject();
    private BeidouDynamicCommonProperties mDynamicCommonProperties;
    private BeidouCollectEventCallBack mEventCallBack;

    private String mLoginId;
    private String mAnonymousId;
    private String mSessionId;
    private long mLastEventTime;

    // 已组装、待上报的事件
    private final List<JSONObject> mCache = new ArrayList<>();
    /**
     * Held for a whole flushSync, so two flushes never post at the same time; mCache is locked
     * separately and briefly, so events can still be added while a post is in flight.
     */
    private final Object mFlushLock = new Object();

    // 计时：事件名 -> 计时器；计时器 id -> 计时器
    private final Map<String, EventTimer> mNameTimers = new HashMap<>();
    /**
     * Timers started with collectTimerStart, keyed by the returned id; the name timers in the map
     * above allow only one timer per event name.
     */
    private final Map<String, EventTimer> mIdTimers = new HashMap<>();

    // 控件相关设置
    private final Map<Object, String> mViewIds = new WeakHashMap<>();
    /**
     * Weak keys: an entry goes away once its key is no longer strongly reachable, so these
     * settings need no explicit removal.
     */
    private final Map<View, Activity> mViewActivities = new WeakHashMap<>();
    private final Map<View, String> mViewFragments = new WeakHashMap<>();
    private final Map<View, JSONObject> mViewProperties = new WeakHashMap<>();
    private final Map<View, Boolean> mIgnoredViews = new WeakHashMap<>();

    private CollectTaskManagerThread mCollectThread;
    private ScheduledExecutorService mFlushTimer;
    private ScheduledFuture<?> mTimedFlush;

    private BeidouAPI(Context context, String appId, String instanceId, BeidouConfigOptions options) {
        // The application context is kept when there is one, so the long-lived instance does not
        // hold on to an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppId = appId;
        mInstanceId = instanceId;
        // Each instance id has its own preferences file, so the ids of different instances are
        // kept apart.
        mPreferences = mContext.getSharedPreferences("beidou_" + instanceId, Context.MODE_PRIVATE);
        mAnonymousId = mPreferences.getString("anonymous_id", null);
        // The anonymous id is generated once and stored, so it stays the same across restarts
        // until resetAnonymousId.
        if (mAnonymousId == null) {
            mAnonymousId = UUID.randomUUID().toString();
            mPreferences.edit().putString("anonymous_id", mAnonymousId).apply();
        }
        // A login id saved by an earlier signIn or signUp is restored; null means signed out.
        mLoginId = mPreferences.getString("login_id", null);
        applyOptions(options);
    }

    /**
     * 初始化（同一 instanceId 返回同一实例，并使用新的配置）
     */
    public static BeidouAPI setup(Context context, String appId, String instanceId, BeidouConfigOptions options) {
        // Lookup and creation happen under one lock, so two concurrent calls with the same id get
        // the same instance.
        synchronized (sInstances) {
            BeidouAPI api = sInstances.get(instanceId);
            if (api == null) {
                api = new BeidouAPI(context, appId, instanceId, options);
                sInstances.put(instanceId, api);
            } else {
                // An existing instance keeps its final appId; only the context and the options are
                // updated, so a different appId passed here has no effect.
                api.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                api.applyOptions(options);
            }
            // Called on every setup; startCollectThread only starts what is missing, so a repeated
            // setup adds no threads.
            api.startCollectThread();
            return api;
        }
    }

    private void applyOptions(BeidouConfigOptions options) {
        // Only these four settings come from the options; the cache size, network rule, session
        // gap and the other settings keep their current values on a repeated setup.
        mServerUrl = options.mServerUrl;
        mPushDataIntervalTime = options.mPushDataIntervalTime;
        mPushQueueSize = options.mPushQueueSize;
        BeidouLog.setEnableLog(options.mLogEnabled);
    }

    // ---------------------------------------------------------------- 上报

    @Override
    public void flushSync() {
        synchronized (mFlushLock) {
            List<JSONObject> batch;
            synchronized (mCache) {
                // Empty cache: nothing to send, and the URL and network checks are skipped.
                if (mCache.isEmpty()) {
                    return;
                }
                // The batch is a copy, so the cache lock is released before the network call;
                // events added meanwhile are not part of this post.
                batch = new ArrayList<>(mCache);
            }
            // With no server URL, or a network type excluded by the push rule, the events stay
            // cached for a later flush.
            if (TextUtils.isEmpty(mServerUrl) || !isNetworkAllowed()) {
                return;
            }
            JSONArray array = new JSONArray();
            long flushTime = System.currentTimeMillis();
            try {
                for (JSONObject event : batch) {
                    // The flush time is written into the cached event objects themselves, so after
                    // a failed send it stays there and the next attempt overwrites it with its own
                    // time.
                    event.put(BeidouEventConstant.EVENT_FLUSH_TIME, flushTime);
                    array.put(event);
                }
                // Only a 2xx reply removes events; any other reply or an exception keeps the whole
                // batch cached for the next flush.
                if (post(mServerUrl, array.toString())) {
                    synchronized (mCache) {
                        // Removes exactly the posted events: ones added during the post stay, and
                        // ones already trimmed by the cache limit are simply not found.
                        mCache.removeAll(batch);
                    }
                    BeidouLog.i(TAG, "flushed " + batch.size() + " events");
                }
            } catch (Exception e) {
                BeidouLog.i(TAG, "flush failed", e);
            }
        }
    }

    @Override
    public void flush() {
        // The send runs as a task on CollectTaskManager instead of on the calling thread.
        CollectTaskManager.getInstance().addCollectEventTask(new Runnable() {
            @Override
            public void run() {
                flushSync();
            }
        });
    }

    private boolean post(String url, String body) throws Exception {
        String target = url;
        // i runs from 0 to MAX_REDIRECTS, one request plus up to MAX_REDIRECTS redirected ones;
        // leaving the loop returns false.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            try {
                // A factory from setSSLSocketFactory applies to https connections only.
                if (connection instanceof HttpsURLConnection && mSSLSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLSocketFactory);
                }
                // Redirects are handled by this loop, so the POST body is sent again to each new
                // location.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The length counts UTF-8 bytes, not characters: a 10-character body in which 2
                // characters take 3 bytes each is 14 bytes long.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.flush();
                out.close();
                int code = connection.getResponseCode();
                // needRedirects decides which codes count as redirects; the current target is
                // passed along to resolve the Location.
                if (BeidouHttpURLConnectionHelper.needRedirects(code)) {
                    String location = BeidouHttpURLConnectionHelper.getLocation(connection, target);
                    // A redirect without a usable location ends the send as a failure.
                    if (TextUtils.isEmpty(location)) {
                        return false;
                    }
                    target = location;
                    // The finally block still disconnects this connection before the next pass.
                    continue;
                }
                // A status below 400 reads the body stream, any other the error stream; the text
                // is only logged.
                String response = readResponse(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                BeidouLog.i(TAG, "post " + target + " -> " + code + " " + response);
                // Only 2xx counts as success: a 304 or a 404, for example, returns false and the
                // batch stays cached.
                return code >= 200 && code < 300;
            } finally {
                connection.disconnect();
            }
        }
        return false;
    }

    private static String readResponse(InputStream in) throws Exception {
        // getErrorStream can return null when the reply has no body; that reads as an empty
        // response.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) != -1) {
            buffer.write(b, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private boolean isNetworkAllowed() {
        // TYPE_ALL and TYPE_NONE are matched by equality before any connectivity lookup.
        if (mPushDataRule == BeidouNetworkType.TYPE_ALL) {
            return true;
        }
        if (mPushDataRule == BeidouNetworkType.TYPE_NONE) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active, connected network means no send, whatever the rule.
            if (info == null || !info.isConnected()) {
                return false;
            }
            // Wi-Fi maps to TYPE_WIFI; mobile networks are classified by their subtype.
            int type = info.getType() == ConnectivityManager.TYPE_WIFI ? BeidouNetworkType.TYPE_WIFI
                    : mobileType(info.getSubtype());
            // The rule is a bit set: sending is allowed when it shares a bit with the current
            // network's type.
            return (mPushDataRule & type) != 0;
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
            // If the connectivity lookup throws, sending is allowed.
            return true;
        }
    }

    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return BeidouNetworkType.TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return BeidouNetworkType.TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return BeidouNetworkType.TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return BeidouNetworkType.TYPE_5G;
            default:
                // An unknown subtype sets all four mobile bits, so it passes any rule that allows
                // at least one mobile generation, while a rule with only the Wi-Fi bit still
                // rejects it.
                return BeidouNetworkType.TYPE_2G | BeidouNetworkType.TYPE_3G | BeidouNetworkType.TYPE_4G | BeidouNetworkType.TYPE_5G;
        }
    }

    // ---------------------------------------------------------------- 事件组装与入队

    private void collectEvent(EventType type, String eventName, JSONObject properties) {
        // A null or empty event name drops the event; this also covers H5 events that carry no
        // name.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            JSONObject dynamic = null;
            // Read once into a local, so a concurrent setter cannot swap the provider between the
            // null check and the call; the provider runs on the caller's thread for each event.
            BeidouDynamicCommonProperties dynamicProvider = mDynamicCommonProperties;
            if (dynamicProvider != null) {
                dynamic = dynamicProvider.getDynamicCommonProperties();
            }
            // The merge order sets precedence: common properties first, then dynamic ones, then
            // the call's own, so for a key present in all three the call's value wins.
            synchronized (this) {
                merge(mCommonProperties, data);
            }
            merge(dynamic, data);
            merge(properties, data);
            BeidouCollectEventCallBack callBack = mEventCallBack;
            // The callback sees the merged data and may change it; returning false drops the event
            // before it is queued.
            if (callBack != null && !callBack.onCollectEvent(eventName, data)) {
                return;
            }
            // Preset properties give a new object, to which the event fields and the data object
            // are then added.
            final JSONObject event = getPresetProperties();
            long now = System.currentTimeMillis();
            event.put(BeidouEventConstant.EVENT_TYPE, type.getEventType());
            event.put(BeidouEventConstant.EVENT_NAME, eventName);
            event.put(BeidouEventConstant.EVENT_TIME, now);
            event.put(BeidouEventConstant.EVENT_UUID, UUID.randomUUID().toString());
            // The distinct id and the login id are read here, on the calling thread, so an
            // identity change after this call does not affect this event.
            event.put(BeidouEventConstant.USER_UNIQUE_ID, getDistinctId());
            event.put(BeidouEventConstant.USER_SESSION_ID, sessionId(now));
            event.put(BeidouEventConstant.LIB_METHOD, "code");
            if (mLoginId != null) {
                event.put(BeidouEventConstant.USER_ID, mLoginId);
            }
            if (mEnvironment != null) {
                event.put(BeidouEventConstant.APP_ENV, mEnvironment);
            }
            event.put("data", data);
            // The object from convertProperties is the one cached and sent; the log line shows
            // that form.
            final JSONObject shaped = BeidouEventConstant.convertProperties(event);
            BeidouLog.i(TAG, "collect " + shaped);
            CollectTaskManager.getInstance().addCollectEventTask(new Runnable() {
                @Override
                public void run() {
                    int size;
                    synchronized (mCache) {
                        mCache.add(shaped);
                        // Trims from the head, the oldest event: with the default 10000, the
                        // 10001st add removes index 0. A lowered limit is applied at the next add,
                        // so 500 cached events with a new limit of 100 lose the 401 oldest.
                        while (mCache.size() > mMaxCacheSize) {
                            mCache.remove(0);
                        }
                        size = mCache.size();
                    }
                    // Count threshold: with a queue size of 50, the add that brings the cache to
                    // 50 sends it inside this task; a size of 0 or less sends on every add.
                    if (size >= mPushQueueSize) {
                        flushSync();
                    }
                }
            });
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
    }

    private synchronized String sessionId(long now) {
        // A new session starts on the first event or when the gap is strictly greater than the
        // interval: with 30000 ms, events 30000 ms apart share a session, 30001 ms apart do not.
        if (mSessionId == null || now - mLastEventTime > mSessionIntervalTime) {
            mSessionId = UUID.randomUUID().toString();
        }
        // Every event refreshes the last time, so a steady stream of events keeps one session.
        mLastEventTime = now;
        return mSessionId;
    }

    private static void merge(JSONObject from, JSONObject to) throws JSONException {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already in the target are overwritten, which is what gives later merges
            // precedence.
            to.put(key, from.get(key));
        }
    }

    @Override
    public void collect(String eventName) {
        collectEvent(EventType.COLLECT, eventName, null);
    }

    @Override
    public void collect(String eventName, JSONObject properties) {
        collectEvent(EventType.COLLECT, eventName, properties);
    }

    // ---------------------------------------------------------------- 计时

    private static final class EventTimer {
        final String eventName;
        final TimeUnit timeUnit;
        /**
         * Start of the current running segment in System.nanoTime units; reset on resume.
         */
        long startTime;
        /**
         * Nanoseconds of the segments already ended by a pause.
         */
        long accumulated;
        boolean paused;

        EventTimer(String eventName, TimeUnit timeUnit) {
            this.eventName = eventName;
            this.timeUnit = timeUnit;
            this.startTime = System.nanoTime();
        }

        long duration() {
            // Paused time is left out: 1.5 s running, a pause, then 0.7 s running gives 2.2e9 ns,
            // reported as 2200 in milliseconds or 2 in seconds, since convert truncates.
            long total = accumulated + (paused ? 0 : System.nanoTime() - startTime);
            return timeUnit.convert(total, TimeUnit.NANOSECONDS);
        }
    }

    private void endTimer(EventTimer timer, JSONObject properties) {
        if (timer == null) {
            return;
        }
        // The caller's properties are copied, so their object is not changed; the duration is put
        // last and replaces a caller key of the same name.
        JSONObject props = new JSONObject();
        try {
            merge(properties, props);
            props.put(BeidouEventConstant.EVENT_DURATION, timer.duration());
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
        collectEvent(EventType.COLLECT, timer.eventName, props);
    }

    @Override
    @Deprecated
    public void collectTimer(String eventName) {
        collectTimerBegin(eventName);
    }

    @Override
    @Deprecated
    public void collectTimer(String eventName, TimeUnit timeUnit) {
        collectTimerBegin(eventName, timeUnit);
    }

    @Override
    public String collectTimerStart(String eventName) {
        // The id joins the event name and a random UUID, so several timers for the same event can
        // run at once; these timers always measure milliseconds.
        String timerId = eventName + "_" + UUID.randomUUID();
        synchronized (mIdTimers) {
            mIdTimers.put(timerId, new EventTimer(eventName, TimeUnit.MILLISECONDS));
        }
        return timerId;
    }

    @Override
    public void collectTimerResume(String timerId) {
        synchronized (mIdTimers) {
            EventTimer timer = mIdTimers.get(timerId);
            // Resuming a running timer or an unknown id does nothing; a paused timer starts a new
            // segment from now.
            if (timer != null && timer.paused) {
                timer.paused = false;
                timer.startTime = System.nanoTime();
            }
        }
    }

    @Override
    public void collectTimerPause(String timerId) {
        synchronized (mIdTimers) {
            EventTimer timer = mIdTimers.get(timerId);
            // A second pause does nothing, so no segment is counted twice.
            if (timer != null && !timer.paused) {
                timer.accumulated += System.nanoTime() - timer.startTime;
                timer.paused = true;
            }
        }
    }

    @Override
    public void collectTimerEnd(String timerId, JSONObject properties) {
        EventTimer timer;
        synchronized (mIdTimers) {
            // The timer is removed before its event is sent, so ending the same id again finds
            // nothing and sends nothing.
            timer = mIdTimers.remove(timerId);
        }
        endTimer(timer, properties);
    }

    @Override
    public void collectTimerBegin(String eventName) {
        collectTimerBegin(eventName, TimeUnit.MILLISECONDS);
    }

    @Override
    public void collectTimerBegin(String eventName, TimeUnit timeUnit) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        synchronized (mNameTimers) {
            // Beginning a name that is already timed replaces its timer, restarting the
            // measurement from zero.
            mNameTimers.put(eventName, new EventTimer(eventName, timeUnit));
        }
    }

    @Override
    public void collectTimerEnd(String eventName) {
        EventTimer timer;
        synchronized (mNameTimers) {
            // This overload ends by event name; the two-argument collectTimerEnd ends by timer id,
            // so an event name passed there finds no timer.
            timer = mNameTimers.remove(eventName);
        }
        endTimer(timer, null);
    }

    @Override
    public void removeTimer(String timerId) {
        synchronized (mIdTimers) {
            // Discards an id timer without sending an event.
            mIdTimers.remove(timerId);
        }
    }

    @Override
    public void clearCollectTimer() {
        // Two separate locks taken one after the other; no event is sent for the cleared timers.
        synchronized (mIdTimers) {
            mIdTimers.clear();
        }
        synchronized (mNameTimers) {
            mNameTimers.clear();
        }
    }

    // ---------------------------------------------------------------- 点击与页面浏览

    @Override
    public void collectViewAppClick(View view) {
        collectViewAppClick(view, null);
    }

    @Override
    public void collectViewAppClick(View view, JSONObject properties) {
        // Views marked with ignoreView(view) or ignoreView(view, true) produce no click event;
        // ignoreView(view, false) turns them back on.
        if (view == null || Boolean.TRUE.equals(mIgnoredViews.get(view))) {
            return;
        }
        JSONObject props = new JSONObject();
        try {
            // An id set with setViewID wins; otherwise the resource entry name is used when the
            // view has an id.
            String id = mViewIds.get(view);
            if (id == null && view.getId() != View.NO_ID) {
                try {
                    id = view.getResources().getResourceEntryName(view.getId());
                } catch (Exception ignored) {
                    // 无资源名的 id
                }
            }
            if (id != null) {
                props.put(BeidouEventConstant.ELEMENT_ID, id);
            }
            props.put(BeidouEventConstant.ELEMENT_TYPE, view.getClass().getName());
            if (view instanceof TextView) {
                props.put(BeidouEventConstant.ELEMENT_CONTENT, String.valueOf(((TextView) view).getText()));
            }
            Activity activity = mViewActivities.get(view);
            // An activity set with setViewActivity wins over the one reached through the view's
            // context.
            if (activity == null && view.getContext() instanceof Activity) {
                activity = (Activity) view.getContext();
            }
            if (activity != null) {
                props.put(BeidouEventConstant.PAGE_NAME, activity.getClass().getName());
                if (activity.getTitle() != null) {
                    props.put(BeidouEventConstant.PAGE_TITLE, activity.getTitle().toString());
                }
            }
            String fragmentName = mViewFragments.get(view);
            // A fragment name replaces the activity class name as the page name; the activity's
            // title, if put, stays.
            if (fragmentName != null) {
                props.put(BeidouEventConstant.PAGE_NAME, fragmentName);
            }
            // Stored view properties are merged after the derived ones and the call's properties
            // last, so the call can override any key set above.
            merge(mViewProperties.get(view), props);
            merge(properties, props);
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
        // After a JSON error above, the click is still sent with whatever properties were put
        // before it.
        collectEvent(EventType.COLLECT, BeidouEventConstant.EVENT_TYPE_CLICK, props);
    }

    @Override
    public void collectViewScreen(JSONObject properties) {
        collectEvent(EventType.COLLECT, BeidouEventConstant.EVENT_TYPE_PAGE_VIEW, properties);
    }

    @Override
    public void collectViewScreen(Object object) {
        if (object == null) {
            return;
        }
        // Activities take the activity path; any other object uses its class name and, when
        // present and non-empty, the title from its BeidouFragmentTitle annotation.
        if (object instanceof Activity) {
            collectViewScreen((Activity) object);
            return;
        }
        JSONObject props = new JSONObject();
        try {
            props.put(BeidouEventConstant.PAGE_NAME, object.getClass().getName());
            BeidouFragmentTitle title = object.getClass().getAnnotation(BeidouFragmentTitle.class);
            if (title != null && !TextUtils.isEmpty(title.title())) {
                props.put(BeidouEventConstant.PAGE_TITLE, title.title());
            }
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
        collectViewScreen(props);
    }

    @Override
    public void collectViewScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        JSONObject props = new JSONObject();
        try {
            props.put(BeidouEventConstant.PAGE_NAME, activity.getClass().getName());
            // The title is put only when the activity has one.
            if (activity.getTitle() != null) {
                props.put(BeidouEventConstant.PAGE_TITLE, activity.getTitle().toString());
            }
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
        collectViewScreen(props);
    }

    @Override
    public void setViewActivity(View view, Activity activity) {
        // A null view is ignored; a null activity is stored and makes the click fall back to the
        // view's context.
        if (view != null) {
            mViewActivities.put(view, activity);
        }
    }

    @Override
    public void setViewFragmentName(View view, String fragmentName) {
        if (view != null) {
            mViewFragments.put(view, fragmentName);
        }
    }

    @Override
    public void setViewID(View view, String viewID) {
        setViewID((Object) view, viewID);
    }

    @Override
    public void setViewID(Dialog dialog, String viewID) {
        setViewID((Object) dialog, viewID);
    }

    @Override
    public void setViewID(Object view, String viewID) {
        // A null target or an empty id is ignored, so an empty string does not clear a stored id.
        if (view != null && !TextUtils.isEmpty(viewID)) {
            mViewIds.put(view, viewID);
        }
    }

    @Override
    public void setViewProperties(View view, JSONObject properties) {
        // The object is stored by reference and merged into every later click of this view; a
        // later call replaces it.
        if (view != null && properties != null) {
            mViewProperties.put(view, properties);
        }
    }

    @Override
    public void ignoreView(View view) {
        ignoreView(view, true);
    }

    @Override
    public void ignoreView(View view, boolean ignore) {
        if (view != null) {
            mIgnoredViews.put(view, ignore);
        }
    }

    // ---------------------------------------------------------------- 用户

    @Override
    public void signUp() {
        signUp(null, null);
    }

    @Override
    public void signUp(String newDistinctId, JSONObject properties) {
        // The login id is set before the event is built, so the sign-up event already carries it;
        // an empty id keeps the current identity.
        if (!TextUtils.isEmpty(newDistinctId)) {
            setLoginId(newDistinctId);
        }
        collectEvent(EventType.COLLECT_SIGNUP, BeidouEventConstant.EVENT_TYPE_SIGN_UP, properties);
        // Queues a send right away instead of waiting for the timer or the queue size.
        flush();
    }

    @Override
    public void signIn(String loginId) {
        signIn(loginId, null);
    }

    @Override
    public void signIn(String newDistinctId, JSONObject properties) {
        // An empty login id drops the whole sign-in, event included.
        if (TextUtils.isEmpty(newDistinctId)) {
            return;
        }
        setLoginId(newDistinctId);
        collectEvent(EventType.COLLECT_SIGNIN, BeidouEventConstant.EVENT_TYPE_SIGN_IN, properties);
        flush();
    }

    @Override
    public void signOut() {
        signOut(null);
    }

    @Override
    public void signOut(JSONObject properties) {
        // The sign-out event is built before the login id is cleared, so it still carries the
        // signed-in user.
        collectEvent(EventType.TRACK_LOGOUT, BeidouEventConstant.EVENT_TYPE_SIGN_OUT, properties);
        setLoginId(null);
        flush();
    }

    /**
     * Synchronized with getLoginId and getDistinctId; the value is also saved or removed in
     * preferences so it survives a restart.
     */
    private synchronized void setLoginId(String loginId) {
        mLoginId = loginId;
        if (loginId == null) {
            mPreferences.edit().remove("login_id").apply();
        } else {
            mPreferences.edit().putString("login_id", loginId).apply();
        }
    }

    @Override
    public String getAnonymousId() {
        return mAnonymousId;
    }

    @Override
    @Deprecated
    public synchronized void resetAnonymousId() {
        // Replaces and stores the anonymous id; while a login id is set, events keep using the
        // login id.
        mAnonymousId = UUID.randomUUID().toString();
        mPreferences.edit().putString("anonymous_id", mAnonymousId).apply();
    }

    @Override
    public synchronized String getLoginId() {
        return mLoginId;
    }

    @Override
    public synchronized String getDistinctId() {
        // The login id takes precedence; the anonymous id is used only while signed out.
        return mLoginId != null ? mLoginId : mAnonymousId;
    }

    // ---------------------------------------------------------------- 采集线程与定时上报

    @Override
    public synchronized void startCollectThread() {
        // A new daemon collector thread is started only when there is none or the current one has
        // stopped.
        if (mCollectThread == null || mCollectThread.isStopped()) {
            mCollectThread = new CollectTaskManagerThread();
            Thread thread = new Thread(mCollectThread, "BeidouCollectThread");
            thread.setDaemon(true);
            thread.start();
        }
        // The timer and its first scheduled flush are created once; later calls leave the running
        // chain alone.
        if (mFlushTimer == null) {
            mFlushTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "BeidouFlushTimer");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            scheduleTimedFlush();
        }
    }

    /**
     * 每隔 pushDataIntervalTime 毫秒上报一次（间隔改变后下一轮起生效）
     */
    private synchronized void scheduleTimedFlush() {
        // Once closeCollectThread has cleared the timer, no further run is scheduled from here.
        if (mFlushTimer == null) {
            return;
        }
        // Each run queues a flush and then schedules the next one, so a changed interval is used
        // from the following run on; Math.max turns an interval of 0 or less into 1 ms.
        mTimedFlush = mFlushTimer.schedule(new Runnable() {
            @Override
            public void run() {
                flush();
                scheduleTimedFlush();
            }
        }, Math.max(1, mPushDataIntervalTime), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void closeCollectThread() {
        if (mCollectThread != null) {
            mCollectThread.stop();
            mCollectThread = null;
        }
        if (mFlushTimer != null) {
            // The timed flush exists whenever the timer does, since both are set up together;
            // cancel(false) lets a run already in progress finish, and cached events are kept.
            mTimedFlush.cancel(false);
            mFlushTimer.shutdown();
            mFlushTimer = null;
        }
    }

    // ---------------------------------------------------------------- 设置

    @Override
    public void setSessionIntervalTime(int sessionIntervalTime) {
        // Used by the next sessionId call.
        mSessionIntervalTime = sessionIntervalTime;
    }

    @Override
    public void setMaxCacheSize(long maxCacheSize) {
        // Applied at the next add; nothing is trimmed here.
        mMaxCacheSize = maxCacheSize;
    }

    @Override
    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    @Override
    public void setPushDataRule(int dataRule) {
        // Checked as a bit set in isNetworkAllowed at each flush.
        mPushDataRule = dataRule;
    }

    @Override
    public void setPushDataIntervalTime(int pushDelay) {
        // The wait already scheduled is not changed; the new interval applies from the next
        // scheduled run.
        mPushDataIntervalTime = pushDelay;
    }

    @Override
    public int getPushDataIntervalTime() {
        return mPushDataIntervalTime;
    }

    @Override
    public void setPushQueueSize(int pushSize) {
        // Checked each time an event is added to the cache.
        mPushQueueSize = pushSize;
    }

    @Override
    public int getPushQueueSize() {
        return mPushQueueSize;
    }

    @Override
    public void openLog(boolean logEnable) {
        BeidouLog.setEnableLog(logEnable);
    }

    @Override
    public void setCollectEventCallBack(BeidouCollectEventCallBack eventCallback) {
        // Called on the thread that collects each event, with the power to drop it.
        mEventCallBack = eventCallback;
    }

    @Override
    public void setEventDynamicCommonProperties(BeidouDynamicCommonProperties eventDynamicCommonProperties) {
        mDynamicCommonProperties = eventDynamicCommonProperties;
    }

    @Override
    public void setUploadServerUrl(String uploadServerUrl) {
        // Read at each flush; an empty URL keeps events cached.
        mServerUrl = uploadServerUrl;
    }

    @Override
    public void setUploadEnvironment(String environment) {
        // When set, added to every event collected afterwards.
        mEnvironment = environment;
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        // Used by post for https connections from the next request on.
        mSSLSocketFactory = sslSocketFactory;
    }

    @Override
    public void deleteAll() {
        synchronized (mCache) {
            // Drops all unsent events; timers and settings stay.
            mCache.clear();
        }
    }

    @Override
    public String getMainProcessName() {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                // The app's declared main process name; a running process with that name yields
                // the same string, and the declared name is also the fallback.
                String mainName = mContext.getApplicationInfo().processName;
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (TextUtils.equals(info.processName, mainName)) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            BeidouLog.printStackTrace(e);
        }
        return mContext.getApplicationInfo().processName;
    }

    @Override
    public JSONObject getPresetProperties() {
        // A new object on each call, filled from the build and the current display metrics;
        // collectEvent adds to it, so it is not shared between events.
        JSONObject props = new JSONObject();
        try {
            props.put(BeidouEventConstant.LIB_NAME, BeidouEventConstant.DEVICE_OS_NAME);
            props.put(BeidouEventConstant.LIB_VERSION, VERSION);
            props.put(BeidouEventConstant.APP_ID, mAppId);
            try {
                // The version name is left out when the package lookup fails.
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                props.put(BeidouEventConstant.APP_VERSION, info.versionName);
            } catch (Exception ignored) {
                // 无包信息
            }
            props.put(BeidouEventConstant.APP_PLATFORM, BeidouEventConstant.APP_PLATFORM_NAME);
            props.put(BeidouEventConstant.DEVICE_OS, BeidouEventConstant.DEVICE_OS_NAME);
            props.put(BeidouEventConstant.DEVICE_OS_VERSION, Build.VERSION.RELEASE);
            props.put(BeidouEventConstant.DEVICE_MODEL, Build.MODEL);
            props.put(BeidouEventConstant.DEVICE_MANUFACTURER, Build.MANUFACTURER);
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            props.put(BeidouEventConstant.DEVICE_SCREEN_WIDTH, metrics.widthPixels);
            props.put(BeidouEventConstant.DEVICE_SCREEN_HEIGHT, metrics.heightPixels);
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
        return props;
    }

    // ---------------------------------------------------------------- 公共属性

    @Override
    public synchronized void setCommonProperties(JSONObject commonProperties) {
        try {
            // Merges into the stored set: new keys are added and existing ones overwritten;
            // nothing is removed.
            merge(commonProperties, mCommonProperties);
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
    }

    @Override
    public synchronized void removeCommonProperty(String property) {
        mCommonProperties.remove(property);
    }

    @Override
    public synchronized JSONObject getCommonProperties() {
        try {
            // A copy made by a string round trip, so changes to the result do not touch the stored
            // properties.
            return new JSONObject(mCommonProperties.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public synchronized void clearAllCommonProperties() {
        // Replaces the object instead of clearing it in place.
        mCommonProperties = new JSONObject();
    }

    // ---------------------------------------------------------------- H5

    @Override
    public void collectEventFromH5(String eventInfo) {
        collectEventFromH5(eventInfo, false);
    }

    /**
     * eventInfo: {"event": 事件名, "properties": {...}, "server_url": 可选}. With isCheckFromH5 the
     * event is dropped when its server_url names another server.
     */
    @Override
    public void collectEventFromH5(String eventInfo, boolean isCheckFromH5) {
        if (TextUtils.isEmpty(eventInfo)) {
            return;
        }
        try {
            JSONObject info = new JSONObject(eventInfo);
            if (isCheckFromH5) {
                // Exact string comparison with the configured URL; an event without server_url is
                // accepted.
                String url = info.optString("server_url", null);
                if (url != null && !url.equals(mServerUrl)) {
                    return;
                }
            }
            // The name comes from "event", otherwise from the EVENT_NAME key; with neither,
            // collectEvent drops the event.
            String eventName = info.optString("event", info.optString(BeidouEventConstant.EVENT_NAME, null));
            JSONObject props = new JSONObject();
            merge(info.optJSONObject("properties"), props);
            // Put after the page's properties, so it overrides a page key of the same name.
            props.put(BeidouEventConstant.EVENT_HYBRID_H5, true);
            collectEvent(EventType.COLLECT, eventName, props);
        } catch (JSONException e) {
            BeidouLog.printStackTrace(e);
        }
    }

    /**
     * JS 对象：H5 调用 window.BeidouMinData_Android_JS_Bridge.track(json)
     */
    private final class JsBridge {
        private final JSONObject mProperties;
        private final boolean mOpenDebugAlert;

        JsBridge(JSONObject properties, boolean openDebugAlert) {
            mProperties = properties;
            mOpenDebugAlert = openDebugAlert;
        }

        @JavascriptInterface
        public void track(String eventInfo) {
            // Without bridge properties the page's JSON is passed on unchanged.
            if (mProperties == null) {
                collectEventFromH5(eventInfo, false);
                return;
            }
            try {
                JSONObject info = new JSONObject(eventInfo);
                JSONObject props = info.optJSONObject("properties");
                if (props == null) {
                    props = new JSONObject();
                }
                // Bridge properties are merged over the page's, so they win on equal keys.
                merge(mProperties, props);
                info.put("properties", props);
                collectEventFromH5(info.toString(), false);
            } catch (JSONException e) {
                BeidouLog.printStackTrace(e);
            }
            if (mOpenDebugAlert) {
                BeidouLog.i(TAG, "H5 event: " + eventInfo);
            }
        }

        /**
         * Lets the page read the same distinct id that native events carry.
         */
        @JavascriptInterface
        public String getDistinctId() {
            return BeidouAPI.this.getDistinctId();
        }
    }

    @Override
    public void injectWebView(WebView webView) {
        injectWebView(webView, null, false, false);
    }

    @Override
    public void injectWebView(WebView webView, boolean isSupportJellyBean) {
        injectWebView(webView, null, isSupportJellyBean, false);
    }

    @Override
    public void injectWebView(WebView webView, JSONObject properties, boolean isSupportJellyBean, boolean openDebugAlert) {
        if (webView != null) {
            // A new bridge object per call, carrying this call's properties and debug flag.
            WebUtil.addJavascriptInterface(webView, new JsBridge(properties, openDebugAlert), BeidouEventConstant.WEB_JS_BRIDGE);
        }
    }

    @Override
    public void injectX5WebView(Object x5WebView) {
        injectX5WebView(x5WebView, null, false, false);
    }

    @Override
    public void injectX5WebView(Object x5WebView, boolean isSupportJellyBean) {
        injectX5WebView(x5WebView, null, isSupportJellyBean, false);
    }

    @Override
    public void injectX5WebView(Object x5WebView, JSONObject properties, boolean isSupportJellyBean, boolean openDebugAlert) {
        if (x5WebView != null) {
            // The X5 view is passed as Object to WebUtil, which attaches the same kind of bridge.
            WebUtil.addJavascriptInterface(x5WebView, new JsBridge(properties, openDebugAlert), BeidouEventConstant.WEB_JS_BRIDGE);
        }
    }
}
