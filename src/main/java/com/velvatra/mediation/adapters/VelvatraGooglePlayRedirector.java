/*
 * Resolves an ad click URL on a background thread and then opens it, either in the Play Store app
 * or through a general view intent, while a dimmed "Redirecting..." dialog is shown. start posts
 * begin to the main looper. begin shows the dialog and hands resolveClickUrl to a two-thread pool,
 * and the pool posts the result back to handleResult on the main thread. The finished flag is
 * shared by complete, cancel and the worker loop, so the callback fires at most once and a
 * cancelled task stops at its next loop check. The volatile connection field lets cancel, from any
 * thread, disconnect the request in flight.
 */
package com.velvatra.mediation.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.safedk.android.utils.Logger;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class VelvatraGooglePlayRedirector {
    private static final String TAG = "VelvatraPlayRedirector";
    private static final String PLAY_PACKAGE = "com.android.vending";
    /**
     * The loop runs redirectCount from 0 through 10 inclusive, so one task makes at most 11
     * requests.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * A single budget for the whole redirect chain; each request's timeouts are cut from whatever
     * remains of it.
     */
    private static final long RESOLUTION_TIMEOUT_MS = 8000L;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Daemon threads do not keep the process alive. At most two resolutions run at once, and
     * further tasks queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Velvatra-Play-Redirect");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Polled on the main thread before the dialog is shown and again before the result is acted
     * on; returning false ends the task with onResult(false).
     */
    interface LiveCheck { boolean isActive(); }
    /**
     * Invoked on the main thread, from complete only. A task that cancel claimed first never
     * invokes it.
     */
    interface ResultCallback { void onResult(boolean opened); }

    private static final class RedirectResult {
        final String url;
        /**
         * Selects openGooglePlay when true and openNormally when false in handleResult.
         */
        final boolean openInPlay;

        private RedirectResult(String url, boolean openInPlay) {
            this.url = url;
            this.openInPlay = openInPlay;
        }

        static RedirectResult playResult(String url) {
            return new RedirectResult(url, true);
        }

        static RedirectResult webResult(String url) {
            return new RedirectResult(url, false);
        }
    }

    static final class RedirectTask {
        private final Context context;
        private final Activity activity;
        private final String url;
        private final String userAgent;
        private final LiveCheck liveCheck;
        private final ResultCallback callback;
        /**
         * Claimed once by complete or cancel, whichever runs first. The worker loop reads it to
         * stop early, and isStillActive reads it to refuse any further work.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Read and written only on the main thread: showDialog sets it, and dismissDialog clears
         * it either directly or through the post made by cancel.
         */
        private Dialog dialog;
        private volatile HttpURLConnection connection;

        RedirectTask(Context context, String url, String userAgent, LiveCheck liveCheck, ResultCallback callback) {
            this.context = context;
            this.activity = toActivity(context);
            // A null URL becomes empty. resolveClickUrl returns an empty URL unchanged as a web
            // result, openNormally rejects it, and the callback then receives false.
            this.url = url == null ? "" : url.trim();
            this.userAgent = userAgent == null ? "" : userAgent.trim();
            this.liveCheck = liveCheck;
            this.callback = callback;
        }

        private boolean isStillActive() {
            if (finished.get()) return false;
            // A finishing or destroyed Activity counts as inactive, even if liveCheck still
            // reports true.
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return false;
            return liveCheck == null || liveCheck.isActive();
        }

        private void dismissDialog() {
            // The field is cleared before dismissing, so a second call finds null and returns at
            // once.
            Dialog localDialog = dialog;
            dialog = null;
            if (localDialog == null) return;
            try {
                if (localDialog.isShowing()) localDialog.dismiss();
            } catch (Throwable ignored) {
            }
        }

        private void complete(boolean opened) {
            // Only the first caller proceeds. A later complete, or one that runs after cancel,
            // neither dismisses the dialog again nor calls the callback.
            if (!finished.compareAndSet(false, true)) return;
            dismissDialog();
            if (callback != null) callback.onResult(opened);
        }

        void cancel() {
            // Claiming the flag here turns any later complete into a no-op, so a cancelled task
            // never reports a result. Dismissal is posted because cancel may run off the main
            // thread.
            if (!finished.compareAndSet(false, true)) return;
            HttpURLConnection localConnection = connection;
            connection = null;
            if (localConnection != null) localConnection.disconnect();
            VelvatraGooglePlayRedirector.getMainHandler().post(new Runnable() {
                @Override public void run() { dismissDialog(); }
            });
        }

        void begin() {
            // Dialogs and the Activity checks need the main thread, so a call from another thread
            // reposts itself and returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                VelvatraGooglePlayRedirector.getMainHandler().post(new Runnable() {
                    @Override public void run() { begin(); }
                });
                return;
            }
            if (!isStillActive()) {
                complete(false);
                return;
            }

            showDialog();
            VelvatraGooglePlayRedirector.getExecutor().execute(new Runnable() {
                @Override public void run() {
                    final RedirectResult result = resolveClickUrl();
                    VelvatraGooglePlayRedirector.getMainHandler().post(new Runnable() {
                        @Override public void run() { handleResult(result); }
                    });
                }
            });
        }

        private void handleResult(RedirectResult result) {
            // The result is null when the worker loop saw finished set. Both null and an inactive
            // host end the task with false and open nothing.
            if (result == null || !isStillActive()) {
                complete(false);
                return;
            }

            boolean opened = result.openInPlay
                    ? VelvatraGooglePlayRedirector.openGooglePlay(context, result.url)
                    : VelvatraGooglePlayRedirector.openNormally(context, result.url);
            complete(opened);
        }

        // Follows redirects by hand, carrying cookies, until a Play listing or a final URL is reached.
        private RedirectResult resolveClickUrl() {
            if (url.isEmpty()) return RedirectResult.webResult(url);
            // A URL that is already a listing skips the network entirely.
            if (VelvatraGooglePlayRedirector.isGooglePlayListing(url)) return RedirectResult.playResult(url);

            Uri uri = VelvatraGooglePlayRedirector.safeUri(url);
            String scheme = uri != null && uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
            if (!"http".equals(scheme) && !"https".equals(scheme)) return RedirectResult.webResult(url);

            String currentUrl = url;
            long deadline = SystemClock.elapsedRealtime() + RESOLUTION_TIMEOUT_MS;
            // A fresh in-memory cookie jar per task lets cookies set by one hop be sent to later
            // hops, and none of them leak to other tasks.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

            for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
                if (finished.get()) return null;
                if (VelvatraGooglePlayRedirector.isGooglePlayListing(currentUrl)) return RedirectResult.playResult(currentUrl);

                long remaining = deadline - SystemClock.elapsedRealtime();
                // When the time budget runs out, the original click URL is returned rather than
                // the hop reached so far.
                if (remaining <= 0) return RedirectResult.webResult(url);

                HttpURLConnection localConnection = null;
                try {
                    URL requestUrl = new URL(currentUrl);
                    localConnection = (HttpURLConnection) requestUrl.openConnection();
                    // The connection is published so that cancel can disconnect it while
                    // getResponseCode is blocking.
                    connection = localConnection;
                    // Redirects are followed by hand so that every Location can be checked for a
                    // Play listing before it is requested.
                    localConnection.setInstanceFollowRedirects(false);
                    localConnection.setRequestMethod("GET");
                    // The timeout is clamped to 500–4000 ms. With 7200 ms left it is 4000; with
                    // 300 ms left it is 500, so the last request may run past the deadline.
                    int timeoutMs = (int) Math.max(500L, Math.min(4000L, remaining));
                    localConnection.setConnectTimeout(timeoutMs);
                    localConnection.setReadTimeout(timeoutMs);
                    localConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
                    if (!userAgent.isEmpty()) localConnection.setRequestProperty("User-Agent", userAgent);

                    URI cookieUri = requestUrl.toURI();
                    // Cookies are fetched for the exact request URI. Each header value list is
                    // joined with "; " into one header.
                    Map<String, List<String>> cookieHeaders = cookieManager.get(cookieUri, Collections.<String, List<String>>emptyMap());
                    for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                        if (entry.getKey() != null && entry.getValue() != null) {
                            localConnection.setRequestProperty(entry.getKey(), VelvatraGooglePlayRedirector.join(entry.getValue(), "; "));
                        }
                    }

                    int code = localConnection.getResponseCode();
                    // Set-Cookie headers are stored before the redirect is followed, so the next
                    // hop already carries them.
                    cookieManager.put(cookieUri, localConnection.getHeaderFields());
                    if (code >= 300 && code < 400) {
                        String location = localConnection.getHeaderField("Location");
                        if (location == null || location.trim().isEmpty()) return RedirectResult.webResult(currentUrl);
                        String nextUrl = VelvatraGooglePlayRedirector.resolveLocation(currentUrl, location.trim());
                        if (nextUrl == null || nextUrl.isEmpty()) return RedirectResult.webResult(currentUrl);
                        if (VelvatraGooglePlayRedirector.isGooglePlayListing(nextUrl)) return RedirectResult.playResult(nextUrl);

                        Uri nextUri = VelvatraGooglePlayRedirector.safeUri(nextUrl);
                        String nextScheme = nextUri != null && nextUri.getScheme() != null ? nextUri.getScheme().toLowerCase(Locale.US) : "";
                        if (!"http".equals(nextScheme) && !"https".equals(nextScheme)) return RedirectResult.webResult(nextUrl);
                        currentUrl = nextUrl;
                        continue;
                    }

                    if (code >= 200 && code < 300) {
                        return VelvatraGooglePlayRedirector.isGooglePlayListing(currentUrl)
                                ? RedirectResult.playResult(currentUrl)
                                : RedirectResult.webResult(currentUrl);
                    }
                    // Any other status, such as 404 or 500, still yields the current URL, so the
                    // user lands on that page.
                    return RedirectResult.webResult(currentUrl);
                } catch (Throwable throwable) {
                    Log.w(TAG, "Unable to resolve click URL: " + currentUrl, throwable);
                    // Any failure, including a disconnect caused by cancel, falls back to the
                    // original click URL.
                    return RedirectResult.webResult(url);
                } finally {
                    // The connection is cleared in all exits, so cancel never disconnects a
                    // connection that has already finished.
                    connection = null;
                    if (localConnection != null) localConnection.disconnect();
                }
            }
            // Reached only after all 11 requests returned redirects.
            return RedirectResult.webResult(currentUrl);
        }

        private void showDialog() {
            // A Dialog needs an Activity window. With a non-Activity context, no dialog is shown
            // and resolution still proceeds.
            if (activity == null || !isStillActive()) return;
            try {
                Dialog localDialog = new Dialog(activity);
                localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                localDialog.setCancelable(false);
                localDialog.setCanceledOnTouchOutside(false);

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                int padding = dp(activity, 24);
                int vertical = dp(activity, 18);
                layout.setPadding(padding, vertical, padding, vertical);

                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.argb(217, 20, 20, 20));
                background.setCornerRadius(dp(activity, 14));
                layout.setBackground(background);

                ProgressBar progressBar = new ProgressBar(activity);
                if (progressBar.getIndeterminateDrawable() != null) {
                    progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
                layout.addView(progressBar, new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)));

                TextView label = new TextView(activity);
                label.setText("Redirecting...");
                label.setTextColor(Color.WHITE);
                label.setTextSize(16);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textParams.leftMargin = dp(activity, 14);
                layout.addView(label, textParams);

                localDialog.setContentView(layout);
                Window window = localDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = 0.38f;
                    window.setAttributes(params);
                }
                localDialog.show();
                // The field is assigned only after show succeeds, so a failed show leaves nothing
                // for dismissDialog to handle.
                dialog = localDialog;
            } catch (Throwable throwable) {
                Log.w(TAG, "Unable to show Redirecting dialog", throwable);
            }
        }
    }

    private VelvatraGooglePlayRedirector() { }

    /**
     * Returns the task right away so the caller can cancel it. begin always runs on a later
     * main-loop pass, even when start is called on the main thread.
     */
    static RedirectTask start(Context context, String url, String userAgent, LiveCheck liveCheck, ResultCallback callback) {
        final RedirectTask redirectTask = new RedirectTask(context, url, userAgent, liveCheck, callback);
        MAIN_HANDLER.post(new Runnable() {
            @Override public void run() { redirectTask.begin(); }
        });
        return redirectTask;
    }

    private static boolean isGooglePlayListing(String value) {
        try {
            Uri uri = safeUri(value);
            if (uri == null || uri.getScheme() == null) return false;
            String scheme = uri.getScheme().toLowerCase(Locale.US);
            String packageName = uri.getQueryParameter("id");
            if (!isValidPackageName(packageName)) return false;
            if ("market".equals(scheme)) return "details".equalsIgnoreCase(uri.getHost());
            return ("http".equals(scheme) || "https".equals(scheme))
                    && "play.google.com".equalsIgnoreCase(uri.getHost())
                    && "/store/apps/details".equals(uri.getPath());
        } catch (Throwable ignored) {
            return false;
        }
    }
    /**
     * Returns true unless the value maps to 0 or 1. For example, 2, null, Boolean true and "1.0"
     * give true, while 1, 1.0 and " 0 " give false.
     */
    static boolean isAndroidEnabledValue(Object value) {
        Integer enabledValue = modeFromValue(value);
        return enabledValue == null || (enabledValue != 0 && enabledValue != 1);
    }

    private static boolean isValidPackageName(String value) {
        // Needs at least two dot-separated segments, each starting with a letter: "com.example"
        // passes, "example" and "com.1x" fail.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    static boolean openNormally(Context context, String rawUrl) {
        if (context == null || rawUrl == null || rawUrl.trim().isEmpty()) return false;
        try {
            String url = rawUrl.trim();
            // The intent is reduced to its action and data as a browsable intent, with no explicit
            // component or selector. If no handler exists, the browser_fallback_url extra, when
            // present, replaces the URL for the steps below.
            if (url.startsWith("intent://")) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                addNewTaskFlagIfNeeded(context, intent);
                try {
                    startActivitySafely(context, intent);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    url = fallback == null || fallback.trim().isEmpty() ? url : fallback.trim();
                }
            }
            // Tries the Play package first, then any market handler. As a last step it rewrites a
            // valid listing to its web form for the generic view below.
            if (url.startsWith("market://")) {
                Uri marketUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                intent.setPackage(PLAY_PACKAGE);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                addNewTaskFlagIfNeeded(context, intent);
                try {
                    startActivitySafely(context, intent);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    intent.setPackage(null);
                    try {
                        startActivitySafely(context, intent);
                        return true;
                    } catch (ActivityNotFoundException ignoredAgain) {
                        url = isGooglePlayListing(url) ? marketToWebUrl(marketUri) : url;
                    }
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            addNewTaskFlagIfNeeded(context, intent);
            try {
                startActivitySafely(context, intent);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // When no handler matches, a chooser is started. If that also throws, the outer
                // catch returns false.
                Intent chooser = Intent.createChooser(intent, "Open link");
                addNewTaskFlagIfNeeded(context, chooser);
                startActivitySafely(context, chooser);
                return true;
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "Unable to open URL: " + rawUrl, throwable);
            return false;
        }
    }

    private static boolean openGooglePlay(Context context, String rawUrl) {
        // Non-listings take the generic path, so openGooglePlay can be handed any URL.
        if (!isGooglePlayListing(rawUrl)) return openNormally(context, rawUrl);

        Uri uri = Uri.parse(rawUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(PLAY_PACKAGE);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        addNewTaskFlagIfNeeded(context, intent);
        try {
            startActivitySafely(context, intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            // Without the Play app, a market listing is rewritten to its https form and retried
            // through openNormally; a web listing is retried as it is.
            String url = "market".equalsIgnoreCase(uri.getScheme()) ? marketToWebUrl(uri) : rawUrl;
            return openNormally(context, url);
        } catch (Throwable throwable) {
            Log.e(TAG, "Unable to open Google Play listing: " + rawUrl, throwable);
            return false;
        }
    }

    private static Uri safeUri(String value) {
        try {
            return value == null ? null : Uri.parse(value.trim());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Absolute locations are kept as they are. If either URI fails to parse, the raw location is
     * returned and later checks decide what to do with it.
     */
    private static String resolveLocation(String baseUrl, String location) {
        try {
            URI locationUri = new URI(location);
            if (locationUri.isAbsolute()) return locationUri.toString();
            return new URI(baseUrl).resolve(locationUri).toString();
        } catch (Throwable ignored) {
            return location;
        }
    }

    /**
     * Null and empty entries are skipped, so ["a", "", "b"] joins to "a; b" with no doubled
     * delimiter.
     */
    private static String join(List<String> values, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(delimiter);
            builder.append(value);
        }
        return builder.toString();
    }

    private static String marketToWebUrl(Uri marketUri) {
        return new Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("/store/apps/details")
                .encodedQuery(marketUri.getEncodedQuery())
                .build()
                .toString();
    }

    // Accepts only the whole numbers 0, 1 and 2, as numbers or strings.
    private static Integer modeFromValue(Object value) {
        // JSON null and Booleans map to null, just as unknown types do.
        if (value == null || value == JSONObject.NULL || value instanceof Boolean) return null;
        if (value instanceof Number) {
            double numberValue = ((Number) value).doubleValue();
            // Rejects NaN, infinities and fractions: 1.5 gives null, 2.0 gives 2, and 3 gives
            // null.
            if (!Double.isFinite(numberValue)
                    || numberValue != Math.rint(numberValue)
                    || numberValue < 0
                    || numberValue > 2) return null;
            return (int) numberValue;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("0".equals(text)) return 0;
            if ("1".equals(text)) return 1;
            if ("2".equals(text)) return 2;
        }
        return null;
    }

    private static void addNewTaskFlagIfNeeded(Context context, Intent intent) {
        // Starting an activity from a non-Activity context requires a new task; an Activity
        // context keeps the launch in its own task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Activity activityFromContext(Context context) {
        Context current = context;
        // Walks base contexts until an Activity is found. It stops if a wrapper returns itself,
        // which would otherwise loop forever.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    private static int dp(Context context, int value) {
        // Scales by screen density and rounds. At a density of 2.75, 24 dp becomes 66 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Logs the call through SafeDK before starting the activity.
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is still logged, but nothing is started.
        if (intent == null) return;
        context.startActivity(intent);
    }

    /**
     * Package-level accessors for the shared handler and pool and for the context and dimension
     * helpers.
     */
    static Handler getMainHandler() { return MAIN_HANDLER; }
    static ExecutorService getExecutor() { return EXECUTOR; }
    static Activity toActivity(Context context) { return activityFromContext(context); }
    static int dpToPixels(Context context, int value) { return dp(context, value); }
}
