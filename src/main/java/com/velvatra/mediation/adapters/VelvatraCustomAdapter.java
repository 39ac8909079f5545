/*
 * The mediation adapter that the ad SDK loads for Velvatra demand. Every load posts an OpenRTB 2.5
 * bid request to the endpoint named in the ad unit's server parameters, off the main thread.
 * Rewarded loads run RewardedLoadTask: the bid's adm is a VAST document that
 * VelvatraRewardedAdSession resolves and downloads, and the load is reported only for the latest
 * generation once the endcard is prepared. Interstitial and ad view loads put the bid's HTML into a
 * WebView made on a MutableContextWrapper over the application context, and an AdapterRunnable
 * reports them loaded once the page has finished loading. Listener calls happen on the main thread.
 */
package com.velvatra.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps at most one loaded rewarded session and one loaded interstitial WebView; the show methods
 * take each out and clear its slot. Ad view WebViews go straight to the listener and are not kept.
 * Rewarded loads carry a generation number, so a load that finishes after a newer load or after
 * onDestroy reports nothing.
 */
public class VelvatraCustomAdapter extends MediationAdapterBase
        implements MaxRewardedAdapter, MaxInterstitialAdapter, MaxAdViewAdapter {
    /**
     * Tag of the Log calls made by the HTML load thread.
     */
    private static final String TAG = "VelvatraCustomAdapter";
    /**
     * getSdkVersion and getAdapterVersion both return this value.
     */
    private static final String ADAPTER_VERSION = "1.0.0";

    /** Server parameter keys of the ad unit; the README lists them. */
    static final String KEY_ENDPOINT = "endpoint";
    /**
     * Read with getString, so only a text value is used; it becomes the publisher id under app in
     * the bid request.
     */
    static final String KEY_PUBLISHER_ID = "publisher_id";
    /**
     * Becomes the tagid of the single impression built by newImp.
     */
    static final String KEY_PLACEMENT_ID = "placement_id";
    /**
     * Parsed by doubleValue and sent as bidfloor in USD. A missing or unparsable value gives a
     * floor of 0.
     */
    static final String KEY_BID_FLOOR = "bid_floor";
    /**
     * Parsed by intValue with a default of 3000 and sent as tmax. HTML loads also derive their
     * HTTP timeout from it.
     */
    static final String KEY_TMAX = "tmax";
    /**
     * Parsed by intValue with a default of 5 and handed to the rewarded session.
     */
    static final String KEY_SKIP_DELAY = "skip_delay";
    /**
     * Parsed by intValue with a default of 5 when the interstitial is shown, and handed to
     * VelvatraAdActivity.show.
     */
    static final String KEY_CLOSE_DELAY = "close_delay";
    /**
     * Parsed by booleanValue, so "true", "1" or a Boolean true turn it on.
     */
    static final String KEY_FORCE_NATIVE_ENDCARD = "force_native_endcard";
    /**
     * Both rewarded and HTML loads parse this with
     * VelvatraGooglePlayRedirector.isAndroidEnabledValue.
     */
    static final String KEY_GOOGLE_PLAY_DIRECT = "google_play_direct";

    /** Budget of the VAST resolution and the per-connection timeouts of the video download. */
    private static final int VAST_TIMEOUT_MS = 8_000;
    /**
     * A static handler shared by every adapter instance. Load threads post listener calls and
     * WebView creation through it so that they run on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Taken anew by every rewarded load and by onDestroy; only a load holding the current value may
     * report its outcome.
     */
    private final AtomicInteger rewardedLoadGeneration = new AtomicInteger();
    /** The loaded rewarded session not yet shown; main thread only. */
    private VelvatraRewardedAdSession rewardedSession;
    /**
     * Id returned by VelvatraRewardedActivity.show, or null when no show was started. onDestroy
     * uses it to cancel the show.
     */
    private String rewardedShowId;
    /** The loaded interstitial page not yet shown; main thread only. */
    private WebView interstitialWebView;
    /**
     * Id returned by VelvatraAdActivity.show, or null when no show was started. onDestroy uses it
     * to cancel the show.
     */
    private String interstitialShowId;

    /**
     * Passes the SDK instance to MediationAdapterBase. All other state starts empty, and the
     * generation starts at 0.
     */
    public VelvatraCustomAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    /** Values of a rewarded bid request and of the session built from its answer. */
    static final class RewardedRequestConfig {
        /**
         * Sent as the impression's bidfloor.
         */
        final double floorPrice;
        /**
         * Sent as the request's tmax in milliseconds.
         */
        final int tmaxMs;
        /**
         * Sent as app.publisher.id.
         */
        final String publisherId;
        /**
         * Not used in the request; it goes to VelvatraRewardedAdSession.create.
         */
        final int skipDelay;
        /**
         * Not used in the request; it goes to VelvatraRewardedAdSession.create.
         */
        final boolean forceNativeEndcard;
        /**
         * Not used in the request; it goes to VelvatraRewardedAdSession.create.
         */
        final boolean googlePlayDirect;

        /**
         * Built on the calling thread in loadRewardedAd and handed to RewardedLoadTask together
         * with the endpoint and the generation.
         */
        RewardedRequestConfig(double floorPrice, int tmaxMs, String publisherId, int skipDelay,
                boolean forceNativeEndcard, boolean googlePlayDirect) {
            this.floorPrice = floorPrice;
            this.tmaxMs = tmaxMs;
            this.publisherId = publisherId;
            this.skipDelay = skipDelay;
            this.forceNativeEndcard = forceNativeEndcard;
            this.googlePlayDirect = googlePlayDirect;
        }
    }

    /**
     * Completes at once on the calling thread with INITIALIZED_SUCCESS and no message.
     */
    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity,
            OnCompletionListener listener) {
        // Nothing to set up: each load carries its own endpoint and settings.
        listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null);
    }

    /**
     * No separate SDK version exists here, so this returns the adapter version.
     */
    @Override
    public String getSdkVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    /**
     * The generation is bumped first, so any completion that arrives later sees a mismatch. The
     * fields are copied to locals and cleared before anything is destroyed, which leaves no slot
     * pointing at a destroyed object. The session is destroyed on the calling thread, while the
     * WebView's destroy is posted to the main thread.
     */
    @Override
    public void onDestroy() {
        // A load still in flight becomes stale and destroys its own session when it completes.
        rewardedLoadGeneration.incrementAndGet();
        VelvatraRewardedActivity.cancel(rewardedShowId);
        VelvatraAdActivity.cancel(interstitialShowId);
        rewardedShowId = null;
        interstitialShowId = null;
        final VelvatraRewardedAdSession session = rewardedSession;
        final WebView webView = interstitialWebView;
        rewardedSession = null;
        interstitialWebView = null;
        if (session != null) session.destroy();
        if (webView != null) MAIN_HANDLER.post(webView::destroy);
    }

    // ----- Rewarded -----

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity,
            MaxRewardedAdapterListener listener) {
        // Every setting is read here on the calling thread; the load thread gets only the derived
        // values.
        final Bundle server = parameters.getServerParameters();
        // Example: tmax "2500.7" becomes 2500, a missing skip_delay becomes 5, and a bid_floor
        // "abc" becomes 0.
        final RewardedRequestConfig config = new RewardedRequestConfig(
                doubleValue(server.get(KEY_BID_FLOOR), 0d),
                intValue(server.get(KEY_TMAX), 3_000),
                server.getString(KEY_PUBLISHER_ID, ""),
                intValue(server.get(KEY_SKIP_DELAY), 5),
                booleanValue(server.get(KEY_FORCE_NATIVE_ENDCARD)),
                VelvatraGooglePlayRedirector.isAndroidEnabledValue(server.get(KEY_GOOGLE_PLAY_DIRECT)));
        // Rewarded loads use the screen size in pixels, both as the video w/h and as the device
        // w/h. Interstitials use dp sizes instead.
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Taken before the thread starts. Example: two quick loads get 1 and then 2, so only the
        // outcome of load 2 reaches the listener, and load 1's session is destroyed on completion.
        final int generation = rewardedLoadGeneration.incrementAndGet();
        // Each load runs on a thread of its own. The thread gets this adapter so it can reach the
        // private members through the static bridges below.
        new Thread(new RewardedLoadTask(this, activity, parameters, metrics.widthPixels,
                metrics.heightPixels, config, server.getString(KEY_ENDPOINT), generation, listener),
                "Velvatra-Rewarded-Load").start();
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity,
            MaxRewardedAdapterListener listener) {
        // Taking the session and clearing the slot means that any session is offered to at most
        // one show.
        final VelvatraRewardedAdSession session = rewardedSession;
        rewardedSession = null;
        // Both an empty slot and a session destroyed since loading are reported as AD_NOT_READY.
        if (session == null || session.isDestroyed()) {
            listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            return;
        }
        // show returns the id of the started session, or null if the Activity could not be
        // started. The callbacks below report each session event to the MAX listener.
        rewardedShowId = VelvatraRewardedActivity.show(activity, session,
                new VelvatraRewardedActivity.RewardedListener() {
                    @Override
                    public void displayed(String sessionId) {
                        listener.onRewardedAdDisplayed();
                    }

                    @Override
                    public void displayFailed(String sessionId, String reason) {
                        // The session is destroyed before the failure is reported.
                        session.destroy();
                        listener.onRewardedAdDisplayFailed(displayFailedError(reason));
                    }

                    @Override
                    public void clicked(String sessionId) {
                        listener.onRewardedAdClicked();
                    }

                    @Override
                    public void finished(String sessionId, boolean completed) {
                        // The session is destroyed, the reward is reported only for a completed
                        // view, and hidden is always reported last.
                        session.destroy();
                        if (completed) listener.onUserRewarded(MaxReward.createDefault());
                        listener.onRewardedAdHidden();
                    }
                });
        // A null id means no callback will come, so the session is destroyed and the failure
        // reported here.
        if (rewardedShowId == null) {
            session.destroy();
            listener.onRewardedAdDisplayFailed(displayFailedError("Unable to start the rewarded Activity"));
        }
    }

    /**
     * Static bridges that expose the private members and the generation counter to code outside
     * this instance, such as the load task.
     */
    static AtomicInteger rewardedLoadGenerationFor(VelvatraCustomAdapter adapter) {
        return adapter.rewardedLoadGeneration;
    }

    static String fetchAdvertisingId(VelvatraCustomAdapter adapter, Activity activity) {
        return adapter.fetchAdvertisingId(activity);
    }

    /**
     * Wraps the checked JSONException in an IllegalStateException that keeps it as the cause.
     */
    static String buildOpenRTBVideoRequestUnchecked(VelvatraCustomAdapter adapter,
            MaxAdapterResponseParameters parameters, Activity activity, int width, int height,
            double floorPrice, int tmaxMs, String gaid, String publisherId) {
        try {
            return adapter.buildOpenRTBVideoRequest(parameters, activity, width, height, floorPrice,
                    tmaxMs, gaid, publisherId);
        } catch (JSONException e) {
            throw new IllegalStateException("Unable to build the bid request", e);
        }
    }

    /**
     * Passes straight to postHttpJsonWithOptions, so its no-bid and HTTP errors come through as
     * IOException.
     */
    static String postHttpJsonWithOptionsFor(VelvatraCustomAdapter adapter, String url,
            String payload, boolean openRtb, int timeoutMs) throws IOException {
        return adapter.postHttpJsonWithOptions(url, payload, openRtb, timeoutMs);
    }

    /**
     * Passes straight to parseRewardedBidResponse, including its bid-selection and
     * session-creation failures.
     */
    static VelvatraRewardedAdSession parseRewardedBidResponseFor(VelvatraCustomAdapter adapter,
            String response, Activity activity, int width, int height, int skipDelay,
            boolean forceNativeEndcard, boolean googlePlayDirect) throws Exception {
        return adapter.parseRewardedBidResponse(response, activity, width, height, skipDelay,
                forceNativeEndcard, googlePlayDirect);
    }

    /**
     * Posts to the main thread, where failRewardedLoad compares the generation at the moment it
     * runs.
     */
    static void postRewardedLoadFailedFor(VelvatraCustomAdapter adapter, int generation,
            MaxRewardedAdapterListener listener, MaxAdapterError error, String message) {
        MAIN_HANDLER.post(() -> adapter.failRewardedLoad(generation, listener, error, message));
    }

    /**
     * Calls completeRewardedLoad directly. The caller must already be on the main thread, because
     * rewardedSession is main-thread only.
     */
    static void completeRewardedLoadFor(VelvatraCustomAdapter adapter, int generation,
            VelvatraRewardedAdSession session, MaxRewardedAdapterListener listener) {
        adapter.completeRewardedLoad(generation, session, listener);
    }

    /**
     * A null result makes newBidRequest send lmt 1 and no ifa. Exceptions from
     * getAdvertisingIdInfo reach the caller; in loadHtmlAd they end the load as NO_FILL.
     */
    private String fetchAdvertisingId(Activity activity) {
        // Blocking; RewardedLoadTask calls it off the main thread. No id is sent when the user
        // limited ad tracking.
        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
        return info.isLimitAdTrackingEnabled() ? null : info.getId();
    }

    private String buildOpenRTBVideoRequest(MaxAdapterResponseParameters parameters,
            Activity activity, int width, int height, double floorPrice, int tmaxMs, String gaid,
            String publisherId) throws JSONException {
        // protocols 3 and 6 are VAST 3.0 and its Wrapper, delivery 2 is progressive download and
        // companiontype 2 an HTML resource. skip 0: the video is not skippable.
        final JSONObject video = new JSONObject()
                .put("mimes", new JSONArray().put("video/mp4"))
                .put("protocols", new JSONArray().put(3).put(6))
                .put("w", width)
                .put("h", height)
                .put("minduration", 1)
                .put("maxduration", 120)
                .put("linearity", 1)
                .put("skip", 0)
                .put("delivery", new JSONArray().put(2))
                .put("companiontype", new JSONArray().put(2));
        // The impression is marked interstitial (instl 1) and carries ext.rewarded 1 next to the
        // video object.
        final JSONObject imp = newImp(parameters, floorPrice, true)
                .put("video", video)
                .put("ext", new JSONObject().put("rewarded", 1));
        // The video w/h are also sent as the device screen size.
        return newBidRequest(activity, imp, width, height, tmaxMs, gaid, publisherId).toString();
    }

    /**
     * Unlike the rewarded request, this reads the floor and the publisher id from the server
     * parameters itself. The banner w/h are the ad size passed in, while the device w/h are the
     * screen pixels. Example: 1080x2400 px at density 2.625 gives a 411x914 banner on a 1080x2400
     * device.
     */
    private String buildOpenRTBBannerRequest(MaxAdapterResponseParameters parameters,
            Activity activity, int width, int height, boolean interstitial, int tmaxMs, String gaid)
            throws JSONException {
        final Bundle server = parameters.getServerParameters();
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        final JSONObject imp = newImp(parameters, doubleValue(server.get(KEY_BID_FLOOR), 0d), interstitial)
                .put("banner", new JSONObject()
                        .put("w", width)
                        .put("h", height)
                        .put("mimes", new JSONArray().put("text/html")));
        return newBidRequest(activity, imp, metrics.widthPixels, metrics.heightPixels, tmaxMs, gaid,
                server.getString(KEY_PUBLISHER_ID, "")).toString();
    }

    /**
     * The id is fixed at "1" because each request carries exactly one impression. secure 1 asks
     * for HTTPS creatives.
     */
    private static JSONObject newImp(MaxAdapterResponseParameters parameters, double floorPrice,
            boolean interstitial) throws JSONException {
        return new JSONObject()
                .put("id", "1")
                .put("tagid", parameters.getServerParameters().getString(KEY_PLACEMENT_ID, ""))
                .put("instl", interstitial ? 1 : 0)
                .put("secure", 1)
                .put("bidfloor", floorPrice)
                .put("bidfloorcur", "USD");
    }

    /**
     * Each call gets a fresh random UUID as the request id. at 1 asks for a first-price auction.
     * lmt is derived from whether a gaid is present.
     */
    private static JSONObject newBidRequest(Activity activity, JSONObject imp, int screenWidth,
            int screenHeight, int tmaxMs, String gaid, String publisherId) throws JSONException {
        final JSONObject device = new JSONObject()
                .put("os", "android")
                .put("osv", Build.VERSION.RELEASE)
                .put("make", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("w", screenWidth)
                .put("h", screenHeight)
                .put("lmt", gaid == null ? 1 : 0);
        // ifa is added only when the advertising id could be read.
        if (gaid != null) device.put("ifa", gaid);
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("imp", new JSONArray().put(imp))
                .put("app", new JSONObject()
                        .put("bundle", activity.getPackageName())
                        .put("publisher", new JSONObject().put("id", publisherId)))
                .put("device", device)
                .put("at", 1)
                .put("tmax", tmaxMs)
                .put("cur", new JSONArray().put("USD"));
    }

    /**
     * Posts the JSON payload and returns the answer's body. With openRtb the request carries the
     * x-openrtb-version header. An answer of 204 or an empty body means no bid; any other status
     * outside 2xx is an error.
     */
    private String postHttpJsonWithOptions(String url, String payload, boolean openRtb, int timeoutMs)
            throws IOException {
        // The same timeout applies to the connect phase and, separately, to each read.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (openRtb) connection.setRequestProperty("x-openrtb-version", "2.5");
            // try-with-resources closes the output stream, which finishes the body before the
            // response is read.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status line.
            final int status = connection.getResponseCode();
            // 204 is checked before the 2xx range test because 204 lies inside that range and
            // would otherwise pass as a bid.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) throw new IOException("No bid");
            if (status < 200 || status >= 300) throw new IOException("Bid request failed: HTTP " + status);
            final String body;
            try (InputStream input = connection.getInputStream()) {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The bytes are gathered whole and decoded once as UTF-8, so a multibyte character
                // split across two 8 KiB chunks still decodes correctly.
                final byte[] chunk = new byte[8 * 1024];
                int read;
                while ((read = input.read(chunk)) != -1) buffer.write(chunk, 0, read);
                body = buffer.toString(StandardCharsets.UTF_8.name());
            }
            // A body of only whitespace counts as no bid, the same as 204.
            if (body.trim().isEmpty()) throw new IOException("No bid");
            return body;
        } finally {
            // Runs on every exit, including each thrown IOException.
            connection.disconnect();
        }
    }

    /**
     * The first bid of the first seat. Its burl gets the ${AUCTION_PRICE} macro filled with the
     * bid's price; an answer without a bid or a bid without adm fails.
     */
    private static JSONObject firstBid(String response) throws JSONException, IOException {
        // A response that is not JSON throws JSONException. A missing seatbid yields null instead
        // of throwing.
        final JSONArray seats = new JSONObject(response).optJSONArray("seatbid");
        // Only the first seat is looked at; other seats are ignored even when the first one has no
        // bids.
        final JSONArray bids = seats == null || seats.length() == 0
                ? null : seats.getJSONObject(0).optJSONArray("bid");
        if (bids == null || bids.length() == 0) throw new IOException("No bid");
        final JSONObject bid = bids.getJSONObject(0);
        // An adm of only whitespace counts as missing.
        if (bid.optString("adm", "").trim().isEmpty()) throw new IOException("Bid has no adm");
        return bid;
    }

    private VelvatraRewardedAdSession parseRewardedBidResponse(String response, Activity activity,
            int width, int height, int skipDelay, boolean forceNativeEndcard,
            boolean googlePlayDirect) throws Exception {
        // The price goes through String.valueOf(double). Example: price 2.5 becomes "2.5", a
        // missing price becomes "0.0", and 0.0001 becomes "1.0E-4". A missing burl stays an empty
        // string.
        final JSONObject bid = firstBid(response);
        final String burl = bid.optString("burl", "")
                .replace("${AUCTION_PRICE}", String.valueOf(bid.optDouble("price", 0d)));
        // The trimmed adm is the VAST document. VAST_TIMEOUT_MS bounds its resolution and the
        // download.
        return VelvatraRewardedAdSession.create(activity, bid.getString("adm").trim(), burl, width,
                height, VAST_TIMEOUT_MS, skipDelay, forceNativeEndcard, googlePlayDirect);
    }

    private void failRewardedLoad(int generation, MaxRewardedAdapterListener listener,
            MaxAdapterError error, String message) {
        // A stale load is dropped without any callback.
        if (generation != rewardedLoadGeneration.get()) return;
        // Keeps the error code of the given error but replaces its message.
        listener.onRewardedAdLoadFailed(new MaxAdapterError(error.getErrorCode(), message));
    }

    private void completeRewardedLoad(int generation, VelvatraRewardedAdSession session,
            MaxRewardedAdapterListener listener) {
        // A stale session is destroyed here, since no slot will ever hold it.
        if (generation != rewardedLoadGeneration.get()) {
            session.destroy();
            return;
        }
        // An earlier session that was never shown is destroyed before it is replaced.
        if (rewardedSession != null) rewardedSession.destroy();
        rewardedSession = session;
        listener.onRewardedAdLoaded();
    }

    // ----- HTML interstitial and ad view -----

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity,
            MaxInterstitialAdapterListener listener) {
        // The screen size is converted to dp and rounded. Example: 1080 px at density 2.625 gives
        // 411.4, rounded to 411.
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        loadHtmlAd(parameters, activity, Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density), true, listener, null);
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity,
            MaxInterstitialAdapterListener listener) {
        // The WebView is taken and the slot cleared, so each loaded page is shown at most once.
        final WebView webView = interstitialWebView;
        interstitialWebView = null;
        if (webView == null) {
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            return;
        }
        // The close delay is read at show time, with a default of 5.
        interstitialShowId = VelvatraAdActivity.show(activity, webView,
                intValue(parameters.getServerParameters().get(KEY_CLOSE_DELAY), 5),
                new VelvatraAdActivity.SessionListener() {
                    @Override
                    public void onDisplayed(String sessionId, WebView view, boolean hardwareAccelerated) {
                        listener.onInterstitialAdDisplayed();
                    }

                    @Override
                    public void onDisplayFailed(String sessionId, WebView view, String message) {
                        // The WebView is destroyed before the listener hears of the failure.
                        view.destroy();
                        listener.onInterstitialAdDisplayFailed(displayFailedError(message));
                    }

                    @Override
                    public void onHidden(String sessionId, WebView view) {
                        // The WebView is destroyed before hidden is reported.
                        view.destroy();
                        listener.onInterstitialAdHidden();
                    }
                });
        // A null id means no callbacks will come, so the WebView is destroyed and the failure
        // reported here.
        if (interstitialShowId == null) {
            webView.destroy();
            listener.onInterstitialAdDisplayFailed(displayFailedError("Unable to start the interstitial Activity"));
        }
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat format,
            Activity activity, MaxAdViewAdapterListener listener) {
        // The ad view uses the format's size as is, with no density conversion.
        final Size size = format.getSize();
        loadHtmlAd(parameters, activity, size.getWidth(), size.getHeight(), false, null, listener);
    }

    /**
     * Reports an HTML ad as loaded to the listener that interstitial picks, at most once per load:
     * the first run sets shownFlag[0], and later runs for the same load do nothing.
     */
    static void preloadHtmlAdCallback(VelvatraCustomAdapter adapter, boolean[] shownFlag,
            WebView webView, boolean interstitial, MaxInterstitialAdapterListener interstitialListener,
            MaxAdViewAdapterListener adViewListener) {
        // The flag is checked and then set with no lock, so every call must run on one thread; the
        // client posts them all to the main handler.
        if (shownFlag[0]) return;
        shownFlag[0] = true;
        if (interstitial) {
            // The interstitial WebView is stored for showInterstitialAd. The ad view WebView is
            // handed to the listener and not kept.
            adapter.interstitialWebView = webView;
            interstitialListener.onInterstitialAdLoaded();
        } else {
            adViewListener.onAdViewAdLoaded(webView);
        }
    }

    private void loadHtmlAd(MaxAdapterResponseParameters parameters, Activity activity, int width,
            int height, boolean interstitial, MaxInterstitialAdapterListener interstitialListener,
            MaxAdViewAdapterListener adViewListener) {
        // The settings are read on the calling thread. Only the listener matching interstitial is
        // non-null.
        final Bundle server = parameters.getServerParameters();
        final boolean googlePlayDirect =
                VelvatraGooglePlayRedirector.isAndroidEnabledValue(server.get(KEY_GOOGLE_PLAY_DIRECT));
        // The HTTP timeout is max(5000, tmax + 1000). Example: tmax 3000 gives 5000, and tmax 6000
        // gives 7000.
        final int tmaxMs = intValue(server.get(KEY_TMAX), 3_000);
        // The advertising id lookup, the request build and the HTTP post all block, so they run on
        // this thread.
        new Thread(() -> {
            final String html;
            try {
                final String payload = buildOpenRTBBannerRequest(parameters, activity, width, height,
                        interstitial, tmaxMs, fetchAdvertisingId(activity));
                Log.d(TAG, "HTML oRTB Request Payload: " + payload);
                final String response = postHttpJsonWithOptions(server.getString(KEY_ENDPOINT), payload,
                        true, Math.max(5_000, tmaxMs + 1_000));
                // The adm is trimmed before it is loaded as HTML.
                html = firstBid(response).getString("adm").trim();
            } catch (Exception e) {
                Log.e(TAG, "HTML load failed", e);
                // Every failure, whether no bid, an HTTP error, bad JSON or the advertising id
                // lookup, is reported with the NO_FILL code and the exception's message.
                final MaxAdapterError error = new MaxAdapterError(MaxAdapterError.NO_FILL.getErrorCode(), e.getMessage());
                // The failure is posted so the listener is called on the main thread, and only the
                // listener for the loaded format is used.
                MAIN_HANDLER.post(() -> {
                    if (interstitial) interstitialListener.onInterstitialAdLoadFailed(error);
                    else adViewListener.onAdViewAdLoadFailed(error);
                });
                return;
            }
            // The WebView is made and loaded on the main thread, as Android requires for WebView.
            MAIN_HANDLER.post(() -> {
                // The application context keeps the WebView from holding on to the loading
                // Activity. A MutableContextWrapper's base can later be replaced with
                // setBaseContext.
                final WebView webView = new WebView(new MutableContextWrapper(activity.getApplicationContext()));
                final WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                webView.setWebViewClient(new HtmlAdWebViewClient(this, webView, interstitial,
                        googlePlayDirect, interstitialListener, adViewListener));
                // The page gets an https origin. handleNavigation lets URLs under this same prefix
                // load inside the WebView.
                webView.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
            });
        }, "Velvatra-Html-Load").start();
    }

    /**
     * Queues the loaded report each time the page finishes loading; the shared shownFlag keeps it
     * to one. A navigation after that is a tap on the ad: it is reported as a click and opened
     * outside, as the rewarded Activity opens its click-through.
     */
    private static final class HtmlAdWebViewClient extends WebViewClient {
        /**
         * A one-element array shared with loadedReport. It turns true once the loaded report has
         * run, and from then on handleNavigation treats navigations as clicks.
         */
        private final boolean[] shownFlag = new boolean[1];
        /**
         * Built once per client and posted again on every onPageFinished; shownFlag makes sure
         * only the first run reports.
         */
        private final AdapterRunnable loadedReport;
        private final boolean googlePlayDirect;

        HtmlAdWebViewClient(VelvatraCustomAdapter adapter, WebView webView, boolean interstitial,
                boolean googlePlayDirect, MaxInterstitialAdapterListener interstitialListener,
                MaxAdViewAdapterListener adViewListener) {
            this.loadedReport = new AdapterRunnable(adapter, shownFlag, webView, interstitial,
                    interstitialListener, adViewListener);
            this.googlePlayDirect = googlePlayDirect;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Posted rather than run at once, so the report runs after the current callback
            // returns.
            MAIN_HANDLER.post(loadedReport);
        }

        /**
         * The String overload is used by older Android versions; both overloads go through
         * handleNavigation.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleNavigation(view, request.getUrl().toString());
        }

        private boolean handleNavigation(WebView view, String url) {
            // Returning false lets the WebView load the URL itself. This happens before the page
            // is reported loaded, such as redirects during the first load, for a null URL, and for
            // URLs under the base URL.
            if (!shownFlag[0] || url == null || url.startsWith("https://localhost/")) return false;
            // The click is reported before the URL is opened outside the WebView.
            if (loadedReport.interstitial) loadedReport.interstitialListener.onInterstitialAdClicked();
            else loadedReport.adViewListener.onAdViewAdClicked();
            final Context context = view.getContext();
            // With googlePlayDirect the redirector gets the WebView's default user agent;
            // otherwise the URL is opened normally.
            if (googlePlayDirect) {
                VelvatraGooglePlayRedirector.start(context, url, WebSettings.getDefaultUserAgent(context), null, null);
            } else {
                VelvatraGooglePlayRedirector.openNormally(context, url);
            }
            // Returning true cancels the navigation inside the WebView.
            return true;
        }
    }

    // ----- Helpers -----

    private static MaxAdapterError displayFailedError(String reason) {
        // Keeps the AD_DISPLAY_FAILED code and sets the given reason as the message.
        return new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED.getErrorCode(), reason);
    }

    /** A server parameter as a number, whether it came as a number or as text. */
    private static double doubleValue(Object value, double fallback) {
        // Numbers pass through unchanged. Text is trimmed and parsed. Example: " 1.5 " gives 1.5,
        // while null or "abc" gives the fallback.
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return value == null ? fallback : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int intValue(Object value, int fallback) {
        // The cast drops the fraction toward zero, and values beyond the int range are clamped.
        // Example: "2.9" gives 2, "-1.5" gives -1, and "1e12" gives Integer.MAX_VALUE.
        return (int) doubleValue(value, fallback);
    }

    private static boolean booleanValue(Object value) {
        // A Boolean is used as is; otherwise "true" in any case, or any non-zero number, gives
        // true. Example: "TRUE", "1" and "2.5" give true, while "0", "false", "yes" and null give
        // false.
        return value instanceof Boolean ? (Boolean) value
                : value != null && ("true".equalsIgnoreCase(value.toString().trim()) || doubleValue(value, 0d) != 0d);
    }
}
