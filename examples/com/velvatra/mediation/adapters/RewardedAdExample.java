/*
 * Example for the adapter: the ad SDK's part and the device's part of a rewarded video ad. The ad
 * SDK makes and initializes the adapter, loads an ad from the ad-server stand-in and shows it; the
 * device gives the video a surface, prepares the media player and renders its first frame, plays
 * the video to the end and lets the user close the endcard. Every listener callback and the tracker
 * requests that reached the ad server are printed.
 */
package com.velvatra.mediation.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import adserver.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Both Device shadows are installed, so media metadata reads and WebViews in this run go through
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Mp4Retriever.class, Device.PageWebView.class})
public class RewardedAdExample {

    private final List<String> callbacks = new ArrayList<>();

    // One listener serves both loads below, so their callbacks land in the same list.
    private final MaxRewardedAdapterListener listener = new MaxRewardedAdapterListener() {
        @Override public void onRewardedAdLoaded() { record("loaded"); }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { record("load failed: " + error); }
        @Override public void onRewardedAdDisplayed() { record("displayed"); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { record("display failed: " + error); }
        @Override public void onRewardedAdClicked() { record("clicked"); }
        @Override public void onRewardedAdHidden() { record("hidden"); }
        @Override public void onUserRewarded(MaxReward reward) { record("rewarded: " + reward); }
    };

    private void record(String callback) {
        System.out.println("listener: " + callback);
        callbacks.add(callback);
    }

    @Test
    public void run() throws Exception {
        try (AdServerStandIn adServer = AdServerStandIn.start()) {
            // The ad SDK's part.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            VelvatraCustomAdapter adapter = new VelvatraCustomAdapter(AppLovinSdk.getInstance(host));
            // Bundle::new gives initialize a new empty Bundle as its parameters each time they are
            // asked for.
            adapter.initialize(Bundle::new, host, (status, message) -> System.out.println("initialize: " + status));
            Bundle settings = new Bundle();
            settings.putString("endpoint", adServer.endpoint());
            settings.putString("publisher_id", "pub-42");
            settings.putString("bid_floor", "1.25");
            settings.putString("skip_delay", "5");
            settings.putString("google_play_direct", "0");
            // The lambda returns the same Bundle on every call, so both loads and the show share
            // these settings.
            MaxAdapterResponseParameters parameters = () -> settings;
            adapter.loadRewardedAd(parameters, host, listener);
            // Blocks until the load reports back, so the show starts from a finished load.
            Device.waitFor(() -> !callbacks.isEmpty());

            // A one-element array lets the lambda below store the player, since a lambda can only
            // capture effectively final locals.
            MediaPlayer[] player = new MediaPlayer[1];
            // The listener must be registered before the show so it catches the MediaPlayer
            // created while the ad screen is set up.
            ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
            adapter.showRewardedAd(parameters, host, listener);

            // The device's part.
            ActivityController<VelvatraRewardedActivity> controller =
                    Robolectric.buildActivity(VelvatraRewardedActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            View screen = controller.get().getWindow().getDecorView();
            TextureView video = (TextureView) Device.find(screen, view -> view instanceof TextureView);
            // Nothing else in this run triggers the surface callback, so the test calls the
            // texture view's listener itself with a new SurfaceTexture at 1080 by 1920.
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
            Device.advance(0);
            // Delivers the render-start info code to the info listener registered on player[0].
            // This throws NullPointerException if no player was created.
            shadowOf(player[0]).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            // Time moves in two steps: 15,000 ms that the overview pairs with playing the video to
            // the end, then 2,500 ms for the endcard.
            Device.advance(15_000);
            Device.advance(2_500);
            // String.valueOf turns a null content description into the text null, so views without
            // one are compared safely instead of throwing.
            Device.find(screen, view -> "Close advertisement".contentEquals(String.valueOf(view.getContentDescription()))).performClick();
            // Finishes the activity lifecycle, as leaving the ad screen would.
            controller.pause().stop().destroy();

            // Waits until a tracker request whose text contains /t/complete has reached the ad
            // server.
            Device.waitFor(() -> adServer.requests().stream().anyMatch(request -> request.contains("/t/complete")));
            // The extra 300 ms gives requests sent right after the complete tracker time to arrive
            // before the list is printed.
            Thread.sleep(300);
            adServer.requests().forEach(request -> System.out.println("ad server got: " + request));

            // A second load, answered with no bid.
            callbacks.clear();
            // From here on, bid requests are answered with status 204.
            adServer.answerBidsWith(204);
            adapter.loadRewardedAd(parameters, host, listener);
            Device.waitFor(() -> !callbacks.isEmpty());
            // The adapter is destroyed only after the second load has reported back.
            adapter.onDestroy();
        }
    }
}
