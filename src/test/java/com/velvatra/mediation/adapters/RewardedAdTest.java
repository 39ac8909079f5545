/*
 * Drives the adapter's rewarded path end to end under Robolectric, against a local HTTPS ad server
 * that setUp starts for each test. A test loads through load(), which returns on the next listener
 * callback. show() then builds the rewarded activity from the intent the adapter started and gives
 * its video view a surface. The test then fires player events, clicks and clock advances. Results
 * are read from the Recorder's ordered callback words, the server's recorded requests and the
 * video cache folder.
 */
package com.velvatra.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import adserver.AdServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Mp4Retriever.class, Device.PageWebView.class})
public class RewardedAdTest {

    // JUnit builds a new test instance for each test, so every test starts with an empty callback
    // list.
    private final Recorder recorder = new Recorder();
    private final Bundle settings = new Bundle();
    // The lambda returns the same Bundle on every call, so values a test puts into settings before
    // load() or show() are what the adapter reads.
    private final MaxAdapterResponseParameters parameters = () -> settings;
    private AdServerStandIn server;
    private Activity host;
    private VelvatraCustomAdapter adapter;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = AdServerStandIn.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new VelvatraCustomAdapter(AppLovinSdk.getInstance(host));
        settings.putString("endpoint", server.endpoint());
        settings.putString("google_play_direct", "0");
        // Keeps the last MediaPlayer created, so tests can fire its info and error listeners after
        // show(); until then player is null.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so each test's adapter and server are released before the
        // next test starts its own.
        adapter.onDestroy();
        server.close();
    }

    private void load() throws InterruptedException {
        // Counting from the current size lets a test call load() several times. It returns after
        // any new callback, whether loaded or load failed.
        int before = recorder.calls.size();
        adapter.loadRewardedAd(parameters, host, recorder);
        Device.waitFor(() -> recorder.calls.size() > before);
    }

    private ActivityController<VelvatraRewardedActivity> show() {
        adapter.showRewardedAd(parameters, host, recorder);
        // Robolectric records started activities rather than launching them, so the activity is
        // built here from the intent the adapter started on host, and setup() takes it through its
        // lifecycle.
        ActivityController<VelvatraRewardedActivity> controller =
                Robolectric.buildActivity(VelvatraRewardedActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        TextureView video = (TextureView) Device.find(screen(controller), view -> view instanceof TextureView);
        // No real surface appears under Robolectric, so the surface callback is fired by hand,
        // with a 1080x1920 portrait size, to let playback begin.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        Device.advance(0);
        return controller;
    }

    private static View screen(ActivityController<?> controller) {
        return controller.get().getWindow().getDecorView();
    }

    private static View described(ActivityController<?> controller, String description) {
        // String.valueOf turns a missing description into "null", so a view without one is skipped
        // instead of throwing.
        return Device.find(screen(controller), view -> description.contentEquals(String.valueOf(view.getContentDescription())));
    }

    private File[] cachedVideos() {
        File[] files = new File(host.getCacheDir(), "velvatra_rewarded").listFiles();
        // listFiles gives null while the folder does not exist, as before the first load; the
        // empty array keeps length checks at 0.
        return files == null ? new File[0] : files;
    }

    private void awaitRequest(String request) throws InterruptedException {
        // A prefix match, because a tracker request may carry a query string after its path.
        Device.waitFor(() -> server.requests().stream().anyMatch(seen -> seen.startsWith(request)));
    }

    @Test
    public void initializeReportsSuccess() {
        List<String> statuses = new ArrayList<>();
        // Bundle::new supplies empty parameters. The callback is expected exactly once with a null
        // message, which the concatenation prints as "null".
        adapter.initialize(Bundle::new, host, (status, message) -> statuses.add(status + " " + message));
        assertEquals(List.of(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS + " null"), statuses);
    }

    @Test
    public void loadSendsOpenRtbVideoRequestAndPreparesVideo() throws Exception {
        // bid_floor is put as the string "2.5" but must come back as the number 2.5 in
        // imp.bidfloor; tmax is put as an int.
        settings.putString("bid_floor", "2.5");
        settings.putString("publisher_id", "pub-7");
        settings.putInt("tmax", 1500);
        load();

        assertEquals(List.of("loaded"), recorder.calls);
        // The first recorded request must be the bid. Each entry is method, path, one space and
        // the JSON body, so the body is cut out by the prefix length.
        String bidRequest = server.requests().get(0);
        assertTrue(bidRequest, bidRequest.startsWith("POST /openrtb2/bid "));
        JSONObject request = new JSONObject(bidRequest.substring("POST /openrtb2/bid ".length()));
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        assertEquals("video/mp4", imp.getJSONObject("video").getJSONArray("mimes").getString(0));
        assertEquals(2.5, imp.getDouble("bidfloor"), 0);
        assertEquals("pub-7", request.getJSONObject("app").getJSONObject("publisher").getString("id"));
        assertEquals(1500, request.getInt("tmax"));
        // The server answers the bid with a Wrapper, so before reporting loaded the adapter must
        // fetch the InLine it points to and cache exactly one video.
        assertTrue(server.requests().contains("GET /vast/inline"));
        assertEquals(1, cachedVideos().length);
    }

    @Test
    public void showPlaysVideoAndEndcardThenRewards() throws Exception {
        load();
        ActivityController<VelvatraRewardedActivity> controller = show();
        // MEDIA_INFO_VIDEO_RENDERING_START marks the first rendered frame; displayed must follow
        // it.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        described(controller, "Mute advertisement").performClick();
        // The target is a clickable view of exactly class View, not a subclass. The intent it
        // starts must carry the server's /click URL.
        Device.find(screen(controller), view -> view.getClass() == View.class && view.isClickable()).performClick();
        Intent clickThrough = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(server.url("/click"), clickThrough.getDataString());

        // 15 000 ms is the length of the served video, so the endcard WebView must be showing
        // after it; the close button is pressed 2 500 ms later.
        Device.advance(15_000);
        assertNotNull(Device.find(screen(controller), view -> view instanceof WebView));
        Device.advance(2_500);
        described(controller, "Close advertisement").performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        // rewarded must come after the click and before hidden; hidden comes only once the close
        // button finishes the activity.
        assertEquals(List.of("loaded", "displayed", "clicked", "rewarded", "hidden"), recorder.calls);
        // Waiting, rather than checking at once, lets trackers that arrive after the activity
        // closes still count.
        for (String tracker : new String[] {"/t/impression", "/t/mute", "/t/click", "/t/complete", "/t/companion-view", "/burl"}) {
            awaitRequest("GET " + tracker);
        }
        // The cached video must be gone once the ad is closed and the activity destroyed.
        assertEquals(0, cachedVideos().length);
    }

    @Test
    public void moreDetailOpensClickThroughAndReturnsToEndcard() throws Exception {
        load();
        ActivityController<VelvatraRewardedActivity> controller = show();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        View moreDetail = described(controller, "More Detail");
        // More Detail is still GONE at 4 500 ms and VISIBLE at 5 500 ms, so it must appear in
        // between.
        Device.advance(4_500);
        assertEquals(View.GONE, moreDetail.getVisibility());
        Device.advance(1_000);
        assertEquals(View.VISIBLE, moreDetail.getVisibility());
        moreDetail.performClick();
        assertEquals(server.url("/click"), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Pausing and resuming mimics leaving for the browser and coming back; the endcard WebView
        // must be showing on return.
        controller.pause().resume();
        assertNotNull(Device.find(screen(controller), view -> view instanceof WebView));
        Device.advance(2_500);
        described(controller, "Close advertisement").performClick();
        controller.pause().stop().destroy();

        // Opening the click-through counts as the one click, and the reward still follows after
        // the return.
        assertEquals(List.of("loaded", "displayed", "clicked", "rewarded", "hidden"), recorder.calls);
    }

    @Test
    public void endcardBridgeOpensOnlyAfterATouch() throws Exception {
        load();
        ActivityController<VelvatraRewardedActivity> controller = show();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        Device.advance(15_000);
        WebView endcard = (WebView) Device.find(screen(controller), view -> view instanceof WebView);
        // gesture=1 in the URL is not enough on its own: the first call, before any touch, must
        // start nothing and report no click.
        String bridge = "velvatra-mraid://open?gesture=1&url=" + Uri.encode(server.url("/click"));
        shadowOf(endcard).getWebViewClient().shouldOverrideUrlLoading(endcard, bridge);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(recorder.calls.contains("clicked"));

        // An ACTION_UP on the WebView is the touch that allows the bridge. The same URL must then
        // open the click-through, report clicked and send the companion click tracker.
        endcard.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(endcard).getWebViewClient().shouldOverrideUrlLoading(endcard, bridge);
        assertEquals(server.url("/click"), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(recorder.calls.contains("clicked"));
        awaitRequest("GET /t/companion-click");
    }

    @Test
    public void showWithNothingLoadedFailsDisplay() {
        adapter.showRewardedAd(parameters, host, recorder);
        // With nothing loaded, the failure comes at once, without waiting, as code -5201 and
        // message Ad Not Ready.
        assertEquals(List.of("display failed -5201 Ad Not Ready"), recorder.calls);
    }

    @Test
    public void staleLoadIsDropped() throws Exception {
        // Two loads back to back download two videos. Yet only one file stays cached and one
        // loaded is reported. Advancing 100 ms more checks that no late second callback comes.
        adapter.loadRewardedAd(parameters, host, recorder);
        adapter.loadRewardedAd(parameters, host, recorder);
        Device.waitFor(() -> server.requests().stream().filter(request -> request.equals("GET /video.mp4")).count() == 2
                && cachedVideos().length == 1 && !recorder.calls.isEmpty());
        Device.advance(100);
        assertEquals(List.of("loaded"), recorder.calls);
    }

    @Test
    public void bidFailuresGiveNoFillWithMessage() throws Exception {
        // Because each load() waits for one new callback, the answer code can be changed safely
        // between loads.
        server.answerBidsWith(500);
        load();
        server.answerBidsWith(204);
        load();
        server.answerBidsWith(200);
        server.overrideAdm("<html><body>not a VAST document</body></html>");
        load();

        // All three failures share code 204 and differ only in message: an error status, a 204
        // no-bid answer, and an adm whose root is not VAST.
        assertEquals(List.of(
                "load failed 204 Bid request failed: HTTP 500",
                "load failed 204 No bid",
                "load failed 204 Response root is not VAST"), recorder.calls);
    }

    @Test
    public void destroyedBeforeFirstFrameFailsDisplay() throws Exception {
        load();
        // Destroying the activity before any rendering-start event must give display failed -4205,
        // with no displayed or hidden.
        show().pause().stop().destroy();
        assertEquals(List.of("loaded", "display failed -4205 Rewarded Activity destroyed before first frame"), recorder.calls);
    }

    @Test
    public void playerErrorAfterFirstFrameFinishesWithoutReward() throws Exception {
        load();
        ActivityController<VelvatraRewardedActivity> controller = show();
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // An error after the first frame ends the ad. hidden is reported without rewarded, and the
        // error tracker is called with code 405.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        assertEquals(List.of("loaded", "displayed", "hidden"), recorder.calls);
        awaitRequest("GET /t/error?code=405");
    }
}
