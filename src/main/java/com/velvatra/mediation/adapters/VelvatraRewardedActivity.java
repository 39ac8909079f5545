/*
 * Runs a full-screen rewarded ad: a local video file plays through MediaPlayer onto a TextureView,
 * and afterwards an endcard is shown, either a WebView prepared ahead of time or a built-in "Get"
 * overlay. The static show() puts a PendingSession into PENDING_SESSIONS under the session id and
 * launches this Activity, and onCreate removes it to claim ownership. prepareEndcard builds and
 * loads the HTML endcard into PREPARED_ENDCARDS before display, and showEndcard later takes it
 * from there. Playback and user actions fire tracker events on the session and notify the host
 * RewardedListener. Every exit goes through requestTerminal and finish to onDestroy, which sends
 * at most one terminal host callback. Instance state is only touched on the main thread, and the
 * static entry points repost themselves there when called from another thread.
 */
package com.velvatra.mediation.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class VelvatraRewardedActivity extends Activity implements
        TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = "VelvatraRewardedActivity";
    /**
     * Only the session id travels in the Intent. The session and its listener reach the Activity
     * through PENDING_SESSIONS.
     */
    private static final String EXTRA_SESSION_ID =
            "com.velvatra.mediation.adapters.extra.REWARDED_SESSION_ID";
    /**
     * Time the launched Activity has to claim its pending session. After it, the delayed runnable
     * in show() removes the entry and reports displayFailed.
     */
    private static final long SESSION_START_TIMEOUT_MS = 10_000L;

    /**
     * Process-wide main-thread handler. Static entry points repost to it, and it runs the start
     * timeout, which must outlive any single Activity instance.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Sessions registered by show() and removed exactly once: by onCreate, by cancel, or by the
     * start timeout. Whichever removes the entry owns the host callback from then on.
     */
    private static final ConcurrentHashMap<String, PendingSession> PENDING_SESSIONS =
            new ConcurrentHashMap<>();
    /**
     * Weak references let cancel() reach a live Activity without keeping a destroyed one in
     * memory. The entry is added in onCreate and removed in onDestroy or cancel.
     */
    private static final ConcurrentHashMap<String, WeakReference<VelvatraRewardedActivity>>
            ACTIVE_ACTIVITIES = new ConcurrentHashMap<>();

    /**
     * Host callbacks for one session. displayed follows the first rendered frame, and clicked may
     * repeat. At most one of finished or displayFailed arrives, from onDestroy or the start
     * timeout, and none after cancel.
     */
    interface RewardedListener {
        void displayed(@NonNull String sessionId);

        void displayFailed(@NonNull String sessionId, @NonNull String reason);

        void clicked(@NonNull String sessionId);

        void finished(@NonNull String sessionId, boolean completed);
    }

    /**
     * Result of prepareEndcard. onReady fires once the iframe has loaded, or at once when the
     * session has no companion. onFailed fires on a creation or load error or the 5 s timeout, and
     * only before the endcard became ready.
     */
    interface EndcardListener {
        void onReady();

        void onFailed(@NonNull String reason);
    }

    /**
     * Endcards prepared before display, keyed by session id. prepareEndcard puts entries here;
     * showEndcard, destroyPreparedEndcard and PreparedEndcard.fail take them out.
     */
    private static final ConcurrentHashMap<String, PreparedEndcard> PREPARED_ENDCARDS =
            new ConcurrentHashMap<>();

    @Nullable
    private String sessionId;

    /**
     * Null means the Activity had no claimed session and finishes at once; most handlers return
     * early on null.
     */
    @Nullable
    private PendingSession pending;

    /**
     * Per-instance handler for progress ticks and the delayed close-button reveal. onDestroy
     * clears all its callbacks, which MAIN_HANDLER's timeouts must survive.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    private FrameLayout container;
    private TextureView textureView;
    private View videoClickLayer;
    private CircleActionButton muteButton;
    private CountdownView countdownView;
    private MoreDetailButton moreDetailButton;
    private Surface videoSurface;
    private MediaPlayer mediaPlayer;

    /**
     * Gates playback start: onPrepared defers to onResume when this is false.
     */
    private boolean activityResumed;
    private boolean playerPrepared;
    private boolean playerPreparing;
    /**
     * Latched by markFirstFrameRendered. It gates every tracker event and decides whether
     * onDestroy reports finished or displayFailed.
     */
    private boolean firstFrameRendered;
    /**
     * Set by natural completion or by leaving through More Detail. It stops the progress loop and
     * blocks any restart of playback.
     */
    private boolean videoCompleted;
    /**
     * One-way latch set by requestTerminal; nearly every handler becomes a no-op after it.
     */
    private boolean terminalRequested;
    /**
     * The host sees completed true only when the terminal was requested as normal, by the endcard
     * close button or back on the endcard.
     */
    private boolean normalTerminal;
    /**
     * Set when no session was found or by cancel(). onDestroy then skips host callbacks.
     */
    private boolean suppressTerminalCallback;
    /**
     * Playback was running when onPause hit, or the player prepared while the Activity was not
     * resumed; onResume restarts it.
     */
    private boolean resumeAfterPause;
    /**
     * Playback was paused by an audio focus loss and should restart on focus gain or in onResume.
     */
    private boolean resumeAfterAudioFocus;
    /**
     * Armed by a More Detail click so that returning to the Activity jumps to the endcard instead
     * of resuming the video.
     */
    private boolean advanceToEndcardOnResume;
    @Nullable
    private VelvatraGooglePlayRedirector.RedirectTask googlePlayRedirectRequest;
    /**
     * Kept even before the player exists; applyVolume applies it once a player is prepared or
     * started.
     */
    private boolean muted;

    /**
     * Set by enterEndcardMode. Together with videoCompleted it enables back press.
     */
    private boolean endcardVisible;
    @Nullable
    private FrameLayout builtInEndcardView;
    @Nullable
    private WebView endcardWebView;
    @Nullable
    private PreparedEndcard activePreparedEndcard;
    @Nullable
    private CircleActionButton endcardCloseButton;
    @Nullable
    private AnimatorSet builtInHeartbeatAnimator;
    /**
     * elapsedRealtime of the last ACTION_UP on the endcard WebView, read by
     * hasRecentEndcardGesture.
     */
    private long endcardLastUserTouchElapsed;
    /**
     * Reason reported when the Activity is destroyed before the first frame and no failure set
     * another one. requestTerminal overwrites it only with a non-empty reason.
     */
    @NonNull
    private String terminalFailureReason =
            "Rewarded Activity destroyed before first frame";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features and flags are applied here, before buildVideoUi calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        hideSystemUi();

        // Removing the entry claims the session, so the start timeout in show() later finds
        // nothing. If the timeout or cancel() already removed it, pending is null and the Activity
        // closes without callbacks.
        sessionId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SESSION_ID);
        pending = sessionId == null ? null : PENDING_SESSIONS.remove(sessionId);
        if (pending == null) {
            Log.e(TAG, "Missing rewarded session: " + sessionId);
            suppressTerminalCallback = true;
            finish();
            return;
        }
        // Registered so cancel() can find and finish this instance.
        ACTIVE_ACTIVITIES.put(sessionId, new WeakReference<>(this));
        buildVideoUi();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the Endcard is showing after the video.
        if (endcardVisible && videoCompleted) {
            requestTerminal(true, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        hideSystemUi();
        // Resumes the endcard WebView and re-signals viewability to the creative; onPause sends
        // the hide signal.
        if (endcardWebView != null) {
            endcardWebView.onResume();
            signalEndcardViewability(true);
        }
        // Returning from the More Detail page skips the rest of the video and goes straight to the
        // endcard.
        if (advanceToEndcardOnResume && !terminalRequested && !videoCompleted) {
            advanceToEndcardOnResume = false;
            advanceFromVideoToEndcard();
            return;
        }
        // resumeAfterPause is cleared only if the restart succeeded. A failing start ends the ad
        // through failBeforeOrAfterDisplay.
        if (resumeAfterPause && !terminalRequested && !videoCompleted
                && mediaPlayer != null && playerPrepared) {
            try {
                startPreparedPlayback(true);
                resumeAfterPause = false;
            } catch (Throwable t) {
                failBeforeOrAfterDisplay(
                        "MediaPlayer resume failed: " + t.getMessage());
            }
        }
        // requestAudioFocus also returns true when no AudioManager is available, so a pause caused
        // by focus loss is resumed in that case too.
        if (resumeAfterAudioFocus && requestAudioFocus()) {
            resumeAfterAudioFocusGain();
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        // Records whether the video was actually playing so that onResume restores only a running
        // state. The pause tracker fires only once the first frame has been reported. Player
        // exceptions are swallowed so super.onPause still runs.
        if (!videoCompleted && mediaPlayer != null && playerPrepared) {
            try {
                resumeAfterPause = mediaPlayer.isPlaying();
                if (resumeAfterPause) {
                    mediaPlayer.pause();
                    if (firstFrameRendered && pending != null) {
                        pending.session.firePause(currentPosition());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (endcardWebView != null) {
            signalEndcardViewability(false);
            endcardWebView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending ticks and the close-button reveal are dropped first, so none runs against the
        // released player or views below.
        mainHandler.removeCallbacksAndMessages(null);
        if (googlePlayRedirectRequest != null) {
            googlePlayRedirectRequest.cancel();
            googlePlayRedirectRequest = null;
        }
        releasePlayer();
        releaseVideoSurface();
        destroyEndcard();
        if (sessionId != null) {
            ACTIVE_ACTIVITIES.remove(sessionId);
        }
        // The session is detached before dispatch, so nothing later in teardown can fire trackers
        // on it.
        final PendingSession current = pending;
        pending = null;
        if (!suppressTerminalCallback && current != null) {
            // Once the first frame is shown the host gets finished, with completed true only for a
            // normal terminal. Closing the endcard gives finished(true); a player error after
            // display or a system destroy gives finished(false). Before the first frame the host
            // gets displayFailed with terminalFailureReason.
            if (firstFrameRendered) {
                dispatchFinished(current, sessionId,
                        terminalRequested && normalTerminal);
            } else {
                dispatchDisplayFailed(current, sessionId, terminalFailureReason);
            }
        }
        container = null;
        textureView = null;
        moreDetailButton = null;
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surfaceTexture, int width, int height) {
        releaseVideoSurface();
        videoSurface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setSurface(videoSurface);
            } catch (Throwable t) {
                failBeforeOrAfterDisplay(
                        "Unable to reattach video Surface: " + t.getMessage());
            }
        } else {
            preparePlayer(videoSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surfaceTexture, int width, int height) {
        if (mediaPlayer != null && playerPrepared) {
            resizeSurface(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        // Detach the player; a new Surface is attached when the texture
        // becomes available again.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        releaseVideoSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onPrepared(@NonNull MediaPlayer player) {
        if (terminalRequested || player != mediaPlayer) {
            return;
        }
        playerPreparing = false;
        playerPrepared = true;
        applyVolume();
        resizeSurface(player.getVideoWidth(), player.getVideoHeight());
        if (!activityResumed) {
            resumeAfterPause = true;
            return;
        }
        startPreparedPlayback(false);
    }

    @Override
    public boolean onInfo(@NonNull MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            markFirstFrameRendered("MEDIA_INFO_VIDEO_RENDERING_START");
        }
        return false;
    }

    @Override
    public boolean onError(@NonNull MediaPlayer player, int what, int extra) {
        failBeforeOrAfterDisplay(
                "MediaPlayer error what=" + what + " extra=" + extra);
        return true;
    }

    @Override
    public void onVideoSizeChanged(@NonNull MediaPlayer player, int width, int height) {
        if (player == mediaPlayer) {
            resizeSurface(width, height);
        }
    }

    @Override
    public void onCompletion(@NonNull MediaPlayer player) {
        if (terminalRequested || videoCompleted || pending == null) {
            return;
        }
        // A video that finishes without ever rendering counts as a display failure, not a
        // completion.
        if (!firstFrameRendered) {
            failBeforeOrAfterDisplay("Playback completed without a rendered video frame");
            return;
        }
        videoCompleted = true;
        final long position = currentPosition();
        // The final progress sample reaches the full duration even when the reported position
        // lags. For example, position 29 980 with duration 30 000 reports 30 000.
        pending.session.firePlaybackProgress(
                Math.max(position, player.getDuration()), player.getDuration());
        pending.session.fireComplete(position);
        mainHandler.removeCallbacks(progressRunnable);
        // The progress loop is stopped before pausing, so no further progress is reported after
        // completion.
        pausePlayerOnEndcardFrame();
        showEndcardOrFallback();
    }

    private void hideSystemUi() {
        // Immersive sticky with hidden bars. onResume calls this again so the mode comes back
        // after returning from another app.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Child order sets the z-order. The TextureView is at the bottom, a full-size transparent
     * click layer covers it, and the buttons are added last so they receive touches before the
     * click layer does.
     */
    private void buildVideoUi() {
        container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        textureView.setOpaque(true);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        container.addView(textureView);

        videoClickLayer = new View(this);
        videoClickLayer.setBackgroundColor(Color.TRANSPARENT);
        videoClickLayer.setClickable(true);
        videoClickLayer.setOnClickListener(view -> handleVideoClick());
        container.addView(videoClickLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        muteButton = new CircleActionButton(this, false);
        final FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.TOP | Gravity.START);
        muteParams.leftMargin = dp(16);
        muteParams.topMargin = dp(20);
        muteButton.setLayoutParams(muteParams);
        muteButton.setClickable(true);
        muteButton.setOnClickListener(view -> toggleMute());
        container.addView(muteButton);

        countdownView = new CountdownView(this);
        final FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                dp(52), dp(52), Gravity.BOTTOM | Gravity.START);
        counterParams.leftMargin = dp(16);
        counterParams.bottomMargin = dp(20);
        countdownView.setLayoutParams(counterParams);
        container.addView(countdownView);

        // More Detail starts hidden and transparent. updatePlaybackUiAndTrackers reveals it once
        // the skip delay has passed.
        moreDetailButton = new MoreDetailButton(this);
        final FrameLayout.LayoutParams moreDetailParams = new FrameLayout.LayoutParams(
                dp(136), dp(44), Gravity.TOP | Gravity.END);
        moreDetailParams.rightMargin = dp(16);
        moreDetailParams.topMargin = dp(20);
        moreDetailButton.setLayoutParams(moreDetailParams);
        moreDetailButton.setVisibility(View.GONE);
        moreDetailButton.setAlpha(0f);
        moreDetailButton.setClickable(true);
        moreDetailButton.setOnClickListener(view -> handleMoreDetailClick());
        container.addView(moreDetailButton);

        setContentView(container);
    }

    private void preparePlayer(@NonNull Surface surface) {
        // Only one player per Activity. Later Surfaces go through onSurfaceTextureAvailable's
        // reattach branch, not here.
        if (playerPreparing || mediaPlayer != null || pending == null) {
            return;
        }
        playerPreparing = true;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setDataSource(pending.session.videoFile.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            // Asynchronous prepare. onPrepared later starts playback, and any thrown setup error
            // ends the ad through failBeforeOrAfterDisplay.
            mediaPlayer.prepareAsync();
        } catch (Throwable t) {
            Log.e(TAG, "Unable to prepare rewarded MediaPlayer", t);
            failBeforeOrAfterDisplay("MediaPlayer prepare failed: " + t.getMessage());
        }
    }

    /**
     * resumeFromPause separates the initial start, which fires no resume tracker, from a restart
     * after pause. The result of requestAudioFocus is not checked, so playback starts even when
     * focus is denied.
     */
    private void startPreparedPlayback(boolean resumeFromPause) {
        if (terminalRequested || videoCompleted || mediaPlayer == null || !playerPrepared) {
            return;
        }
        try {
            requestAudioFocus();
            applyVolume();
            mediaPlayer.start();
            // Removing before posting keeps exactly one progress loop running.
            mainHandler.removeCallbacks(progressRunnable);
            mainHandler.post(progressRunnable);
            if (resumeFromPause && firstFrameRendered && pending != null) {
                pending.session.fireResume(currentPosition());
            }
            // A successful restart after a lifecycle pause also covers any pending focus-loss
            // resume, so that flag is cleared.
            if (resumeFromPause) {
                resumeAfterAudioFocus = false;
            }
        } catch (Throwable t) {
            failBeforeOrAfterDisplay("MediaPlayer start failed: " + t.getMessage());
        }
    }

    /**
     * Runs once per Activity. A mute chosen before the first frame was not reported by toggleMute,
     * so it is reported here, and then the host is told the ad is displayed.
     */
    private void markFirstFrameRendered(@NonNull String source) {
        if (firstFrameRendered || terminalRequested || pending == null) {
            return;
        }
        firstFrameRendered = true;
        pending.session.fireFirstFrame();
        if (muted) {
            pending.session.fireMute(currentPosition());
        }
        Log.d(TAG, "Rewarded first frame rendered via " + source
                + ", session=" + sessionId);
        dispatchDisplayed(pending, sessionId);
    }

    /**
     * Letterboxes the video inside the container by keeping the aspect ratio. Example: container
     * 1080×2340 and video 1920×1080 give scale min(0.5625, 2.1667) = 0.5625, so the target is
     * 1080×608, centered.
     */
    private void resizeSurface(int videoWidth, int videoHeight) {
        if (textureView == null || container == null
                || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        final int availableWidth = Math.max(1, container.getWidth());
        final int availableHeight = Math.max(1, container.getHeight());
        // The max(1, …) above turns an unmeasured width or height of 0 into 1, so a value of 1 or
        // less means layout has not happened. The retry rereads the player's current video size.
        if (availableWidth <= 1 || availableHeight <= 1) {
            // Not laid out yet; retry once the container has a size.
            container.post(() -> {
                if (mediaPlayer != null) {
                    resizeSurface(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                }
            });
            return;
        }
        final float scale = Math.min(
                availableWidth / (float) videoWidth,
                availableHeight / (float) videoHeight);
        final int targetWidth = Math.max(1, Math.round(videoWidth * scale));
        final int targetHeight = Math.max(1, Math.round(videoHeight * scale));
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                targetWidth, targetHeight, Gravity.CENTER);
        textureView.setLayoutParams(params);
    }

    private void toggleMute() {
        // Mute is frozen once the video is over or terminal. Before the first frame the state
        // still changes but no tracker fires.
        if (terminalRequested || videoCompleted) {
            return;
        }
        muted = !muted;
        applyVolume();
        final long position = currentPosition();
        if (firstFrameRendered && pending != null) {
            if (muted) {
                pending.session.fireMute(position);
            } else {
                pending.session.fireUnmute(position);
            }
        }
        muteButton.setMuted(muted);
    }

    /**
     * Needs a rendered frame and an allowed click-through. The tracker and the host clicked
     * callback fire before the open. The video is not touched here; onPause and onResume handle
     * leaving and coming back.
     */
    private void handleVideoClick() {
        if (pending == null || terminalRequested || videoCompleted
                || !firstFrameRendered) {
            return;
        }
        final String targetUrl = pending.session.videoClickThrough;
        if (!isAllowedExternalUrl(targetUrl)) {
            return;
        }
        pending.session.fireVideoClick(currentPosition());
        dispatchClicked(pending, sessionId);
        openExternal(targetUrl);
    }

    /**
     * Works only while the button is visible, which updatePlaybackUiAndTrackers allows only after
     * the skip delay. Unlike a plain video click, it arms advanceToEndcardOnResume so the return
     * lands on the endcard.
     */
    private void handleMoreDetailClick() {
        if (pending == null || terminalRequested || videoCompleted
                || !firstFrameRendered || moreDetailButton == null
                || moreDetailButton.getVisibility() != View.VISIBLE) {
            return;
        }
        final String targetUrl = pending.session.videoClickThrough;
        if (!isAllowedExternalUrl(targetUrl)) {
            return;
        }
        // The Endcard is shown when the user comes back from the detail page.
        advanceToEndcardOnResume = true;
        moreDetailButton.animate().cancel();
        moreDetailButton.setAlpha(0f);
        moreDetailButton.setVisibility(View.GONE);
        pending.session.fireVideoClick(currentPosition());
        dispatchClicked(pending, sessionId);
        // openExternal can fail at once through its return value or later through the callback. On
        // either path the jump is disarmed and updatePlaybackUiAndTrackers brings the button back,
        // so the video simply continues.
        final boolean launchHandled = openExternal(targetUrl, launched -> {
            if (!launched && !terminalRequested) {
                advanceToEndcardOnResume = false;
                updatePlaybackUiAndTrackers();
            }
        });
        if (!launchHandled) {
            advanceToEndcardOnResume = false;
            updatePlaybackUiAndTrackers();
        }
    }

    /**
     * Treats leaving for the detail page as the end of the video. No complete tracker fires on
     * this path, yet closing the endcard afterwards still reports finished with completed true.
     */
    private void advanceFromVideoToEndcard() {
        if (pending == null || terminalRequested || videoCompleted) {
            return;
        }
        videoCompleted = true;
        resumeAfterPause = false;
        resumeAfterAudioFocus = false;
        if (moreDetailButton != null) {
            moreDetailButton.setVisibility(View.GONE);
        }
        pausePlayerOnEndcardFrame();
        showEndcardOrFallback();
    }

    private void showEndcardOrFallback() {
        // A session with a companion tries the prepared HTML endcard first. showEndcard itself
        // falls back to the built-in one if that endcard is not usable.
        if (pending != null && pending.session.hasCompanion()) {
            showEndcard();
        } else {
            showBuiltInEndcard();
        }
    }

    /**
     * Runs every 250 ms from progressRunnable. It feeds progress trackers after the first frame,
     * updates the countdown and toggles More Detail. Sampling errors are logged and never end the
     * ad.
     */
    private void updatePlaybackUiAndTrackers() {
        if (mediaPlayer == null || !playerPrepared || pending == null) {
            return;
        }
        try {
            final long position = mediaPlayer.getCurrentPosition();
            final long duration = mediaPlayer.getDuration();
            if (firstFrameRendered) {
                pending.session.firePlaybackProgress(position, duration);
            }
            // Remaining seconds round up. Example: duration 30 000, position 28 400 gives (1 600 +
            // 999) / 1 000 = 2.
            final long remaining = Math.max(0L, (duration - position + 999L) / 1_000L);
            countdownView.updateProgress(remaining, duration, position);

            if (moreDetailButton != null) {
                // Example with skipDelaySeconds 5 and duration 30 000: visible from 5 000 ms until
                // the end, except while a More Detail open is under way. A delay of 0 disables the
                // button, and a video of 5 s or less never shows it.
                final boolean skippable = firstFrameRendered
                        && pending.session.skipDelaySeconds > 0
                        && duration > pending.session.skipDelaySeconds * 1_000L
                        && position >= pending.session.skipDelaySeconds * 1_000L
                        && position < duration
                        && !advanceToEndcardOnResume
                        && isAllowedExternalUrl(pending.session.videoClickThrough);
                moreDetailButton.setVisibility(skippable ? View.VISIBLE : View.GONE);
                // Fades in only while not yet opaque, so the 250 ms tick does not restart the
                // animation every time.
                if (skippable && moreDetailButton.getAlpha() < 1f) {
                    moreDetailButton.animate().cancel();
                    moreDetailButton.animate().alpha(1f).setDuration(300L).start();
                } else if (!skippable) {
                    moreDetailButton.animate().cancel();
                    moreDetailButton.setAlpha(0f);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Unable to sample rewarded playback", t);
        }
    }

    private void showEndcard() {
        if (terminalRequested || endcardVisible || pending == null || container == null) {
            return;
        }
        // Removing the entry takes ownership from the map. If it is missing, closed or not ready,
        // the companion is disabled and the built-in endcard is shown instead.
        final PreparedEndcard prepared = PREPARED_ENDCARDS.remove(pending.session.id);
        if (prepared == null || prepared.closed || !prepared.ready) {
            pending.session.disableCompanion();
            showBuiltInEndcard();
            return;
        }
        enterEndcardMode();
        activePreparedEndcard = prepared;
        // From now on PreparedEndcard.fail routes to onEndcardRendererUnavailable on this
        // Activity.
        prepared.attachActivity(this);
        endcardWebView = prepared.webView;
        // The WebView was created on a MutableContextWrapper over the application context, and it
        // is rebased onto this Activity while attached.
        if (endcardWebView.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) endcardWebView.getContext())
                    .setBaseContext(this);
        }
        if (endcardWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) endcardWebView.getParent()).removeView(
                    endcardWebView);
        }
        // configureEndcardWebView left the view disabled and unfocusable while it was prepared off
        // screen; it becomes interactive only now.
        endcardWebView.setAlpha(1f);
        endcardWebView.setFocusable(true);
        endcardWebView.setClickable(true);
        endcardWebView.setEnabled(true);
        // Records the time of each finger lift for hasRecentEndcardGesture. Returning false leaves
        // normal WebView touch handling intact.
        endcardWebView.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                endcardLastUserTouchElapsed =
                        SystemClock.elapsedRealtime();
            }
            return false;
        });
        container.addView(endcardWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        pending.session.fireCompanionCreativeView();
        signalEndcardViewability(true);
        // The close button is added last so that it sits above the endcard.
        addDelayedEndcardCloseButton();
    }

    /**
     * Acts only for the endcard currently shown, and only before terminal. It fires error 603,
     * disables the companion and swaps in the built-in endcard. The existing close button is then
     * only raised above the new view.
     */
    private void onEndcardRendererUnavailable(@NonNull WebView webView,
            @Nullable String reason) {
        if (webView != endcardWebView || terminalRequested) {
            return;
        }
        Log.e(TAG, "Rewarded Endcard renderer unavailable: " + reason);
        endcardWebView = null;
        activePreparedEndcard = null;
        if (pending != null) {
            pending.session.fireError("603", currentPosition());
            pending.session.disableCompanion();
        }
        destroyWebViewOnMain(webView);
        showBuiltInEndcard();
    }

    /**
     * Holds a loaded endcard WebView from prepareEndcard until showEndcard attaches it. closed is
     * a one-way latch that turns later release, fail and markReady calls into no-ops. The handler
     * carries only the 5 s load timeout.
     */
    private static final class PreparedEndcard {
        final VelvatraRewardedAdSession session;
        final WebView webView;
        final EndcardListener callback;
        final Handler handler =
                new Handler(Looper.getMainLooper());
        /**
         * Empty until showEndcard attaches an Activity. The weak reference keeps the prepared
         * endcard from holding that Activity alive.
         */
        WeakReference<VelvatraRewardedActivity> activityRef =
                new WeakReference<>(null);
        boolean closed;
        boolean ready;

        PreparedEndcard(
                @NonNull VelvatraRewardedAdSession session,
                @NonNull WebView webView,
                @NonNull EndcardListener callback) {
            this.session = session;
            this.webView = webView;
            this.callback = callback;
        }

        void attachActivity(
                @Nullable VelvatraRewardedActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Idempotent teardown of an endcard that is not shown: cancels the timeout and destroys
         * the WebView.
         */
        void release() {
            if (closed) {
                return;
            }
            closed = true;
            handler.removeCallbacksAndMessages(null);
            destroyWebViewOnMain(webView);
        }

        /**
         * Three cases. Attached to an Activity, it hands over to the built-in endcard. Ready but
         * not yet shown, it drops its entry, fires error 603 and disables the companion; the
         * listener already got onReady, so a later show falls back. Not yet ready, it cleans up
         * and calls onFailed.
         */
        void fail(@NonNull String reason) {
            if (closed) {
                return;
            }
            final VelvatraRewardedActivity activity =
                    activityRef.get();
            if (activity != null) {
                closed = true;
                activity.onEndcardRendererUnavailable(webView, reason);
            } else if (ready) {
                closed = true;
                // The two-argument remove deletes the entry only if it is still this instance, so
                // a newer endcard prepared for the same id stays in place.
                PREPARED_ENDCARDS.remove(session.id, this);
                session.fireError("603", 0L);
                session.disableCompanion();
                destroyWebViewOnMain(webView);
            } else {
                closed = true;
                handler.removeCallbacksAndMessages(null);
                PREPARED_ENDCARDS.remove(session.id, this);
                destroyWebViewOnMain(webView);
                callback.onFailed(reason);
            }
        }

        /**
         * Called from the iframe load signal. It runs at most once, cancels the 5 s timeout, and
         * is skipped for a session already destroyed.
         */
        void markReady() {
            if (closed || ready || session.isDestroyed()) {
                return;
            }
            ready = true;
            handler.removeCallbacksAndMessages(null);
            callback.onReady();
        }
    }

    /**
     * Hides every video control. The paused video stays underneath as the backdrop.
     */
    private void enterEndcardMode() {
        endcardVisible = true;
        if (videoClickLayer != null) {
            videoClickLayer.setVisibility(View.GONE);
        }
        if (muteButton != null) {
            muteButton.setVisibility(View.GONE);
        }
        if (countdownView != null) {
            countdownView.setVisibility(View.GONE);
        }
        if (moreDetailButton != null) {
            moreDetailButton.animate().cancel();
            moreDetailButton.setVisibility(View.GONE);
            moreDetailButton.setAlpha(0f);
        }
    }

    /**
     * Calls the show or hide function that the bridge script defines inside the first iframe. It
     * does nothing if that frame or function is absent, and script errors are swallowed.
     */
    private void signalEndcardViewability(boolean viewable) {
        if (endcardWebView == null) {
            return;
        }
        final String function = viewable
                ? "mraidSignalShow" : "mraidSignalHide";
        try {
            endcardWebView.evaluateJavascript(
                    "var f=document.querySelector('iframe');"
                            + "if(f&&f.contentWindow&&f.contentWindow."
                            + function + ")f.contentWindow."
                            + function + "();",
                    null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only one close button exists. A second call, for example after falling back from the HTML
     * endcard, just raises the existing button above the newly added view.
     */
    private void addDelayedEndcardCloseButton() {
        if (container == null) {
            return;
        }
        if (endcardCloseButton != null) {
            container.bringChildToFront(endcardCloseButton);
            return;
        }
        final CircleActionButton closeButton =
                new CircleActionButton(this, true);
        endcardCloseButton = closeButton;
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        dp(52), dp(52), Gravity.TOP | Gravity.END);
        params.topMargin = dp(20);
        params.rightMargin = dp(16);
        closeButton.setLayoutParams(params);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(
                view -> requestTerminal(true, null));
        container.addView(closeButton);
        // The button starts invisible and unclickable. After 2 s it fades in and becomes
        // clickable, unless terminal was requested or the button was replaced or destroyed
        // meanwhile.
        closeButton.setAlpha(0f);
        closeButton.setClickable(false);
        mainHandler.postDelayed(() -> {
            if (terminalRequested
                    || closeButton != endcardCloseButton) {
                return;
            }
            closeButton.setClickable(true);
            closeButton.animate()
                    .alpha(1f).setDuration(300L).start();
        }, 2_000L);
    }

    /**
     * The built-in endcard reuses the video click-through and the video click tracker, because it
     * has no companion click data of its own.
     */
    private void handleBuiltInEndcardClick() {
        if (pending == null || terminalRequested || !endcardVisible) {
            return;
        }
        final String destination =
                pending.session.videoClickThrough;
        if (!isAllowedExternalUrl(destination)) {
            return;
        }
        pending.session.fireVideoClick(currentPosition());
        dispatchClicked(pending, sessionId);
        openExternal(destination);
    }

    /**
     * The return value follows shouldOverrideUrlLoading: false lets the WebView load the URL
     * itself, true blocks it. Internal pages load in place. Bridge URLs carry the real target and
     * a gesture flag, which counts only together with a real touch. Disallowed targets are
     * blocked, and gesture-less navigations to allowed targets are left to the WebView.
     */
    private boolean handleEndcardNavigation(@Nullable String url,
            boolean hasGesture) {
        if (url == null || url.isEmpty()
                || url.startsWith("https://localhost/")
                || url.startsWith("about:")
                || url.startsWith("javascript:")) {
            return false;
        }
        String target = url;
        boolean gesture = hasGesture;
        try {
            // Clicks from the creative are bridged through velvatra-mraid://open.
            final Uri uri = Uri.parse(url);
            if ("velvatra-mraid".equalsIgnoreCase(uri.getScheme())) {
                final String gestureFlag = uri.getQueryParameter("gesture");
                final String bridgedUrl = uri.getQueryParameter("url");
                gesture = hasGesture && "1".equals(gestureFlag);
                target = bridgedUrl;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Unable to decode Endcard click bridge", t);
            return true;
        }
        if (!isAllowedExternalUrl(target)) {
            return true;
        }
        if (!gesture) {
            return false;
        }
        // Only a gesture-backed open fires the companion click tracker and the host clicked
        // callback before the external open. The navigation is blocked either way.
        if (pending != null && !terminalRequested) {
            pending.session.fireCompanionClick();
            dispatchClicked(pending, sessionId);
            openExternal(target);
        }
        return true;
    }

    private boolean hasRecentEndcardGesture() {
        // A finger lift within the last 750 ms counts as a user gesture for the deprecated
        // navigation callback and adds to the WebResourceRequest gesture flag.
        return SystemClock.elapsedRealtime() - endcardLastUserTouchElapsed <= 750L;
    }

    private void showBuiltInEndcard() {
        // Built at most once per Activity, guarded by builtInEndcardView, so a second fallback
        // call changes nothing.
        if (terminalRequested || pending == null
                || container == null || builtInEndcardView != null) {
            return;
        }
        enterEndcardMode();
        builtInEndcardView = new FrameLayout(this);
        // A translucent black overlay, so the paused last video frame stays visible behind the
        // button.
        builtInEndcardView.setBackgroundColor(Color.argb(210, 0, 0, 0));
        container.addView(builtInEndcardView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        final TextView action = new TextView(this);
        action.setText("Get");
        action.setTextColor(Color.WHITE);
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action.setGravity(Gravity.CENTER);
        action.setContentDescription("Get");
        action.setClickable(true);
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(30, 116, 240));
        shape.setCornerRadius(dp(28));
        action.setBackground(shape);
        action.setOnClickListener(
                view -> handleBuiltInEndcardClick());
        final FrameLayout.LayoutParams actionParams =
                new FrameLayout.LayoutParams(
                        dp(180), dp(56), Gravity.CENTER);
        builtInEndcardView.addView(action, actionParams);

        // Each 1.8 s cycle pulses the button twice to 1.08 scale and repeats forever until
        // destroyEndcard cancels it.
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(
                action, View.SCALE_X, 1f, 1.08f, 1f, 1.08f, 1f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(
                action, View.SCALE_Y, 1f, 1.08f, 1f, 1.08f, 1f);
        scaleX.setDuration(1_800L);
        scaleY.setDuration(1_800L);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        builtInHeartbeatAnimator = new AnimatorSet();
        builtInHeartbeatAnimator.playTogether(scaleX, scaleY);
        builtInHeartbeatAnimator.start();
        addDelayedEndcardCloseButton();
    }

    /**
     * The player is paused, not stopped, so its last frame stays on the TextureView behind the
     * endcard. Clearing both resume flags keeps onResume and focus gain from restarting it.
     */
    private void pausePlayerOnEndcardFrame() {
        mainHandler.removeCallbacks(progressRunnable);
        resumeAfterPause = false;
        resumeAfterAudioFocus = false;
        if (mediaPlayer != null && playerPrepared) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Throwable t) {
                Log.w(TAG, "Unable to pause rewarded video for Endcard", t);
            }
        }
        abandonAudioFocus();
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(progressRunnable);
        // The field is cleared before release, so callbacks that compare the player with
        // mediaPlayer, such as onPrepared, ignore this instance.
        final MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        playerPrepared = false;
        playerPreparing = false;
        if (player != null) {
            try {
                player.setOnPreparedListener(null);
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnInfoListener(null);
                player.setSurface(null);
                player.release();
            } catch (Throwable ignored) {
            }
        }
        abandonAudioFocus();
    }

    private void releaseVideoSurface() {
        final Surface surface = videoSurface;
        videoSurface = null;
        if (surface != null) {
            try {
                surface.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Tears down both endcard kinds and the close button; it is called from onDestroy.
     */
    private void destroyEndcard() {
        if (builtInHeartbeatAnimator != null) {
            builtInHeartbeatAnimator.cancel();
            builtInHeartbeatAnimator = null;
        }
        if (builtInEndcardView != null
                && builtInEndcardView.getParent() instanceof ViewGroup) {
            ((ViewGroup) builtInEndcardView.getParent())
                    .removeView(builtInEndcardView);
        }
        builtInEndcardView = null;
        if (endcardCloseButton != null) {
            endcardCloseButton.animate().cancel();
            if (endcardCloseButton.getParent() instanceof ViewGroup) {
                ((ViewGroup) endcardCloseButton.getParent())
                        .removeView(endcardCloseButton);
            }
            endcardCloseButton = null;
        }
        final WebView endcard = endcardWebView;
        // Hide is signalled while endcardWebView is still set, because signalEndcardViewability
        // reads that field.
        signalEndcardViewability(false);
        endcardWebView = null;
        final PreparedEndcard prepared = activePreparedEndcard;
        activePreparedEndcard = null;
        if (prepared != null) {
            // Marking the prepared endcard closed turns any later fail or markReady from its
            // WebView client into a no-op, and removing callbacks cancels its timeout.
            prepared.closed = true;
            prepared.handler.removeCallbacksAndMessages(null);
        }
        if (endcard == null) {
            return;
        }
        destroyWebViewOnMain(endcard);
    }

    /**
     * Asks for transient focus on the music stream. It returns true when granted or when no
     * AudioManager exists, and keeps the manager so abandonAudioFocus can release it.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager == null
                || audioManager.requestAudioFocus(audioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioManager = null;
        }
    }

    /**
     * Every loss type, including loss with ducking allowed, pauses playback. Only a pause of
     * running playback arms the focus-resume flag.
     */
    private void pauseForAudioFocusLoss() {
        if (terminalRequested || videoCompleted || mediaPlayer == null || !playerPrepared) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                resumeAfterAudioFocus = true;
                mediaPlayer.pause();
                if (firstFrameRendered && pending != null) {
                    pending.session.firePause(currentPosition());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resumes only what a focus loss paused, and only while the Activity is in the foreground.
     * Otherwise onResume picks up the flag later.
     */
    private void resumeAfterAudioFocusGain() {
        if (!resumeAfterAudioFocus || !activityResumed
                || terminalRequested || videoCompleted
                || mediaPlayer == null || !playerPrepared) {
            return;
        }
        try {
            mediaPlayer.start();
            resumeAfterAudioFocus = false;
            if (pending != null) {
                pending.session.fireResume(currentPosition());
            }
        } catch (Throwable t) {
            failBeforeOrAfterDisplay("MediaPlayer audio-focus resume failed: " + t.getMessage());
        }
    }

    private void applyVolume() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            // Mute means zero gain on both channels; otherwise full gain.
            final float gain = muted ? 0f : 1f;
            mediaPlayer.setVolume(gain, gain);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 before prepare, after release, or if the player throws, so tracker calls never
     * fail on position.
     */
    private long currentPosition() {
        if (mediaPlayer == null || !playerPrepared) {
            return 0L;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Fires error 405 on the session and then requests an abnormal terminal. onDestroy reports
     * displayFailed before the first frame, otherwise finished(false).
     */
    private void failBeforeOrAfterDisplay(@NonNull String reason) {
        if (terminalRequested) {
            return;
        }
        if (pending != null) {
            pending.session.fireError("405", currentPosition());
        }
        requestTerminal(false, reason);
    }

    /**
     * The first call wins. Later calls neither change normalTerminal nor replace the stored
     * reason.
     */
    private void requestTerminal(boolean isNormalFinish,
            @Nullable String failureReason) {
        if (terminalRequested) {
            return;
        }
        terminalRequested = true;
        normalTerminal = isNormalFinish;
        if (failureReason != null && !failureReason.isEmpty()) {
            terminalFailureReason = failureReason;
        }
        finish();
    }

    private boolean openExternal(@Nullable String rawUrl) {
        return openExternal(rawUrl, null);
    }

    /**
     * Returns whether an open was performed or started. Without store direct linking, the normal
     * open runs synchronously and its result also goes to the callback. Otherwise a redirect task
     * starts, true is returned at once, and the real outcome arrives only through the callback.
     */
    private boolean openExternal(@Nullable String rawUrl,
            @Nullable OpenResultCallback resultCallback) {
        if (rawUrl == null || rawUrl.trim().isEmpty()
                || pending == null || terminalRequested) {
            return false;
        }
        if (!pending.session.googlePlayDirectEnabled) {
            final boolean result =
                    VelvatraGooglePlayRedirector.openNormally(this, rawUrl);
            if (resultCallback != null) {
                resultCallback.onResult(result);
            }
            return result;
        }
        if (googlePlayRedirectRequest != null) {
            googlePlayRedirectRequest.cancel();
            googlePlayRedirectRequest = null;
        }
        // Left empty if the default user agent cannot be read.
        String userAgent = "";
        try {
            userAgent = WebSettings.getDefaultUserAgent(this);
        } catch (Throwable ignored) {
        }
        final PendingSession currentPending = pending;
        final String currentSessionId = sessionId;
        // A one-slot array lets the anonymous callback compare against the task that start()
        // returns after the callback object was already built.
        final VelvatraGooglePlayRedirector.RedirectTask[] taskHolder =
                new VelvatraGooglePlayRedirector.RedirectTask[1];
        final VelvatraGooglePlayRedirector.LiveCheck liveCheck =
                new VelvatraGooglePlayRedirector.LiveCheck() {
            // The redirect task checks this so it acts only while this same session is still shown
            // and not terminal.
            @Override
            public boolean isActive() {
                return pending == currentPending
                        && sessionId != null
                        && sessionId.equals(currentSessionId)
                        && !terminalRequested;
            }
        };
        final VelvatraGooglePlayRedirector.ResultCallback callback =
                new VelvatraGooglePlayRedirector.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                // Clears the field only if it still holds this task, so a newer redirect stays
                // tracked.
                if (googlePlayRedirectRequest == taskHolder[0]) {
                    googlePlayRedirectRequest = null;
                }
                if (resultCallback != null) {
                    resultCallback.onResult(result);
                }
            }
        };
        googlePlayRedirectRequest =
                VelvatraGooglePlayRedirector.start(
                        this, rawUrl, userAgent, liveCheck, callback);
        taskHolder[0] = googlePlayRedirectRequest;
        return true;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels. Example: at density 2.75, dp(44) =
        // round(121.0) = 121.
        return Math.round(value * getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Every focus change is posted to the main handler, so player and flag state are only touched
     * on the main thread.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (focusChange) {
                                case AudioManager.AUDIOFOCUS_GAIN:
                                    resumeAfterAudioFocusGain();
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS:
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                    pauseForAudioFocusLoss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            };

    /**
     * Ticks every 250 ms and stops rescheduling itself once terminal, after completion, or when
     * the player is gone.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlaybackUiAndTrackers();
            if (!terminalRequested
                    && mediaPlayer != null
                    && !videoCompleted) {
                mainHandler.postDelayed(this, 250L);
            }
        }
    };

    /**
     * Static, so it holds the PreparedEndcard rather than an Activity. This lets the WebView load
     * before any Activity exists, which is reached later through activityRef.
     */
    private static class EndcardWebViewClient extends WebViewClient {
        protected final PreparedEndcard endcard;

        EndcardWebViewClient(@NonNull PreparedEndcard endcard) {
            this.endcard = endcard;
        }

        @Override
        public void onReceivedError(
                @NonNull WebView view,
                @NonNull WebResourceRequest request,
                @NonNull WebResourceError error) {
            // Only a main-frame error before ready fails the preparation. Once ready, load errors
            // are ignored.
            if (request.isForMainFrame() && !endcard.ready) {
                endcard.fail(
                        "Endcard navigation error: " + error.getDescription());
            }
        }

        private boolean handleNavigation(
                @Nullable String url, boolean hasRecentTouch) {
            // Null URLs are blocked. The ready signal from the outer document's script is consumed
            // here, and internal pages load normally.
            if (url == null) {
                return true;
            }
            final Uri uri = Uri.parse(url);
            if ("velvatra-endcard".equalsIgnoreCase(uri.getScheme())
                    && "ready".equalsIgnoreCase(uri.getHost())) {
                endcard.markReady();
                return true;
            }
            if (isInternalEndcardUrl(url)) {
                return false;
            }
            final VelvatraRewardedActivity activity =
                    endcard.activityRef.get();
            // While no Activity is attached, every external navigation is blocked.
            return activity == null || activity.handleEndcardNavigation(
                    url, hasRecentTouch);
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                @NonNull WebView view, @NonNull String url) {
            final VelvatraRewardedActivity activity =
                    endcard.activityRef.get();
            final boolean recentTouch = activity != null
                    && activity.hasRecentEndcardGesture();
            return handleNavigation(url, recentTouch);
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                @NonNull WebView view,
                @NonNull WebResourceRequest request) {
            final VelvatraRewardedActivity activity =
                    endcard.activityRef.get();
            final boolean recentTouch = activity != null
                    && activity.hasRecentEndcardGesture();
            return handleNavigation(
                    request.getUrl().toString(),
                    request.hasGesture() || recentTouch);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static final class RenderGoneWebViewClient
            extends EndcardWebViewClient {
        RenderGoneWebViewClient(@NonNull PreparedEndcard endcard) {
            super(endcard);
        }

        @Override
        public boolean onRenderProcessGone(
                @NonNull WebView view,
                @NonNull RenderProcessGoneDetail detail) {
            endcard.fail("Endcard renderer process terminated");
            return true;
        }
    }

    /**
     * Prepares a WebView for off-screen loading: disabled, unfocusable and transparent until
     * showEndcard turns it on. JavaScript and DOM storage are on for the creative, and file and
     * content access are off.
     */
    private static void configureEndcardWebView(@NonNull WebView webView) {
        webView.setAlpha(1f);
        webView.setFocusable(false);
        webView.setClickable(false);
        webView.setEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_NONE, null);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    @NonNull
    private static String buildEndcardDocument(
            @Nullable String companionCreative,
            @Nullable String fallbackClickThrough) {
        final String bridge = "<script>(function(){"
                + "var listeners={},viewable=false,"
                + "lastTrustedGesture=0,lastOpen=0,"
                + "fallback='" + javascriptString(fallbackClickThrough)
                + "';"
                + "function remember(e){if(e&&e.isTrusted)"
                + "lastTrustedGesture=Date.now();}"
                + "function openTrusted(u){"
                + "if(!u||Date.now()-lastTrustedGesture>1500)return;"
                + "lastOpen=Date.now();"
                + "window.top.location.href='velvatra-mraid://open?"
                + "gesture=1&url='+encodeURIComponent(u);}"
                + "function emit(n,v){(listeners[n]||[]).slice()"
                + ".forEach(function(f){try{f(v);}catch(e){}});}"
                + "['pointerdown','touchstart','mousedown','click']"
                + ".forEach(function(n){document.addEventListener(n,remember,true);});"
                + "window.mraid={getVersion:function(){return '3.0';},"
                + "getState:function(){return 'default';},"
                + "isViewable:function(){return viewable;},"
                + "getPlacementType:function(){return 'interstitial';},"
                + "supports:function(){return false;},"
                + "addEventListener:function(n,f){(listeners[n]||(listeners[n]=[]))"
                + ".push(f);if(n==='ready')setTimeout(f,1);"
                + "if(n==='viewableChange')setTimeout(function(){f(viewable);},1);},"
                + "removeEventListener:function(n,f){var a=listeners[n]||[],i=a.indexOf(f);"
                + "if(i>=0)a.splice(i,1);},"
                + "open:function(u){openTrusted(u);},"
                + "close:function(){},expand:function(){},resize:function(){},"
                + "useCustomClose:function(){},setOrientationProperties:function(){},"
                + "playVideo:function(){},storePicture:function(){},"
                + "createCalendarEvent:function(){},"
                + "getMaxSize:function(){return {width:innerWidth,height:innerHeight};},"
                + "getScreenSize:function(){return {width:screen.width,height:screen.height};},"
                + "getCurrentPosition:function(){return {x:0,y:0,width:innerWidth,height:innerHeight};},"
                + "getDefaultPosition:function(){return {x:0,y:0,width:innerWidth,height:innerHeight};}};"
                + "window.mraidSignalShow=function(){viewable=true;emit('viewableChange',true);};"
                + "window.mraidSignalHide=function(){viewable=false;emit('viewableChange',false);};"
                + "document.addEventListener('click',function(e){if(!e.isTrusted)return;"
                + "var n=e.target;while(n&&n!==document&&n.tagName!=='A')n=n.parentElement;"
                + "var r=n&&n.tagName==='A'&&n.getAttribute('href');"
                + "var u=r&&/^[a-z][a-z0-9+.-]*:/i.test(r)?n.href:fallback;"
                + "if(u){e.preventDefault();if(Date.now()-lastOpen>200)openTrusted(u);}},false);"
                + "})();</script>";
        final String sourceDoc = "<meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1.0,"
                + "maximum-scale=1.0,user-scalable=no\">"
                + "<style>html,body{width:100%;height:100%;margin:0;padding:0;overflow:hidden;background-color:transparent;}</style>"
                + bridge + stripMraidScripts(companionCreative);
        // Escapes the document for a double-quoted srcdoc attribute. & goes first so the entities
        // added next are not escaped again; for example a"b becomes a&quot;b.
        final String escapedSrcdoc = sourceDoc
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
        final String readyBridge = "<script>(function(){"
                + "var f=document.getElementById('velvatra-endcard-frame');"
                + "var sent=false;"
                + "function ready(){if(sent)return;sent=true;"
                + "window.location.href="
                + "'velvatra-endcard://ready';}"
                + "f.addEventListener('load',ready,{once:true});"
                + "})();</script>";
        // The sandbox lets the creative run scripts and open popups, and navigates the top page
        // only with user activation, which is the path openTrusted takes.
        return "<!doctype html><html><head><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1.0,"
                + "maximum-scale=1.0,user-scalable=no\"><style>"
                + "html,body{width:100%;height:100%;margin:0;padding:0;"
                + "display:flex;justify-content:center;align-items:center;"
                + "overflow:hidden;background-color:transparent;}"
                + "iframe{border:none;width:100%;height:100%;display:block;background-color:transparent;}"
                + "</style></head>"
                + "<body><iframe id=\"velvatra-endcard-frame\" "
                + "sandbox=\"allow-scripts allow-same-origin allow-forms "
                + "allow-popups allow-popups-to-escape-sandbox "
                + "allow-top-navigation-by-user-activation\" "
                + "scrolling=\"no\" srcdoc=\""
                + escapedSrcdoc
                + "\"></iframe>"
                + readyBridge + "</body></html>";
    }

    @NonNull
    private static String stripMraidScripts(@Nullable String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll(
                "(?is)<script\\s+[^>]*src\\s*=\\s*[\"']"
                        + "(?:.*?/)?mraid\\.js[\"'][^>]*>\\s*</script>",
                "")
                .replaceAll(
                        "(?is)<script\\s+[^>]*src\\s*=\\s*[\"']"
                                + "(?:.*?/)?mraid\\.js[\"'][^>]*/>",
                        "");
    }

    @NonNull
    private static String javascriptString(@Nullable String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "\\n")
                .replace("</", "<\\/");
    }

    /**
     * The URL must have a scheme, and the scheme must not be one of the local, in-page or internal
     * bridge schemes listed. Any other scheme passes. A value without a scheme, such as a bare
     * host name, is rejected.
     */
    private static boolean isAllowedExternalUrl(@Nullable String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            final String scheme = Uri.parse(value.trim()).getScheme();
            if (scheme == null || scheme.isEmpty()) {
                return false;
            }
            switch (scheme.toLowerCase(Locale.US)) {
                case "file":
                case "content":
                case "data":
                case "blob":
                case "javascript":
                case "about":
                case "velvatra-endcard":
                case "velvatra-mraid":
                    return false;
                default:
                    return true;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isInternalEndcardUrl(
            @Nullable String value) {
        return value != null && (value.startsWith(
                "https://localhost/")
                || value.startsWith("about:")
                || value.startsWith("javascript:"));
    }

    /**
     * Each dispatch helper wraps a host callback so that an exception thrown by the host is logged
     * and cannot break the Activity lifecycle.
     */
    private static void dispatchDisplayed(@NonNull PendingSession current,
            @Nullable String currentSessionId) {
        try {
            current.callback.displayed(currentSessionId);
        } catch (Throwable t) {
            Log.e(TAG, "Rewarded displayed callback failed", t);
        }
    }

    private static void dispatchDisplayFailed(@NonNull PendingSession current,
            @Nullable String currentSessionId, @NonNull String reason) {
        try {
            current.callback.displayFailed(currentSessionId, reason);
        } catch (Throwable t) {
            Log.e(TAG, "Rewarded failure callback failed", t);
        }
    }

    private static void dispatchClicked(@NonNull PendingSession current,
            @Nullable String currentSessionId) {
        try {
            current.callback.clicked(currentSessionId);
        } catch (Throwable t) {
            Log.e(TAG, "Rewarded clicked callback failed", t);
        }
    }

    private static void dispatchFinished(@NonNull PendingSession current,
            @Nullable String currentSessionId, boolean completed) {
        try {
            current.callback.finished(currentSessionId, completed);
        } catch (Throwable t) {
            Log.e(TAG, "Rewarded terminal callback failed", t);
        }
    }

    /**
     * WebView teardown runs on the main thread, reposting when needed. Detaching the client first
     * stops further callbacks into the PreparedEndcard. All errors are swallowed.
     */
    private static void destroyWebViewOnMain(@Nullable WebView webView) {
        if (webView == null) {
            return;
        }
        final Runnable destroy = () -> {
            try {
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent())
                            .removeView(webView);
                }
                webView.setWebViewClient(null);
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ignored) {
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroy.run();
        } else {
            MAIN_HANDLER.post(destroy);
        }
    }

    /**
     * Reposts itself to the main thread. A destroyed session or missing listener does nothing, and
     * a session without a companion is ready at once. Any earlier endcard for the same id is
     * released before the new one is registered.
     */
    static void prepareEndcard(@NonNull Context context,
            @Nullable VelvatraRewardedAdSession session,
            @Nullable EndcardListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(
                    () -> prepareEndcard(context, session, listener));
            return;
        }
        if (session == null || listener == null || session.isDestroyed()) {
            return;
        }
        if (!session.hasCompanion()) {
            listener.onReady();
            return;
        }
        destroyPreparedEndcard(session.id);
        // Built on the application context so it does not hold the calling Activity; showEndcard
        // rebases the wrapper onto the rewarded Activity.
        final MutableContextWrapper wrapper =
                new MutableContextWrapper(
                        context.getApplicationContext());
        final WebView webView;
        try {
            webView = new WebView(wrapper);
            configureEndcardWebView(webView);
        } catch (Throwable throwable) {
            listener.onFailed("Unable to create Endcard WebView: "
                    + throwable.getMessage());
            return;
        }
        final PreparedEndcard prepared = new PreparedEndcard(
                session, webView, listener);
        PREPARED_ENDCARDS.put(session.id, prepared);
        // The renderer-loss override exists only from API 26, so older devices get the base
        // client.
        webView.setWebViewClient(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new RenderGoneWebViewClient(prepared)
                        : new EndcardWebViewClient(prepared));
        try {
            webView.loadDataWithBaseURL(
                    "https://localhost/",
                    buildEndcardDocument(session.companionHtml,
                            session.companionClickThrough),
                    "text/html", "UTF-8", null);
        } catch (Throwable throwable) {
            prepared.fail("Unable to load Endcard HTML: "
                    + throwable.getMessage());
            return;
        }
        // If the iframe has not signalled ready within 5 s, fail() reports onFailed. markReady and
        // release cancel this timeout.
        prepared.handler.postDelayed(
                () -> prepared.fail("Endcard iframe initialization timed out"),
                5_000L);
    }

    /**
     * Releases a prepared endcard that is not shown. Its WebView is destroyed on the main thread;
     * an endcard already taken by showEndcard is not in the map and is left alone.
     */
    static void destroyPreparedEndcard(@Nullable String sessionId) {
        if (sessionId == null) {
            return;
        }
        final Runnable destroy = () -> {
            final PreparedEndcard prepared =
                    PREPARED_ENDCARDS.remove(sessionId);
            if (prepared != null) {
                prepared.release();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroy.run();
        } else {
            MAIN_HANDLER.post(destroy);
        }
    }

    /**
     * Drops the pending session, so onCreate and the start timeout find nothing, and finishes any
     * live Activity with host callbacks suppressed. The host gets no further terminal callback for
     * this id.
     */
    static void cancel(@Nullable String sessionId) {
        if (sessionId == null) {
            return;
        }
        final Runnable destroy = () -> {
            PENDING_SESSIONS.remove(sessionId);
            final WeakReference<VelvatraRewardedActivity> reference =
                    ACTIVE_ACTIVITIES.remove(sessionId);
            final VelvatraRewardedActivity activity =
                    reference == null ? null : reference.get();
            if (activity != null) {
                activity.suppressTerminalCallback = true;
                activity.finish();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroy.run();
        } else {
            MAIN_HANDLER.post(destroy);
        }
    }

    @Nullable
    static String show(@Nullable Activity activity,
            @Nullable VelvatraRewardedAdSession session,
            @Nullable RewardedListener callback) {
        if (activity == null || session == null || callback == null
                || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        final String id = session.id;
        if (PENDING_SESSIONS.putIfAbsent(
                id, new PendingSession(session, callback)) != null) {
            return null;
        }
        final Intent intent = new Intent(activity, VelvatraRewardedActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, id);
        try {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        } catch (Throwable t) {
            PENDING_SESSIONS.remove(id);
            Log.e(TAG, "Unable to launch rewarded Activity", t);
            return null;
        }
        // Not cancelled on success. Once onCreate has claimed the session, remove returns null and
        // this runnable does nothing.
        MAIN_HANDLER.postDelayed(() -> {
            final PendingSession timedOut = PENDING_SESSIONS.remove(id);
            if (timedOut != null) {
                dispatchDisplayFailed(timedOut, id, "Rewarded Activity start timeout");
            }
        }, SESSION_START_TIMEOUT_MS);
        return id;
    }

    private static final class PendingSession {
        final VelvatraRewardedAdSession session;
        final RewardedListener callback;

        PendingSession(@NonNull VelvatraRewardedAdSession session,
                @NonNull RewardedListener callback) {
            this.session = session;
            this.callback = callback;
        }
    }

    private interface OpenResultCallback {
        void onResult(boolean opened);
    }

    /**
     * Draws a translucent disc, a faint full ring, and a white arc for the remaining fraction that
     * starts at twelve o'clock, with the remaining seconds in the center.
     */
    private static final class CountdownView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private long remainingSeconds;
        private float progress = 1f;

        CountdownView(@NonNull Context context) {
            super(context);
            setContentDescription("Advertisement time remaining");
            setBackgroundColor(Color.TRANSPARENT);
        }

        void updateProgress(long seconds, long durationMs, long positionMs) {
            remainingSeconds = Math.max(0L, seconds);
            // Example: duration 30 000 and position 7 500 give (30 000 − 7 500) / 30 000 = 0.75,
            // which the arc draws as 270°. A duration of 0 or less draws no arc.
            progress = durationMs > 0L
                    ? Math.max(0f, Math.min(1f,
                    (durationMs - positionMs) / (float) durationMs))
                    : 0f;
            setContentDescription(remainingSeconds + " seconds remaining");
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            final float centerX = getWidth() / 2f;
            final float centerY = getHeight() / 2f;
            final float radius = Math.min(getWidth(), getHeight()) / 2f - 3f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(150, 10, 13, 16));
            canvas.drawCircle(centerX, centerY, radius + 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, getWidth() * 0.055f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.argb(65, 255, 255, 255));
            canvas.drawCircle(centerX, centerY, radius - paint.getStrokeWidth(), paint);
            paint.setColor(Color.WHITE);
            final RectF ring = new RectF(centerX - radius + paint.getStrokeWidth(),
                    centerY - radius + paint.getStrokeWidth(),
                    centerX + radius - paint.getStrokeWidth(),
                    centerY + radius - paint.getStrokeWidth());
            canvas.drawArc(ring, -90f, progress * 360f, false, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getWidth() * 0.30f);
            paint.setFakeBoldText(true);
            paint.setColor(Color.WHITE);
            // Centers the digits vertically by moving the baseline down by half of ascent plus
            // descent.
            final float baseline = centerY - (paint.getFontMetrics().ascent
                    + paint.getFontMetrics().descent) / 2f;
            canvas.drawText(String.format(Locale.US, "%d", remainingSeconds),
                    centerX, baseline, paint);
        }
    }

    /**
     * One drawn view for both the endcard close button (an X inside a ring) and the mute toggle (a
     * speaker with sound waves, or with an X when muted).
     */
    private static final class CircleActionButton extends View {
        private final boolean closeButton;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private boolean muted;

        CircleActionButton(@NonNull Context context, boolean closeButton) {
            super(context);
            this.closeButton = closeButton;
            setContentDescription(closeButton
                    ? "Close advertisement"
                    : "Mute advertisement");
            setBackgroundColor(Color.TRANSPARENT);
        }

        void setMuted(boolean value) {
            muted = value;
            setContentDescription(value
                    ? "Unmute advertisement"
                    : "Mute advertisement");
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            final float width = getWidth();
            final float height = getHeight();
            final float centerX = width / 2f;
            final float centerY = height / 2f;
            final float radius = Math.min(width, height) / 2f - 1f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(150, 10, 13, 16));
            canvas.drawCircle(centerX, centerY, radius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(2f, width * 0.055f));
            paint.setColor(Color.WHITE);
            if (closeButton) {
                paint.setColor(Color.argb(70, 255, 255, 255));
                canvas.drawCircle(centerX, centerY,
                        radius - paint.getStrokeWidth(), paint);
                paint.setColor(Color.WHITE);
                final float inset = width * 0.31f;
                canvas.drawLine(inset, inset, width - inset,
                        height - inset, paint);
                canvas.drawLine(width - inset, inset, inset,
                        height - inset, paint);
                return;
            }

            // Speaker body.
            final float left = width * 0.24f;
            final float centerTop = height * 0.35f;
            final float centerBottom = height * 0.65f;
            path.reset();
            path.moveTo(left, centerTop + height * 0.07f);
            path.lineTo(width * 0.34f, centerTop + height * 0.07f);
            path.lineTo(width * 0.48f, centerTop - height * 0.09f);
            path.lineTo(width * 0.48f, centerBottom + height * 0.09f);
            path.lineTo(width * 0.34f, centerBottom - height * 0.07f);
            path.lineTo(left, centerBottom - height * 0.07f);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            if (muted) {
                canvas.drawLine(width * 0.60f, height * 0.39f,
                        width * 0.78f, height * 0.61f, paint);
                canvas.drawLine(width * 0.78f, height * 0.39f,
                        width * 0.60f, height * 0.61f, paint);
            } else {
                final RectF firstArc = new RectF(width * 0.43f, centerTop,
                        width * 0.69f, centerBottom);
                final RectF secondArc = new RectF(width * 0.38f, height * 0.25f,
                        width * 0.83f, height * 0.75f);
                canvas.drawArc(firstArc, -48f, 96f, false, paint);
                canvas.drawArc(secondArc, -48f, 96f, false, paint);
            }
        }
    }

    /**
     * A pill-shaped button drawn by hand, with a play triangle and the "More Detail" label, both
     * sized from the view height.
     */
    private static final class MoreDetailButton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        MoreDetailButton(@NonNull Context context) {
            super(context);
            setContentDescription("More Detail");
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            final float width = getWidth();
            final float height = getHeight();
            final float radius = height / 2f;
            final RectF bounds =
                    new RectF(1f, 1f, width - 1f, height - 1f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(205, 39, 48, 54));
            canvas.drawRoundRect(bounds, radius, radius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, height * 0.035f));
            paint.setColor(Color.argb(75, 255, 255, 255));
            canvas.drawRoundRect(bounds, radius, radius, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            final float iconLeft = height * 0.34f;
            final float iconRight = height * 0.62f;
            final float iconTop = height * 0.30f;
            final float iconBottom = height * 0.70f;
            path.reset();
            path.moveTo(iconLeft, iconTop);
            path.lineTo(iconLeft, iconBottom);
            path.lineTo(iconRight, height * 0.50f);
            path.close();
            canvas.drawPath(path, paint);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(height * 0.37f);
            paint.setFakeBoldText(true);
            final float baseline = radius - (paint.getFontMetrics().ascent
                    + paint.getFontMetrics().descent) / 2f;
            canvas.drawText("More Detail", height * 0.78f, baseline, paint);
        }
    }

    /**
     * Logs the call through the imported Logger and then starts the Activity. A null intent
     * returns without starting anything, so show() still treats the launch as handed off.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;

        activity.startActivity(intent);
    }
}
