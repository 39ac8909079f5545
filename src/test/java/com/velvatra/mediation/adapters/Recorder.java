/*
 * Collects each adapter callback as a word in calls, in call order, so tests can compare the whole
 * list with an expected sequence. Rewarded, interstitial and banner callbacks map to the same
 * words, so one expected list fits any format. Failures become the word, the error code and the
 * message, joined by spaces. A banner load also keeps its View in adView.
 */
package com.velvatra.mediation.adapters;

import android.view.View;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;

import java.util.ArrayList;
import java.util.List;

/** The ad SDK's listeners, recording each callback as a word (and the error's code and message). */
final class Recorder implements MaxRewardedAdapterListener, MaxInterstitialAdapterListener, MaxAdViewAdapterListener {

    /**
     * Tests compare this list whole with List.of(...), so an extra or repeated callback fails
     * them. load() in the ad tests counts its size to notice a new callback.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Set only by the banner load callback; it stays null for rewarded and interstitial loads.
     */
    View adView;

    private void add(String call) {
        calls.add(call);
    }

    /**
     * For example, code 204 with message No bid gives "load failed 204 No bid".
     */
    private static String error(String call, MaxAdapterError error) {
        return call + " " + error.getErrorCode() + " " + error.getErrorMessage();
    }

    @Override public void onRewardedAdLoaded() { add("loaded"); }
    @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { add(error("load failed", error)); }
    @Override public void onRewardedAdDisplayed() { add("displayed"); }
    @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { add(error("display failed", error)); }
    @Override public void onRewardedAdClicked() { add("clicked"); }
    @Override public void onRewardedAdHidden() { add("hidden"); }
    /**
     * The reward object is dropped; only the fact of rewarding is recorded.
     */
    @Override public void onUserRewarded(MaxReward reward) { add("rewarded"); }
    @Override public void onInterstitialAdLoaded() { add("loaded"); }
    @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { add(error("load failed", error)); }
    @Override public void onInterstitialAdDisplayed() { add("displayed"); }
    @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { add(error("display failed", error)); }
    @Override public void onInterstitialAdClicked() { add("clicked"); }
    @Override public void onInterstitialAdHidden() { add("hidden"); }
    /**
     * The view is stored before the word is added, so code waiting for "loaded" already finds
     * adView set.
     */
    @Override public void onAdViewAdLoaded(View view) { adView = view; add("loaded"); }
    @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { add(error("load failed", error)); }
    @Override public void onAdViewAdClicked() { add("clicked"); }
}
