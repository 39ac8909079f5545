/*
 * Shows a caller-supplied WebView as a fullscreen interstitial in its own activity and reports
 * what happens to it through a SessionListener. The static show method stores the WebView and
 * listener in a pending map under a random session ID. It then launches this activity with only
 * that ID in the intent and arms a ten-second timeout. Whichever of onCreate or the timeout
 * removes the session from the map first owns it. Once the activity has the session, it reparents
 * the WebView and holds back the close button for the delay. It reports displayed after a post to
 * the decor view, and onDestroy reports hidden or failure once unless cancel has suppressed it.
 */
package com.velvatra.mediation.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dedicated Activity that displays the interstitial WebView in its own
 * hardware-accelerated, fullscreen window.
 */
public final class VelvatraAdActivity extends Activity {

    private static final String TAG = "VelvatraAdActivity";
    /**
     * Only the session ID travels in the intent, because a WebView and a listener cannot be put
     * into intent extras; both stay in PENDING_SESSIONS.
     */
    private static final String EXTRA_SESSION_ID = "com.velvatra.mediation.adapters.extra.INTERSTITIAL_SESSION_ID";
    /**
     * How long a launched session may sit unclaimed in PENDING_SESSIONS before show's timeout
     * reports it as failed.
     */
    private static final long SESSION_START_TIMEOUT_MS = 10_000L;

    /**
     * For one session the activity sends at most one of onHidden or onDisplayFailed, and sends
     * onHidden only after onDisplayed.
     */
    interface SessionListener {
        void onDisplayed(String sessionId, WebView webView, boolean hardwareAccelerated);
        void onDisplayFailed(String sessionId, WebView webView, String message);
        void onHidden(String sessionId, WebView webView);
    }

    private static final class InterstitialSession {
        final String sessionId;
        final WebView webView;
        final int closeDelaySeconds;
        final SessionListener listener;

        InterstitialSession(String sessionId, WebView webView, int closeDelaySeconds, SessionListener listener) {
            this.sessionId = sessionId;
            this.webView = webView;
            this.closeDelaySeconds = closeDelaySeconds;
            this.listener = listener;
        }
    }

    /**
     * Static and not tied to any instance, so the start timeout and cancel requests from other
     * threads still run after an activity is gone.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Sessions launched but not yet claimed; removal is the claim, so onCreate, the timeout and
     * cancel each act only if their own remove returns the session.
     */
    private static final ConcurrentHashMap<String, InterstitialSession> PENDING_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Lets cancel reach a running activity by session ID, and the weak reference keeps this map
     * from holding a destroyed activity.
     */
    private static final ConcurrentHashMap<String, WeakReference<VelvatraAdActivity>> ACTIVE_ACTIVITIES = new ConcurrentHashMap<>();

    /**
     * Per-instance handler; onDestroy clears it, so the close-delay task cannot run after
     * destruction.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FrameLayout container;
    private InterstitialSession session;
    private String sessionId;
    /**
     * Gates both the close button and the back key.
     */
    private boolean closeAllowed;
    /**
     * Decides in onDestroy whether the ending is reported as hidden or as a display failure.
     */
    private boolean displayedCallbackSent;
    private boolean terminalCallbackSent;
    /**
     * Set only by cancel, so a caller that cancelled gets no hidden or failure callback.
     */
    private boolean suppressTerminalCallback;

    /**
     * Returns the session ID, or null when nothing was launched; in that case the listener is
     * never called. The delay is clamped to 0..60 seconds, so 90 becomes 60 and -5 becomes 0.
     */
    static String show(Activity activity, WebView webView, int closeDelaySeconds, SessionListener listener) {
        if (activity == null || webView == null || listener == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        String sessionId = UUID.randomUUID().toString();
        InterstitialSession session = new InterstitialSession(
                sessionId,
                webView,
                Math.max(0, Math.min(60, closeDelaySeconds)),
                listener
        );

        // Must be stored before the launch, or onCreate could run without finding its session.
        PENDING_SESSIONS.put(sessionId, session);
        Intent intent = new Intent(activity, VelvatraAdActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);

        try {
            startActivityLogged(activity, intent);
        } catch (Throwable throwable) {
            // Undoes the registration so the stale entry is neither claimed nor reported by a
            // timeout.
            PENDING_SESSIONS.remove(sessionId);
            Log.e(TAG, "Unable to launch hardware-accelerated interstitial activity.", throwable);
            return null;
        }

        // Posted even when the launch succeeds; if onCreate already claimed the session, remove
        // returns null and this does nothing.
        MAIN_HANDLER.postDelayed(() -> {
            InterstitialSession pendingSession = PENDING_SESSIONS.remove(sessionId);
            if (pendingSession != null) {
                Log.e(TAG, "Interstitial activity did not start before timeout. session=" + sessionId);
                reportDisplayFailed(pendingSession, "Activity start timeout");
            }
        }, SESSION_START_TIMEOUT_MS);

        return sessionId;
    }

    /**
     * Works on both a pending session and a running activity; the work runs on the main thread
     * because it calls finish and writes activity fields.
     */
    static void cancel(String sessionId) {
        if (sessionId == null) return;
        Runnable cancelTask = () -> {
            PENDING_SESSIONS.remove(sessionId);
            WeakReference<VelvatraAdActivity> reference = ACTIVE_ACTIVITIES.remove(sessionId);
            VelvatraAdActivity activity = reference == null ? null : reference.get();
            if (activity != null) {
                // Set before finish so that onDestroy skips its terminal callback.
                activity.suppressTerminalCallback = true;
                activity.finish();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelTask.run();
        } else {
            MAIN_HANDLER.post(cancelTask);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, which attachInterstitial
        // calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        sessionId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SESSION_ID);
        // Removing here claims the session and turns the start timeout into a no-op. An activity
        // recreated from the same intent finds nothing and finishes.
        session = sessionId == null ? null : PENDING_SESSIONS.remove(sessionId);

        if (session == null) {
            Log.e(TAG, "Missing interstitial session; finishing activity. session=" + sessionId);
            finish();
            return;
        }

        ACTIVE_ACTIVITIES.put(sessionId, new WeakReference<>(this));

        try {
            attachInterstitial(session);
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to attach interstitial WebView.", throwable);
            // notifyDisplayFailed marks the terminal callback as sent, so the onDestroy that
            // follows finish does not report a second failure.
            notifyDisplayFailed("WebView attach failed: " + throwable.getMessage());
            finish();
        }
    }

    private void attachInterstitial(InterstitialSession interstitial) {
        WebView webView = interstitial.webView;
        // A view that still has a parent cannot be added to the new container, and addView would
        // throw.
        ViewDetacher.removeFromParent(webView);

        // Repoints the WebView's wrapped context at this activity so it works inside this window.
        if (webView.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) webView.getContext()).setBaseContext(this);
        }

        webView.setAlpha(1f);
        webView.setFocusable(true);
        webView.setClickable(true);
        webView.setEnabled(true);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.addView(webView);

        TextView closeButton = createCloseButton();
        container.addView(closeButton);
        setContentView(container);

        // With closeDelaySeconds 5, the button starts GONE and appears after 5000 ms; with 0 it is
        // shown at once.
        closeAllowed = interstitial.closeDelaySeconds <= 0;
        closeButton.setVisibility(closeAllowed ? View.VISIBLE : View.GONE);

        if (!closeAllowed) {
            mainHandler.postDelayed(() -> {
                // Skips the reveal if the activity is finishing or now holds a different session.
                if (!isFinishing() && VelvatraAdActivity.this.session == interstitial) {
                    closeAllowed = true;
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, interstitial.closeDelaySeconds * 1000L);
        }

        // The post runs on a later turn of the main loop, after setContentView has attached the
        // content. Displayed is therefore reported after the WebView is in the window, not from
        // inside onCreate.
        getWindow().getDecorView().post(() -> {
            if (isFinishing() || VelvatraAdActivity.this.session != interstitial || terminalCallbackSent) {
                return;
            }

            boolean webViewHardware = webView.isHardwareAccelerated();
            boolean activityHardware = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
            Log.d(TAG, "Interstitial attached. session=" + interstitial.sessionId
                    + " webViewHardware=" + webViewHardware
                    + " decorHardware=" + getWindow().getDecorView().isHardwareAccelerated()
                    + " windowHardwareFlag=" + activityHardware
                    + " size=" + webView.getWidth() + "x" + webView.getHeight());

            // Set before the callback so that a later onDestroy reports onHidden rather than a
            // failure.
            displayedCallbackSent = true;
            reportDisplayed(interstitial, webViewHardware);
        });
    }

    private TextView createCloseButton() {
        TextView closeButton = new TextView(this);
        // Size and margins are raw pixels and do not scale with screen density.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100);
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.topMargin = 50;
        layoutParams.rightMargin = 50;
        closeButton.setLayoutParams(layoutParams);
        closeButton.setBackgroundColor(Color.parseColor("#80000000"));
        closeButton.setText("✕");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextSize(22);
        closeButton.setTypeface(null, Typeface.BOLD);
        closeButton.setOnClickListener(v -> closeInterstitial());
        return closeButton;
    }

    private void closeInterstitial() {
        // Taps and back presses during the close delay are ignored.
        if (!closeAllowed) return;
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back can only leave the interstitial through closeInterstitial
        // once the delay has passed.
        closeInterstitial();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);

        if (sessionId != null) {
            ACTIVE_ACTIVITIES.remove(sessionId);
        }

        // The WebView leaves this activity's container and context before it is handed back, so a
        // caller that keeps it does not keep the destroyed activity.
        if (session != null) {
            ViewDetacher.removeFromParent(session.webView);
            if (session.webView.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) session.webView.getContext()).setBaseContext(getApplicationContext());
            }
        }

        // Example: the user closes after the displayed report, so onHidden is sent. If finish came
        // before the decor post ran, onDisplayFailed is sent instead.
        if (!suppressTerminalCallback && !terminalCallbackSent && session != null) {
            terminalCallbackSent = true;
            if (displayedCallbackSent) {
                dispatchHidden(session);
            } else {
                dispatchDisplayFailed(session, "Activity destroyed before first frame");
            }
        }

        // Drops the references so this activity no longer holds the session's WebView.
        container = null;
        session = null;
        super.onDestroy();
    }

    /**
     * Used only while the session is still attached to this activity; the flag makes failure and
     * hidden mutually exclusive.
     */
    private void notifyDisplayFailed(String message) {
        if (terminalCallbackSent || session == null) return;
        terminalCallbackSent = true;
        dispatchDisplayFailed(session, message);
    }

    /**
     * Static so the start timeout can report a session that never reached an activity.
     */
    private static void reportDisplayed(InterstitialSession session, boolean hardwareAccelerated) {
        dispatchDisplayed(session, hardwareAccelerated);
    }

    private static void reportDisplayFailed(InterstitialSession session, String message) {
        dispatchDisplayFailed(session, message);
    }

    /**
     * The dispatch methods catch anything the listener throws and log it, so a listener failure
     * cannot break onDestroy, the decor post or the timeout.
     */
    private static void dispatchDisplayed(InterstitialSession session, boolean hardwareAccelerated) {
        try {
            session.listener.onDisplayed(session.sessionId, session.webView, hardwareAccelerated);
        } catch (Throwable throwable) {
            Log.e(TAG, "Interstitial displayed callback failed. session=" + session.sessionId, throwable);
        }
    }

    private static void dispatchDisplayFailed(InterstitialSession session, String message) {
        try {
            session.listener.onDisplayFailed(session.sessionId, session.webView, message);
        } catch (Throwable throwable) {
            Log.e(TAG, "Interstitial failure callback failed. session=" + session.sessionId, throwable);
        }
    }

    private static void dispatchHidden(InterstitialSession session) {
        try {
            session.listener.onHidden(session.sessionId, session.webView);
        } catch (Throwable throwable) {
            Log.e(TAG, "Interstitial hidden callback failed. session=" + session.sessionId, throwable);
        }
    }

    /** Logs the call through SafeDK's logger, then starts the activity unless the intent is null. */
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private abstract static class ViewDetacher {
        /**
         * Does nothing for a null view or one whose parent is not a ViewGroup.
         */
        static void removeFromParent(View view) {
            if (view == null || !(view.getParent() instanceof ViewGroup)) return;
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
