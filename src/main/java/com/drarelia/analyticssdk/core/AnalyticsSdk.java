/*
 * Collects app analytics events, validates them, and queues them in memory and in a local cache
 * file, then uploads them in JSON batches to a report URL chosen from a decrypted domain list.
 * init() builds the HTTP client and executors and sets up device and session state on the calling
 * thread; it then decrypts the config on a background thread and starts cache recovery, the
 * 5-second upload timer, UI observers and the one-time sdk_init event. Each event runs track →
 * applyEventFilters → enqueueAndNotify, where it is validated, deduplicated and signed, then
 * queued, counted in session stats and written to the cache. Uploads read batches without removing
 * them and persist them with fsync before sending. After HTTP 200 the event ids are written as
 * tombstones and the events leave the queue; any other result schedules an exponential-backoff
 * retry. All file access shares cacheLock, and initGeneration cancels stale init callbacks.
 */
package com.drarelia.analyticssdk.core;

import android.hardware.SensorManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.cache.DomainCache;
import app.cache.DomainConfigStore;
import app.cache.DomainResolver;
import app.cache.PageTracker;
import app.cache.ScrollTracker;
import app.cache.SensorCollector;
import app.cache.RegisterTask;
import app.cache.SessionStats;
import app.consent.ConsentLevel;
import app.analytics.event.DeviceFingerprint;
import app.analytics.event.DeviceIdCollector;
import app.analytics.event.EventNames;
import app.analytics.event.EventSanitizer;
import app.analytics.event.FingerprintFilter;
import app.analytics.event.SdkFlags;
import app.filter.RequestLogger;
import app.filter.RequestState;
import app.device.identity.core.IdentifierRegistry;

import com.drarelia.analyticssdk.entity.AdImpressionEvent;
import com.drarelia.analyticssdk.entity.AppLifecycleEvent;
import com.drarelia.analyticssdk.entity.AppPageItemClickEvent;
import com.drarelia.analyticssdk.entity.AppPageItemExposureEvent;
import com.drarelia.analyticssdk.entity.AppPageViewEvent;
import com.drarelia.analyticssdk.entity.BaseEvent;
import com.drarelia.analyticssdk.entity.GenericEvent;
import com.drarelia.analyticssdk.entity.NavigationEvent;
import com.drarelia.analyticssdk.entity.SdkInitEvent;
import com.drarelia.analyticssdk.manager.PageNameMapper;
import com.drarelia.analyticssdk.manager.SessionManager;
import com.drarelia.analyticssdk.manager.UserManager;
import com.drarelia.analyticssdk.observer.ActivityLifecycleObserver;
import com.drarelia.analyticssdk.observer.AppLifecycleTracker;
import com.drarelia.analyticssdk.observer.FragmentTracker;
import com.drarelia.analyticssdk.observer.GlobalClickTracker;
import com.drarelia.analyticssdk.observer.NetworkStateMonitor;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import sdk.support.common.config.tools.ConfigTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点 SDK 主类
 * 单例模式，负责初始化、事件追踪（队列+批量上报+本地缓存）、后台上报和配置远程更新
 */
public class AnalyticsSdk {

    public static final int placeholderCode = 0;

    /**
     * 在 init() 时设置，所有事件共享，无需传入
     */
    private String appId;

    /**
     * Content type of every batch POST body built in sendBatch.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

    // 加密配置的解密密钥
    private static final String CONFIG_DECRYPTION_KEY = "YOUR_CONFIG_DECRYPTION_KEY";

    /**
     * An event_id claimed in recentEventIds cannot be claimed again until this many milliseconds
     * have passed. Example: claimed at 10000; a repeat at 10900 sees windowStart 9800 and 10000 >
     * 9800, so it is rejected; a repeat at 11200 sees windowStart 10100 and is accepted.
     */
    private static final long DEDUP_WINDOW_MS = 1100L;
    /**
     * Once recentEventIds holds more than this many entries, each successful claim sweeps out
     * entries older than the dedup window; below it, stale entries stay until reclaimed or
     * removed.
     */
    private static final int DEDUP_CLEANUP_THRESHOLD = 1000;
    /**
     * Size cap shared by sdkImpressionTraceIds and acknowledgedCacheEventIds; both evict their
     * oldest inserted entry first when they reach it.
     */
    private static final int ACKNOWLEDGED_CACHE_ID_CAPACITY = 10000;
    /**
     * Replaced as a whole by an unmodifiable copy whenever a domain list is applied from config or
     * from the domain cache file; getDebugSteps reads it to report how many domains are
     * configured.
     */
    private volatile List<String> configuredReportDomains = Collections.emptyList();

    // ===== 异步事件队列 =====
    private final java.util.concurrent.LinkedBlockingQueue<JSONObject> eventQueue =
            new java.util.concurrent.LinkedBlockingQueue<>(5000);
    /**
     * Maps event_id to the time in milliseconds it was claimed or recovered; it backs the dedup
     * window, and entries are removed again when a claimed event is dropped before it is queued.
     */
    private final Map<String, Long> recentEventIds = new ConcurrentHashMap<>();

    /**
     * Monitor guarding sdkImpressionTraceIds, shared by the claim check and the new-session
     * listener that clears the set.
     */
    private final Object sdkImpressionLock = new Object();

    /**
     * Insertion-ordered so that eviction in claimSdkImpressionAfterEnqueue removes the oldest
     * trace id first.
     */
    private final LinkedHashSet<String> sdkImpressionTraceIds = new LinkedHashSet<>();

    /**
     * Ids acknowledged by an HTTP 200 in this process, guarded by cacheLock. The cache writers
     * skip these ids so that a late write cannot put an acknowledged event back into the cache
     * file.
     */
    private final LinkedHashSet<String> acknowledgedCacheEventIds = new LinkedHashSet<>();

    // ===== 本地缓存（WAL 格式） =====
    private volatile java.io.File cacheFile;

    /**
     * Holds the event ids of the batch currently being sent; it is overwritten before each POST
     * and deleted afterwards, and cache recovery reads and deletes it.
     */
    private volatile java.io.File inFlightFile;

    /**
     * Append-only list of acknowledged event ids, one per line; cache recovery and trimming skip
     * these ids, and compactCache empties the file after rewriting the cache.
     */
    private volatile java.io.File tombstoneFile;

    /**
     * initPersistence always sets this to null, and while it is null writeDebugReportEvent does
     * nothing and getDebugReportEventLogPath returns null.
     */
    private volatile java.io.File debugReportEventFile;

    /**
     * Bumped by every init and by dispose; the config callback captures the value it started with
     * and returns if it no longer matches, so only the latest init goes on to start persistence,
     * observers and sdk_init.
     */
    volatile long initGeneration = 0;

    /**
     * Serializes every read and write of the cache, tombstone, in-flight and debug files and of
     * acknowledgedCacheEventIds. It is reentrant, so removeEventsFromCache can run compactCache
     * inline while it still holds the lock.
     */
    private final ReentrantLock cacheLock = new ReentrantLock();

    // ===== 批量上报（动态域名 + 缓存） =====
    private volatile String reportUrl;
    /**
     * Makes the check and set of isUploading in uploadBatch atomic across the timer, retry, flush
     * and enqueue callers.
     */
    private final ReentrantLock uploadLock = new ReentrantLock();

    /**
     * Handle to the fixed-delay upload timer, cancelled before it is rescheduled and on dispose.
     */
    private volatile java.util.concurrent.ScheduledFuture<?> uploadTask;

    /**
     * At most one backoff retry is pending; each failure cancels the previous handle before it
     * schedules a new one.
     */
    private volatile java.util.concurrent.ScheduledFuture<?> retryTask;

    /**
     * Runs at the very start of every uploadBatch call, before the queue or URL checks, on
     * whichever thread made the call.
     */
    public volatile Runnable uploadBatchHook = null;

    /**
     * True from the moment an upload task is submitted until performBatchUpload returns, so at
     * most one batch is sent at a time and other triggers return early.
     */
    private volatile boolean isUploading = false;
    /**
     * Backoff level from 0 to 5; handleUploadFailure raises it and resetBackoff sets it back to 0.
     */
    private volatile int backoffLevel = 0;

    // ===== 上报结果（供调试信息展示） =====
    /**
     * 最近一次批量上报的时间戳毫秒，null 表示尚未上报过
     */
    private volatile Long lastUploadTimeMs = null;

    /**
     * 最近一次批量上报是否成功
     */
    private volatile Boolean lastUploadSucceeded = null;

    /**
     * 最近一次批量上报失败的错误信息
     */
    private volatile String lastUploadError = null;

    // 队列是否已从缓存加载完成
    private volatile boolean cacheLoaded = false;

    // 网络状态监听器
    private final NetworkStateMonitor networkStateMonitor = new NetworkStateMonitor();

    /**
     * An empty key turns event signing off; applyEventSignatureConfig sets both fields each time a
     * config parses.
     */
    private volatile String eventSignatureKey = "";
    private volatile String eventSignatureVersion = "";

    // 最近一次已上报会话总结的会话 ID，避免同一会话重复上报
    private volatile String lastSessionSummarySid = "";

    // 最近一次上报的导航页面，避免同一页面重复上报
    private volatile String lastReportedNavigationKey = "";

    // 每次 trackNavigation 自增，只有最新一次导航才会上报
    private volatile long navigationGeneration;

    // 首次 sdk_init / 冷启动事件只上报一次的门闩
    private final RequestState initialLifecycleGate = new RequestState();

    // ===== 域名管理 =====
    private final DomainResolver domainManager = new DomainResolver();

    // ===== 资源管理 =====
    private volatile OkHttpClient client = buildHttpClient();

    // 可重建的线程池（dispose 后不可用）
    private volatile java.util.concurrent.ExecutorService executorService =
            java.util.concurrent.Executors.newCachedThreadPool();
    private volatile java.util.concurrent.ScheduledExecutorService scheduledExecutor = buildScheduledExecutor();

    // ===== 事件回调 =====
    public interface OnEventTrackedListener {
        /**
         * Receives the type from resolveEventType and the final JSON text, after filtering,
         * signing and queueing.
         */
        void onEventTracked(String eventName, String fullJson);
    }

    /**
     * Called synchronously on the thread that tracked the event; its exceptions are swallowed, and
     * dispose clears it.
     */
    private volatile OnEventTrackedListener trackListener;

    /**
     * The callback DeviceIdCollector.deliverIds hands the collected ids to.
     */
    public interface DeviceIdHandler extends DeviceIdCollector.DeviceIdCallback {
        /**
         * trackSdkInit passes an anonymous instance to DeviceIdCollector.collectIds, and its
         * onResult assembles and emits the sdk_init fields.
         */
        void onResult(Map<String, Object> ids);
    }

    // ===== UI 埋点观察者引用（dispose 时清理） =====
    private ActivityLifecycleObserver activityLifecycleObserver;
    private GlobalClickTracker globalClickTracker;
    private AppLifecycleTracker appLifecycleTracker;
    /**
     * The application context set by init; while it is null, isDebugBuild returns false and the QA
     * helpers return false.
     */
    private volatile android.content.Context context;

    // 单例实例
    private static volatile AnalyticsSdk INSTANCE;

    /**
     * Private constructor, so getInstance is the only way to get an instance.
     */
    private AnalyticsSdk() {
    }

    /**
     * 获取 SDK 单例实例
     */
    public static AnalyticsSdk getInstance() {
        // Double-checked locking; INSTANCE is volatile, so a thread that sees it non-null also
        // sees a fully constructed object.
        if (INSTANCE == null) {
            synchronized (AnalyticsSdk.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AnalyticsSdk();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化 SDK — 仅需 3 个参数即可开始埋点，所有其他信息自动采集
     *
     * @param context         Android Context（会提取 ApplicationContext，防止内存泄漏）
     * @param appId           应用 ID（SDK 序列化所有事件时自动附加此字段，业务方无需传入）
     * @param encryptedConfig 加密的上报端点配置字符串
     */
    public void init(android.content.Context context, String appId, String encryptedConfig) {
        // Uses null channel, uid and userType, and true, which the next overload maps to full
        // consent.
        init(context, appId, encryptedConfig, null, null, null, true);
    }

    public void init(android.content.Context context, String appId, String encryptedConfig, String channel,
                     String uid, String userType, boolean opt2) {
        // The boolean only chooses between FULL and DISABLED; other consent levels need the
        // ConsentLevel overload.
        ConsentLevel level = opt2 ? ConsentLevel.FULL : ConsentLevel.DISABLED;
        init(context, appId, encryptedConfig, channel, uid, userType, level);
    }

    /**
     * 初始化 SDK — 6 个参数 + 采集等级
     * channel/uid/userType 传 null 时使用默认值或自动推断
     */
    public void init(android.content.Context context, String appId, String encryptedConfig, String channel, String uid, String userType, ConsentLevel consentLevel) {
        // Any exception thrown during the synchronous part ends init silently; a null context, for
        // example, throws at getApplicationContext and nothing after it runs.
        try {
            // Captured for the config callback, which compares it with initGeneration to detect a
            // newer init or a dispose.
            final long generation = ++initGeneration;
            // Start time for the cold-start launch duration that trackInitialAppLifecycle computes
            // after sdk_init.
            final long initStartAt = System.currentTimeMillis();
            // A null consent level is treated as full consent.
            final ConsentLevel effectiveConsentLevel = consentLevel == null ? ConsentLevel.FULL : consentLevel;
            this.context = context.getApplicationContext();
            this.appId = appId;
            // The order matters: the old client and executors are replaced before anything is
            // submitted, and the previous observers are unregistered so that a repeated init does
            // not register them twice.
            rebuildHttpClient();
            resetExecutors();
            unregisterPreviousObservers();

            // Runs on the calling thread before the config task is submitted, so device and
            // session fields are set before any callback work begins.
            initDeviceAndCommonFields(channel, uid, userType);

            // The callback runs on the executor after the config attempt, in a finally block, so
            // it also runs when decryption or parsing fails.
            applyConfigAsync(encryptedConfig, () -> {
                if (generation != initGeneration) {
                    return;
                }
                try {
                    // On the first init cacheFile stays null until this line, so events tracked
                    // earlier are queued but not written to the cache; files are set first, then
                    // cached events load, then the timer starts.
                    startPersistenceAndUpload();
                    registerObservers(effectiveConsentLevel);

                    // Passes no completion callback; only the launch start time is needed for the
                    // cold-start event.
                    trackSdkInit(initStartAt, null);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    // ===== 初始化拆分方法（由 init 调用） =====

    private void unregisterPreviousObservers() {
        // Both this method and registerObservers return at once when the stored context is not an
        // Application, so in that case observers are neither added nor removed.
        if (!(context instanceof android.app.Application)) return;
        android.app.Application app = (android.app.Application) context;
        if (activityLifecycleObserver != null) {
            app.unregisterActivityLifecycleCallbacks(activityLifecycleObserver);
            activityLifecycleObserver = null;
        }
        if (globalClickTracker != null) {
            app.unregisterActivityLifecycleCallbacks(globalClickTracker);
            globalClickTracker = null;
        }
        if (appLifecycleTracker != null) {
            app.unregisterActivityLifecycleCallbacks(appLifecycleTracker);
            appLifecycleTracker = null;
        }
        // Also stops the network monitor and disables fragment tracking from the previous init;
        // registerObservers starts them again.
        networkStateMonitor.stop();
        com.drarelia.analyticssdk.observer.FragmentTracker.disable(app);
    }

    /**
     * The new client is assigned before the old one is shut down, so sends that start after this
     * line use the new client. The old dispatcher pool is shut down and its idle connections are
     * evicted, and failures there are ignored.
     */
    private void rebuildHttpClient() {
        OkHttpClient oldClient = client;
        client = buildHttpClient();
        if (oldClient == null) return;
        try {
            // 释放旧 client 的 dispatcher 线程池和连接池
            oldClient.dispatcher().executorService().shutdown();
        } catch (Exception ignored) {
        }
        try {
            oldClient.connectionPool().evictAll();
        } catch (Exception ignored) {
        }
    }

    /**
     * Connect and write time out after 10 s and reads after 30 s; the same settings apply to every
     * rebuild.
     */
    private static OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS);
        builder.readTimeout(30, java.util.concurrent.TimeUnit.SECONDS);
        builder.writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Two threads shared by the upload timer, backoff retries and the delayed navigation sends.
     */
    private static java.util.concurrent.ScheduledExecutorService buildScheduledExecutor() {
        java.util.concurrent.ScheduledThreadPoolExecutor executor =
                new java.util.concurrent.ScheduledThreadPoolExecutor(2);
        // 设置为 true，任务被取消后立即从队列中移除，防止任务堆积
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * resetBackoff clears the retry only when the level is above zero. cacheLoaded drops to false
     * so that it tracks this init's cache load, and each executor is rebuilt only if dispose has
     * shut it down; otherwise the existing pool and its pending tasks are kept.
     */
    private void resetExecutors() {
        resetBackoff();
        cacheLoaded = false;
        if (executorService.isShutdown()) {
            executorService = java.util.concurrent.Executors.newCachedThreadPool();
        }
        if (scheduledExecutor.isShutdown()) {
            scheduledExecutor = buildScheduledExecutor();
        }
    }

    /**
     * With no encrypted config, the stored event config and the cached domains are loaded instead;
     * in both branches onDomainReady runs in a finally block on the executor thread.
     */
    private void applyConfigAsync(String encryptedConfig, Runnable onDomainReady) {
        if (encryptedConfig == null || encryptedConfig.isEmpty()) {
            executorService.execute(() -> {
                try {
                    DomainConfigStore.getInstance().load();
                    loadDomainFromCache();
                } finally {
                    runSafely(onDomainReady);
                }
            });
            return;
        }
        executorService.execute(() -> {
            try {
                applyEncryptedConfig(encryptedConfig);
            } finally {
                runSafely(onDomainReady);
            }
        });
    }

    /**
     * Catches every Throwable, Errors included, so a failing callback cannot escape the executor
     * task or skip the steps after it.
     */
    private void runSafely(Runnable task) {
        if (task == null) return;
        try {
            task.run();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the common fields from Build values and the device id, resets the session manager and
     * registers the new-session and session-ending listeners. It also hands the application
     * context to the sensor collector, the domain resolver and the config store.
     */
    private void initDeviceAndCommonFields(String channel, String uid, String autoUserType) {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String osVersion = android.os.Build.VERSION.RELEASE;

        if (context instanceof android.app.Application) {
            try {
                // Registration errors are swallowed, so a failure in IdentifierRegistry does not
                // stop initialization.
                IdentifierRegistry.register((android.app.Application) context);
            } catch (Throwable ignored) {
            }
        }

        String rawDeviceId = DeviceIdCollector.readDeviceId(context);
        // Only the value returned by md5Hex is passed to AnalyticsUtils.configure; the raw id goes
        // no further in this method.
        String hashedDeviceId = DeviceIdCollector.md5Hex(rawDeviceId);
        AnalyticsUtils.configure(context, appId, channel, uid, "Android", hashedDeviceId, manufacturer, model);
        // Debug mode follows the FLAG_DEBUGGABLE bit of the host application.
        AnalyticsUtils.setDebugMode(isDebugBuild());
        UserManager.updateUserType(autoUserType);
        // Cleared so that trackSessionSummary will report the next session even if its id matches
        // the one summarized before re-init.
        lastSessionSummarySid = "";

        com.drarelia.analyticssdk.manager.SessionManager.getInstance().reset();
        // On each new session this listener clears the per-session ad dedup map and the
        // ad_impression_sdk trace ids, zeroes SessionStats and the scroll counters, restarts page
        // dwell timing, and starts the sensor collector for the new session id.
        com.drarelia.analyticssdk.manager.SessionManager.getInstance().addNewSessionListener(() -> {
            DomainCache adDeduplicator = DomainCache.getInstance();
            // The DomainCache map that filterUnseen uses is cleared under its own lock, so ad ids
            // seen in the old session count as unseen again.
            adDeduplicator.lock.lock();
            try {
                adDeduplicator.domainsByKey.clear();
            } finally {
                adDeduplicator.lock.unlock();
            }

            synchronized (sdkImpressionLock) {
                sdkImpressionTraceIds.clear();
            }

            // 新会话开始，重置会话统计
            SessionStats stats = SessionStats.INSTANCE;
            String newSessionId = com.drarelia.analyticssdk.manager.SessionManager.getInstance().getSessionId();
            long now = System.currentTimeMillis();
            synchronized (stats) {
                // lastPageKey is set to the new session id, or to "" when the manager returns
                // null.
                stats.lastPageKey = newSessionId != null ? newSessionId : "";
                stats.sessionStartTime = now;
                stats.summaryCount         = 0;
                stats.initCount            = 0;
                stats.networkChangeCount   = 0;
                stats.distinctEventCount   = 0;
                stats.clickCount           = 0;
                stats.lifecycleCount       = 0;
                stats.navigationCount      = 0;
                stats.pageViewCount        = 0;
                stats.lastPageName         = "";
                stats.seenEventNames.clear();
                stats.eventNameList.clear();
            }
            // 页面停留起点对齐到新会话开始时间
            PageTracker pageTracker = PageTracker.INSTANCE;
            synchronized (pageTracker) {
                long newSessionNow = System.currentTimeMillis();
                // Each tracked page's enter time moves to now, so dwell time is measured from the
                // session start rather than from when the page was entered in the old session.
                for (PageTracker.PageEntry entry : pageTracker.pages.values()) {
                    entry.enterTimeMillis = newSessionNow;
                }
                pageTracker.history.clear();
            }
            // 滚动统计随新会话整体重置
            ScrollTracker scrollTracker = ScrollTracker.INSTANCE;
            long scrollNow = System.currentTimeMillis();
            synchronized (scrollTracker) {
                scrollTracker.startTime = scrollNow;
                // The value -1 means "not yet happened" for the first and last scroll times and
                // for each scroll depth timestamp.
                scrollTracker.firstScrollTime = -1L;
                scrollTracker.lastScrollTime = -1L;
                scrollTracker.bottomReachCount = 0;
                scrollTracker.slowScrollCount = 0;
                scrollTracker.fastScrollCount = 0;
                scrollTracker.pauseCount = 0;
                scrollTracker.flingCount = 0;
                scrollTracker.downwardScrolls = 0;
                scrollTracker.upwardScrolls = 0;
                scrollTracker.scrollCount = 0;
                scrollTracker.totalDistance = 0L;
                scrollTracker.pageScrollCount = 0;
                scrollTracker.pageFirstScrollAt = -1L;
                scrollTracker.depth100At = -1L;
                scrollTracker.depth75At = -1L;
                scrollTracker.depth50At = -1L;
                scrollTracker.depth25At = -1L;
            }
            // Restarts sensor collection tagged with the new session id, matching the sid check in
            // enqueueAndNotify.
            SensorCollector.INSTANCE.start(
                    com.drarelia.analyticssdk.manager.SessionManager.getInstance().getSessionId());
        });
        // Every session end, whatever its reason, is routed to trackSessionSummary, which reports
        // at most once per session id.
        com.drarelia.analyticssdk.manager.SessionManager.getInstance().addSessionEndingListener(reason -> trackSessionSummary(reason));
        // Called after both listeners are registered, so they are already in place when the
        // session manager starts its session.
        com.drarelia.analyticssdk.manager.SessionManager.getInstance().initialize();

        SensorCollector sensorCollector = SensorCollector.INSTANCE;
        android.content.Context sensorContext = context;
        // Uses the same SensorCollector monitor as enqueueAndNotify, so the context and sensor
        // manager change atomically with respect to event handling.
        synchronized (sensorCollector) {
            android.content.Context appContext = sensorContext == null ? null : sensorContext.getApplicationContext();
            sensorCollector.context = appContext;
            if (appContext != null) {
                // The string "sensor" is the value of Context.SENSOR_SERVICE.
                sensorCollector.sensorManager = (SensorManager) appContext.getSystemService("sensor");
            }
        }

        // DomainResolver 的上下文用于域名缓存
        domainManager.context = context.getApplicationContext();

        DomainConfigStore.getInstance().context = context.getApplicationContext();
    }

    /**
     * Places three files under filesDir/analytics_cache. If anything throws, all file fields
     * become null, and every cache method then returns early, which disables persistence for this
     * init.
     */
    private void initPersistence(android.content.Context ctx) {
        try {
            java.io.File dir = new java.io.File(ctx.getFilesDir(), "analytics_cache");
            if (!dir.exists()) {
                // The result of mkdirs is ignored; if the directory cannot be created, later
                // writes throw and their callers swallow the error.
                dir.mkdirs();
            }
            cacheFile = new java.io.File(dir, "data_plus_events_cache.jsonl");
            inFlightFile = new java.io.File(dir, "data_plus_events_inflight.txt");
            tombstoneFile = new java.io.File(dir, "data_plus_events_tombstone.txt");
            debugReportEventFile = null;
        } catch (Exception e) {
            cacheFile = null;
            inFlightFile = null;
            tombstoneFile = null;
            debugReportEventFile = null;
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the stored context's ApplicationInfo; it returns false before
     * init.
     */
    private boolean isDebugBuild() {
        return context != null && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The order matters: the file fields must exist before loadCachedEvents checks cacheFile, and
     * recovery is submitted before the timer's first run 5 s later.
     */
    final void startPersistenceAndUpload() {
        initPersistence(context);
        loadCachedEvents();
        startPeriodicUpload();
    }

    /**
     * AppLifecycleTracker and the network monitor are registered at every consent level. DISABLED
     * stops after them. FULL adds the activity observer, the global click tracker and full
     * fragment tracking. Any other level adds the activity observer and fragment tracking with the
     * full flag false and no click tracker.
     */
    final void registerObservers(ConsentLevel level) {
        if (!(context instanceof android.app.Application)) return;
        android.app.Application app = (android.app.Application) context;

        // Tier 1：核心旅程采集，始终注册
        app.registerActivityLifecycleCallbacks(
                appLifecycleTracker = new AppLifecycleTracker(true));
        networkStateMonitor.start(context);

        // DISABLED：用户明确拒绝后不监听任何可见界面行为。
        if (level == ConsentLevel.DISABLED) return;

        boolean fullConsent = level == ConsentLevel.FULL;
        app.registerActivityLifecycleCallbacks(
                activityLifecycleObserver = new ActivityLifecycleObserver(fullConsent));
        if (fullConsent) {
            app.registerActivityLifecycleCallbacks(globalClickTracker = new GlobalClickTracker());
        }
        FragmentTracker.enable(app, fullConsent);
    }

    /**
     * Reloads the cached fingerprint from its file (an empty string on error), then claims the
     * one-time gate. The claiming caller collects device ids, emits sdk_init and then the
     * cold-start event; a non-claiming caller still collects ids when no fingerprint is cached, so
     * that one is computed and stored.
     */
    final void trackSdkInit(long appInitStartTime, Runnable onComplete) {
        // 读取本地缓存的设备指纹
        String cachedFp;
        synchronized (DeviceFingerprint.class) {
            try {
                DeviceFingerprint.cachedFingerprint = DeviceFingerprint.readFirstLine(
                        new File(context.getFilesDir(), "analytics_device_fingerprint.txt"));
            } catch (Exception e) {
                DeviceFingerprint.cachedFingerprint = "";
            }
            cachedFp = DeviceFingerprint.cachedFingerprint;
        }
        boolean claimed;
        // The gate is claimed only when neither active nor failed is set, and active is set under
        // the same monitor, so two concurrent calls cannot both claim it.
        synchronized (initialLifecycleGate) {
            if (!initialLifecycleGate.active && !initialLifecycleGate.failed) {
                claimed = true;
                initialLifecycleGate.active = true;
            } else {
                claimed = false;
            }
        }
        final boolean shouldEmitColdStart = claimed;
        // No event to emit and a fingerprint already on disk leave nothing to do, so the id
        // collection is skipped.
        if (!shouldEmitColdStart && !cachedFp.isEmpty()) {
            runSafely(onComplete);
            return;
        }

        try {
            DeviceIdCollector.collectIds(context,
                    new DeviceIdHandler() {
                        @Override
                        public void onResult(Map<String, Object> ids) {
                            // eventEnqueued records that track() returned without throwing;
                            // track() itself does not report whether the filters kept the event.
                            boolean eventEnqueued = false;
                            try {
                                // 拼装 sdk_init 字段
                                Map<String, Object> deviceIdInfo = ConfigTools.assembleSdkInitFields(context, isDebugBuild(), ids);

                                // 计算并缓存设备指纹
                                DeviceFingerprint.persistFingerprint(context, deviceIdInfo);

                                // 首次启动时上报 sdk_init
                                if (shouldEmitColdStart) {
                                    // The sdk_init event goes through the full filter pipeline
                                    // like any other event.
                                    track(new SdkInitEvent(deviceIdInfo));
                                    eventEnqueued = true;
                                }
                            } catch (Exception e) {
                                // Any failure finishes the gate with false and still runs
                                // onComplete; Errors are rethrown after that cleanup.
                                if (shouldEmitColdStart) {
                                    initialLifecycleGate.finish(false);
                                }
                                runSafely(onComplete);
                                return;
                            } catch (Throwable t) {
                                if (shouldEmitColdStart) {
                                    initialLifecycleGate.finish(false);
                                }
                                runSafely(onComplete);
                                throw t;
                            }
                            // The gate is finished with the real outcome only by the caller that
                            // claimed it.
                            if (shouldEmitColdStart) {
                                initialLifecycleGate.finish(eventEnqueued);
                            }

                            // The cold-start event is tracked only after sdk_init, so it follows
                            // sdk_init in the queue.
                            if (eventEnqueued) {
                                trackInitialAppLifecycle(appInitStartTime);
                            }
                            runSafely(onComplete);
                        }
                    });
        } catch (Exception e) {
            // Handles collectIds throwing before it delivers a result, with the same gate and
            // callback cleanup as inside onResult.
            if (shouldEmitColdStart) {
                initialLifecycleGate.finish(false);
            }
            runSafely(onComplete);
        }
    }

    private void trackInitialAppLifecycle(long appInitStartTime) {
        try {
            // Clamped at zero if the clock moved backwards. Example: start at 1000 and now at 1850
            // give a duration of 850 ms.
            long launchDurationMs = Math.max(0, System.currentTimeMillis() - appInitStartTime);
            track(AppLifecycleEvent.coldStart(launchDurationMs));
        } catch (Exception ignored) {
        }
    }

    /**
     * 从本地缓存加载事件到队列（异步）
     */
    private void loadCachedEvents() {
        // With no cache file there is nothing to recover, so the flag is set at once.
        if (cacheFile == null || !cacheFile.exists()) {
            cacheLoaded = true;
            return;
        }
        try {
            // Recovery runs on the executor under cacheLock, so it cannot interleave with cache
            // writes or compaction.
            executorService.execute(() -> {
                cacheLock.lock();
                try {
                    List<JSONObject> recovered = parseAndDeduplicateCache(cacheFile);
                    if (!recovered.isEmpty()) {
                        fillQueueFromRecovered(recovered);
                    }
                } catch (Exception e) {
                    // WAL 缓存加载失败，本次运行无缓存事件，不影响主流程
                } finally {
                    // cacheLoaded is set in the finally block after the lock is released, so it
                    // becomes true whether recovery succeeded or not.
                    cacheLock.unlock();
                    // 无论成功与否都标记缓存加载完成
                    cacheLoaded = true;
                }
            });
        } catch (Exception e) {
            // If the executor rejects the task, nothing can be recovered, so the flag is set
            // anyway.
            cacheLoaded = true;  // 提交异步任务失败，直接标记完成（无缓存可恢复）
        }
    }

    /**
     * 从 WAL 缓存文件逐行解析事件，跳过已确认事件并去重，只恢复最近 2000 行
     *
     * @return 解析出的事件列表（按文件顺序）
     */
    private List<JSONObject> parseAndDeduplicateCache(java.io.File file) throws IOException {
        // Tombstone ids are read first so acknowledged events are skipped, and the in-flight file
        // is read and deleted. Only the last 2000 lines are parsed. Unparsable lines are dropped,
        // events without an id are always kept, and for a repeated id the first line in file order
        // wins.
        List<JSONObject> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Set<String> acknowledged = readTombstoneIdsLocked();
        readInFlightEventIdsAndClear();
        List<String> lines = readLines(file);
        // Example: a file of 2600 lines starts recovery at index 600.
        int recoverStart = Math.max(0, lines.size() - 2000);
        for (int i = recoverStart; i < lines.size() && result.size() < 5000; i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty()) continue;
            try {
                JSONObject obj = new JSONObject(line);
                String eid = obj.optString("event_id", "");
                if (!eid.isEmpty() && acknowledged.contains(eid)) {
                    continue;
                }
                if (eid.isEmpty() || seen.add(eid)) {
                    result.add(obj);
                }
            } catch (Exception e) {
                // 损坏行跳过
            }
        }
        return result;
    }

    /**
     * Adds events in file order up to the free queue space. Example: with 4200 queued and 1500
     * recovered, 800 are added and the rest stay only in the file. Each added id is stamped in
     * recentEventIds, so a re-track of that id within the dedup window is rejected.
     */
    private int fillQueueFromRecovered(List<JSONObject> recovered) {
        int available = 5000 - eventQueue.size();
        int fillCount = Math.min(recovered.size(), available);
        for (int i = 0; i < fillCount; i++) {
            JSONObject event = recovered.get(i);
            eventQueue.offer(event);
            String eventId = event.optString("event_id", "");
            if (!eventId.isEmpty()) {
                recentEventIds.put(eventId, System.currentTimeMillis());
            }
        }
        return fillCount;
    }

    /**
     * Reads the whole file into memory; the cache files are kept small by trimCacheLocked and
     * compaction.
     */
    private List<String> readLines(java.io.File file) throws IOException {
        List<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        }
        return result;
    }

    // ===== 批量上报 =====

    /**
     * 启动定时器，每隔 5s 上报一次
     */
    private void startPeriodicUpload() {
        // The old timer is cancelled first, so a repeated init does not leave two timers running.
        if (uploadTask != null) {
            uploadTask.cancel(false);
        }
        // Fixed delay: the first run comes 5 s after scheduling, and each later run 5 s after the
        // previous one finishes.
        uploadTask = scheduledExecutor.scheduleWithFixedDelay(this::uploadBatch,
                5L, 5L, TimeUnit.SECONDS);
    }

    /**
     * 上报一批事件：队列达到 10 条或定时器触发时执行
     * 每批最多 500 条事件
     */
    private void uploadBatch() {
        if (uploadBatchHook != null) uploadBatchHook.run();

        // 未配置域名或队列为空时跳过
        if (eventQueue.isEmpty() || reportUrl == null) return;
        // Unlocked fast path; the same checks are repeated under uploadLock because another caller
        // may change the state between them.
        if (isUploading) return;

        uploadLock.lock();
        try {
            if (eventQueue.isEmpty() || reportUrl == null) return;
            if (isUploading) return;

            // Set before submission and cleared in the task's finally block, or at once if
            // submission throws, for example after dispose shut the executor down.
            isUploading = true;
            try {
                executorService.execute(() -> {
                    try {
                        performBatchUpload();
                    } finally {
                        isUploading = false;
                    }
                });
            } catch (Exception e) {
                isUploading = false;
            }
        } finally {
            uploadLock.unlock();
        }
    }

    /**
     * 取出一批事件并发送
     */
    private void performBatchUpload() {
        // 取一批事件
        List<JSONObject> batch = drainBatch();
        // Returns quietly when the queue emptied between the check in uploadBatch and this call.
        if (batch == null || batch.isEmpty()) return;
        sendBatch(batch);
    }

    /**
     * Copies up to 500 queued events without removing them; events leave the queue only through
     * removeEventsFromMemory after an acknowledgement, so a failed batch is still queued for the
     * next attempt.
     */
    private List<JSONObject> drainBatch() {
        int batchSize = Math.min(eventQueue.size(), 500);
        if (batchSize <= 0) return null;
        List<JSONObject> batch = new ArrayList<>();
        Iterator<JSONObject> it = eventQueue.iterator();
        while (it.hasNext() && batch.size() < batchSize) {
            batch.add(it.next());
        }
        return batch;
    }

    /**
     * Builds the request body as a JSON array with the events in queue order.
     */
    private String encodeBatch(List<JSONObject> batch) {
        JSONArray array = new JSONArray();
        for (JSONObject event : batch) {
            array.put(event);
        }
        return array.toString();
    }

    /**
     * Signs any event still unsigned, for example one tracked before a signing key arrived, before
     * the body is encoded, so the signature fields are part of what is sent.
     */
    private void sendBatch(List<JSONObject> batch) {
        String url = reportUrl;
        if (url == null) return;
        for (JSONObject event : batch) {
            applyEventSignatureIfNeeded(event);
        }

        String body = encodeBatch(batch);
        // 请求体超过 5MB 时对半拆分；单条仍超限则放弃
        if (body.getBytes(StandardCharsets.UTF_8).length > 5242880L) {
            if (batch.size() > 1) {
                int mid = batch.size() / 2;
                sendBatch(new ArrayList<>(batch.subList(0, mid)));
                sendBatch(new ArrayList<>(batch.subList(mid, batch.size())));
            } else {
                for (JSONObject single : batch) {
                    String evId = single.optString("event_id", "");
                    if (!evId.isEmpty()) {
                        recentEventIds.remove(evId);
                    }
                }
            }
            return;
        }

        // The batch is fsynced to the cache before the request, so a crash during the request
        // leaves the events recoverable; the in-flight file then records which ids were being
        // sent.
        try {
            // 上传前同步落盘本批事件，已确认的 event_id 不重复写入。
            persistBatchSynchronously(batch);
            // 记录本批在途 event_id，投递结束后清除。
            writeInFlightEventIds(batch);

            RequestBody requestBody = RequestBody.create(body, MEDIA_TYPE_JSON);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

            // The response headers and body are logged only when logRequest returned a non-zero id
            // and SdkFlags.initialized is set, which setLoggingEnabled controls.
            long reqId = RequestLogger.logRequest(request, body);
            Response response = client.newCall(request).execute();

            try {
                if (reqId != 0 && SdkFlags.initialized) {
                    String respBody = "";
                    String headersStr = response.headers().toString();
                    RequestLogger.logChunks(reqId, "RESPONSE HEADERS", headersStr);
                    try {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            // string() reads and consumes the body; the outer finally block closes
                            // the response in every case.
                            respBody = responseBody.string();
                        }
                        RequestLogger.logChunks(
                                reqId, "RESPONSE BODY", respBody);
                    } catch (Exception ignored) {
                    }
                }
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // takes the failure and retry path.
                if (response.code() == 200) {
                    recordUploadResult(true, null);
                    resetBackoff();
                    // If the tombstones cannot be written, the events stay queued and a retry is
                    // scheduled, so they will be sent again.
                    if (!removeEventsFromCache(batch)) {
                        handleUploadFailure(batch);
                    } else {
                        removeEventsFromMemory(batch);
                    }
                } else {
                    recordUploadResult(false, "HTTP " + response.code());
                    handleUploadFailure(batch);
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Network and I/O exceptions are recorded with their message and go through the same
            // backoff as an HTTP failure.
            recordUploadResult(false, e.getMessage());
            handleUploadFailure(batch);
        } finally {
            // 无论成功还是失败都清除在途记录。
            clearInFlightEventIds();
        }
    }

    /**
     * Opens the file with append false, so it holds only the ids of the batch currently being
     * sent.
     */
    private void writeInFlightEventIds(List<JSONObject> batch) {
        if (inFlightFile == null || batch == null || batch.isEmpty()) return;
        cacheLock.lock();
        try {
            try (java.io.FileWriter writer = new java.io.FileWriter(inFlightFile, false)) {
                for (JSONObject event : batch) {
                    String eid = event.optString("event_id", "");
                    if (!eid.isEmpty()) {
                        writer.append(eid).append('\n');
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Deleting the file after every send, successful or not, leaves it present only while a
     * request is in progress.
     */
    private void clearInFlightEventIds() {
        if (inFlightFile == null) return;
        cacheLock.lock();
        try {
            if (inFlightFile.exists()) {
                inFlightFile.delete();
            }
        } catch (Exception ignored) {
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Returns trimmed non-blank ids and deletes the file; read errors are ignored and return
     * whatever was collected.
     */
    private java.util.Set<String> readInFlightEventIdsAndClear() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (inFlightFile == null || !inFlightFile.exists()) return ids;
        try {
            for (String line : readLines(inFlightFile)) {
                String value = line == null ? "" : line.trim();
                if (!value.isEmpty()) ids.add(value);
            }
            inFlightFile.delete();
        } catch (Exception ignored) {
        }
        return ids;
    }

    /**
     * Raises the backoff level, capped at 5, then replaces any pending retry with a single
     * uploadBatch call after calculateBackoffDelay seconds. If the scheduler has been shut down,
     * the exception is swallowed and no retry runs.
     */
    private void handleUploadFailure(List<JSONObject> batch) {
        try {
            backoffLevel = Math.min(backoffLevel + 1, 5);
            long delaySec = calculateBackoffDelay();

            if (retryTask != null) {
                retryTask.cancel(false);
            }
            retryTask = scheduledExecutor.schedule(() -> {
                uploadBatch();
            }, delaySec, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    /**
     * 解密配置并应用签名配置、域名列表和事件白名单；
     * 未应用域名列表时回退到本地缓存域名，未应用事件白名单时回退到缓存的事件配置。
     */
    private void applyEncryptedConfig(String encryptedConfig) {
        // The two flags decide the fallbacks at the end: cached domains are used only when no
        // domainList was applied and no URL is set yet, and the stored event config is loaded only
        // when no event list was applied.
        String domainJson = null;
        boolean domainListApplied = false;
        boolean eventConfigApplied = false;
        try {
            // A decryption failure leaves domainJson null, so both fallbacks run.
            domainJson = ConfigTools.decryptConfig(CONFIG_DECRYPTION_KEY, encryptedConfig);
        } catch (Exception ignored) {
        }
        if (domainJson != null) {
            try {
                JSONObject config = new JSONObject(domainJson);
                // Applied whenever the JSON parses, so a config without signature fields turns
                // signing off.
                applyEventSignatureConfig(config);
                // The presence of the key counts as applied even for an empty list; an empty list
                // clears configuredReportDomains and leaves reportUrl as it was.
                if (config.has("domainList")) {
                    domainListApplied = true;
                    List<String> domains = new ArrayList<>();
                    JSONArray arr = config.getJSONArray("domainList");
                    for (int i = 0; i < arr.length(); i++) {
                        domains.add(arr.getString(i));
                    }
                    configuredReportDomains = Collections.unmodifiableList(new ArrayList<>(domains));
                    if (!domains.isEmpty()) {
                        String appId = this.appId;
                        // reportUrl is set from the resolver callback; until it is set,
                        // uploadBatch returns early and events stay queued.
                        domainManager.resolve(domains, appId, resolvedUrl -> {
                            reportUrl = resolvedUrl;
                        });
                    }
                }
                String eventListJson = null;
                // eventList takes precedence over enabled_event_types; the chosen array is stored
                // as JSON text in DomainConfigStore.
                if (config.has("eventList")) {
                    eventListJson = config.getJSONArray("eventList").toString();
                } else if (config.has("enabled_event_types")) {
                    eventListJson = config.getJSONArray("enabled_event_types").toString();
                }
                if (eventListJson != null) {
                    DomainConfigStore.getInstance().update(eventListJson);
                    eventConfigApplied = true;
                }
            } catch (Exception ignored) {
            }
        }
        if (!domainListApplied && (reportUrl == null || reportUrl.isEmpty())) {
            loadDomainFromCache();
        }
        if (!eventConfigApplied) {
            DomainConfigStore.getInstance().load();
        }
    }

    /**
     * Top-level key and version fields come first. When either is still blank, the eventSignature
     * or event_signature object fills it. A key without any version gets "2.0.0", and a key that
     * stays blank disables signing.
     */
    private void applyEventSignatureConfig(JSONObject config) {
        String key = "";
        String version = "";
        try {
            key = firstConfigString(config,
                    "signKey", "eventSignKey", "event_signature_key", "event_sig_key");
            version = firstConfigString(config,
                    "signVersion", "eventSigVersion", "event_sig_version");
            JSONObject signature = config.optJSONObject("eventSignature");
            if (signature == null) {
                signature = config.optJSONObject("event_signature");
            }
            if (signature != null) {
                if (key.isEmpty()) {
                    key = firstConfigString(signature, "signKey", "key", "hmacKey", "sign_key");
                }
                if (version.isEmpty()) {
                    version = firstConfigString(signature, "version", "signVersion",
                            "eventSigVersion", "event_sig_version");
                }
            }
        } catch (Exception ignored) {
        }
        eventSignatureKey = key == null ? "" : key.trim();
        eventSignatureVersion = version == null ? "" : version.trim();
        if (!eventSignatureKey.isEmpty() && eventSignatureVersion.isEmpty()) {
            eventSignatureVersion = "2.0.0";
        }
    }

    /**
     * Returns the first value that is a non-blank String, trimmed; values of other types, such as
     * numbers, are skipped, and "" is returned when nothing matches.
     */
    private static String firstConfigString(JSONObject source, String... keys) {
        for (String key : keys) {
            Object value = source.opt(key);
            if (value instanceof String) {
                String text = (String) value;
                if (!text.trim().isEmpty()) {
                    return text.trim();
                }
            }
        }
        return "";
    }

    /**
     * Returns without changes when there is no key or the event already has a non-empty event_sig.
     * Events whose name is in EventNames.VALID_EVENTS are left unsigned.
     */
    private void applyEventSignatureIfNeeded(JSONObject event) {
        if (event == null || eventSignatureKey == null || eventSignatureKey.isEmpty()) return;
        if (!event.optString("event_sig", "").isEmpty()) return;
        String signature = "";
        String signKey = eventSignatureKey;
        // HMAC-SHA256(event|event_id|app_id|client_ts|device_fingerprint)，豁免事件不签名
        if (signKey != null && !signKey.trim().isEmpty()
                && !EventNames.VALID_EVENTS.contains(event.optString("event", ""))) {
            try {
                // Example of the signed text: "page_click|abc123|app1|12345|fp1"; a missing field
                // contributes an empty segment between its pipes.
                String content = event.optString("event", "") + "|"
                        + event.optString("event_id", "") + "|"
                        + event.optString("app_id", "") + "|"
                        + event.optString("client_ts", "") + "|"
                        + event.optString("device_fingerprint", "");
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] raw = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder(raw.length * 2);
                for (byte b : raw) {
                    // Two lowercase hex digits per byte turn the 32-byte MAC into 64 characters,
                    // which is exactly what the event_sig pattern in applyEventFilters accepts.
                    hex.append(String.format("%02x", b));
                }
                signature = hex.toString();
            } catch (Exception ignored) {
            }
        }
        // On any signing failure the event is left without event_sig and event_sig_version.
        if (signature.isEmpty()) return;
        try {
            event.put("event_sig", signature);
            if (eventSignatureVersion != null && !eventSignatureVersion.isEmpty()) {
                event.put("event_sig_version", eventSignatureVersion);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * 从本地文件加载缓存的域名
     */
    private void loadDomainFromCache() {
        // Reads filesDir/data_plus_domains_cache.json as one JSON array of domain strings; a
        // missing, unreadable or malformed file leaves the current domains and URL unchanged.
        List<String> cachedDomains = new ArrayList<>();
        if (domainManager.context != null) {
            File domainCacheFile = new File(domainManager.context.getFilesDir(), "data_plus_domains_cache.json");
            if (domainCacheFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(domainCacheFile))) {
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                    JSONArray array = new JSONArray(content.toString());
                    for (int i = 0; i < array.length(); i++) {
                        cachedDomains.add(array.getString(i));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (!cachedDomains.isEmpty()) {
            configuredReportDomains = Collections.unmodifiableList(new ArrayList<>(cachedDomains));
            String appId = this.appId;
            domainManager.resolve(cachedDomains, appId, resolvedUrl -> {
                reportUrl = resolvedUrl;
            });
        }
    }

    // ===== 事件追踪：新 API =====

    /**
     * 通用事件采集入口
     * 内部统一调用 event.toJson() 序列化为 JSONObject，然后走统一的过滤和入队管道
     */
    public void track(BaseEvent event) {
        // Serializes the event and passes both the JSON and the event object on, because ad dedup
        // needs the typed event; all failures are swallowed.
        try {
            JSONObject data = toJsonOrNull(event);
            // An event whose toJson throws JSONException is dropped silently.
            if (data == null) return;
            trackSerializedEvent(data, event);
        } catch (Exception e) {
        }
    }

    /**
     * 手动记录通用事件（自定义事件名 + 动态业务负载）
     * 自动填入所有公共字段和时间戳。
     */
    public void trackEvent(String eventName, Map<String, ?> payload) {
        try {
            // Null or blank names are ignored, and the name is trimmed before the GenericEvent is
            // built.
            if (eventName == null || eventName.trim().isEmpty()) {
                return;
            }
            track(new GenericEvent(eventName.trim(), payload));
        } catch (Exception ignored) {
        }
    }

    /**
     * Only JSONException is mapped to null; any other exception propagates to track, which
     * swallows it.
     */
    private JSONObject toJsonOrNull(BaseEvent event) {
        try {
            return event.toJson();
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * Filters may edit the JSON in place or return a new object; null means the event was dropped.
     */
    private void trackSerializedEvent(JSONObject data, BaseEvent event) {
        data = applyEventFilters(data, event);
        if (data == null) return;
        enqueueAndNotify(data);
    }

    /**
     * Runs after filtering and the event_id claim. A rejected offer or a duplicate SDK impression
     * releases the claimed id. Otherwise it updates session stats, page interaction, scroll and
     * sensor state, writes the cache, notifies the listener and may trigger an upload.
     */
    private void enqueueAndNotify(JSONObject data) {
        String eventId = data.optString("event_id", "");
        // 队列满时 offer 立即返回 false
        if (!eventQueue.offer(data)) {
            // 队列满，丢弃当前事件，释放 event_id 占位。
            if (!eventId.isEmpty()) {
                recentEventIds.remove(eventId);
            }
            return;
        }
        // The trace id is claimed only after a successful offer; if it turns out to be a
        // duplicate, the event is taken back out of the queue.
        if (!claimSdkImpressionAfterEnqueue(data)) {
            eventQueue.remove(data);
            if (!eventId.isEmpty()) {
                recentEventIds.remove(eventId);
            }
            return;
        }

        // O(1) 更新内存会话统计
        SessionStats stats = SessionStats.INSTANCE;
        // All counters are updated under the SessionStats monitor, the same one the new-session
        // listener uses when it resets them.
        synchronized (stats) {
            String evNameStats = data.optString("event", "");

            // app_session_summary 不计入自身统计
            if (!"app_session_summary".equals(evNameStats)) {
                // Every event except app_session_summary increments pageViewCount and sets
                // lastPageName to the event name.
                stats.pageViewCount++;
                stats.lastPageName = evNameStats;

                // 拼接有序事件名列表（带 page_key 上下文），最多保留 200 条
                JSONObject statsPayload = data.optJSONObject("payload");
                String statsPageKey = statsPayload == null ? "" : statsPayload.optString("page_key", "").trim();
                if (!evNameStats.isEmpty()) {
                    // Example entry: "page_click:home", or just the event name when there is no
                    // page_key; the oldest entry is removed once the list holds more than 200.
                    String entry = statsPageKey.isEmpty()
                            ? evNameStats
                            : evNameStats + ":" + statsPageKey;
                    stats.eventNameList.add(entry);
                    if (stats.eventNameList.size() > 200) stats.eventNameList.remove(0);
                }

                // Counters by event: app_page_view increments networkChangeCount and adds its
                // page_key to seenEventNames, page_click increments initCount,
                // network_state_change increments summaryCount, and app_lifecycle increments
                // lifecycleCount for foreground and clickCount for background.
                if ("app_page_view".equals(evNameStats)) {
                    stats.networkChangeCount++;
                    JSONObject pvPayload = data.optJSONObject("payload");
                    if (pvPayload != null) {
                        // A page view without a page_key adds "" to the set, which counts as one
                        // distinct entry.
                        stats.seenEventNames.add(pvPayload.optString("page_key", ""));
                    }
                    stats.distinctEventCount = stats.seenEventNames.size();
                } else if ("page_click".equals(evNameStats)) {
                    stats.initCount++;
                    if (!statsPageKey.isEmpty()) {
                        stats.seenEventNames.add(statsPageKey);
                        stats.distinctEventCount = stats.seenEventNames.size();
                    }
                } else if ("network_state_change".equals(evNameStats)) {
                    stats.summaryCount++;
                } else if ("app_lifecycle".equals(evNameStats)) {
                    String lifecycleKey = data.optJSONObject("payload") == null ? ""
                            : data.optJSONObject("payload")
                                    .optString("lifecycle_event_key", "");
                    if ("foreground".equals(lifecycleKey)) {
                        stats.lifecycleCount++;
                    }
                    if ("background".equals(lifecycleKey)) {
                        stats.clickCount++;
                    }
                }

                // 非系统事件计数
                if (!SessionStats.isSystemEvent(evNameStats)) {
                    // navigationCount counts every event that SessionStats.isSystemEvent does not
                    // classify as a system event.
                    stats.navigationCount++;
                }
            }
        }

        // A page_click marks the matching PageTracker entry as interacted; the page key is
        // normalized the same way the tracker stores it.
        if ("page_click".equals(resolveEventType(data))) {
            JSONObject clickPayload = data.optJSONObject("payload");
            if (clickPayload != null) {
                PageTracker pageTracker = PageTracker.INSTANCE;
                String clickPageKey = clickPayload.optString("page_key", "");
                synchronized (pageTracker) {
                    PageTracker.PageEntry pageEntry = pageTracker.pages.get(PageTracker.normalizePageKey(clickPageKey));
                    if (pageEntry != null) {
                        pageEntry.interacted = true;
                    }
                }
            }
        }

        // 新页面浏览时重置页面级滚动统计，起点优先取 page_enter_ts（秒）
        ScrollTracker scrollTracker = ScrollTracker.INSTANCE;
        synchronized (scrollTracker) {
            // A page view restarts page-level scroll timing. page_enter_ts is read as seconds, so
            // 1700 becomes 1700000 ms; a missing or zero value falls back to the current time.
            if ("app_page_view".equals(data.optString("event", ""))) {
                long pageEnterMillis = System.currentTimeMillis();
                JSONObject enterPayload = data.optJSONObject("payload");
                if (enterPayload != null) {
                    long pageEnterTs = enterPayload.optLong("page_enter_ts", 0L);
                    if (pageEnterTs > 0L) {
                        pageEnterMillis = 1000L * pageEnterTs;
                    }
                }
                scrollTracker.startTime = pageEnterMillis;
                scrollTracker.pageFirstScrollAt = -1L;
                scrollTracker.pageScrollCount = 0;
            }
        }

        // 传感器采集跟随会话、页面浏览和前后台切换
        SensorCollector collector = SensorCollector.INSTANCE;
        String sensorEventName = data.optString("event", "");
        // Any event from a session other than the collector's restarts the collector for that sid;
        // session summaries are excluded so that the ending session does not restart it.
        if (!sensorEventName.isEmpty() && !"app_session_summary".equals(sensorEventName)) {
            String eventSid = data.optString("sid", "");
            synchronized (collector) {
                if (!eventSid.equals(collector.sessionId)) {
                    collector.start(eventSid);
                }
                if ("app_page_view".equals(sensorEventName)) {
                    // running is set to inForeground, and sensor registration is posted only in
                    // the foreground, when no registration is already in progress and fewer than 6
                    // windows have run. If no sensor manager exists yet, pendingStart is set
                    // instead.
                    collector.running = collector.inForeground;
                    if (collector.inForeground && collector.running && !collector.registering
                            && collector.windowCount < 6) {
                        if (collector.sensorManager == null) {
                            collector.pendingStart = true;
                        } else {
                            int generation = collector.generation;
                            // The task carries the current generation, which lets the collector
                            // tell tasks posted before a restart apart from current ones.
                            collector.handler.post(new RegisterTask(collector, generation));
                        }
                    }
                } else if ("app_lifecycle".equals(sensorEventName)) {
                    JSONObject lifecyclePayload = data.optJSONObject("payload");
                    String lifecycleKey = lifecyclePayload == null ? ""
                            : lifecyclePayload.optString("lifecycle_event_key", "");
                    // Going to the background drops all pending handler work and unregisters the
                    // sensors. Foreground and cold_start only mark the app as in the foreground;
                    // sampling restarts at the next page view.
                    if ("background".equals(lifecycleKey)) {
                        collector.inForeground = false;
                        collector.running = false;
                        collector.handler.removeCallbacksAndMessages(null);
                        collector.unregisterSensors();
                    } else if ("foreground".equals(lifecycleKey) || "cold_start".equals(lifecycleKey)) {
                        collector.inForeground = true;
                        collector.running = false;
                    }
                }
            }
        }

        // A session summary is written and fsynced at once because it is often tracked while the
        // app is exiting; other events are cached asynchronously without fsync.
        if ("app_session_summary".equals(resolveEventType(data))) {
            persistBatchSynchronously(Collections.singletonList(data));
        } else {
            saveEventToCache(data);
        }

        writeDebugReportEvent(data);

        // 记录活动时间（用于空闲超时检测）
        com.drarelia.analyticssdk.manager.SessionManager.getInstance().recordActivityForEvent(data);

        // Read into a local variable so that a concurrent dispose setting the field to null
        // between the check and the call does no harm.
        OnEventTrackedListener listener = trackListener;
        if (listener != null) {
            try {
                listener.onEventTracked(resolveEventType(data), data.toString());
            } catch (Throwable ignored) {
            }
        }

        // 队列达到 10 条立即触发上报（避免大量事件积压）
        if (eventQueue.size() >= 10) {
            // Ten or more queued events trigger an upload at once; uploadBatch still returns early
            // while another batch is in flight.
            uploadBatch();
        }
    }

    /**
     * Appends the event as one JSON line on the executor under cacheLock; it does nothing while no
     * debug file is set.
     */
    private void writeDebugReportEvent(JSONObject event) {
        java.io.File eventFile = debugReportEventFile;
        if (eventFile == null || event == null) {
            return;
        }
        try {
            executorService.execute(() -> {
                cacheLock.lock();
                try (FileWriter writer = new FileWriter(eventFile, true)) {
                    writer.append(event.toString()).append('\n');
                } catch (Exception ignored) {
                    // 调试日志只能旁路采集，不能影响真实事件队列和上报。
                } finally {
                    cacheLock.unlock();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * 广告曝光去重：本会话已曝光过的广告 ID 被剔除，全部重复时丢弃事件。
     */
    private JSONObject applyAdDedup(BaseEvent event, JSONObject data) {
        // Only AdImpressionEvent is deduplicated here. Ad ids already seen for the page in this
        // session are removed; an event whose ids were all seen is dropped, and one with some seen
        // ids is rebuilt from the unseen ones.
        if (!(event instanceof AdImpressionEvent)) {
            return data;
        }
        AdImpressionEvent adEvent = (AdImpressionEvent) event;
        try {
            List<String> unseenIds = DomainCache.getInstance()
                    .filterUnseen(adEvent.getAdId(), adEvent.getPageKey());
            if (unseenIds.isEmpty()) {
                return null;
            }
            // Counts the non-blank comma-separated ids. Example: "a1, a2,,a3" gives 3; if
            // filterUnseen returns 2, the event is rebuilt from withOnlyIds with those two.
            String[] adIds = adEvent.getAdId() != null ? adEvent.getAdId().split(",") : new String[0];
            int requestedCount = 0;
            for (String adId : adIds) {
                if (!adId.trim().isEmpty()) {
                    requestedCount++;
                }
            }
            if (unseenIds.size() < requestedCount) {
                try {
                    return adEvent.withOnlyIds(unseenIds).toJson();
                } catch (JSONException e) {
                    return null;
                }
            }
            return data;
        } catch (Exception e) {
            // An error during dedup keeps the original event rather than dropping it.
            return data;
        }
    }

    /**
     * Checks run in order: size, event-type whitelist, ad dedup, field validation and
     * normalization, queue capacity, event_id claim, signing. Each step that fails returns null,
     * and a null result drops the event.
     */
    private JSONObject applyEventFilters(JSONObject data, BaseEvent event) {
        // 超过 300KB 的事件直接丢弃
        if (data.toString().getBytes(StandardCharsets.UTF_8).length > 307200L) return null;

        // With no whitelist loaded (allowedEventTypes null), every event type passes.
        if (!isEventTypeAllowed(data)) return null;

        data = applyAdDedup(event, data);
        if (data == null) return null;

        // 字段校验与规范化：任一必填字段不合法则丢弃事件
        boolean valid = false;
        try {
            // Each break leaves valid false, so any failed field check drops the whole event;
            // fields are rewritten in place as they pass.
            validation:
            {
                FingerprintFilter.filterJson(data);
                String eventName = EventSanitizer.asPlainString(data.opt("event"));
                // Event names must be 1 to 64 characters of lowercase letters, digits or
                // underscores; "AppOpen" and "app-open" are both rejected.
                if (eventName == null || !eventName.matches("^[a-z0-9_]{1,64}$")) break validation;
                data.put("event", eventName);

                String eventId = EventSanitizer.asPlainString(data.opt("event_id"));
                // Event ids must be 1 to 32 ASCII letters or digits, so a hyphenated UUID is
                // rejected.
                if (eventId == null || !eventId.matches("^[A-Za-z0-9]{1,32}$")) break validation;
                data.put("event_id", eventId);

                String appIdValue = EventSanitizer.asPlainString(data.opt("app_id"));
                if (appIdValue == null || appIdValue.isEmpty()) break validation;
                data.put("app_id", EventSanitizer.truncate(appIdValue, 64));
                EventSanitizer.truncateField(data, "channel", 128);
                EventSanitizer.truncateField(data, "uid", 128);

                String sid = EventSanitizer.asPlainString(data.opt("sid"));
                // A missing sid is filled from the current session; the event is dropped only if
                // no non-blank sid results.
                if (sid == null || sid.isEmpty()) {
                    sid = SessionManager.getInstance().getSessionId();
                }
                if (sid == null || sid.trim().isEmpty()) break validation;
                data.put("sid", sid.trim());

                Long clientTs = EventSanitizer.asTimestamp(data.opt("client_ts"));
                if (clientTs == null) break validation;
                data.put("client_ts", clientTs);

                // device is optional, but when present it must be android, ios or pc in any case,
                // and it is rewritten to Android, iOS or PC; any other value drops the event.
                String device = EventSanitizer.asPlainString(data.opt("device"));
                if (device != null && !device.isEmpty()) {
                    if ("android".equalsIgnoreCase(device)) {
                        data.put("device", "Android");
                    } else if ("ios".equalsIgnoreCase(device)) {
                        data.put("device", "iOS");
                    } else if ("pc".equalsIgnoreCase(device)) {
                        data.put("device", "PC");
                    } else {
                        break validation;
                    }
                }

                String deviceId = EventSanitizer.asPlainString(data.opt("device_id"));
                if (deviceId == null || deviceId.isEmpty()) break validation;
                data.put("device_id", EventSanitizer.truncate(deviceId, 128));
                EventSanitizer.truncateField(data, "user_agent", 512);

                String[] textFields = {"device_brand", "device_model", "system_name",
                        "system_version", "sdk_version", "app_version", "language",
                        "timezone", "package_name", "network_type", "event_sig_version"};
                for (String field : textFields) {
                    EventSanitizer.truncateField(data, field, 128);
                }

                // Numeric fields are replaced with a Long when EventSanitizer.asLong can convert
                // them and are otherwise left unchanged.
                String[] numericFields = {"battery_level", "is_charging", "cpu_cores",
                        "device_memory_gb", "touch_support"};
                for (String field : numericFields) {
                    if (data.has(field)) {
                        Long numericValue = EventSanitizer.asLong(data.opt(field));
                        if (numericValue != null) {
                            data.put(field, numericValue);
                        }
                    }
                }

                // The event's fingerprint is replaced with the cached one, truncated to 128
                // characters, so an event that carried its own fingerprint gets "" when the cache
                // is empty. fp_version is then set to "4.0.0" whenever either field is present.
                String fingerprint = EventSanitizer.truncate(DeviceFingerprint.getCachedFingerprint(), 128);
                if (data.has("device_fingerprint") || !fingerprint.isEmpty()) {
                    data.put("device_fingerprint", fingerprint);
                }
                if (data.has("fp_version") || data.has("device_fingerprint") || !fingerprint.isEmpty()) {
                    data.put("fp_version", "4.0.0");
                }

                if (data.has("event_sig")) {
                    String sig = EventSanitizer.asPlainString(data.opt("event_sig"));
                    // A signature that is not 64 lowercase hex characters is blanked, and a blank
                    // event_sig lets applyEventSignatureIfNeeded sign the event below.
                    data.put("event_sig", sig == null || !sig.matches("^[a-f0-9]{64}$") ? "" : sig);
                }

                Object payload = data.opt("payload");
                // The payload must be a JSON object or be absent or null; absent and null are
                // sanitized as an empty object, and a null result from the sanitizer drops the
                // event.
                if (payload != null && payload != JSONObject.NULL && !(payload instanceof JSONObject)) {
                    break validation;
                }
                JSONObject sanitizedPayload = EventSanitizer.sanitizeEvent(
                        payload instanceof JSONObject ? (JSONObject) payload : new JSONObject(), eventName);
                if (sanitizedPayload == null) break validation;
                data.put("payload", sanitizedPayload);
                valid = true;
            }
        } catch (Throwable ignored) {
        }
        if (!valid) return null;

        // 队列满时立即触发上报腾出空间，本次事件丢弃。
        if (eventQueue.size() >= 5000) {
            // A full queue triggers an upload and drops this event; because this check comes
            // before the claim, the dropped event does not hold an event_id.
            uploadBatch();
            return null;
        }

        // event_id 在去重窗口内只能被占用一次，重复事件直接丢弃。
        String seenEventId = data.optString("event_id", "");
        // The claim comes after validation, so events rejected by the earlier checks never hold an
        // id in the dedup window.
        if (!claimEventIdSlot(seenEventId)) return null;

        // Signing runs last so that the signature covers the normalized event, app_id and
        // client_ts values.
        applyEventSignatureIfNeeded(data);
        return data;
    }

    /**
     * 非阻塞原子占用 event_id。ConcurrentHashMap 保证并发原子性，DEDUP_WINDOW_MS 防止原 ID 过早复用。
     */
    private boolean claimEventIdSlot(String eid) {
        // An empty id is never deduplicated. A non-empty id is inserted if absent; if present, a
        // claim inside the window is rejected and a stale claim is replaced by compare-and-set.
        // When another thread changes the entry first, the loop reads it again.
        if (eid.isEmpty()) return true;
        long now = System.currentTimeMillis();
        long windowStart = now - DEDUP_WINDOW_MS;
        while (true) {
            Long previous = recentEventIds.putIfAbsent(eid, now);
            if (previous == null) break;
            if (previous > windowStart) return false;
            if (recentEventIds.replace(eid, previous, now)) break;
        }
        // The sweep runs only on successful claims and only above the threshold, removing entries
        // at or before windowStart.
        if (recentEventIds.size() > DEDUP_CLEANUP_THRESHOLD) {
            recentEventIds.entrySet().removeIf(entry -> entry.getValue() <= windowStart);
        }
        return true;
    }

    /**
     * ad_impression_sdk 按 trace_id 去重；仅成功入队后占用。
     */
    private boolean claimSdkImpressionAfterEnqueue(JSONObject data) {
        // Only ad_impression_sdk events with a non-blank payload trace_id are deduplicated; all
        // other events pass.
        if (!"ad_impression_sdk".equals(resolveEventType(data))) return true;
        JSONObject payload = data.optJSONObject("payload");
        String traceId = payload == null ? "" : payload.optString("trace_id", "").trim();
        if (traceId.isEmpty()) return true;
        synchronized (sdkImpressionLock) {
            if (sdkImpressionTraceIds.contains(traceId)) return false;
            // Evicts the oldest trace ids until there is room, so the set never holds more than
            // 10000.
            while (sdkImpressionTraceIds.size() >= ACKNOWLEDGED_CACHE_ID_CAPACITY) {
                sdkImpressionTraceIds.remove(sdkImpressionTraceIds.iterator().next());
            }
            sdkImpressionTraceIds.add(traceId);
            return true;
        }
    }

    /**
     * Feeds the debug panel; a failure with a null or empty message is shown as "未知".
     */
    private void recordUploadResult(boolean succeeded, String errorMessage) {
        lastUploadTimeMs = System.currentTimeMillis();
        lastUploadSucceeded = succeeded;
        lastUploadError = succeeded ? null : (errorMessage != null && !errorMessage.isEmpty() ? errorMessage : "未知");
    }

    private boolean isEventTypeAllowed(JSONObject data) {
        String eventName = resolveEventType(data);
        DomainConfigStore configStore = DomainConfigStore.getInstance();
        return configStore.allowedEventTypes == null || configStore.allowedEventTypes.contains(eventName);
    }

    /**
     * The top-level event field is used first, with payload.event as the fallback.
     */
    private String resolveEventType(JSONObject data) {
        String eventType = data.optString("event", "");
        if (eventType.isEmpty()) {
            JSONObject payload = data.optJSONObject("payload");
            if (payload != null) eventType = payload.optString("event", "");
        }
        return eventType;
    }

    /**
     * Removes every queued event whose event_id appears in the acknowledged batch; the removal
     * scans the whole queue.
     */
    private void removeEventsFromMemory(List<JSONObject> batch) {
        Set<String> ids = new HashSet<>();
        for (JSONObject event : batch) {
            String evId = event.optString("event_id", "");
            if (!evId.isEmpty()) ids.add(evId);
        }
        if (!ids.isEmpty()) {
            eventQueue.removeIf(order -> ids.contains(order.optString("event_id")));
        }
    }

    // ===== 本地缓存 =====

    /**
     * 将当前批次事件同步写入 cacheFile，作为 uploadBatch 的 crash-safe 预写。
     */
    private void persistBatchSynchronously(List<JSONObject> batch) {
        // Scans the whole cache file for existing ids first. Events already cached or already
        // acknowledged are skipped, and each new line is fsynced, so a repeated call for the same
        // batch adds nothing. Write errors are swallowed.
        if (cacheFile == null || batch == null || batch.isEmpty()) return;
        cacheLock.lock();
        try {
            Set<String> existingIds = readCacheEventIdsLocked();
            for (JSONObject s : batch) {
                String eid = s.optString("event_id", "");
                if (!eid.isEmpty() && (existingIds.contains(eid) || acknowledgedCacheEventIds.contains(eid))) {
                    continue;
                }
                appendCacheLine(s.toString(), true);
                if (!eid.isEmpty()) existingIds.add(eid);
            }
            trimCacheLocked();
        } catch (Exception e) {
            // 写入失败不传播，不影响上报
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * 异步缓存单条事件，由调用者持有 future 引用。
     */
    private Future<?> saveEventToCache(JSONObject event) {
        // Returns the future of the asynchronous write, or null when caching is disabled or the
        // executor rejects the task.
        if (cacheFile == null) return null;
        try {
            return executorService.submit(() -> {
                cacheLock.lock();
                try {
                    appendPendingEventLocked(event, false);
                    trimCacheLocked();
                } catch (Exception e) {
                    // 缓存写入失败不影响事件队列中的实时数据和当前会话上报
                } finally {
                    cacheLock.unlock();
                }
            });
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The caller must hold cacheLock. Events with an acknowledged id or an id already in the file
     * are not written again.
     */
    private void appendPendingEventLocked(JSONObject event, boolean durableMemoryEvent) throws IOException {
        if (event == null) return;
        String eventId = event.optString("event_id", "");
        if (!eventId.isEmpty()
                && (acknowledgedCacheEventIds.contains(eventId) || readCacheEventIdsLocked().contains(eventId))) {
            return;
        }
        appendCacheLine(event.toString(), durableMemoryEvent);
    }

    /**
     * Appends one UTF-8 line; an fsync follows only when asked, which the synchronous batch path
     * does and the per-event path does not.
     */
    private void appendCacheLine(String line, boolean fsyncAfterWrite) throws IOException {
        if (cacheFile == null) return;
        try (FileOutputStream stream = new FileOutputStream(cacheFile, true)) {
            stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            if (fsyncAfterWrite) stream.getFD().sync();
        }
    }

    /**
     * 为已确认上报的事件追加 tombstone 标记，tombstone 过多时异步压缩缓存。
     */
    private boolean removeEventsFromCache(List<JSONObject> batch) {
        // Returns true when there is nothing to acknowledge or no persistence at all. It returns
        // false when a cache file exists without a tombstone file, or when the tombstone write
        // fails, and sendBatch then treats the batch as not delivered.
        if (batch == null || batch.isEmpty()) return true;
        if (tombstoneFile == null) return cacheFile == null;
        cacheLock.lock();
        try {
            // 删除标记只能在 HTTP 200 后追加；追加 fsync 成功后才能清理内存重试项。
            int appended = 0;
            try (FileOutputStream stream = new FileOutputStream(tombstoneFile, true)) {
                for (JSONObject event : batch) {
                    String eid = event.optString("event_id", "");
                    // Only ids matching the validation pattern are written, so each tombstone line
                    // is one plain token that readTombstoneIdsLocked can trim and compare.
                    if (eid.isEmpty() || !eid.matches("^[A-Za-z0-9]{1,32}$")) continue;
                    stream.write((eid + "\n").getBytes(StandardCharsets.UTF_8));
                    appended++;
                }
                if (appended > 0) stream.getFD().sync();
                rememberAcknowledgedCacheIdsLocked(batch);
                // At 200 or more tombstone ids, compaction is submitted to the executor; if the
                // executor rejects it, compaction runs inline, which works because cacheLock is
                // reentrant and already held.
                if (readTombstoneIdsLocked().size() >= 200) {
                    try {
                        executorService.execute(this::compactCache);
                    } catch (Exception rejected) {
                        compactCache();
                    }
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Adds acknowledged ids and evicts the oldest once the set exceeds 10000; the caller holds
     * cacheLock.
     */
    private void rememberAcknowledgedCacheIdsLocked(List<JSONObject> batch) {
        for (JSONObject event : batch) {
            String eid = event.optString("event_id", "");
            if (eid.isEmpty()) continue;
            acknowledgedCacheEventIds.add(eid);
            while (acknowledgedCacheEventIds.size() > ACKNOWLEDGED_CACHE_ID_CAPACITY) {
                acknowledgedCacheEventIds.remove(acknowledgedCacheEventIds.iterator().next());
            }
        }
    }

    /**
     * Parses every cache line and collects the non-empty event_id values; corrupt lines are
     * skipped.
     */
    private Set<String> readCacheEventIdsLocked() throws IOException {
        Set<String> ids = new HashSet<>();
        if (cacheFile == null || !cacheFile.exists()) return ids;
        for (String line : readLines(cacheFile)) {
            try {
                String eid = new JSONObject(line).optString("event_id", "");
                if (!eid.isEmpty()) ids.add(eid);
            } catch (Exception ignored) {
            }
        }
        return ids;
    }

    /**
     * 原子压缩缓存：先删除 tombstone 中已确认的事件，再清空 tombstone 标记本身。
     */
    private void compactCache() {
        // The cache is rewritten before the tombstone file is emptied. A crash between the two
        // leaves tombstones for lines that are already gone, which is harmless; the reverse order
        // could leave acknowledged events in the cache with no tombstone, and they would be
        // recovered and sent again.
        cacheLock.lock();
        try {
            Set<String> deletedIds = readTombstoneIdsLocked();
            if (cacheFile != null && cacheFile.exists() && !deletedIds.isEmpty()) {
                List<String> retainedLines = new ArrayList<>();
                for (String line : readLines(cacheFile)) {
                    try {
                        JSONObject event = new JSONObject(line);
                        if (!deletedIds.contains(event.optString("event_id", ""))) {
                            retainedLines.add(line);
                        }
                    } catch (Exception ignored) {
                        retainedLines.add(line); // 宁可保留损坏行，也不能因解析失败丢真实事件。
                    }
                }
                writeLinesAtomically(cacheFile, retainedLines);
            }
            if (tombstoneFile != null && tombstoneFile.exists()) {
                writeLinesAtomically(tombstoneFile, new ArrayList<>());
            }
        } catch (Exception ignored) {
            // 压缩失败保留原文件，读取时仍会先过滤 tombstone。
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * Returns trimmed non-blank lines; the caller holds cacheLock.
     */
    private Set<String> readTombstoneIdsLocked() throws IOException {
        Set<String> ids = new HashSet<>();
        if (tombstoneFile == null || !tombstoneFile.exists()) return ids;
        for (String line : readLines(tombstoneFile)) {
            String value = line.trim();
            if (!value.isEmpty()) ids.add(value);
        }
        return ids;
    }

    /**
     * 约束 cacheFile 规模：最多保留 2000 条和约 2MB；每次写入后检查，无需常驻线程。
     */
    private void trimCacheLocked() throws IOException {
        // Does nothing while the file has at most 2000 lines and at most 2097152 bytes (2 MB).
        // Past either limit it drops tombstoned and unparsable lines, then the oldest lines until
        // 2000 remain, then the oldest until the size fits. Example: 2300 lines with 100
        // tombstoned become 2200, then the 200 oldest go.
        if (cacheFile == null || !cacheFile.exists()) return;
        List<String> lines = readLines(cacheFile);
        if (lines.size() <= 2000 && cacheFile.length() <= 2097152L) {
            return;
        }
        Set<String> deletedIds = readTombstoneIdsLocked();
        List<String> retainedLines = new ArrayList<>();
        for (String line : lines) {
            try {
                String eid = new JSONObject(line).optString("event_id", "");
                if (!deletedIds.contains(eid)) retainedLines.add(line);
            } catch (Exception ignored) {
            }
        }
        // 最新事件优先保留，超限时从最旧保留项开始截断。
        while (retainedLines.size() > 2000) {
            retainedLines.remove(0);
        }
        while (!retainedLines.isEmpty() && byteLength(retainedLines) > 2097152L) {
            retainedLines.remove(0);
        }
        writeLinesAtomically(cacheFile, retainedLines);
    }

    /**
     * Writes all lines to target.tmp, fsyncs it and renames it over the target; if the rename
     * fails, the bytes are copied into the target, fsynced, and the temp file is deleted.
     */
    private void writeLinesAtomically(java.io.File target, List<String> lines) throws IOException {
        java.io.File tempFile = new java.io.File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tempFile, false)) {
            for (String line : lines) {
                stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            stream.getFD().sync();
        }
        // rename 失败时回退为复制+删除。
        if (!tempFile.renameTo(target)) {
            try (FileInputStream input = new FileInputStream(tempFile);
                 FileOutputStream output = new FileOutputStream(target, false)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);
                }
                output.getFD().sync();
            }
            tempFile.delete();
        }
    }

    /**
     * Counts each line's UTF-8 bytes plus one for the newline, matching what writeLinesAtomically
     * writes.
     */
    private long byteLength(List<String> lines) {
        long bytes = 0;
        for (String line : lines) {
            bytes += line.getBytes(StandardCharsets.UTF_8).length + 1L;
        }
        return bytes;
    }

    /**
     * 计算下一次重试延迟（秒），底数 2 的指数退避，最长 60 秒。
     */
    private long calculateBackoffDelay() {
        // Delay is 2 × 2^level seconds, capped at 60: level 1 waits 4 s, 2 waits 8 s, 3 waits 16
        // s, 4 waits 32 s, and 5 would be 64 s but is capped at 60 s.
        return Math.min(2L * (1L << backoffLevel), 60L);
    }

    /**
     * 重置退避等级（上报成功时调用），并取消待执行的重试任务。
     */
    private void resetBackoff() {
        // Changes nothing when the level is already 0, including leaving any pending retry in
        // place.
        if (backoffLevel > 0) {
            backoffLevel = 0;
            if (retryTask != null) {
                retryTask.cancel(false);
                retryTask = null;
            }
        }
    }

    /**
     * Registers the key-to-name mapping, resolves it through PageNameMapper, and pushes the
     * resolved values to ActivityLifecycleObserver and to PageTracker.enterPage.
     */
    public void updateCurrentPage(String pageKey, String pageName) {
        PageNameMapper.addMapping(pageKey, pageName);
        PageNameMapper.c_2 resolvedPage = PageNameMapper.resolvePage(pageKey, pageName);
        com.drarelia.analyticssdk.observer.ActivityLifecycleObserver.updateCurrentPageForManual(resolvedPage.a);
        PageTracker.INSTANCE.enterPage(resolvedPage.a, resolvedPage.b);
    }

    // ===== 手动 API =====

    public void track(Map<String, ?> data) {
        // The map is wrapped in a JSONObject and tracked through the JSON path, so it is validated
        // like any other event.
        if (data == null) return;
        try {
            track(new JSONObject(data));
        } catch (Exception ignored) {
        }
    }

    public void track(JSONObject eventData) {
        if (eventData == null) return;
        try {
            // The round trip through text gives a deep copy, so in-place edits by the filters
            // never touch the caller's object. Passing no BaseEvent skips ad dedup.
            JSONObject copy = new JSONObject(eventData.toString());
            trackSerializedEvent(copy, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * 上报页面导航：延迟去抖后上报 pageview 和导航事件，只有最新一次导航生效。
     */
    public void trackNavigation(String pageKey, String pageName) {
        // The previous page is read before updateCurrentPage overwrites it, so the page view can
        // report where navigation came from.
        PageNameMapper.addMapping(pageKey, pageName);
        PageNameMapper.c_2 resolvedTo = PageNameMapper.resolvePage(pageKey, pageName);
        String previousPageKey = com.drarelia.analyticssdk.observer.ActivityLifecycleObserver.getCurrentPageKey();
        String previousPageName = PageNameMapper.getPageName(previousPageKey);
        long navigationStartMillis = System.currentTimeMillis();
        updateCurrentPage(resolvedTo.a, resolvedTo.b);
        // Each call takes a new generation, so only the most recent navigation can send its
        // events.
        final long expectedGeneration = ++navigationGeneration;
        try {
            java.util.concurrent.atomic.AtomicBoolean fired = new java.util.concurrent.atomic.AtomicBoolean(false);
            final java.util.concurrent.ScheduledFuture<?>[] futureHolder = new java.util.concurrent.ScheduledFuture<?>[1];
            Runnable sendIfNotDeleted = new Runnable() {
                @Override
                public void run() {
                    // The runnable is started twice, on the main thread and by the scheduler; the
                    // compare-and-set lets only the first run do any work, and that run cancels
                    // the scheduled copy if its future is already stored.
                    if (!fired.compareAndSet(false, true)) return;
                    java.util.concurrent.ScheduledFuture<?> ft = futureHolder[0];
                    if (ft != null) ft.cancel(false);
                    // Skips sending when a newer navigation has started or when this page is the
                    // last one reported, so repeated navigation to the same page is reported once.
                    if (expectedGeneration != navigationGeneration) return;
                    if (resolvedTo.a.equals(lastReportedNavigationKey)) return;
                    lastReportedNavigationKey = resolvedTo.a;
                    // Milliseconds since trackNavigation was called, clamped at zero.
                    int pvDuration = (int) Math.max(0,
                            System.currentTimeMillis() - navigationStartMillis);
                    // 先上报 pageview，再上报导航事件。
                    track(new AppPageViewEvent(UserManager.getUserType(),
                            resolvedTo.a,
                            resolvedTo.b,
                            previousPageKey,
                            previousPageName,
                            resolvedTo.a,
                            resolvedTo.b,
                            pvDuration,
                            PageTracker.INSTANCE.getPageName(resolvedTo.a), PageTracker.INSTANCE.getEnterTimeSeconds(resolvedTo.a), -1, -1, ""));
                    track(new NavigationEvent(resolvedTo.a, resolvedTo.b));
                }
            };
            // 双保险：调度任务 + 主线程 handler 各执行一次 runnable，由 fired 标志保证只上报一次
            java.util.concurrent.ScheduledFuture<?> future = scheduledExecutor.schedule(sendIfNotDeleted,
                    5000L,
                    java.util.concurrent.TimeUnit.MILLISECONDS);
            futureHolder[0] = future;
            // A new Handler bound to the main looper; posting works from any calling thread.
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            mainHandler.post(() -> sendIfNotDeleted.run());
        } catch (Exception ignored) {
        }
    }

    /**
     * 上报组件点击事件（page_item_click）。
     * pageKey/pageName 经 PageNameMapper 统一转换。
     */
    public void trackPageItemClick(String itemId, String itemName,
                                             String itemType, String itemValue,
                                             int actionValue, String pageKey, String pageName) {
        // The page key and name go through PageNameMapper first, so click events carry the same
        // resolved values as navigation events.
        PageNameMapper.c_2 resolved = PageNameMapper.resolvePage(pageKey, pageName);
        track(new AppPageItemClickEvent(itemId, itemName, itemType, itemValue, actionValue, resolved.a, resolved.b));
    }

    /**
     * 增强版点击埋点（支持附加字段）。
     */
    public void trackPageItemClick(String itemId, String itemName,
                                             String itemType, String itemValue,
                                             int actionValue, String pageKey, String pageName,
                                             String extraValue1, String extraValue2, String extraValue3) {
        PageNameMapper.c_2 resolved = PageNameMapper.resolvePage(pageKey, pageName);
        track(new AppPageItemClickEvent(itemId, itemName, itemType, itemValue, actionValue, resolved.a, resolved.b, extraValue1, extraValue2, extraValue3));
    }

    /**
     * 上报组件曝光事件（page_item_exposure）。
     * 当前页与参照页分别经 PageNameMapper 统一转换。
     */
    public void trackPageItemExposure(String itemId, String itemName,
                                                String itemType, String itemValue,
                                                String pageKey, String pageName,
                                                String refPageKey, String refPageName) {
        // The current and referring pages are resolved separately through PageNameMapper.
        PageNameMapper.c_2 resolved = PageNameMapper.resolvePage(pageKey, pageName);
        PageNameMapper.c_2 resolvedRef = PageNameMapper.resolvePage(refPageKey, refPageName);
        track(new AppPageItemExposureEvent(itemId, itemName, itemType, itemValue,
                resolved.a, resolved.b,
                resolvedRef.a, resolvedRef.b));
    }

    /**
     * 增强版曝光埋点（支持附加字段）。
     */
    public void trackPageItemExposure(String itemId, String itemName,
                                                String itemType, String itemValue,
                                                String pageKey, String pageName,
                                                String refPageKey, String refPageName,
                                                String extraValue1, String extraValue2, String extraValue3) {
        PageNameMapper.c_2 resolved = PageNameMapper.resolvePage(pageKey, pageName);
        PageNameMapper.c_2 resolvedRef = PageNameMapper.resolvePage(refPageKey, refPageName);
        track(new AppPageItemExposureEvent(itemId, itemName, itemType, itemValue,
                resolved.a, resolved.b,
                resolvedRef.a, resolvedRef.b,
                extraValue1, extraValue2, extraValue3));
    }

    /**
     * 设置应用版本。
     */
    public void setAppVersion(String appVersion) {
        // Refreshes debug mode from the debuggable flag when a context is present, then stores the
        // version.
        if (context != null) {
            AnalyticsUtils.setDebugMode(isDebugBuild());
        }
        AnalyticsUtils.setAppVersion(appVersion);
    }

    /**
     * 设置渠道（null 视为空串）。
     */
    public static void setChannel(String channel) {
        // A null channel is stored as "".
        AnalyticsUtils.setChannel(channel == null ? "" : channel);
    }

    public static void setLoggingEnabled(boolean enabled) {
        // SdkFlags.initialized also gates response logging in sendBatch.
        SdkFlags.initialized = enabled;
    }

    /**
     * 设置用户标识。
     */
    public static void setUid(String uid) {
        AnalyticsUtils.setUid(uid == null ? "" : uid);
    }

    /**
     * 设置用户 ID 和用户类型（合并调用）。
     */
    public static void setUserIdAndType(String uid, String userType) {
        setUid(uid);
        UserManager.updateUserType(userType);
    }

    public void updateUserType(String userType) {
        UserManager.updateUserType(userType);
    }

    public void setOnEventTrackedListener(OnEventTrackedListener listener) {
        this.trackListener = listener;
    }

    /**
     * 手动刷新配置。
     */
    public void refreshConfig(String encryptedConfig) {
        // Empty input is ignored. Only the config is re-applied (signature, domains and event
        // list) on the executor; persistence, observers and sdk_init are left alone, and nothing
        // happens once the executor is shut down.
        if (encryptedConfig == null || encryptedConfig.isEmpty()) return;
        try {
            if (!executorService.isShutdown()) {
                executorService.execute(() -> applyEncryptedConfig(encryptedConfig));
            }
        } catch (Exception e) {
            // executor 已关闭，忽略配置更新
        }
    }

    public void refreshDomainConfig(String encryptedConfig) {
        refreshConfig(encryptedConfig);
    }

    /**
     * 上报页面可见状态。
     */
    public void onFragmentVisible(Fragment fragment) {
        // The Looper check does no work; the fragment is reported the same way on any thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Thread.currentThread().getName();
        }
        FragmentTracker.reportFragmentVisible(fragment);
    }

    public void trackTabSwitch(Fragment fragment) {
        // A null fragment is ignored before anything is reported.
        if (fragment == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Thread.currentThread().getName();
        }
        FragmentTracker.reportTabSwitch(fragment);
    }

    /**
     * 立即触发一次上报。
     */
    public void flush() {
        // Starts the same asynchronous upload as a timer tick and returns at once; nothing is sent
        // without a URL, with an empty queue, or while a batch is already in flight.
        uploadBatch();
    }

    /**
     * 清理资源：结束会话 + 刷出剩余事件 + 取消上报任务 + 关闭线程池和观察者
     */
    public void dispose() {
        // initGeneration is bumped first, so a config callback still pending does nothing. Ending
        // the session tracks the summary, which is persisted synchronously, and flush then submits
        // an upload before the executors are shut down.
        try {
            initGeneration++;
            // 结束当前会话
            com.drarelia.analyticssdk.manager.SessionManager.getInstance().endCurrentSession("app_exit");
            flush();
            if (uploadTask != null) uploadTask.cancel(false);
            if (retryTask != null) retryTask.cancel(false);

            // 关闭线程池，释放线程资源
            scheduledExecutor.shutdown();
            executorService.shutdown();

            // 非主线程最多各等待 3 秒收尾；主线程直接 shutdownNow，避免阻塞 UI 线程。
            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            try {
                if (!isMainThread) {
                    if (!scheduledExecutor.awaitTermination(3L, TimeUnit.SECONDS)) {
                        scheduledExecutor.shutdownNow();
                    }
                    if (!executorService.awaitTermination(3L, TimeUnit.SECONDS)) {
                        executorService.shutdownNow();
                    }
                } else {
                    scheduledExecutor.shutdownNow();
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduledExecutor.shutdownNow();
                executorService.shutdownNow();
                // Restores the interrupt status after forcing both pools down.
                Thread.currentThread().interrupt();
            }

            // 关闭域名管理器及其独立资源（executor + 独立 OkHttpClient）
            domainManager.executor.shutdown();
            domainManager.client.dispatcher().executorService().shutdown();
            domainManager.client.connectionPool().evictAll();

            // 释放上报 client 的连接池
            client.connectionPool().evictAll();

            // 清理自动采集的 ActivityLifecycleObserver
            if (context instanceof android.app.Application && activityLifecycleObserver != null) {
                ((android.app.Application) context).unregisterActivityLifecycleCallbacks(activityLifecycleObserver);
                activityLifecycleObserver = null;
            }
            // 清理 GlobalClickTracker
            if (context instanceof android.app.Application && globalClickTracker != null) {
                ((android.app.Application) context).unregisterActivityLifecycleCallbacks(globalClickTracker);
                globalClickTracker = null;
            }
            // 清理 AppLifecycleTracker
            if (context instanceof android.app.Application && appLifecycleTracker != null) {
                ((android.app.Application) context).unregisterActivityLifecycleCallbacks(appLifecycleTracker);
                appLifecycleTracker = null;
            }
            // 关闭网络状态监听器
            networkStateMonitor.stop();
            // Resets the sensor collector singleton so that no sensors remain registered after
            // dispose.
            SensorCollector.INSTANCE.reset();

            // 清理 FragmentTracker
            if (context instanceof android.app.Application) {
                com.drarelia.analyticssdk.observer.FragmentTracker.disable(
                        (android.app.Application) context);
            }
            // Cleared last so that events tracked during dispose, such as the session summary,
            // still reach the listener.
            trackListener = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * 返回当前会话 ID，获取失败时返回空字符串
     */
    public String getSessionId() {
        // Any exception from the session manager is turned into "".
        try {
            return com.drarelia.analyticssdk.manager.SessionManager.getInstance().getSessionId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds four ordered groups (media, device ids, hardware, network) from getParams and the
     * environment fields; any exception replaces all four with their default maps.
     */
    public Map<String, Object> getAdSdkInitInfo() {
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        try {
            Map<String, Object> p = getParams();
            Map<String, Object> envFields = AnalyticsUtils.getSdkInitEnvironmentFields();

            Map<String, Object> media = new java.util.LinkedHashMap<>();
            media.put("channel", textValue(p.get("channel"), ""));
            media.put("app_version", textValue(p.get("app_version"), ""));

            Map<String, Object> deviceId = new java.util.LinkedHashMap<>();
            deviceId.put("device_id", textValue(p.get("device_id"), ""));
            deviceId.put("device_fingerprint", textValue(p.get("device_fingerprint"), ""));

            Map<String, Object> hardware = new java.util.LinkedHashMap<>();
            hardware.put("device_type", textValue(p.get("device"), ""));
            hardware.put("device_brand", textValue(p.get("device_brand"), ""));
            hardware.put("device_model", textValue(p.get("device_model"), ""));
            hardware.put("system_name", textValue(p.get("system_name"), ""));
            hardware.put("system_version", textValue(p.get("system_version"), ""));
            // dimensionValue turns missing, unparsable or non-positive values into -1.
            hardware.put("screen_width", dimensionValue(envFields.get("screen_width")));
            hardware.put("screen_height", dimensionValue(envFields.get("screen_height")));
            hardware.put("screen_dpi", dimensionValue(envFields.get("screen_dpi")));
            hardware.put("orientation", textValue(envFields.get("orientation"), ""));
            hardware.put("user_agent", textValue(p.get("user_agent"), ""));

            Map<String, Object> network = new java.util.LinkedHashMap<>();
            // Network types outside the six known values, including a missing one that becomes
            // "unknown", are reported as "unknown".
            network.put("network_type", normalizedNetwork(textValue(envFields.get("network_type"), "unknown")));
            network.put("carrier", ConfigTools.getCarrierName(context));
            network.put("language", textValue(envFields.get("language"), ""));
            network.put("timezone", textValue(envFields.get("timezone"), ""));

            result.put("media_info", media);
            result.put("device_id_info", deviceId);
            result.put("device_hardware_info", hardware);
            result.put("network_info", network);
        } catch (Exception ignored) {
            result.put("media_info", adSdkMediaDefaults());
            result.put("device_id_info", adSdkDeviceIdDefaults());
            result.put("device_hardware_info", adSdkHardwareDefaults());
            result.put("network_info", adSdkNetworkDefaults());
        }
        return result;
    }

    public static Map<String, Object> getParams() {
        return getParams(null);
    }

    /**
     * 返回公共参数；keys 非空时只返回其中存在的字段。
     */
    public static Map<String, Object> getParams(List<String> keys) {
        // The base fields come first in insertion order and the device common fields are added
        // last, so a device field with the same key overrides a base field. sdk_version is fixed
        // at "1.5.1".
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("app_id", AnalyticsUtils.getAppId());
        params.put("channel", AnalyticsUtils.getChannel());
        params.put("uid", AnalyticsUtils.getUid());
        params.put("user_type", UserManager.getUserType());
        params.put("sid", com.drarelia.analyticssdk.manager.SessionManager.getInstance().peekSessionId());
        params.put("sdk_version", "1.5.1");
        params.put("app_version", AnalyticsUtils.getAppVersion());
        params.putAll(AnalyticsUtils.getDeviceCommonFields());
        // A null or empty key list returns every field; otherwise the result follows the order of
        // the requested keys, and unknown keys are omitted.
        if (keys == null || keys.isEmpty()) return params;
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (String key : keys) {
            if (params.containsKey(key)) filtered.put(key, params.get(key));
        }
        return filtered;
    }

    public static void logoutUser() {
        com.drarelia.analyticssdk.manager.UserManager.logoutUser();
    }

    /**
     * 返回调试信息摘要 Map，用于调试面板。
     * <p>
     * 输出字段：inited、queueLength、reportUrl、debugReportEventLogPath、lastStep、lastStatus
     */
    public Map<String, String> getDebugInfo() {
        // inited is the status of the second debug step (SDK init). The URL is cut to 40
        // characters plus "...", and lastStep and lastStatus come from the final step.
        try {
            List<Map<String, String>> steps = getDebugSteps();
            Map<String, String> lastEntry = steps.isEmpty()
                    ? Collections.emptyMap()
                    : steps.get(steps.size() - 1);
            String currentUrl = reportUrl;

            Map<String, String> result = new LinkedHashMap<>();
            String initStatus = steps.size() >= 2
                    ? valueOr(steps.get(1).get("status"), "未知")
                    : "未知";
            result.put("inited", initStatus);
            result.put("queueLength", String.valueOf(eventQueue.size()));
            result.put("reportUrl", currentUrl != null && !currentUrl.isEmpty()
                    ? (currentUrl.length() > 40 ? currentUrl.substring(0, 40) + "..." : currentUrl)
                    : "未配置");
            String reportEventLogPath = getDebugReportEventLogPath();
            result.put("debugReportEventLogPath",
                    reportEventLogPath != null ? reportEventLogPath : "不可用");
            result.put("lastStep", valueOr(lastEntry.get("name"), ""));
            result.put("lastStatus", valueOr(lastEntry.get("status"), ""));
            return result;
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * 返回调试步骤列表，用于调试面板展示诊断流水。
     */
    public List<Map<String, String>> getDebugSteps() {
        // The order of these seven steps matters: getDebugInfo reads index 1 as the init status
        // and the last entry as the latest step.
        try {
            List<Map<String, String>> steps = new ArrayList<>();

            // ① 域名配置
            boolean domainsConfigured = configuredReportDomains != null && !configuredReportDomains.isEmpty();
            addDebugStep(steps, "①域名配置",
                    domainsConfigured ? "✓已配置" : "✗未配置",
                    domainsConfigured ? "由业务方传入" : "未传入 encryptedConfig");

            // ② SDK初始化
            boolean appIdSet = !AnalyticsUtils.getAppId().isEmpty();
            addDebugStep(steps, "②SDK初始化",
                    appIdSet ? "✓已初始化" : "✗未初始化",
                    appIdSet ? "appId已设置" : "-");

            // ③ 域名列表
            addDebugStep(steps, "③域名列表",
                    domainsConfigured ? "✓已配置(" + configuredReportDomains.size() + "个)" :
                            (appIdSet ? "✗未配置或测速中" : "-"),
                    domainsConfigured ? joinDomains(configuredReportDomains) : "-");

            // ④ 域名测速
            String currentUrl = reportUrl;
            addDebugStep(steps, "④域名测速",
                    currentUrl != null && !currentUrl.isEmpty() ? "✓已选" :
                            (domainsConfigured ? "✗测速失败或进行中" : "-"),
                    currentUrl != null && !currentUrl.isEmpty() ? currentUrl : "-");

            // ⑤ 上报地址
            boolean urlReady = currentUrl != null && !currentUrl.isEmpty();
            // Shows only the host and path of the URL, through reportUrlForDebug.
            addDebugStep(steps, "⑤上报地址",
                    urlReady ? "✓已就绪" : "✗未就绪",
                    urlReady ? reportUrlForDebug(currentUrl) : "-");

            // ⑥ 待上报队列
            int qLen = eventQueue.size();
            addDebugStep(steps, "⑥待上报队列",
                    qLen + "条",
                    qLen > 0 ? "有事件待上报" : "空");

            // ⑦ 最近上报
            String lastStatus = "未尝试";
            String lastDetail = "-";
            // With no attempt recorded the step stays "未尝试"; a success shows the local HH:mm:ss
            // time, and a failure shows the stored error.
            if (lastUploadTimeMs != null) {
                if (Boolean.TRUE.equals(lastUploadSucceeded)) {
                    lastStatus = "✓成功";
                    lastDetail = formatDebugTime(lastUploadTimeMs);
                } else {
                    lastStatus = "✗失败";
                    lastDetail = lastUploadError != null && !lastUploadError.isEmpty()
                            ? lastUploadError : "未知";
                }
            }
            addDebugStep(steps, "⑦最近上报", lastStatus, lastDetail);
            return steps;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public String getDebugReportEventLogPath() {
        java.io.File eventFile = debugReportEventFile;
        // Returns null while no debug event file is set, which getDebugInfo shows as "不可用".
        return eventFile != null ? eventFile.getAbsolutePath() : null;
    }

    private static Map<String, Object> adSdkMediaDefaults() {
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("channel", "");
        media.put("app_version", "");
        return media;
    }

    public void clearQueueForTest() {
        // Clears the queue, the dedup map and the acknowledged ids; the last of these is cleared
        // under cacheLock because the cache writers read it.
        eventQueue.clear();
        recentEventIds.clear();
        cacheLock.lock();
        try {
            acknowledgedCacheEventIds.clear();
        } finally {
            cacheLock.unlock();
        }
    }

    /**
     * QA 调试：模拟后台空闲 31 分钟后回到前台，触发会话总结和新会话。
     */
    public boolean debugTriggerIdleSessionSummaryForQa() {
        // 30 × 60 × 1000 + 60000 = 1860000 ms, one minute past a 30-minute idle period.
        return debugTriggerIdleSessionSummaryForQa(30L * 60L * 1000L + 60000L);
    }

    public boolean debugTriggerIdleSessionSummaryForQa(long idleMillis) {
        // Works only in a debuggable build after init and with a positive idle time. It returns
        // true when the session id changed after the simulated return to the foreground.
        if (context == null || !isDebugBuild() || idleMillis <= 0) return false;
        try {
            com.drarelia.analyticssdk.manager.SessionManager sessionManager =
                    com.drarelia.analyticssdk.manager.SessionManager.getInstance();
            String oldSessionId = sessionManager.getSessionId();
            if (!sessionManager.debugSetBackgroundElapsedForQa(idleMillis)) return false;
            sessionManager.onAppForeground();
            flush();
            String newSessionId = sessionManager.getSessionId();
            return !oldSessionId.equals(newSessionId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Debug-only helper for QA. It ends the current SDK session, emits
     * app_session_summary and starts a new session immediately, without
     * simulating background/foreground timing.
     */
    public boolean debugTriggerSessionSummaryForQa() {
        // Ends the session with reason "forced", which tracks the summary through the
        // session-ending listener, then starts a new session.
        if (context == null || !isDebugBuild()) return false;
        try {
            com.drarelia.analyticssdk.manager.SessionManager sessionManager =
                    com.drarelia.analyticssdk.manager.SessionManager.getInstance();
            sessionManager.endCurrentSession("forced");
            sessionManager.initialize();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public long getDedupTimestampForTest(String eventId) {
        Long ts = recentEventIds.get(eventId);
        // Returns -1 when the id has no dedup entry.
        return ts == null ? -1L : ts;
    }

    /**
     * 返回当前队列中的待上报事件数量。
     */
    public int queueLengthForTest() {
        return eventQueue.size();
    }

    /**
     * 返回缓存恢复标志（本次运行无缓存事件或已完成恢复时为 true）。
     */
    public boolean isCacheLoadedForTest() {
        return cacheLoaded;
    }

    public void triggerLoadCachedEventsForTest() {
        // Clears the flag before reloading so that a test can wait for it to turn true again.
        cacheLoaded = false;
        loadCachedEvents();
    }

    /**
     * 将事件列表同步写入本地缓存文件（供测试使用）。
     */
    public void persistBatchForTest(List<JSONObject> batch) {
        persistBatchSynchronously(batch);
    }

    /**
     * 将事件列表标记为"正在上报"状态（供测试使用）。
     */
    public void markInFlightForTest(List<JSONObject> batch) {
        writeInFlightEventIds(batch);
    }

    public void acknowledgeBatchForTest(List<JSONObject> batch) {
        removeEventsFromCache(batch);
    }

    public Future<?> persistNormalEventForTest(JSONObject event) {
        return saveEventToCache(event);
    }

    public void seedDedupEntryForTest(String eventId, long timestampMillis) {
        recentEventIds.put(eventId, timestampMillis);
    }

    /**
     * Replaces only the cache file; the tombstone and in-flight files keep their current values.
     */
    public void setCacheFileForTest(java.io.File file) {
        cacheFile = file;
    }

    public void setPersistenceDirectoryForTest(java.io.File directory) {
        // Uses the same file names as initPersistence and marks the cache as loaded without
        // recovering anything.
        cacheFile = new java.io.File(directory, "data_plus_events_cache.jsonl");
        tombstoneFile = new java.io.File(directory, "data_plus_events_tombstone.txt");
        inFlightFile = new java.io.File(directory, "data_plus_events_inflight.txt");
        cacheLoaded = true;
    }

    /**
     * 解密加密配置并返回结果摘要（调试工具，仅 debug 包可用）。
     *
     * @return Map = {success: boolean, preview: String|null, count: Int, error: String|null}
     */
    public Map<String, Object> validateEncryptedConfig(String encryptedConfig) {
        // Decrypts and parses the text as an array or an object; for an object, domainList, then
        // eventList, then enabled_event_types is used as the list. Success reports the first
        // element and the count; failure reports at most 60 characters of the decrypted text and
        // omits count.
        Map<String, Object> result = new LinkedHashMap<>();
        // In a non-debuggable build it returns at once with success false and does not decrypt.
        if (!isDebugBuild()) {
            result.put("success", false);
            result.put("preview", null);
            result.put("error", "release 包不可用");
            return result;
        }
        String decrypted = null;
        try {
            decrypted = ConfigTools.decryptConfig(CONFIG_DECRYPTION_KEY, encryptedConfig);
        } catch (Exception ignored) {
        }
        try {
            if (decrypted == null) {
                throw new IllegalArgumentException("解密结果为空");
            }
            Object parsed = decrypted.trim().startsWith("[") ? new JSONArray(decrypted) : new JSONObject(decrypted);
            JSONArray list = null;
            if (parsed instanceof JSONArray) {
                list = (JSONArray) parsed;
            } else {
                JSONObject root = (JSONObject) parsed;
                if (root.opt("domainList") instanceof JSONArray) {
                    list = root.optJSONArray("domainList");
                } else if (root.opt("eventList") instanceof JSONArray) {
                    list = root.optJSONArray("eventList");
                } else if (root.opt("enabled_event_types") instanceof JSONArray) {
                    list = root.optJSONArray("enabled_event_types");
                }
            }
            if (list != null && list.length() > 0) {
                result.put("success", true);
                result.put("preview", String.valueOf(list.get(0)));
                result.put("count", list.length());
                result.put("error", null);
            } else {
                result.put("success", false);
                result.put("preview", preview(decrypted));
                result.put("error", parsed instanceof JSONArray
                        ? "解密成功但列表为空（0 个元素），请检查配置"
                        : "解密成功但格式无法识别（0 个元素），请检查 JSON 格式");
            }
        } catch (Exception e) {
            result.put("success", false);
            result.put("preview", null);
            result.put("error", "解密失败: " + e);
        }
        return result;
    }

    /**
     * Keeps at most the first 60 characters.
     */
    private static String preview(String value) {
        return value.length() > 60 ? value.substring(0, 60) : value;
    }

    public static Map<String, String> getDeviceCommonFields() {
        return AnalyticsUtils.getDeviceCommonFields();
    }

    /**
     * 上报会话总结事件，同一会话只上报一次。
     */
    private void trackSessionSummary(String endReason) {
        // Reports at most one summary per session id by comparing with lastSessionSummarySid. The
        // end time depends on the reason, and the snapshot is tracked as an event that
        // enqueueAndNotify persists synchronously.
        try {
            String sid = com.drarelia.analyticssdk.manager.SessionManager.getInstance().getSessionId();
            if (sid.equals(lastSessionSummarySid)) {
                return;
            }
            lastSessionSummarySid = sid;
            long resolvedEndTime = com.drarelia.analyticssdk.manager.SessionManager.getInstance()
                    .getSessionEndTimeForReason(endReason);
            SessionStats.SessionSnapshot summary = SessionStats.INSTANCE.getSnapshot(resolvedEndTime);
            track(new com.drarelia.analyticssdk.entity.AppSessionSummaryEvent(summary, endReason));
        } catch (Exception ignored) {
        }
    }

    private static void addDebugStep(List<Map<String, String>> steps, String name, String status, String detail) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("status", status);
        entry.put("detail", detail);
        steps.add(entry);
    }

    /**
     * Keeps the host and path and drops the scheme, port and query; a URL that does not parse is
     * shown as "已配置".
     */
    private static String reportUrlForDebug(String url) {
        try {
            URL parsed = new URL(url);
            return parsed.getHost() + (parsed.getPath() == null ? "" : parsed.getPath());
        } catch (Exception e) {
            return "已配置";
        }
    }

    /**
     * Formats in the device's default time zone; Locale.ROOT only fixes the digits and symbols.
     */
    private static String formatDebugTime(long millis) {
        return new java.text.SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new java.util.Date(millis));
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Joins the domains with commas and no spaces, in list order.
     */
    private static String joinDomains(List<String> domains) {
        StringBuilder joined = new StringBuilder();
        for (String domain : domains) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(domain);
        }
        return joined.toString();
    }

    private static Map<String, Object> adSdkNetworkDefaults() {
        Map<String, Object> network = new LinkedHashMap<>();
        network.put("network_type", "unknown");
        network.put("carrier", "");
        network.put("language", "");
        network.put("timezone", "");
        return network;
    }

    private static Map<String, Object> adSdkHardwareDefaults() {
        // 空值统一为 "" 或 -1，不返回 null：
        //   - screen_width/height/dpi: -1
        //   - orientation: ""
        //   - user_agent: ""
        Map<String, Object> hardware = new LinkedHashMap<>();
        hardware.put("device_type", "");
        hardware.put("device_brand", "");
        hardware.put("device_model", "");
        hardware.put("system_name", "");
        hardware.put("system_version", "");
        hardware.put("screen_width", -1);
        hardware.put("screen_height", -1);
        hardware.put("screen_dpi", -1);
        hardware.put("orientation", "");
        hardware.put("user_agent", "");
        return hardware;
    }

    private static Map<String, Object> adSdkDeviceIdDefaults() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("device_id", "");
        defaults.put("device_fingerprint", "");
        return defaults;
    }

    /**
     * Accepts Numbers or numeric text; zero, negative, null and unparsable values all become -1.
     */
    private static int dimensionValue(Object value) {
        int result = -1;
        try {
            int parsed = value instanceof Number
                    ? ((Number) value).intValue()
                    : Integer.parseInt(String.valueOf(value).trim());
            if (parsed > 0) {
                result = parsed;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Passes through only the six listed network types; everything else becomes "unknown".
     */
    private static String normalizedNetwork(String text) {
        return "wifi".equals(text) || "ethernet".equals(text) || "cellular_2g".equals(text)
                || "cellular_3g".equals(text) || "cellular_4g".equals(text) || "cellular_5g".equals(text)
                ? text : "unknown";
    }

    /**
     * Null or blank values, after trimming, become the fallback; other values are returned trimmed
     * as text.
     */
    private static String textValue(Object value, String fallback) {
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? fallback : text;
    }
}
