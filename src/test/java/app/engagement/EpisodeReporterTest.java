/*
 * Checks how EpisodeReporter turns a VideoDetailBean and its episode links into drama_event and
 * drama_status_change events, read back through a Capture on the started SDK. It also checks the
 * two helpers that pick the episode id and its 1-based number. Tracking calls are followed by
 * immediate reads of the capture, so these events are expected to be recorded by the time each
 * call returns. The last test sends UserRegisterEvent through the SDK itself and waits for it.
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarelia.analyticssdk.TestSupport;
import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.enums.DramaBehaviorEnum;
import com.drarelia.analyticssdk.enums.DramaPlayBehaviorEnum;
import com.jbzd.media.movecartoons.bean.response.VideoDetailBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 22 and 23: drama and register events through the SDK that MyApp started. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeReporterTest {
    /**
     * The shared singleton; none of these tests depend on state left by another.
     */
    private static final EpisodeReporter R = EpisodeReporter.INSTANCE;

    /** Video "v1" with links of the given ids, the one equal to selected marked "y". */
    private static VideoDetailBean video(String moreLink, String selected, String... ids) {
        // Link order sets the episode numbers, so with ids "a", "b", "c" and "b" selected, the
        // current episode is 2 of 3.
        VideoDetailBean video = new VideoDetailBean();
        video.id = "v1";
        video.name = "Drama";
        video.is_more_link = moreLink;
        video.links = new ArrayList<>();
        for (String id : ids) {
            VideoDetailBean.LinkBean link = new VideoDetailBean.LinkBean();
            link.id = id;
            link.is_select = id.equals(selected) ? "y" : "n";
            video.links.add(link);
        }
        return video;
    }

    /**
     * Keeps only the payload object of each captured event with that name, in capture order.
     */
    private static List<JSONObject> payloads(TestSupport.Capture capture, String event) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : capture.named(event)) out.add(e.getJSONObject("payload"));
        return out;
    }

    @Test
    public void completedPlaySendsCompleteThenPlayAt100() throws Exception {
        TestSupport.Capture capture = TestSupport.Capture.on(TestSupport.startedSdk());
        VideoDetailBean video = video("y", "b", "a", "b", "c");
        // EP_COMPLETE yields two events, ep_complete and then ep_play, and both report
        // play_progress 100 whatever positions are passed.
        R.trackPlay(video, DramaPlayBehaviorEnum.EP_COMPLETE, 5000, 6000, 37);
        List<JSONObject> sent = payloads(capture, "drama_event");
        assertEquals(2, sent.size());
        assertEquals("ep_complete", sent.get(0).getString("play_behavior_name"));
        assertEquals("ep_play", sent.get(1).getString("play_behavior_name"));
        for (JSONObject p : sent) {
            assertEquals(100, p.getInt("play_progress"));
            assertEquals("v1", p.getString("drama_id"));
            assertEquals("b", p.getString("video_id"));
            // The episode is b's 1-based place among the links (2), and total_episode is the
            // number of links (3).
            assertEquals(2, p.getInt("episode"));
            assertEquals(3, p.getInt("total_episode"));
        }

        // A single EP_PLAY whose last argument is 130 is reported with play_progress 100.
        R.trackPlay(video, DramaPlayBehaviorEnum.EP_PLAY, 10, 6000, 130);
        sent = payloads(capture, "drama_event");
        assertEquals(3, sent.size());
        assertEquals(100, sent.get(2).getInt("play_progress"));
    }

    @Test
    public void episodeSwitchOnlyForMultiEpisodeVideosAndStatusChangeResolvesTheEpisode() throws Exception {
        TestSupport.Capture capture = TestSupport.Capture.on(TestSupport.startedSdk());
        VideoDetailBean multi = video("y", "b", "a", "b", "c");
        // None of these four calls may send anything: "n" and uppercase "Y" in is_more_link are
        // not multi-episode, "b" is already selected, and a blank target resolves to the selected
        // "b".
        R.trackEpisodeSwitch(video("n", "b", "a", "b", "c"), "c");
        R.trackEpisodeSwitch(video("Y", "b", "a", "b", "c"), "c");
        R.trackEpisodeSwitch(multi, "b");
        R.trackEpisodeSwitch(multi, " ");
        VideoDetailBean noId = video("y", "b", "a", "b");
        // A blank video id also stops a status change from being sent.
        noId.id = " ";
        R.trackStatusChange(noId, DramaBehaviorEnum.EP_SWITCH, 1, 2, "a");
        assertTrue(capture.named("drama_status_change").isEmpty());

        // A switch from b (episode 2) to c gives episode 3 with pre_episode 2.
        R.trackEpisodeSwitch(multi, "c");
        // A null target resolves to the selected link "b", while pre_episode comes from the
        // argument 1.
        R.trackStatusChange(multi, DramaBehaviorEnum.EP_SWITCH, 3, 1, null);
        List<JSONObject> sent = payloads(capture, "drama_status_change");
        assertEquals(2, sent.size());
        assertEquals("c", sent.get(0).getString("video_id"));
        assertEquals(3, sent.get(0).getInt("episode"));
        assertEquals(2, sent.get(0).getInt("pre_episode"));
        assertEquals("ep_switch", sent.get(0).getString("drama_behavior_name"));
        assertEquals("b", sent.get(1).getString("video_id"));
        assertEquals(1, sent.get(1).getInt("pre_episode"));
    }

    @Test
    public void episodeIdAndNumberResolution() {
        VideoDetailBean video = video("y", "b", "a", "b", "c");
        // An explicit id is trimmed and returned even though no link has it.
        assertEquals("x", R.resolveEpisodeId(video, " x "));
        // Uppercase "Y" still marks the selected link here, unlike is_more_link, so a blank id
        // resolves to "b".
        video.links.get(1).is_select = "Y";
        assertEquals("b", R.resolveEpisodeId(video, " "));
        // Null resolves to the selected link's number 2, "c" is 3, and an id not among the links
        // gives 1.
        assertEquals(2, R.getEpisodeNumber(video, null));
        assertEquals(3, R.getEpisodeNumber(video, "c"));
        assertEquals(1, R.getEpisodeNumber(video, "zz"));

        // Once the selected link's id is blank, resolution falls back to the video's own id if a
        // link has it ("c"), otherwise to the first link ("a"), and to "" when there are no links,
        // whose number is 1.
        video.links.get(1).id = " ";
        video.id = "c";
        assertEquals("c", R.resolveEpisodeId(video, null));
        video.id = "zz";
        assertEquals("a", R.resolveEpisodeId(video, null));
        video.links = new ArrayList<>();
        assertEquals("", R.resolveEpisodeId(video, null));
        assertEquals(1, R.getEpisodeNumber(video, null));
    }

    @Test
    public void userRegisterEventCarriesUserIdAndAccount() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        // The event goes directly to sdk.track, not through EpisodeReporter; awaitOne waits until
        // it is captured.
        sdk.track(new UserRegisterEvent("u9", "reader9"));
        JSONObject payload = capture.awaitOne("user_register").getJSONObject("payload");
        assertEquals("u9", payload.getString("user_id"));
        assertEquals("reader9", payload.getString("account"));
    }
}
