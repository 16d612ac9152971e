/*
 * Forwards each event a PlayerTracker hands over to the shared AnalyticsSdk instance, through one
 * stateless singleton sink.
 */
package app.analytics;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.BaseEvent;
import com.drarelia.analyticssdk.player.PlayerTracker;

public final class AnalyticsSink implements PlayerTracker.EventSink {

    public static final AnalyticsSink INSTANCE = new AnalyticsSink();

    @Override
    public final void track(BaseEvent e) {
        AnalyticsSdk.getInstance().track(e);
    }
}
