package com.velvatra.mediation.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The device's part under Robolectric: its media framework, its WebView's page scripts, waiting. */
final class Device {

    private Device() {}

    /**
     * The media framework reads an MP4 file's movie and track headers, so both the retriever and
     * the media player know its duration and video size.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Mp4Retriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            try {
                ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
                int mvhd = find(file, "mvhd");
                int tkhd = find(file, "tkhd");
                if (mvhd >= 0 && tkhd >= 0) {
                    long durationMs = file.getInt(mvhd + 16) * 1000L / file.getInt(mvhd + 12);
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(file.getInt(tkhd + 76) >>> 16));
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(file.getInt(tkhd + 80) >>> 16));
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
                }
            } catch (IOException ignored) {
                // An unreadable file has no metadata.
            }
            super.setDataSource(path);
        }

        /** The offset just past the type of the first box of that type. */
        private static int find(ByteBuffer file, String type) {
            byte[] name = type.getBytes();
            for (int i = 0; i + 4 <= file.limit(); i++) {
                if (file.get(i) == name[0] && file.get(i + 1) == name[1] && file.get(i + 2) == name[2] && file.get(i + 3) == name[3]) {
                    return i + 4;
                }
            }
            return -1;
        }
    }

    /**
     * A page loaded into a WebView finishes loading on the next pass of the main loop, and a
     * prepared endcard's bridge script then sends its ready signal.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @RealObject private WebView webView;

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            new Handler(Looper.getMainLooper()).post(() -> {
                getWebViewClient().onPageFinished(webView, baseUrl);
                if (data.contains("velvatra-endcard://ready")) {
                    getWebViewClient().shouldOverrideUrlLoading(webView, "velvatra-endcard://ready");
                }
            });
        }
    }

    /** Runs the main looper, and lets other threads work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view in the tree that matches. */
    static View find(View root, Predicate<View> matcher) {
        if (matcher.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), matcher);
                if (found != null) return found;
            }
        }
        return null;
    }
}
