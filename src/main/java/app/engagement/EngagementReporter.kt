/*
 * Queues playback "complete" and cover-click events for the signed-in user, persists them, and
 * posts them one at a time to the movie/engagement endpoint. enqueue adds an event to a cached
 * list stored in SharedPreferences, then asks scheduleFlush to run flushQueue right away.
 * flushQueue prunes expired entries, sends each due event for the current user, and passes the
 * outcome to applyResult, which removes the event or pushes back its nextAttemptAt. A plain
 * monitor guards the cached queue and timer fields, while a coroutine Mutex keeps flush loops from
 * overlapping across the suspending network call.
 */
package app.engagement

import android.content.Context
import android.os.SystemClock
import androidx.core.content.edit
import app.network.ApiClient
import app.network.exception.ApiException
import app.network.exception.ConnectionException
import app.network.exception.NetworkException
import app.network.exception.ServerException
import com.jbzd.media.movecartoons.MyApp
import com.jbzd.media.movecartoons.bean.response.VideoItemBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import support.library.SupportLibraryInstance
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * 影片互动事件上报（complete / cover_click 等）。
 *
 *  - 入队前只做同步校验：无用户时直接丢弃，不落盘。
 *  - 队列先持久化到 SharedPreferences；网络由 [scheduleFlush] 单次定时器驱动，
 *    失败按指数退避重试，过期或重试超限的条目丢弃。
 */
object EngagementReporter {

    /** complete 事件的本地状态：事件离开队列（送达、被拒或丢弃）后记为 [DONE]。*/
    enum class EventStatus { PENDING, DONE }

    /**
     * SupervisorJob keeps one failed enqueue or flush coroutine from cancelling the scope, so
     * later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * mutex is held across sendEvent's suspension, so only one flush loop sends at a time; lock is
     * never held across suspension and guards cachedQueue, nextFlushAt and the cover-click fields.
     */
    private val mutex = Mutex()
    private val lock = Any()

    /**
     * 已结束的 complete 事件，按 session_id 记录，仅驻留内存、进程重启清空。
     */
    private val doneEvents = ConcurrentHashMap<String, EventStatus>()

    /** 持久化队列中的一条待发事件。*/
    class QueuedEvent(
        val event: String,       // 如 complete / cover_click
        val movieId: String,
        /** complete 事件作 session_id 上报，其余事件作 event_id 上报。*/
        val id: String,
        val positionMs: Long,
        val durationMs: Long,
        val userId: String,
        val createdAt: Long,
        var attempts: Int,
        var nextAttemptAt: Long
    ) {
        fun describe(): String = if (event == "complete")
            "$event movie_id=$movieId session_id=$id position_ms=$positionMs duration_ms=$durationMs"
        else
            "$event movie_id=$movieId event_id=$id"

        /** 服务端按 event 分 session_id / event_id 字段，构造请求 map。*/
        fun toParams(): HashMap<String, Any?> = HashMap<String, Any?>().apply {
            // userId is not sent; the queue keeps it only so flushQueue can pick events belonging
            // to whoever is signed in.
            put("movie_id", movieId)
            put("event", event)
            // complete 事件额外带播放位置与总时长
            if (event == "complete") {
                put("session_id", id)
                put("position_ms", positionMs)
                put("duration_ms", durationMs)
            } else {
                put("event_id", id)
            }
        }

        companion object {
            /**
             * optLong and optInt give 0 for absent keys, so an entry without next_attempt_at is
             * due at once and one without created_at is pruned on the next round.
             */
            fun fromJson(json: JSONObject): QueuedEvent? {
                val ev = json.optString("event")
                val mid = json.optString("movie_id")
                val sid = json.optString("id")
                val uid = json.optString("user_id")
                // 必填字段缺失则返回 null，加载方丢弃该条。
                if (ev.isEmpty() || mid.isEmpty() || sid.isEmpty() || uid.isEmpty()) return null
                return QueuedEvent(
                    event = ev,
                    movieId = mid,
                    id = sid,
                    positionMs = json.optLong("position_ms"),
                    durationMs = json.optLong("duration_ms"),
                    userId = uid,
                    createdAt = json.optLong("created_at"),
                    attempts = json.optInt("attempts"),
                    nextAttemptAt = json.optLong("next_attempt_at")
                )
            }
        }
    }

    /** 上报发送的粗粒度结果，供 applyResult 分发。*/
    enum class SubmitResult {
        COUNTED,         // counted / duplicate：均算送达，移除
        DISABLED,        // reason=disabled：移除不重试
        BELOW_THRESHOLD, // reason=below_threshold：移除不重试
        REJECTED,        // 其他 reason 或业务码 4002 / 2001：明确拒绝，移除
        RETRY,           // 瞬时错误 / 服务端异常，按退避重试
        OFFLINE          // 网络失败，固定间隔后再试
    }

    /** 当前登录用户 id；未登录或为空白时返回 null，事件不入队。*/
    private fun currentUserId(): String? =
        MyApp.getToken()?.user_id?.takeIf { it.isNotBlank() }

    /**
     * 过期策略（基于入队时间 [QueuedEvent.createdAt]）：
     * 入队超过 [MAX_AGE_MS] 的条目丢弃，其中 complete 事件记为 DONE。
     */
    private fun pruneStale(now: Long) {
        // Callers hold lock; loadQueue returns the shared cached list, so removeAll edits it in
        // place before saveQueue persists it. Example: an event created at 0 is dropped once now
        // passes 259,200,000.
        val queue = loadQueue()
        val removed = queue.filter {
            now - it.createdAt > MAX_AGE_MS
        }
        if (removed.isEmpty()) return
        queue.removeAll(removed)
        removed.forEach { markCompleted(it) }
        saveQueue(queue)
    }

    /**
     * 入队一条事件；无登录用户时返回 false 且不入队。
     */
    fun enqueue(event: String, movieId: String, id: String, positionMs: Long, durationMs: Long): Boolean {
        // true only means accepted: the write to the queue happens later on the IO scope.
        val uid = currentUserId() ?: return false
        val ev = QueuedEvent(event, movieId, id, positionMs, durationMs, uid, System.currentTimeMillis(), 0, 0)
        // 入队投到后台：loadQueue 首次会同步读 SharedPreferences；
        // 写队列后立即触发一次发送。
        scope.launch {
            synchronized(lock) {
                val queue = loadQueue()
                queue.add(ev)
                // The 201st entry pushes out index 0, the oldest, whatever its user or event type.
                while (queue.size > MAX_PENDING) queue.removeAt(0)
                saveQueue(queue)
            }
            // delayMs 0 gives the earliest possible fireAt, so a flush launches unless one is
            // already due at that same instant or earlier.
            scheduleFlush(delayMs = 0L)
        }
        return true
    }

    /**
     * 按发送结果改写队列 + 状态表。
     * [SubmitResult.COUNTED] / [SubmitResult.REJECTED] / [SubmitResult.DISABLED]
     * 以及 [SubmitResult.RETRY] 重试超限时移除并经 [markCompleted] 记录；
     * [SubmitResult.BELOW_THRESHOLD] 移除并清除该 id 的状态；
     * 其余情况推迟 nextAttemptAt。
     */
    private fun applyResult(event: QueuedEvent, result: SubmitResult) {
        // Wall-clock time, matching createdAt and nextAttemptAt, which flushQueue compares against
        // System.currentTimeMillis.
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val queue = loadQueue()
            when (result) {
                SubmitResult.COUNTED, SubmitResult.REJECTED, SubmitResult.DISABLED -> {
                    // QueuedEvent is not a data class, so remove matches by reference; this works
                    // because event is the instance flushQueue took from the cached list.
                    queue.remove(event)
                    markCompleted(event)
                }
                SubmitResult.RETRY -> {
                    // attempts is changed on the cached instance itself, and saveQueue below
                    // persists it.
                    event.attempts++
                    if (event.attempts >= MAX_ATTEMPTS) {
                        // 重试超限：队列移除 + 标记 DONE
                        queue.remove(event)
                        markCompleted(event)
                    } else {
                        // 指数退避：5s 起，最长 5 分钟
                        val shift = (event.attempts - 1).coerceIn(0, 10)
                        // Trace: attempts 1 to 5 give waits of 5s, 10s, 20s, 40s and 80s; the
                        // sixth RETRY reaches MAX_ATTEMPTS and the event is removed. The shift
                        // clamp keeps shl from overflowing.
                        event.nextAttemptAt = now + minOf((RETRY_BASE_MS shl shift), RETRY_MAX_MS)
                    }
                }
                // attempts is untouched, so an offline event is retried every 30s until pruneStale
                // drops it after 72h.
                SubmitResult.OFFLINE -> {
                    // 无网不计入 attempts
                    event.nextAttemptAt = now + OFFLINE_BACKOFF_MS
                }
                SubmitResult.BELOW_THRESHOLD -> {
                    queue.remove(event)
                    doneEvents.remove(event.id)
                }
            }
            saveQueue(queue)
        }
    }

    private fun markCompleted(event: QueuedEvent) {
        // 仅 complete 事件记录 DONE。
        when (event.event) {
            "complete" -> doneEvents[event.id] = EventStatus.DONE
        }
    }

    /**
     * 解析 /movie/engagement 响应：
     * counted / duplicate → COUNTED；
     * 否则 reason=disabled → DISABLED，reason=below_threshold → BELOW_THRESHOLD，
     * 其他 → REJECTED；非法 JSON → RETRY。
     */
    private fun parseResult(body: String?): SubmitResult = try {
        // A null body becomes "", which JSONObject rejects, so the result is RETRY.
        val json = JSONObject(body.orEmpty())
        when {
            // counted and duplicate are checked first, so a body with counted true and any reason
            // is still COUNTED.
            json.optBoolean("counted") || json.optBoolean("duplicate") -> SubmitResult.COUNTED
            json.optString("reason") == "disabled" -> SubmitResult.DISABLED
            json.optString("reason") == "below_threshold" -> SubmitResult.BELOW_THRESHOLD
            else -> SubmitResult.REJECTED
        }
    } catch (e: Exception) {
        SubmitResult.RETRY
    }

    /** 队列上限，超出时丢弃最早的条目。*/
    private const val MAX_PENDING = 200

    /** 单条事件重投轮次上限（含首发），到顶丢弃 */
    private const val MAX_ATTEMPTS = 6
    /** 网络失败后的重试间隔 */
    private const val OFFLINE_BACKOFF_MS = 30_000L
    private const val RETRY_BASE_MS = 5_000L
    private const val RETRY_MAX_MS = 5 * 60_000L
    /** 下一轮发送的最长等待时间 */
    private const val FALLBACK_POLL_MS = 5 * 60_000L
    /**
     * 过期窗口 72h，按 [QueuedEvent.createdAt] 入队时间判定，由 [pruneStale] 清理。
     */
    private const val MAX_AGE_MS = 72L * 60 * 60 * 1000

    /**
     * 当前已调度的轮询触发时刻（SystemClock elapsedRealtime 毫秒）。
     * 只保留最早的一次：更晚或相同的 scheduleFlush 不改值，更早的覆盖。
     * 仅在 [lock] 内访问；无调度时为 Long.MAX_VALUE。
     */
    private var nextFlushAt = Long.MAX_VALUE

    /** 队列内存副本：首次 [loadQueue] 时从 SharedPreferences 读出，
     *  之后的读写都在此副本上进行，每次变更由 [saveQueue] 落盘。 */
    private var cachedQueue: MutableList<QueuedEvent>? = null

    /** 在 delayMs 后触发一次 [flushQueue]；已有更早或同一时刻的调度时跳过。 */
    private fun scheduleFlush(delayMs: Long) {
        // Timers use elapsedRealtime; flushQueue turns wall-clock nextAttemptAt into a relative
        // delay before calling here, so the two clocks are never compared directly.
        val fireAt = SystemClock.elapsedRealtime() + delayMs
        synchronized(lock) {
            // Example: with a flush set for 30000, a request at 40000 is skipped, but one at 1000
            // replaces it and launches a second coroutine.
            if (nextFlushAt <= fireAt) return
            nextFlushAt = fireAt
        }
        scope.launch {
            if (delayMs > 0) delay(delayMs)
            synchronized(lock) {
                // 仍为本轮触发点才重置，防稍后的 schedule 被覆盖
                if (nextFlushAt == fireAt) nextFlushAt = Long.MAX_VALUE
            }
            flushQueue()
        }
    }

    /**
     * 发送一条事件，返回发送结果码。
     */
    private suspend fun sendEvent(event: QueuedEvent): SubmitResult {
        val body = try {
            ApiClient.post("movie/engagement", event.toParams())
        } catch (e: CancellationException) {
            // 协程被取消，不是上报失败
            throw e
        } catch (e: NetworkException) {
            return SubmitResult.OFFLINE
        } catch (e: ConnectionException) {
            return SubmitResult.OFFLINE
        } catch (e: ServerException) {
            return SubmitResult.RETRY
        } catch (e: ApiException) {
            return when (e.code) {
                // Codes 4002 and 2001 are treated as final rejection; any other ApiException code
                // is retried with backoff.
                4002,
                2001 -> SubmitResult.REJECTED
                else -> SubmitResult.RETRY
            }
        } catch (e: Exception) {
            return SubmitResult.RETRY
        }
        return parseResult(body)
    }

    /**
     * 轮询入口：持 [mutex] 串行发送。每轮先 [pruneStale]，再取当前用户一条
     * 到期事件 → [sendEvent] → [applyResult]，直到没有到期事件；
     * 最后按最早的 nextAttemptAt 调度下一轮（最多等 [FALLBACK_POLL_MS]）。
     */
    private suspend fun flushQueue() {
        mutex.lock()
        try {
            while (true) {
                // The user is re-read on every pass, so signing out mid-loop stops sending. Other
                // users' events stay queued until that user is signed in again or the 72h prune
                // removes them.
                val userId = currentUserId() ?: break
                val now = System.currentTimeMillis()
                val pending: QueuedEvent = synchronized(lock) {
                    pruneStale(now)
                    // firstOrNull follows queue order, so the oldest due event goes first; new
                    // events have nextAttemptAt 0 and are due at once.
                    loadQueue().firstOrNull { it.userId == userId && it.nextAttemptAt <= now }
                } ?: break
                // Sent outside lock, so enqueue and cover clicks are not blocked during the
                // request; applyResult takes lock again to record the outcome.
                val result = sendEvent(pending)
                applyResult(pending, result)
            }
        } finally {
            mutex.unlock()
        }
        // Scheduling happens after the mutex is released, so the next flushQueue is not held up by
        // this one.
        val userId = currentUserId()
        if (userId != null) {
            val nextAt = synchronized(lock) {
                loadQueue()
                    .filter { it.userId == userId }
                    .minOfOrNull { it.nextAttemptAt }
            }
            if (nextAt != null) {
                // Example: nextAt 12s ahead gives 12000; a past nextAt gives 0 and an immediate
                // flush; 10 minutes ahead is capped at 300000.
                val wait = (nextAt - System.currentTimeMillis()).coerceIn(0L, FALLBACK_POLL_MS)
                scheduleFlush(wait)
            }
        }
    }

    /**
     * Null, blank and ids over 128 characters become null and are not reported.
     */
    private fun validateId(id: String?): String? = id?.takeIf { it.isNotBlank() && it.length <= 128 }

    /**
     * Both fields are read and written only under lock, so a click check and its update happen
     * together.
     */
    private var lastCoverId: String? = null
    private var lastCoverClickTime = 0L

    /**
     * 上报封面点击。500ms 内同一影片的重复点击只上报一次。
     */
    fun trackCoverClick(movieId: String?) {
        val mid = validateId(movieId) ?: return
        val nowMs = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // 双击防重
            if (mid == lastCoverId && nowMs - lastCoverClickTime < 500) return
            lastCoverId = mid
            lastCoverClickTime = nowMs
        }
        // cover_click 无播放位置，每次点击生成新的 event_id
        val eventId = UUID.randomUUID().toString()
        enqueue("cover_click", mid, eventId, 0, 0)
    }

    /** 视频条目被点击时上报封面点击；广告与图片条目不上报。*/
    fun onVideoClicked(bean: VideoItemBean?) {
        // Null beans, ads and image items are skipped before the id is validated.
        if (bean == null || bean.isAd || bean.isImage()) return
        trackCoverClick(bean.id)
    }

    // -------------------------------------------------------------
    // 持久化：SharedPreferences 存序列化 queue。
    // -------------------------------------------------------------

    /**
     * 读取队列。内存副本非 null 即直返；否则从 SharedPreferences 读取，
     * 无法解析的条目丢弃。
     */
    private fun loadQueue(): MutableList<QueuedEvent> {
        // All callers hold lock and receive this same live list, so their edits are visible to
        // later readers.
        cachedQueue?.let { return it }
        val list = mutableListOf<QueuedEvent>()
        try {
            val sp = SupportLibraryInstance.context.getSharedPreferences("default_storage", Context.MODE_PRIVATE)
            // The "" default means a missing key reads as an empty queue.
            sp.getString(PREF_KEY, "")?.let { raw ->
                val arr = JSONArray(raw.ifEmpty { "[]" })
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let {
                        // Entries rejected by fromJson are skipped, and the next saveQueue
                        // overwrites the stored array without them.
                        val ev = QueuedEvent.fromJson(it)
                        if (ev != null) list.add(ev)
                    }
                }
            }
        } catch (e: Exception) {
            // 解析失败时保留已读出的条目
        }
        // The list is cached even after a parse error, so the store is read only once per process.
        return list.also { cachedQueue = it }
    }

    /** SharedPreferences 中存放队列的 key。 */
    private const val PREF_KEY = "video_engagement_queue"

    /**
     * 把队列序列化后写入 SharedPreferences。
     */
    private fun saveQueue(list: List<QueuedEvent>) {
        val arr = JSONArray()
        for (ev in list) {
            arr.put(
                JSONObject()
                    .put("event", ev.event)
                    .put("movie_id", ev.movieId)
                    .put("id", ev.id)
                    .put("position_ms", ev.positionMs)
                    .put("duration_ms", ev.durationMs)
                    .put("user_id", ev.userId)
                    .put("created_at", ev.createdAt)
                    .put("attempts", ev.attempts)
                    .put("next_attempt_at", ev.nextAttemptAt)
            )
        }
        // The whole queue is rewritten on each save; edit from core-ktx applies by default, so the
        // disk write is asynchronous.
        val s = arr.toString()
        val sp = SupportLibraryInstance.context.getSharedPreferences("default_storage", Context.MODE_PRIVATE)
        sp.edit { putString(PREF_KEY, s) }
    }
}
