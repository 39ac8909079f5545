/*
 * Builds a rewarded video ad session from VAST 3.x XML. It parses the document, follows Wrapper
 * ads over HTTPS under one shared deadline, and merges each level's trackers into the final InLine
 * result. It then picks one MP4 MediaFile and one HTML companion, downloads the video into the app
 * cache and checks that it is a playable MP4. The static create method drives this path and
 * returns a session only if every step passed; on failure it reports the Error URLs gathered so
 * far and removes any partial file. The session's fire methods send tracking requests on
 * background threads, a shared fired set keeps most events to one send, and destroy stops all
 * firing and deletes the cached video.
 */
package com.velvatra.mediation.adapters;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances change only through the destroyed and companionDisabled flags and the fired set; every
 * tracker collection is a duplicate-free, unmodifiable copy made in the constructor.
 */
final class VelvatraRewardedAdSession {
    private static final String TAG = "VelvatraRewardedSession";
    /**
     * Checked twice in downloadVideo: against the declared Content-Length and against the bytes
     * actually written, because the header can be missing (reported as -1).
     */
    private static final long MAX_VIDEO_BYTES = 150L * 1024L * 1024L;
    /**
     * Shared by parseXml and readBodyLimited, which both measure the document by its length in
     * characters.
     */
    private static final int MAX_VAST_BYTES = 2 * 1024 * 1024;
    /**
     * resolveDepth rejects any depth greater than this, so documents at depths 0 to 5 are parsed:
     * the first document plus up to five Wrapper hops.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;
    /**
     * openHttp makes at most MAX_REDIRECTS + 1 requests; a redirect answer on the last one ends in
     * an exception.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Random per-session key, passed to VelvatraRewardedActivity.destroyPreparedEndcard when the
     * session is destroyed.
     */
    final String id = UUID.randomUUID().toString();
    /**
     * Temp file in the app cache holding the downloaded MP4; destroy deletes it.
     */
    final File videoFile;
    final String videoClickThrough;
    /**
     * Never null: the constructor maps a missing companion to an empty string, which hasCompanion
     * treats as no companion.
     */
    final String companionHtml;
    final String companionClickThrough;
    final int skipDelaySeconds;
    final boolean googlePlayDirectEnabled;
    /**
     * Trimmed by clean; fired once on the first frame, and an empty value fires nothing because
     * singleton returns an empty list.
     */
    private final String burl;
    /**
     * Maps a lower-case VAST event name to its URLs; a name absent from the map makes fireEvent a
     * no-op.
     */
    private final Map<String, List<String>> eventTrackers;
    private final List<String> impressionTrackers;
    private final List<String> errorTrackers;
    private final List<String> videoClickTrackers;
    private final List<String> companionCreativeViewTrackers;
    private final List<String> companionClickTrackers;
    private final List<ProgressTracker> progressTrackers;
    /**
     * Keys of once-only events already sent. It is a concurrent set, so add decides atomically
     * which caller fires when player callbacks arrive on different threads.
     */
    private final Set<String> fired =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Volatile so fire methods running on other threads see destroy; once set, it is never
     * cleared.
     */
    private volatile boolean destroyed;
    /**
     * Set either at creation, when the caller disabled companions, or later through
     * disableCompanion; hasCompanion then reports false even though companionHtml stays filled.
     */
    private volatile boolean companionDisabled;
    /**
     * True when any CompanionAds block in the merged chain was marked required any or all; it is
     * computed even when companions are disabled.
     */
    final boolean companionRequired;

    /**
     * Copies everything out of the mutable ResolvedVast into unmodifiable, duplicate-free
     * collections, so the session does not depend on the parse result afterwards.
     */
    private VelvatraRewardedAdSession(
            File videoFile,
            String burl,
            ResolvedVast resolved,
            int skipDelaySeconds,
            boolean googlePlayDirectEnabled) {
        this.videoFile = videoFile;
        this.burl = clean(burl);
        this.videoClickThrough = clean(resolved.videoClickThrough);
        this.companionHtml = resolved.companionHtml == null ? "" : resolved.companionHtml;
        this.companionClickThrough = clean(resolved.companionClickThrough);
        this.skipDelaySeconds = skipDelaySeconds;
        this.googlePlayDirectEnabled = googlePlayDirectEnabled;
        this.companionRequired = resolved.anyCompanionRequired
                || resolved.allCompanionsRequired;
        this.eventTrackers = immutableTrackerMap(resolved.trackingEventUrls);
        this.impressionTrackers = immutableCopy(resolved.impressionUrls);
        this.errorTrackers = immutableCopy(resolved.errorUrls);
        this.videoClickTrackers = immutableCopy(resolved.videoClickUrls);
        this.companionCreativeViewTrackers =
                immutableCopy(resolved.companionCreativeViewUrls);
        this.companionClickTrackers =
                immutableCopy(resolved.companionClickUrls);
        // The LinkedHashSet drops trackers that are equal by URL, offset and percent while keeping
        // their order, so the index-based keys in firePlaybackProgress stay stable.
        this.progressTrackers = Collections.unmodifiableList(
                new ArrayList<ProgressTracker>(new LinkedHashSet<ProgressTracker>(
                        resolved.progressTrackers)));
    }

    /**
     * Blocks on network and file I/O from start to end. The steps run strictly in order: resolve
     * and validate the VAST, choose a MediaFile, download it, validate the file, then build the
     * session. Each failing stage reports its own error code to the Error URLs known at that point
     * and then rethrows.
     */
    static VelvatraRewardedAdSession create(
            Context context, String vastUrl, String burl, int width, int height,
            int timeoutMs, int skipDelaySeconds, boolean companionDisabled,
            boolean googlePlayDirectEnabled) throws Exception {
        // Resolution gets at least one second in total, and the target size is at least 1x1, so
        // the resolver's aspect math never divides by zero.
        VastResolver resolver = new VastResolver(Math.max(1000, timeoutMs),
                Math.max(1, width), Math.max(1, height));
        ResolvedVast resolved;
        try {
            // The vastUrl string goes straight to the resolver, which parses it as the first VAST
            // document; only Wrapper tag URIs found inside it are fetched.
            resolved = resolver.resolveVast(vastUrl);
            validateResolvedVast(resolved, companionDisabled);
        } catch (Exception error) {
            // The resolver's collectedErrorUrls is used here because resolved is unset when
            // resolution fails; it holds Error URLs from every document parsed so far, including
            // those of failed Ads.
            reportUrls(resolver.collectedErrorUrls, "303", 0L);
            throw error;
        }
        // Returns null when no candidate is a progressive HTTPS video/mp4 file; among those that
        // are, the lowest mediaScore wins.
        MediaFile selected = chooseMediaFile(resolved.mediaFiles, width, height);
        if (selected == null) {
            reportUrls(resolved.errorUrls, "403", 0L);
            throw new VastException("VAST has no progressive HTTPS video/mp4 MediaFile");
        }
        File localFile = null;
        try {
            // The download gets at least three seconds per connect and per read, whatever smaller
            // timeout was passed in.
            localFile = downloadVideo(context.getApplicationContext(), selected.url,
                    Math.max(3000, timeoutMs));
            validateVideo(localFile);
            VelvatraRewardedAdSession session = new VelvatraRewardedAdSession(
                    localFile, burl, resolved, skipDelaySeconds, googlePlayDirectEnabled);
            // Applied after construction, so the companion HTML and trackers stay in the session
            // while hasCompanion reports false.
            if (companionDisabled) session.disableCompanion();
            return session;
        } catch (Exception error) {
            // Any failure after the download starts removes the temp file, so failed attempts do
            // not pile up in the cache; a failed delete is only logged.
            if (localFile != null && localFile.exists() && !localFile.delete()) {
                Log.w(TAG, "Unable to remove failed video cache: "
                        + localFile.getAbsolutePath());
            }
            reportUrls(resolved.errorUrls, "405", 0L);
            throw error;
        }
    }

    /**
     * Synchronized and guarded by destroyed, so a second call returns early and the endcard and
     * file cleanup run only once.
     */
    synchronized void destroy() {
        if (destroyed) return;
        destroyed = true;
        VelvatraRewardedActivity.destroyPreparedEndcard(id);
        // Clearing cannot cause re-firing, because fireOnce checks destroyed before it consults
        // the set.
        fired.clear();
        if (videoFile != null && videoFile.exists() && !videoFile.delete()) {
            Log.w(TAG, "Unable to delete rewarded video cache: "
                    + videoFile.getAbsolutePath());
        }
    }

    boolean isDestroyed() {
        return destroyed;
    }

    void disableCompanion() {
        companionDisabled = true;
    }

    /**
     * False when the companion is disabled or when the resolved HTML is blank after trimming.
     */
    boolean hasCompanion() {
        return !companionDisabled
                && companionHtml != null
                && !companionHtml.trim().isEmpty();
    }

    boolean isCompanionRequired() {
        return companionRequired;
    }

    /**
     * Sends burl, impressions, creativeView and start in that order; the fired keys make a
     * repeated call send nothing again.
     */
    void fireFirstFrame() {
        fireOnce("burl", singleton(burl), null, 0L);
        fireOnce("impression", impressionTrackers, null, 0L);
        fireEvent("creativeview", 0L);
        fireEvent("start", 0L);
    }

    /**
     * Meant to be called repeatedly with the current position: each threshold fires the first time
     * the position reaches it, and it stays silent after that. A zero or negative duration skips
     * everything.
     */
    void firePlaybackProgress(long positionMs, long durationMs) {
        if (destroyed || durationMs <= 0L) return;
        // Multiplication replaces division. With durationMs 30000, firstquartile fires from 7500
        // (7500*4 >= 30000), midpoint from 15000 (15000*2 >= 30000) and thirdquartile from 22500
        // (22500*4 >= 90000).
        if (positionMs * 4L >= durationMs) fireEvent("firstquartile", positionMs);
        if (positionMs * 2L >= durationMs) fireEvent("midpoint", positionMs);
        if (positionMs * 4L >= durationMs * 3L) {
            fireEvent("thirdquartile", positionMs);
        }
        // Progress trackers are keyed by list index. Each tracker's eventName field holds its URL,
        // as set by ProgressTracker.parse, so singleton turns it into the one URL to request.
        for (int index = 0; index < progressTrackers.size(); index++) {
            ProgressTracker tracker = progressTrackers.get(index);
            if (tracker.isReached(positionMs, durationMs)) {
                fireOnce("progress:" + index, singleton(tracker.eventName), null,
                        positionMs);
            }
        }
    }

    /**
     * These go through fireEvent and the fired set, so pause, resume, mute and unmute each report
     * only their first occurrence in a session.
     */
    void firePause(long positionMs) { fireEvent("pause", positionMs); }
    void fireResume(long positionMs) { fireEvent("resume", positionMs); }
    void fireMute(long positionMs) { fireEvent("mute", positionMs); }
    void fireUnmute(long positionMs) { fireEvent("unmute", positionMs); }
    void fireComplete(long positionMs) { fireEvent("complete", positionMs); }

    /**
     * Clicks bypass the fired set, so every click sends all click trackers again; only destroy
     * stops them.
     */
    void fireVideoClick(long positionMs) {
        if (!destroyed) reportUrls(videoClickTrackers, null, positionMs);
    }

    void fireCompanionCreativeView() {
        fireOnce("companionCreativeView", companionCreativeViewTrackers, null, 0L);
    }

    void fireCompanionClick() {
        if (!destroyed) reportUrls(companionClickTrackers, null, 0L);
    }

    /**
     * Only the first error of a session is reported. errorCode fills [ERRORCODE], and a null or
     * empty code falls back to the default in expandTrackingMacros.
     */
    void fireError(String errorCode, long positionMs) {
        fireOnce("error", errorTrackers, errorCode, positionMs);
    }

    /**
     * The lookup uses the lower-case name that parseTrackingEvents stored; an absent event yields
     * null, and fireOnce then does nothing.
     */
    private void fireEvent(String event, long positionMs) {
        fireOnce("event:" + event, eventTrackers.get(event), null, positionMs);
    }

    /**
     * fired.add is the last test in the condition, so a key is used up only when the session is
     * live and the URL list is non-empty.
     */
    private void fireOnce(
            String key, Collection<String> urls, String errorCode, long positionMs) {
        if (!destroyed && urls != null && !urls.isEmpty() && fired.add(key)) {
            reportUrls(urls, errorCode, positionMs);
        }
    }

    /**
     * Static so that create can report errors before a session exists. Each call copies the URLs,
     * drops duplicates and sends them one at a time on a new thread. Macros are expanded per URL
     * at send time, so every request gets its own cache buster. Failures are logged and the loop
     * moves on.
     */
    static void reportUrls(
            final Collection<String> urls, final String errorCode,
            final long positionMs) {
        if (urls == null || urls.isEmpty()) return;
        final List<String> snapshot = new ArrayList<>(new LinkedHashSet<>(urls));
        new Thread(new Runnable() {
            @Override public void run() {
                for (String url : snapshot) {
                    String expanded = expandTrackingMacros(url, errorCode, positionMs);
                    if (expanded.isEmpty()) continue;
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(expanded).openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);
                        connection.setUseCaches(false);
                        // getResponseCode sends the request and waits for the status; the body is
                        // never read.
                        Log.d(TAG, "VAST tracker status=" + connection.getResponseCode()
                                + " url=" + expanded);
                    } catch (Exception error) {
                        Log.w(TAG, "VAST tracker failed: " + expanded, error);
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
            }
        }, "Velvatra-VAST-Tracker").start();
    }

    /**
     * Keeps only candidates whose type is video/mp4, whose delivery is progressive and whose URL
     * scheme is https. A URL that fails to parse is dropped.
     */
    private static MediaFile chooseMediaFile(
            List<MediaFile> candidates, final int targetWidth, final int targetHeight) {
        List<MediaFile> accepted = new ArrayList<>();
        for (MediaFile file : candidates) {
            if (!"video/mp4".equalsIgnoreCase(file.type)
                    || !"progressive".equalsIgnoreCase(file.delivery)) continue;
            try {
                if (!"https".equalsIgnoreCase(new URL(file.url).getProtocol())) continue;
            } catch (Exception ignored) {
                continue;
            }
            accepted.add(file);
        }
        if (accepted.isEmpty()) return null;
        // Collections.sort is stable, so candidates with equal scores keep their document order
        // and the earlier MediaFile wins.
        Collections.sort(accepted, new Comparator<MediaFile>() {
            @Override public int compare(MediaFile first, MediaFile second) {
                return Double.compare(mediaScore(first, targetWidth, targetHeight),
                        mediaScore(second, targetWidth, targetHeight));
            }
        });
        return accepted.get(0);
    }

    /**
     * Lower is better. Aspect mismatch dominates at a million per unit of ratio difference, then
     * resolution, then bitrate distance from 1500. max(1, fileArea/targetArea) means only files
     * larger than the target pay a resolution penalty. For a 1080x1920 target, a 720x1280 file
     * with bitrate 2000 scores 0 + 0 + 500 = 500, while 1920x1080 scores about 1,215,278 from
     * aspect alone.
     */
    private static double mediaScore(MediaFile file, int width, int height) {
        // A file missing either dimension gets a fixed score far above any sized file, so it is
        // chosen only when no sized file passed the filter.
        if (file.width <= 0 || file.height <= 0) return Double.MAX_VALUE / 2d;
        double aspectPenalty = Math.abs((double) width / (double) height
                - (double) file.width / (double) file.height) * 1_000_000d;
        double resolutionPenalty = Math.abs(Math.log(Math.max(1d,
                (double) file.width * (double) file.height
                        / ((double) width * (double) height)))) * 10_000d;
        double bitratePenalty = file.bitrate <= 0 ? 500d
                : Math.abs(file.bitrate - 1_500d);
        return aspectPenalty + resolutionPenalty + bitratePenalty;
    }

    /**
     * Duration must be 1000 to 120000 ms inclusive; an unset duration stays -1 and fails here. A
     * required=all block with more than one companion is rejected unless companions are disabled,
     * because parseCompanions keeps only one companion.
     */
    private static void validateResolvedVast(
            ResolvedVast resolved, boolean companionDisabled) throws VastException {
        if (resolved.durationMs < 1_000L || resolved.durationMs > 120_000L) {
            throw new VastException(
                    "VAST Duration is outside requested 1-120 second range");
        }
        if (!companionDisabled && resolved.allCompanionsRequired
                && resolved.requiredCompanionCount > 1) {
            throw new VastException(
                    "CompanionAds required=all cannot fit the single Endcard slot");
        }
    }

    /**
     * First looks for the ftyp signature in the first 64 bytes, then has MediaMetadataRetriever
     * confirm a positive duration and video size. Non-numeric metadata throws
     * NumberFormatException, which create handles like any other failure.
     */
    private static void validateVideo(File file) throws Exception {
        byte[] header = new byte[64];
        InputStream input = new FileInputStream(file);
        int read;
        try {
            // A single read may return fewer than 64 bytes, or -1 for an empty file; with -1 the
            // scan below runs zero times and the file is rejected.
            read = input.read(header);
        } finally {
            input.close();
        }
        // An MP4 container carries the "ftyp" box signature near the start of the file.
        boolean hasFtyp = false;
        for (int index = 0; index + 3 < read; index++) {
            if (header[index] == 'f' && header[index + 1] == 't'
                    && header[index + 2] == 'y' && header[index + 3] == 'p') {
                hasFtyp = true;
                break;
            }
        }
        if (!hasFtyp) throw new VastException("Downloaded file is not an MP4 container");
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(file.getAbsolutePath());
            String duration = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null || Long.parseLong(duration) <= 0L) {
                throw new VastException("MediaFile has no playable duration");
            }
            String widthText = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightText = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (widthText == null || heightText == null
                    || Integer.parseInt(widthText) <= 0 || Integer.parseInt(heightText) <= 0) {
                throw new VastException("MP4 has no valid video track");
            }
        } finally {
            // The release call is wrapped so that its failure cannot replace an exception from the
            // checks above.
            try { metadata.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Streams the MediaFile into a unique temp file and returns it; from then on the caller owns
     * the file. Any failure, including going over the size cap, deletes the partial file before
     * rethrowing.
     */
    private static File downloadVideo(
            Context context, String url, int timeoutMs) throws Exception {
        URL mediaUrl = new URL(url);
        if (!"https".equalsIgnoreCase(mediaUrl.getProtocol())) {
            throw new VastException("Rewarded MediaFile must use HTTPS");
        }
        File directory = new File(context.getCacheDir(), "velvatra_rewarded");
        // If the subdirectory cannot be created, the plain cache directory is used instead.
        if (!directory.exists() && !directory.mkdirs()) directory = context.getCacheDir();
        File target = File.createTempFile("velvatra-rv-", ".mp4", directory);
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // openHttp follows redirects itself and checks that each hop is HTTPS; no overall
            // deadline applies here, only the per-connection timeouts.
            connection = openHttp(mediaUrl, timeoutMs, timeoutMs);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new VastException("MediaFile HTTP status " + status);
            }
            // getContentLength returns -1 when the header is missing, which passes this check; the
            // loop below still enforces the limit.
            long declared = connection.getContentLength();
            if (declared > MAX_VIDEO_BYTES) {
                throw new VastException("MediaFile exceeds 150 MB limit");
            }
            input = new BufferedInputStream(connection.getInputStream(), 32 * 1024);
            output = new FileOutputStream(target);
            byte[] buffer = new byte[32 * 1024];
            long written = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                written += read;
                // The count is checked before writing, so the file never holds more than the
                // limit.
                if (written > MAX_VIDEO_BYTES) {
                    throw new VastException("MediaFile exceeds 150 MB limit");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            // A 2xx response with an empty body counts as a failure.
            if (written <= 0L) throw new VastException("Downloaded MediaFile is empty");
            return target;
        } catch (Throwable error) {
            closeQuietly(input);
            closeQuietly(output);
            if (connection != null) connection.disconnect();
            if (target.exists() && !target.delete()) {
                Log.w(TAG, "Unable to delete partial video: " + target.getAbsolutePath());
            }
            throw error;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Holds the state of one resolution: one deadline fixed at construction and shared by every
     * wrapper fetch, the wrapper URLs already followed, and all Error URLs seen. This state builds
     * up over one resolveVast call tree, so create makes a new resolver each time.
     */
    private static final class VastResolver {
        final int timeoutMs;
        final int targetWidth;
        final int targetHeight;
        final long deadlineMs;
        final List<String> collectedErrorUrls = new ArrayList<>();
        final Set<String> seenWrapperUrls = new HashSet<>();

        VastResolver(int timeoutMs, int targetWidth, int targetHeight) {
            this.timeoutMs = timeoutMs;
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            this.deadlineMs = SystemClock.elapsedRealtime() + timeoutMs;
        }

        ResolvedVast resolveVast(String url) throws Exception {
            return resolveDepth(url, null, 0);
        }

        /**
         * Parses the document, checks the root and version, then tries each Ad in order. The first
         * InLine with media ends the search; a Wrapper is fetched and resolved at depth + 1, and
         * its own trackers are merged into the result. A failing Ad is logged and the next one
         * tried; if all fail, the last failure is rethrown. The deadline is checked both before
         * and after parsing, because parsing can take time.
         */
        private ResolvedVast resolveDepth(
                String xml, URL baseUrl, int depth) throws Exception {
            if (SystemClock.elapsedRealtime() >= deadlineMs) {
                throw new VastException("VAST Wrapper resolution timed out");
            }
            if (depth > MAX_WRAPPER_DEPTH) {
                throw new VastException("VAST Wrapper depth exceeds 5");
            }
            Document document = parseXml(xml);
            if (SystemClock.elapsedRealtime() >= deadlineMs) {
                throw new VastException("VAST Wrapper resolution timed out");
            }
            Element root = document.getDocumentElement();
            if (root == null || !"vast".equalsIgnoreCase(tag(root))) {
                throw new VastException("Response root is not VAST");
            }
            String version = readAttribute(root, "version");
            // Only version attributes starting with 3 are accepted; a missing version reads as
            // empty and fails.
            if (!version.startsWith("3")) {
                throw new VastException("Unsupported VAST version (expected 3.x): " + version);
            }
            // Root-level Error URLs go straight into collectedErrorUrls, so create can report them
            // even when no Ad resolves.
            collectTexts(root, "Error", collectedErrorUrls);
            Exception lastError = null;
            for (Element ad : childElements(root, "Ad")) {
                try {
                    Element inline = findFirstChild(ad, "InLine");
                    if (inline != null) {
                        ResolvedVast resolved = parseInline(inline, true);
                        if (resolved.mediaFiles.isEmpty()) {
                            throw new VastException("VAST Inline has no MediaFile");
                        }
                        return resolved;
                    }
                    Element wrapper = findFirstChild(ad, "Wrapper");
                    if (wrapper == null) continue;
                    // complete=false collects only impressions, errors, tracking events and clicks
                    // from the wrapper; Duration and MediaFiles are skipped.
                    ResolvedVast local = parseInline(wrapper, false);
                    String next = textOf(findFirstChild(wrapper, "VASTAdTagURI"));
                    // VASTAdTagURL is tried only when VASTAdTagURI is absent or blank.
                    if (next.isEmpty()) next = textOf(findFirstChild(wrapper, "VASTAdTagURL"));
                    if (next.isEmpty()) throw new VastException("VAST Wrapper has no VASTAdTagURI");
                    // Loop detection uses a fixed cache buster so repeated wrapper URLs compare equal.
                    URL nextUrl = baseUrl == null
                            ? new URL(replaceCacheBusting(next, "00000000"))
                            : new URL(baseUrl, replaceCacheBusting(next, "00000000"));
                    // The URL that is actually fetched gets fresh random macros, unlike the
                    // comparison key above. A relative tag URI is resolved against the URL the
                    // current document came from; at the top level there is none, so the URI must
                    // be absolute.
                    URL loopUrl = baseUrl == null
                            ? new URL(expandTrackingMacros(next, null, 0L))
                            : new URL(baseUrl, expandTrackingMacros(next, null, 0L));
                    String loopKey = nextUrl.toExternalForm();
                    // seenWrapperUrls spans all Ads and all depths, so a URL already followed
                    // anywhere in this resolution counts as a loop.
                    if (!seenWrapperUrls.add(loopKey)) {
                        throw new VastException("VAST Wrapper loop detected: " + loopKey);
                    }
                    ResolvedVast downstream = resolveDepth(fetchWrapper(loopUrl),
                            loopUrl, depth + 1);
                    // The merge writes into the downstream result, so outer trackers end up ahead
                    // of inner ones in each list.
                    mergeWrapper(local, downstream);
                    return downstream;
                } catch (Exception error) {
                    lastError = error;
                    Log.w(TAG, "Unable to resolve VAST Ad at depth " + depth, error);
                }
            }
            if (lastError != null) throw lastError;
            throw new VastException("VAST contains no resolvable Ad");
        }

        /**
         * Fetches one wrapper document within what is left of the shared deadline. Each timeout is
         * the smaller of the per-request timeout and the remaining budget, floored at 1 ms. The
         * read timeout is recomputed after the status arrives, because connecting may have used
         * part of the budget.
         */
        private String fetchWrapper(URL url) throws VastException, IOException {
            long remaining = deadlineMs - SystemClock.elapsedRealtime();
            if (remaining <= 0L) throw new VastException("VAST Wrapper resolution timed out");
            int requestTimeout = (int) Math.max(1L, Math.min(timeoutMs, remaining));
            HttpURLConnection connection = openHttpWithDeadline(url,
                    requestTimeout, requestTimeout, deadlineMs);
            InputStream input = null;
            try {
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new VastException("Wrapper HTTP status " + status);
                }
                remaining = deadlineMs - SystemClock.elapsedRealtime();
                if (remaining <= 0L) {
                    throw new VastException("VAST Wrapper resolution timed out");
                }
                connection.setReadTimeout(
                        (int) Math.max(1L, Math.min(timeoutMs, remaining)));
                input = connection.getInputStream();
                return readBodyLimited(input, MAX_VAST_BYTES, deadlineMs);
            } finally {
                closeQuietly(input);
                connection.disconnect();
            }
        }

        /**
         * Shared by InLine and Wrapper elements; complete tells parseLinear whether Duration and
         * MediaFiles are read. Error URLs are also copied into collectedErrorUrls for failure
         * reporting. Without Creatives, the result holds only impressions and errors.
         */
        private ResolvedVast parseInline(
                Element ad, boolean complete) throws VastException {
            ResolvedVast result = new ResolvedVast();
            collectTexts(ad, "Impression", result.impressionUrls);
            collectTexts(ad, "Error", result.errorUrls);
            collectedErrorUrls.addAll(result.errorUrls);
            Element creatives = findFirstChild(ad, "Creatives");
            if (creatives == null) return result;
            for (Element creative : childElements(creatives, "Creative")) {
                Element linear = findFirstChild(creative, "Linear");
                if (linear != null) parseLinear(linear, result, complete);
                Element companions = findFirstChild(creative, "CompanionAds");
                if (companions != null) parseCompanions(companions, result);
            }
            return result;
        }

        private void parseLinear(
                Element linear, ResolvedVast result, boolean complete)
                throws VastException {
            // Any non-blank skipoffset rejects the ad, even a zero offset.
            String skipOffset = readAttribute(linear, "skipoffset");
            if (!skipOffset.isEmpty()) {
                throw new VastException("Skippable VAST Linear is not valid for this rewarded placement");
            }
            parseTrackingEvents(linear, result);
            Element clicks = findFirstChild(linear, "VideoClicks");
            if (clicks != null) {
                // The first ClickThrough found across Linear creatives wins and later ones are
                // ignored, while ClickTracking URLs from all of them build up.
                if (result.videoClickThrough.isEmpty()) {
                    result.videoClickThrough = textOf(findFirstChild(clicks, "ClickThrough"));
                }
                collectTexts(clicks, "ClickTracking", result.videoClickUrls);
            }
            if (!complete) return;
            // Duration is parsed as HH:MM:SS with optional fractions by parseOffsetMillis; a
            // malformed value gives -1 and rejects the InLine. Only the first Linear's duration is
            // kept.
            long duration = parseOffsetMillis(
                    textOf(findFirstChild(linear, "Duration")));
            if (duration <= 0L) {
                throw new VastException("VAST Inline Linear has missing or invalid Duration");
            }
            if (result.durationMs <= 0L) result.durationMs = duration;
            Element mediaFiles = findFirstChild(linear, "MediaFiles");
            if (mediaFiles == null) return;
            // MediaFile URLs have their macros expanded once at parse time. Missing or non-numeric
            // size and bitrate attributes become 0, which mediaScore treats as unknown.
            for (Element file : childElements(mediaFiles, "MediaFile")) {
                String url = textOf(file);
                if (url.isEmpty()) continue;
                MediaFile media = new MediaFile();
                media.url = expandTrackingMacros(url, null, 0L);
                media.type = readAttribute(file, "type");
                media.delivery = readAttribute(file, "delivery");
                media.width = intAttribute(file, "width");
                media.height = intAttribute(file, "height");
                media.bitrate = intAttribute(file, "bitrate");
                result.mediaFiles.add(media);
            }
        }

        /**
         * Event names are lower-cased so that fireEvent lookups match regardless of case. progress
         * events become ProgressTracker entries, and those whose offset cannot be parsed are
         * dropped.
         */
        private void parseTrackingEvents(
                Element linear, ResolvedVast result) {
            Element tracking = findFirstChild(linear, "TrackingEvents");
            if (tracking == null) return;
            for (Element item : childElements(tracking, "Tracking")) {
                String url = textOf(item);
                String event = readAttribute(item, "event").toLowerCase(Locale.US);
                if (url.isEmpty() || event.isEmpty()) continue;
                if ("progress".equals(event)) {
                    ProgressTracker parsed = ProgressTracker.parse(
                            readAttribute(item, "offset"), url);
                    if (parsed != null) result.progressTrackers.add(parsed);
                } else {
                    addTracker(result.trackingEventUrls, event, url);
                }
            }
        }

        /**
         * Reads required=any/all and picks the best HTML companion by scoreCandidate. Companions
         * without an HTMLResource cannot be shown, but their creativeView and click trackers are
         * still added to the result. Once an earlier CompanionAds block has supplied the
         * companion, later blocks add only those skipped trackers.
         */
        private void parseCompanions(
                Element parent, ResolvedVast result) {
            String required = readAttribute(parent, "required").toLowerCase(Locale.US);
            List<Element> companions = childElements(parent, "Companion");
            if ("any".equals(required)) result.anyCompanionRequired = true;
            if ("all".equals(required)) {
                result.allCompanionsRequired = true;
                // requiredCompanionCount keeps the largest companion count seen in any
                // required=all block.
                result.requiredCompanionCount = Math.max(
                        result.requiredCompanionCount, companions.size());
            }
            List<CompanionCandidate> candidates = new ArrayList<>();
            List<String> skippedCreativeViews = new ArrayList<>();
            List<String> skippedClicks = new ArrayList<>();
            for (Element companion : companions) {
                CompanionCandidate candidate = new CompanionCandidate();
                candidate.width = intAttribute(companion, "width");
                candidate.height = intAttribute(companion, "height");
                candidate.html = textOf(findFirstChild(companion, "HTMLResource"));
                candidate.clickThrough = textOf(findFirstChild(companion, "CompanionClickThrough"));
                collectTexts(companion, "CompanionClickTracking", candidate.clickUrls);
                Element tracking = findFirstChild(companion, "TrackingEvents");
                if (tracking != null) {
                    for (Element item : childElements(tracking, "Tracking")) {
                        // Only creativeView tracking is kept for companions; other companion
                        // events are ignored.
                        if ("creativeview".equalsIgnoreCase(readAttribute(item, "event"))) {
                            String url = textOf(item);
                            if (!url.isEmpty()) candidate.creativeViewUrls.add(url);
                        }
                    }
                }
                if (candidate.html.isEmpty()) {
                    skippedCreativeViews.addAll(candidate.creativeViewUrls);
                    skippedClicks.addAll(candidate.clickUrls);
                } else {
                    candidates.add(candidate);
                }
            }
            result.companionCreativeViewUrls.addAll(skippedCreativeViews);
            result.companionClickUrls.addAll(skippedClicks);
            if (candidates.isEmpty() || !result.companionHtml.isEmpty()) return;
            Collections.sort(candidates, new Comparator<CompanionCandidate>() {
                @Override public int compare(CompanionCandidate first, CompanionCandidate second) {
                    return Double.compare(scoreCandidate(first), scoreCandidate(second));
                }
            });
            CompanionCandidate selected = candidates.get(0);
            result.companionHtml = selected.html;
            result.companionClickThrough = selected.clickThrough;
            result.companion = selected;
            result.companionCreativeViewUrls.addAll(selected.creativeViewUrls);
            result.companionClickUrls.addAll(selected.clickUrls);
        }

        /**
         * Lower is better: the aspect difference weighted by a million plus the absolute
         * difference in pixel area. For a 320x480 target, a 320x480 companion scores 0 and a
         * 300x250 one about 533,333 + 78,600 = 611,933. Unsized candidates get a fixed
         * 100,000,000.
         */
        private double scoreCandidate(CompanionCandidate candidate) {
            if (candidate.width <= 0 || candidate.height <= 0) return 100_000_000d;
            double aspectPenalty = Math.abs((double) targetWidth / (double) targetHeight
                    - (double) candidate.width / (double) candidate.height) * 1_000_000d;
            double sizePenalty = Math.abs((double) candidate.width * candidate.height
                    - (double) targetWidth * (double) targetHeight);
            return aspectPenalty + sizePenalty;
        }

        /**
         * Wrapper URLs go in front of each downstream list. Each return from the recursion merges
         * its own wrapper on top, so the outermost wrapper's URLs come first. Single-valued fields
         * from the wrapper fill in only what the inner ad left empty; required flags are OR-ed and
         * the count takes the maximum.
         */
        private void mergeWrapper(
                ResolvedVast wrapper, ResolvedVast downstream) {
            // When the inner ad already has the shown companion, the wrapper's chosen companion is
            // never displayed, so its trackers are dropped.
            if (!downstream.companionHtml.isEmpty() && wrapper.companion != null) {
                wrapper.companionCreativeViewUrls.removeAll(wrapper.companion.creativeViewUrls);
                wrapper.companionClickUrls.removeAll(wrapper.companion.clickUrls);
            }
            prependAll(downstream.impressionUrls, wrapper.impressionUrls);
            prependAll(downstream.errorUrls, wrapper.errorUrls);
            prependAll(downstream.videoClickUrls, wrapper.videoClickUrls);
            prependAll(downstream.companionCreativeViewUrls, wrapper.companionCreativeViewUrls);
            prependAll(downstream.companionClickUrls, wrapper.companionClickUrls);
            // Progress trackers are also prepended; the session constructor later removes
            // duplicates.
            downstream.progressTrackers.addAll(0, wrapper.progressTrackers);
            for (Map.Entry<String, List<String>> entry : wrapper.trackingEventUrls.entrySet()) {
                List<String> target = downstream.trackingEventUrls.get(entry.getKey());
                if (target == null) {
                    target = new ArrayList<>();
                    downstream.trackingEventUrls.put(entry.getKey(), target);
                }
                target.addAll(0, entry.getValue());
            }
            if (downstream.videoClickThrough.isEmpty()) {
                downstream.videoClickThrough = wrapper.videoClickThrough;
            }
            if (downstream.companionHtml.isEmpty() && !wrapper.companionHtml.isEmpty()) {
                downstream.companionHtml = wrapper.companionHtml;
                downstream.companionClickThrough = wrapper.companionClickThrough;
            }
            downstream.anyCompanionRequired |= wrapper.anyCompanionRequired;
            downstream.allCompanionsRequired |= wrapper.allCompanionsRequired;
            downstream.requiredCompanionCount = Math.max(
                    downstream.requiredCompanionCount, wrapper.requiredCompanionCount);
        }
    }

    /**
     * Mutable accumulator filled by parseInline and mergeWrapper; durationMs stays -1 until an
     * InLine Linear sets it.
     */
    private static final class ResolvedVast {
        final List<MediaFile> mediaFiles = new ArrayList<>();
        final Map<String, List<String>> trackingEventUrls = new LinkedHashMap<>();
        final List<String> impressionUrls = new ArrayList<>();
        final List<String> errorUrls = new ArrayList<>();
        final List<String> videoClickUrls = new ArrayList<>();
        final List<String> companionCreativeViewUrls = new ArrayList<>();
        final List<String> companionClickUrls = new ArrayList<>();
        final List<ProgressTracker> progressTrackers = new ArrayList<>();
        String videoClickThrough = "";
        String companionHtml = "";
        String companionClickThrough = "";
        CompanionCandidate companion;
        boolean anyCompanionRequired;
        boolean allCompanionsRequired;
        int requiredCompanionCount;
        long durationMs = -1L;
    }

    private static final class MediaFile {
        String url = "";
        String type = "";
        String delivery = "";
        int width;
        int height;
        int bitrate;
    }

    private static final class CompanionCandidate {
        int width;
        int height;
        String html = "";
        String clickThrough = "";
        final List<String> creativeViewUrls = new ArrayList<>();
        final List<String> clickUrls = new ArrayList<>();
    }

    /**
     * Uses either offsetMs or percent, and parse sets the unused one to -1. eventName holds the
     * tracker URL passed in by parse.
     */
    private static final class ProgressTracker {
        final String eventName;
        final long offsetMs;
        final double percent;
        ProgressTracker(String eventName, long offsetMs, double percent) {
            this.eventName = eventName;
            this.offsetMs = offsetMs;
            this.percent = percent;
        }

        /**
         * Accepts "NN%" between 0 and 100 inclusive, or an HH:MM:SS offset; anything else returns
         * null and the tracker is dropped.
         */
        static ProgressTracker parse(String raw, String url) {
            String value = clean(raw);
            if (value.endsWith("%")) {
                try {
                    double percent = Double.parseDouble(value.substring(0, value.length() - 1));
                    if (percent < 0d || percent > 100d) return null;
                    return new ProgressTracker(url, -1L, percent);
                } catch (Exception ignored) {
                    return null;
                }
            }
            long offset = parseOffsetMillis(value);
            return offset < 0L ? null : new ProgressTracker(url, offset, -1d);
        }

        /**
         * Time offsets compare directly. Percent compares position*100 with duration*percent: at
         * 25% of a 40000 ms video, the tracker is reached from 10000 ms, since 10000*100 =
         * 40000*25.
         */
        boolean isReached(long positionMs, long durationMs) {
            if (offsetMs >= 0L) return positionMs >= offsetMs;
            return percent >= 0d && positionMs * 100d >= durationMs * percent;
        }

        /**
         * Equality over URL, offset and percent lets the constructor's LinkedHashSet remove the
         * same tracker when it appears at more than one level.
         */
        @Override public boolean equals(Object value) {
            if (this == value) return true;
            if (!(value instanceof ProgressTracker)) return false;
            ProgressTracker other = (ProgressTracker) value;
            return offsetMs == other.offsetMs && Double.compare(percent, other.percent) == 0
                    && eventName.equals(other.eventName);
        }

        /**
         * Combines the same fields as equals, folding the long and double bits into an int the way
         * Long.hashCode and Double.hashCode do.
         */
        @Override public int hashCode() {
            int result = eventName.hashCode();
            result = 31 * result + (int) (offsetMs ^ (offsetMs >>> 32));
            result = 31 * result + (int) (Double.doubleToLongBits(percent)
                    ^ (Double.doubleToLongBits(percent) >>> 32));
            return result;
        }
    }

    private static final class VastException extends Exception {
        VastException(String message) { super(message); }
    }

    /**
     * Rejects empty, oversized and DTD- or entity-bearing text with plain string checks before any
     * parser runs. It then also asks the factory to refuse doctype declarations and external
     * entities. The settings sit in separate try blocks, so a parser that rejects one setting
     * still gets the others.
     */
    private static Document parseXml(String xml) throws Exception {
        if (xml == null || xml.trim().isEmpty()) {
            throw new VastException("Empty VAST response");
        }
        if (xml.length() > MAX_VAST_BYTES) {
            throw new VastException("VAST document exceeds 2 MB limit");
        }
        String lower = xml.toLowerCase(Locale.US);
        if (lower.contains("<!doctype") || lower.contains("<!entity")) {
            throw new VastException("VAST DTD/entity declarations are not allowed");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName return unprefixed names, which tag relies on.
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        try { factory.setXIncludeAware(false); } catch (Throwable ignored) {}
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
        catch (Throwable ignored) {}
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable ignored) {}
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Decodes the body as UTF-8 and checks the shared deadline after each chunk, so a slow trickle
     * stops at the deadline even when each single read finishes within its own timeout.
     */
    private static String readBodyLimited(
            InputStream inputStream, int maxBytes, long deadlineMs)
            throws IOException, VastException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            if (SystemClock.elapsedRealtime() >= deadlineMs) {
                throw new VastException("VAST Wrapper resolution timed out");
            }
            output.append(buffer, 0, read);
            if (output.length() > maxBytes) {
                throw new VastException("VAST document exceeds 2 MB limit");
            }
        }
        return output.toString();
    }

    /**
     * No-deadline variant used for video downloads: Long.MAX_VALUE tells the four-argument version
     * to use the given timeouts unchanged.
     */
    private static HttpURLConnection openHttp(
            URL url, int connectTimeoutMs, int readTimeoutMs) throws Exception {
        return openHttp(url, connectTimeoutMs, readTimeoutMs, Long.MAX_VALUE);
    }

    /**
     * Lets fetchWrapper call the throwing version without declaring Exception; checked exceptions
     * still pass through unchanged by way of rethrowUnchecked.
     */
    private static HttpURLConnection openHttpWithDeadline(
            URL url, int connectTimeoutMs, int readTimeoutMs, long deadlineMs) {
        try { return openHttp(url, connectTimeoutMs, readTimeoutMs, deadlineMs); }
        catch (Throwable error) { throw rethrowUnchecked(error); }
    }

    /**
     * Follows redirects by hand, with automatic following turned off, so every hop is checked for
     * HTTPS before it connects. Timeouts are capped by the remaining deadline. A non-redirect
     * status returns the open connection, which the caller must disconnect.
     */
    private static HttpURLConnection openHttp(
            URL url, int connectTimeoutMs, int readTimeoutMs, long deadlineMs) throws Exception {
        URL current = url;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            if (!"https".equalsIgnoreCase(current.getProtocol())) {
                throw new VastException("Insecure VAST resource URL: " + current);
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            long remaining = deadlineMs == Long.MAX_VALUE ? Integer.MAX_VALUE
                    : deadlineMs - SystemClock.elapsedRealtime();
            if (remaining <= 0L) {
                connection.disconnect();
                throw new VastException("VAST Wrapper resolution timed out");
            }
            connection.setConnectTimeout(
                    (int) Math.max(1L, Math.min(connectTimeoutMs, remaining)));
            connection.setReadTimeout(
                    (int) Math.max(1L, Math.min(readTimeoutMs, remaining)));
            connection.setUseCaches(false);
            // Asks for an unencoded body, so the stream and Content-Length refer to the raw bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_MOVED_PERM
                    && statusCode != HttpURLConnection.HTTP_MOVED_TEMP
                    && statusCode != HttpURLConnection.HTTP_SEE_OTHER
                    && statusCode != 307 && statusCode != 308) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new VastException("Redirect has no Location header");
            }
            // Location may be relative, so it is resolved against the URL that returned it.
            current = new URL(current, location);
        }
        throw new VastException("Too many VAST resource redirects");
    }

    /**
     * Looks at direct children only, matched case-insensitively, and skips blank texts.
     */
    private static void collectTexts(
            Element parent, String tag, Collection<String> target) {
        for (Element child : childElements(parent, tag)) {
            String value = textOf(child);
            if (!value.isEmpty()) target.add(value);
        }
    }

    private static void addTracker(
            Map<String, List<String>> trackers, String key, String value) {
        List<String> list = trackers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            trackers.put(key, list);
        }
        list.add(value);
    }

    /**
     * Trims the value and returns an empty list for null or blank input, so fireOnce skips it.
     */
    private static List<String> singleton(String value) {
        String cleaned = clean(value);
        return cleaned.isEmpty() ? Collections.<String>emptyList()
                : Collections.singletonList(cleaned);
    }

    /**
     * Removes duplicates while keeping first-occurrence order; null or empty input yields the
     * shared empty list.
     */
    private static List<String> immutableCopy(Collection<String> values) {
        if (values == null || values.isEmpty()) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(
                new LinkedHashSet<>(values)));
    }

    /**
     * Keys keep their case, and each value becomes a deduplicated, unmodifiable list.
     */
    private static Map<String, List<String>> immutableTrackerMap(
            Map<String, List<String>> source) {
        Map<String, List<String>> copy = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            copy.put(entry.getKey(), immutableCopy(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static <T> void prependAll(List<T> target, List<T> source) {
        if (source != null && !source.isEmpty()) target.addAll(0, source);
    }

    /**
     * Covers direct children only, not deeper descendants, matched by local name ignoring case. A
     * null parent gives an empty list, so chained lookups need no null checks.
     */
    private static List<Element> childElements(
            Element parent, String localName) {
        List<Element> output = new ArrayList<>();
        if (parent == null) return output;
        NodeList nodes = parent.getChildNodes();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            if (node instanceof Element) {
                Element element = (Element) node;
                if (localName.equalsIgnoreCase(tag(element))) output.add(element);
            }
        }
        return output;
    }

    private static Element findFirstChild(
            Element parent, String localName) {
        List<Element> children = childElements(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Falls back to getTagName when the node has no local name.
     */
    private static String tag(Element element) {
        if (element == null) return "";
        String localName = element.getLocalName();
        return localName == null || localName.isEmpty()
                ? element.getTagName() : localName;
    }

    private static String textOf(Element element) {
        return element == null ? "" : clean(element.getTextContent());
    }

    private static String readAttribute(
            Element element, String name) {
        return element == null ? "" : clean(element.getAttribute(name));
    }

    /**
     * Missing or non-numeric attributes yield 0.
     */
    private static int intAttribute(
            Element element, String name) {
        try { return Integer.parseInt(readAttribute(element, name)); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Parses HH:MM:SS with fractional seconds: "00:01:02.5" gives (0*3600 + 1*60 + 2.5) * 1000 =
     * 62500 ms. Anything that is not three colon-separated numeric parts gives -1.
     */
    private static long parseOffsetMillis(String raw) {
        String[] parts = clean(raw).split(":");
        if (parts.length != 3) return -1L;
        try {
            double seconds = Double.parseDouble(parts[2]);
            return (long) ((Integer.parseInt(parts[0]) * 3600d
                    + Integer.parseInt(parts[1]) * 60d + seconds) * 1000d);
        } catch (Exception ignored) {
            return -1L;
        }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * Replaces the cache-buster macros with a fresh random eight-digit number, [ERRORCODE] with
     * the given code (or 900 when none is given), and [CONTENTPLAYHEAD] with the position as
     * HH:MM:SS.mmm. Blank input returns an empty string, which reportUrls skips.
     */
    private static String expandTrackingMacros(String raw, String errorCode, long positionMs) {
        String value = clean(raw);
        if (value.isEmpty()) return "";
        // The mask keeps the hash non-negative before the modulo, and %08d zero-pads the result to
        // eight digits.
        String cacheBuster = String.format(Locale.US, "%08d",
                Integer.valueOf((UUID.randomUUID().hashCode() & 0x7fffffff) % 100_000_000));
        String playhead = formatPlayhead(positionMs);
        String code = errorCode == null || errorCode.isEmpty() ? "900" : errorCode;
        return replaceCacheBusting(value, cacheBuster)
                .replace("[ERRORCODE]", code)
                .replace("[CONTENTPLAYHEAD]", playhead);
    }

    /**
     * Replaces each listed spelling of the cache-buster macro exactly; other case variants are
     * left in place.
     */
    private static String replaceCacheBusting(String value, String cacheBuster) {
        return clean(value)
                .replace("[CACHEBUSTING]", cacheBuster)
                .replace("[CacheBusting]", cacheBuster)
                .replace("${CACHEBUSTING}", cacheBuster)
                .replace("%%CACHEBUSTER%%", cacheBuster)
                .replace("[RANDOM]", cacheBuster);
    }

    /**
     * Negative positions clamp to 0. For example, 3725042 ms gives hour 1, minute 2, second 5 and
     * millis 42, formatted as 01:02:05.042.
     */
    private static String formatPlayhead(long positionMs) {
        long safe = Math.max(0L, positionMs);
        long hour = safe / 3_600_000L;
        long minute = (safe / 60_000L) % 60L;
        long second = (safe / 1_000L) % 60L;
        long millis = safe % 1_000L;
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hour, minute, second, millis);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
     * clause. The RuntimeException return type lets callers write throw rethrowUnchecked(e), so
     * the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable throwable) throws T {
        throw (T) throwable;
    }
}
