package app.engagement

import app.analytics.AnalyticsSink
import com.drarelia.analyticssdk.entity.BaseEvent

/**
 * 播放器事件转交 AnalyticsSink
 */
internal object EventSender {
    /**
     * Hands the event to [AnalyticsSink]; linkId goes no further.
     */
    fun send(event: BaseEvent, @Suppress("UNUSED_PARAMETER") linkId: String) {
        AnalyticsSink.INSTANCE.track(event)
    }
}
