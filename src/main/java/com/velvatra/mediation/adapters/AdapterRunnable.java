/*
 * Wraps one call to VelvatraCustomAdapter.preloadHtmlAdCallback as a Runnable, so the call can be
 * queued and run later. run passes every stored field through unchanged. shownFlag is a boolean
 * array shared by reference, so any element the callback writes is visible to every other holder
 * of the same array. Both listener types are carried, and nothing here chooses between them.
 */
package com.velvatra.mediation.adapters;

import android.webkit.WebView;

import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;

public final class AdapterRunnable implements Runnable
{
    public final boolean[]                       shownFlag;
    public final WebView                         webView;
    public final boolean                         interstitial;
    public final VelvatraCustomAdapter           adapter;
    public final MaxInterstitialAdapterListener  interstitialListener;
    public final MaxAdViewAdapterListener        adViewListener;

    public AdapterRunnable(
            final VelvatraCustomAdapter          adapter,
            final boolean[]                      shownFlag,
            final WebView                        webView,
            final boolean                        interstitial,
            final MaxInterstitialAdapterListener interstitialListener,
            final MaxAdViewAdapterListener       adViewListener)
    {
        this.adapter = adapter;
        this.shownFlag = shownFlag;
        this.webView = webView;
        this.interstitial = interstitial;
        this.interstitialListener = interstitialListener;
        this.adViewListener = adViewListener;
    }

    public final void run()
    {
        VelvatraCustomAdapter.preloadHtmlAdCallback(
                this.adapter,
                this.shownFlag,
                this.webView,
                this.interstitial,
                this.interstitialListener,
                this.adViewListener);
    }
}
