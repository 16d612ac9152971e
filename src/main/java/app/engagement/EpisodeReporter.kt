/*
 * Builds short-drama playback analytics events from a VideoDetailBean and passes them to
 * EventSender. resolveEpisodeId and getEpisodeNumber find the current episode in the bean's links.
 * A caller-given id wins, then the link whose is_select is "y". trackPlay and trackStatusChange
 * put the results into DramaEvent and DramaStatusChangeEvent, trimming text and filling blank
 * category and tag fields with defaults. trackEpisodeSwitch checks its input first, then hands off
 * to trackStatusChange.
 */
package app.engagement

import com.drarelia.analyticssdk.entity.DramaEvent
import com.drarelia.analyticssdk.entity.DramaStatusChangeEvent
import com.drarelia.analyticssdk.enums.DramaBehaviorEnum
import com.drarelia.analyticssdk.enums.DramaContentTypeEnum
import com.drarelia.analyticssdk.enums.DramaPlayBehaviorEnum
import com.jbzd.media.movecartoons.bean.response.VideoDetailBean

internal object EpisodeReporter {
    /**
     * Returns the first non-empty trimmed id from, in order: the given episodeId, the selected
     * link, the link whose id equals the bean id, and the first link. With no links it returns an
     * empty string. Example: a blank episodeId with links [a (is_select "N"), b (is_select "Y")]
     * gives "b".
     */
    fun resolveEpisodeId(bean: VideoDetailBean, episodeId: String?): String {
        val provided = episodeId?.trim().orEmpty()
        if (provided.isNotEmpty()) return provided
        bean.links?.firstOrNull { "y".equals(it.is_select, ignoreCase = true) }
            ?.id
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        return bean.links
            ?.firstOrNull { it.id == bean.id }
            ?.id
            ?.trim()
            ?.ifEmpty { null }
            ?: bean.links?.firstOrNull()?.id?.trim().orEmpty()
    }

    /**
     * Returns the 1-based position of the target link, or 1 when there are no links or none
     * matches. The id is not trimmed here. Example: links [a, b, c] with episodeId "c" give 3.
     */
    fun getEpisodeNumber(video: VideoDetailBean, episodeId: String?): Int {
        val links = video.links.orEmpty()
        if (links.isEmpty()) return 1
        val targetId = episodeId?.takeIf { it.isNotBlank() }
            ?: links.firstOrNull { "y".equals(it.is_select, ignoreCase = true) }?.id
        val index = links.indexOfFirst { it.id == targetId }
        return if (index >= 0) index + 1 else 1
    }

    /**
     * Only lowercase "y" counts here, unlike the case-insensitive is_select checks; a null video
     * gives false.
     */
    fun hasMultipleEpisodes(video: VideoDetailBean?): Boolean =
        video?.is_more_link == "y" && !video.links.isNullOrEmpty()

    fun trackPlay(
        video: VideoDetailBean,
        behavior: DramaPlayBehaviorEnum,
        currentPosition: Int,
        duration: Int,
        completionRate: Int,
    ) {
        val movieId = video.id?.trim().orEmpty()
        // 事件里回退到影片 id，发送时仍传原始解析结果
        val linkId = resolveEpisodeId(video, null)
        val episodeId = linkId.ifEmpty { movieId }
        // episodeId falls back to movieId, so only a blank movie id stops the send.
        if (movieId.isEmpty() || episodeId.isEmpty()) return
        val tags = video.tags.orEmpty()
        // Example: 130 becomes 100, and -5 becomes 0.
        val finalCompletionRate = when (behavior) {
            DramaPlayBehaviorEnum.EP_COMPLETE -> 100
            else -> completionRate.coerceIn(0, 100)
        }
        // The episode number and count are floored at 1, so a video with no links reports episode
        // 1 of 1. Null tag ids and names are dropped before joining.
        EventSender.send(
            DramaEvent(
                movieId,
                video.name?.trim().orEmpty(),
                getEpisodeNumber(video, null).coerceAtLeast(1),
                video.links.orEmpty().size.coerceAtLeast(1),
                video.source_id?.trim().orEmpty(),
                episodeId,
                currentPosition.coerceAtLeast(0),
                duration.coerceAtLeast(0),
                finalCompletionRate,
                behavior,
                video.cat_id?.trim().orEmpty().ifEmpty { "default" },
                video.cat_name?.trim().orEmpty().ifEmpty { "默认分类" },
                tags.mapNotNull { it.id }.joinToString(",").ifEmpty { "default" },
                tags.mapNotNull { it.name }.joinToString(",").ifEmpty { "默认标签" },
                DramaContentTypeEnum.SHORT_DRAMA,
                video.recommend_trace_id?.trim().orEmpty(),
                100,
            ),
            linkId,
        )
        // A completion also sends an EP_PLAY event at rate 100 with otherwise identical values.
        if (behavior == DramaPlayBehaviorEnum.EP_COMPLETE) {
            EventSender.send(
                DramaEvent(
                    movieId,
                    video.name?.trim().orEmpty(),
                    getEpisodeNumber(video, null).coerceAtLeast(1),
                    video.links.orEmpty().size.coerceAtLeast(1),
                    video.source_id?.trim().orEmpty(),
                    episodeId,
                    currentPosition.coerceAtLeast(0),
                    duration.coerceAtLeast(0),
                    100,
                    DramaPlayBehaviorEnum.EP_PLAY,
                    video.cat_id?.trim().orEmpty().ifEmpty { "default" },
                    video.cat_name?.trim().orEmpty().ifEmpty { "默认分类" },
                    tags.mapNotNull { it.id }.joinToString(",").ifEmpty { "default" },
                    tags.mapNotNull { it.name }.joinToString(",").ifEmpty { "默认标签" },
                    DramaContentTypeEnum.SHORT_DRAMA,
                    video.recommend_trace_id?.trim().orEmpty(),
                    100,
                ),
                linkId,
            )
        }
    }

    fun trackStatusChange(
        video: VideoDetailBean,
        behavior: DramaBehaviorEnum,
        currentEpisodeNumber: Int,
        targetEpisodeNumber: Int,
        targetEpisodeId: String?,
    ) {
        val movieId = video.id?.trim().orEmpty()
        val linkId = resolveEpisodeId(video, targetEpisodeId)
        val resolvedEpisodeId =
            linkId.ifEmpty { movieId }
        // As in trackPlay, only a blank movie id stops this. The episode numbers are floored at 1
        // and 0 when sent.
        if (movieId.isEmpty() || resolvedEpisodeId.isEmpty()) return
        EventSender.send(
            DramaStatusChangeEvent(
                movieId,
                video.name?.trim().orEmpty(),
                currentEpisodeNumber.coerceAtLeast(1),
                video.source_id?.trim().orEmpty(),
                resolvedEpisodeId,
                targetEpisodeNumber.coerceAtLeast(0),
                behavior,
            ),
            linkId,
        )
    }

    fun trackEpisodeSwitch(video: VideoDetailBean, targetEpisodeId: String?) {
        if (!hasMultipleEpisodes(video) || targetEpisodeId.isNullOrBlank()) return
        val currentEpisodeNumber = getEpisodeNumber(video, null)
        val targetEpisodeNumber = getEpisodeNumber(video, targetEpisodeId)
        // A target id missing from links maps to 1, so nothing is sent while the first episode is
        // current.
        if (currentEpisodeNumber == targetEpisodeNumber) return
        trackStatusChange(
            video = video,
            behavior = DramaBehaviorEnum.EP_SWITCH,
            currentEpisodeNumber = targetEpisodeNumber,
            targetEpisodeNumber = currentEpisodeNumber,
            targetEpisodeId = targetEpisodeId,
        )
    }
}
