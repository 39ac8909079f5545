/*
 * Drives VelvatraCustomAdapter through loading, showing, clicking and closing HTML interstitials
 * and banners against a local ad server, reading the bid requests it sends and the callbacks a
 * Recorder collects in order. PageWebView makes loaded pages finish on the next main-loop pass, so
 * loads complete under Device.waitFor. The later tests call VelvatraAdActivity directly with a
 * listener, covering its close delay, start timeout, early destroy and cancel. Device.advance
 * moves the main looper's clock for delays and timeouts.
 */
package com.velvatra.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PageWebView.class})
public class HtmlAdTest {

    private final Recorder recorder = new Recorder();
    private final Bundle settings = new Bundle();
    // Every call hands the adapter this same Bundle, so setUp's values apply to all of them.
    private final MaxAdapterResponseParameters parameters = () -> settings;
    private AdServerStandIn server;
    private Activity host;
    private VelvatraCustomAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = AdServerStandIn.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new VelvatraCustomAdapter(AppLovinSdk.getInstance(host));
        // Points the adapter's bid requests at the local server; close_delay 2 later needs a 2000
        // ms advance before the close button works.
        settings.putString("endpoint", server.endpoint());
        settings.putString("google_play_direct", "0");
        settings.putInt("close_delay", 2);
    }

    @After
    public void tearDown() {
        adapter.onDestroy();
        server.close();
    }

    private void loadInterstitial() throws InterruptedException {
        // Waits for a new callback, not any callback, so a second load in the same test waits too.
        int before = recorder.calls.size();
        adapter.loadInterstitialAd(parameters, host, recorder);
        Device.waitFor(() -> recorder.calls.size() > before);
    }

    private JSONObject bidImp() throws Exception {
        String request = server.requests().get(0);
        // The recorded request's JSON body begins at its first brace; the first imp entry
        // describes the slot asked for.
        return new JSONObject(request.substring(request.indexOf('{'))).getJSONArray("imp").getJSONObject(0);
    }

    private static ActivityController<VelvatraAdActivity> started(Activity host) {
        // Builds the ad activity from the intent the show call started on host and runs it to
        // resumed.
        return Robolectric.buildActivity(VelvatraAdActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static View closeButton(ActivityController<VelvatraAdActivity> controller) {
        // The close control is the TextView showing the ✕ glyph.
        return Device.find(controller.get().getWindow().getDecorView(),
                view -> view instanceof TextView && "✕".contentEquals(((TextView) view).getText()));
    }

    private void tap(WebView webView) {
        // Stands for a tap on a link by handing the click URL to the page's WebViewClient.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url("/click"));
    }

    @Test
    public void interstitialLoadsShowsClicksAndHides() throws Exception {
        loadInterstitial();
        // instl 1 marks the bid request as an interstitial.
        assertEquals(1, bidImp().getInt("instl"));
        adapter.showInterstitialAd(parameters, host, recorder);
        ActivityController<VelvatraAdActivity> controller = started(host);
        WebView webView = (WebView) Device.find(controller.get().getWindow().getDecorView(), view -> view instanceof WebView);
        tap(webView);
        // The click URL is opened from the ad activity.
        assertEquals(server.url("/click"), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Passes the 2 second close delay so the close click takes effect.
        Device.advance(2_000);
        closeButton(controller).performClick();
        // Hidden is reported by the time the activity is torn down.
        controller.pause().stop().destroy();

        assertEquals(List.of("loaded", "displayed", "clicked", "hidden"), recorder.calls);
    }

    @Test
    public void adViewLoadsAndClicks() throws Exception {
        adapter.loadAdViewAd(parameters, MaxAdFormat.BANNER, host, recorder);
        Device.waitFor(() -> !recorder.calls.isEmpty());
        JSONObject banner = bidImp().getJSONObject("banner");
        assertEquals(320, banner.getInt("w"));
        // The banner format asks for a 320 by 50 slot.
        assertEquals(50, banner.getInt("h"));
        tap((WebView) recorder.adView);

        assertEquals(List.of("loaded", "clicked"), recorder.calls);
        // The banner has no activity of its own, so the click is started from the application.
        assertEquals(server.url("/click"), shadowOf(host.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void loadWithoutBidOrMarkupFailsAndShowFailsDisplay() throws Exception {
        server.answerBidsWith(204);
        loadInterstitial();
        // Back to 200, but with whitespace-only markup the load still fails, reported with 204.
        server.answerBidsWith(200);
        server.overrideAdm(" ");
        loadInterstitial();
        // Nothing loaded, so show fails at once.
        adapter.showInterstitialAd(parameters, host, recorder);

        assertEquals(List.of("load failed 204 No bid", "load failed 204 Bid has no adm", "display failed -5201 Ad Not Ready"),
                recorder.calls);
    }

    @Test
    public void loadedReportFiresOnce() {
        boolean[] shownFlag = new boolean[1];
        // The same report object is run twice.
        AdapterRunnable report = new AdapterRunnable(adapter, shownFlag, new WebView(host), false, null, recorder);
        report.run();
        report.run();
        // Only the first run reports loaded.
        assertEquals(List.of("loaded"), recorder.calls);
    }

    @Test
    public void adapterDestroyCancelsShownInterstitial() throws Exception {
        loadInterstitial();
        adapter.showInterstitialAd(parameters, host, recorder);
        ActivityController<VelvatraAdActivity> controller = started(host);
        // Destroying the adapter finishes the showing activity.
        adapter.onDestroy();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // No hidden or other callback follows the destroy.
        assertEquals(List.of("loaded", "displayed"), recorder.calls);
    }

    /** VelvatraAdActivity's own rules, through a listener that records its callbacks. */
    private final List<String> session = new ArrayList<>();
    private final VelvatraAdActivity.SessionListener sessionListener = new VelvatraAdActivity.SessionListener() {
        @Override public void onDisplayed(String id, WebView webView, boolean hardwareAccelerated) { session.add("displayed"); }
        @Override public void onDisplayFailed(String id, WebView webView, String message) { session.add("failed: " + message); }
        @Override public void onHidden(String id, WebView webView) { session.add("hidden"); }
    };

    @Test
    public void closeAndBackHeldBackForTheDelay() {
        // A close delay of 3 holds the close button and back for 3000 ms.
        VelvatraAdActivity.show(host, new WebView(host), 3, sessionListener);
        ActivityController<VelvatraAdActivity> controller = started(host);
        View close = closeButton(controller);
        assertEquals(View.GONE, close.getVisibility());
        close.performClick();
        controller.get().onBackPressed();
        // At 2900 ms the earlier click and back have had no effect.
        Device.advance(2_900);
        assertFalse(controller.get().isFinishing());

        // 2900 + 100 reaches the 3000 ms delay, so the button shows and back now finishes.
        Device.advance(100);
        assertEquals(View.VISIBLE, close.getVisibility());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("displayed", "hidden"), session);
    }

    @Test
    public void destroyedBeforeFirstFrameFails() {
        VelvatraAdActivity.show(host, new WebView(host), 0, sessionListener);
        // Created and destroyed without ever resuming, so no frame was drawn.
        Robolectric.buildActivity(VelvatraAdActivity.class, shadowOf(host).getNextStartedActivity()).create().destroy();
        assertEquals(List.of("failed: Activity destroyed before first frame"), session);
    }

    @Test
    public void startTimeoutFails() {
        VelvatraAdActivity.show(host, new WebView(host), 0, sessionListener);
        // The activity is never built, so the show call's own timer fails it within 10000 ms.
        Device.advance(10_000);
        assertEquals(List.of("failed: Activity start timeout"), session);
    }

    @Test
    public void cancelSuppressesCallbacks() {
        String id = VelvatraAdActivity.show(host, new WebView(host), 0, sessionListener);
        // Cancelling by the id show returned drops the listener for both the timeout and the later
        // lifecycle.
        VelvatraAdActivity.cancel(id);
        Device.advance(10_000);
        Robolectric.buildActivity(VelvatraAdActivity.class, shadowOf(host).getNextStartedActivity()).setup().destroy();
        assertTrue(session.isEmpty());
    }
}
