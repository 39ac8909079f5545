/*
 * Example for the adapter's HTML formats: the ad SDK loads and shows an HTML interstitial and loads
 * an HTML banner (ad view) from the ad-server stand-in; the device finishes loading the pages, and
 * the user waits out the close delay and closes the interstitial. Every listener callback is
 * printed.
 */
package com.velvatra.mediation.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import adserver.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Every WebView in this run is backed by the Device.PageWebView shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PageWebView.class})
public class HtmlAdExample {

    // Callbacks are recorded in arrival order. The waits below end on the size of this list, so
    // every listener must go through record.
    private final List<String> callbacks = new ArrayList<>();

    private void record(String callback) {
        System.out.println("listener: " + callback);
        callbacks.add(callback);
    }

    @Test
    public void run() throws Exception {
        // try-with-resources closes the ad server when the body ends, including when it throws.
        try (AdServerStandIn adServer = AdServerStandIn.start()) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            VelvatraCustomAdapter adapter = new VelvatraCustomAdapter(AppLovinSdk.getInstance(host));
            Bundle settings = new Bundle();
            settings.putString("endpoint", adServer.endpoint());
            settings.putString("publisher_id", "pub-42");
            // Settings travel as strings. The close delay of 3 goes with the Device.advance(3_000)
            // made before the close button is clicked.
            settings.putString("close_delay", "3");
            // The lambda returns the same Bundle on every call, so both the load and the show see
            // identical settings.
            MaxAdapterResponseParameters parameters = () -> settings;

            MaxInterstitialAdapterListener interstitial = new MaxInterstitialAdapterListener() {
                @Override public void onInterstitialAdLoaded() { record("interstitial loaded"); }
                @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { record("interstitial load failed: " + error); }
                @Override public void onInterstitialAdDisplayed() { record("interstitial displayed"); }
                @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { record("interstitial display failed: " + error); }
                @Override public void onInterstitialAdClicked() { record("interstitial clicked"); }
                @Override public void onInterstitialAdHidden() { record("interstitial hidden"); }
            };
            adapter.loadInterstitialAd(parameters, host, interstitial);
            // Showing before the load has reported back would skip the load result, so the test
            // blocks until the first callback arrives, whether success or failure.
            Device.waitFor(() -> !callbacks.isEmpty());
            adapter.showInterstitialAd(parameters, host, interstitial);
            // showInterstitialAd starts an activity from host; getNextStartedActivity hands over
            // that Intent, and setup runs the activity through create, start and resume. If no
            // activity was started, the Intent is null.
            ActivityController<VelvatraAdActivity> controller =
                    Robolectric.buildActivity(VelvatraAdActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            // Moves time past the close delay so that the close control can be used.
            Device.advance(3_000);
            View screen = controller.get().getWindow().getDecorView();
            // Finds the text view showing the ✕ sign and clicks it as the user would.
            Device.find(screen, view -> view instanceof TextView && "✕".contentEquals(((TextView) view).getText())).performClick();
            // Runs the rest of the activity lifecycle so the ad screen is torn down before the
            // banner load.
            controller.pause().stop().destroy();

            adapter.loadAdViewAd(parameters, MaxAdFormat.BANNER, host, new MaxAdViewAdapterListener() {
                @Override public void onAdViewAdLoaded(View adView) { record("ad view loaded: " + adView.getClass().getSimpleName()); }
                @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { record("ad view load failed: " + error); }
                @Override public void onAdViewAdClicked() { record("ad view clicked"); }
            });
            // The count of four includes the interstitial callbacks already recorded, so this wait
            // ends once the banner's own callback brings the list to four.
            Device.waitFor(() -> callbacks.size() == 4);
            // Prints every request the ad server recorded during both formats.
            adServer.requests().forEach(request -> System.out.println("ad server got: " + request));
        }
    }
}
