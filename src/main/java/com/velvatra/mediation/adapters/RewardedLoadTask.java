/*
 * Runs a rewarded bid request off the main thread. It gets an advertising id, builds an OpenRTB
 * video request, posts it and parses the reply into a session. Any exception in these steps is
 * reported as a failed load for this generation, and the task stops there. On success the session
 * goes to the main thread inside an EndcardPrepareTask, which checks the generation before
 * preparing the endcard.
 */
package com.velvatra.mediation.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

/** Background rewarded bid request task. */
class RewardedLoadTask implements Runnable {
    final VelvatraCustomAdapter adapter;
    final Activity activity;
    final MaxAdapterResponseParameters parameters;
    final int width;
    final int height;
    final VelvatraCustomAdapter.RewardedRequestConfig config;
    final String endpointUrl;
    /**
     * Counter value taken when this load began; EndcardPrepareTask compares it with the adapter's
     * current counter to see whether this load is still the latest.
     */
    final int generation;
    final MaxRewardedAdapterListener listener;

    RewardedLoadTask(VelvatraCustomAdapter adapter, Activity activity, MaxAdapterResponseParameters parameters, int width, int height, VelvatraCustomAdapter.RewardedRequestConfig config, String endpointUrl, int generation, MaxRewardedAdapterListener listener) {
        this.adapter = adapter;
        this.activity = activity;
        this.parameters = parameters;
        this.width = width;
        this.height = height;
        this.config = config;
        this.endpointUrl = endpointUrl;
        this.generation = generation;
        this.listener = listener;
    }

    @Override
    public void run() {
        VelvatraRewardedAdSession session;
        try {
            String gaid = VelvatraCustomAdapter.fetchAdvertisingId(adapter, activity);
            String payload = VelvatraCustomAdapter.buildOpenRTBVideoRequestUnchecked(adapter, parameters, activity, width, height, config.floorPrice, config.tmaxMs, gaid, config.publisherId);
            Log.d("VelvatraCustomAdapter", "Rewarded oRTB Request Payload: " + payload);
            // The last argument is tmaxMs plus 1000 but never below 5000, so tmaxMs 3000 gives
            // 5000 and tmaxMs 6000 gives 7000.
            String response = VelvatraCustomAdapter.postHttpJsonWithOptionsFor(adapter, endpointUrl, payload, true, Math.max(5000, config.tmaxMs + 1000));
            Log.d("VelvatraCustomAdapter", "Rewarded oRTB Response Payload: " + response);
            session = VelvatraCustomAdapter.parseRewardedBidResponseFor(adapter, response, activity, width, height, config.skipDelay, config.forceNativeEndcard, config.googlePlayDirect);
        } catch (Exception e) {
            Log.e("VelvatraCustomAdapter", "Rewarded load failed", e);
            // Every failure, whatever its cause, is reported as NO_FILL with the exception
            // message, and the generation is passed along.
            VelvatraCustomAdapter.postRewardedLoadFailedFor(adapter, generation, listener, MaxAdapterError.NO_FILL, e.getMessage());
            return;
        }
        // Reached only when session was assigned; the main-looper post makes endcard preparation
        // run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new EndcardPrepareTask(this, session));
    }
}
