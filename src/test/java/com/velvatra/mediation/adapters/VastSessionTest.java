/*
 * Tests VelvatraRewardedAdSession.create directly, without the adapter or an activity, by feeding
 * it VAST XML built from strings whose URLs point at a local HTTPS server. A test checks either
 * the message create throws for a rejected document, or the requests the server recorded (media
 * downloads and error, impression, click and companion trackers). Wrapper chains are set up with
 * server.serve, so the session must fetch each inner document. Accepted sessions are destroyed
 * afterwards, which must delete their cached video.
 */
package com.velvatra.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import adserver.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Mp4Retriever.class})
public class VastSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AdServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = AdServerStandIn.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String mediaFile(String url, int width, int height) {
        // The URL sits in CDATA, so query strings containing & need no XML escaping.
        return "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"" + width + "\" height=\"" + height
                + "\" bitrate=\"1500\"><![CDATA[" + url + "]]></MediaFile>";
    }

    private String inline(String version, String linearAttributes, String duration, String mediaFiles, String companions) {
        // The Error URL carries three macros for the session to fill in;
        // trackerMacrosAndOnceOnlyFiring checks the filled result.
        return "<VAST version=\"" + version + "\"><Ad><InLine>"
                + "<Error><![CDATA[" + server.url("/t/error?code=[ERRORCODE]&cb=[CACHEBUSTING]&at=[CONTENTPLAYHEAD]") + "]]></Error>"
                + "<Impression><![CDATA[" + server.url("/t/impression") + "]]></Impression>"
                + "<Creatives><Creative><Linear" + linearAttributes + "><Duration>" + duration + "</Duration>"
                + "<VideoClicks><ClickTracking><![CDATA[" + server.url("/t/click") + "]]></ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative>" + companions
                + "</Creatives></InLine></Ad></VAST>";
    }

    private String inline() {
        // The accepted baseline: VAST 3.0, not skippable, 15 seconds long, one 1080x1920 HTTPS MP4
        // and no companions.
        return inline("3.0", "", "00:00:15", mediaFile(server.url("/video.mp4"), 1080, 1920), "");
    }

    private String wrapper(String path) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI><![CDATA[" + server.url(path)
                + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    private VelvatraRewardedAdSession create(String vast) throws Exception {
        // Every test asks for a 1080x1920 slot; the remaining arguments stay fixed here.
        return VelvatraRewardedAdSession.create(context, vast, "", 1080, 1920, 8_000, 5, false, false);
    }

    private void assertRejected(String vast, String message) {
        try {
            create(vast).destroy();
            // fail throws AssertionError, which catch (Exception) does not catch, so an accepted
            // document fails the test instead of passing as a rejection.
            fail("accepted: " + vast);
        } catch (Exception e) {
            // Only a prefix is compared, so the message may add detail after the expected text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    private long count(String request) {
        // Prefix matching lets "GET /t/outer-" count both outer trackers, view and click.
        return server.requests().stream().filter(seen -> seen.startsWith(request)).count();
    }

    @Test
    public void vastRules() {
        String companion = "<Companion width=\"300\" height=\"250\"><HTMLResource>ad</HTMLResource></Companion>";
        // Each case changes the baseline in one place: version 2.0, a skipoffset, 00:02:01 (121 s,
        // one over the 120 limit), an http URL, or two companions with required=all.
        assertRejected(inline("2.0", "", "00:00:15", mediaFile(server.url("/video.mp4"), 1080, 1920), ""),
                "Unsupported VAST version (expected 3.x): 2.0");
        assertRejected(inline("3.0", " skipoffset=\"00:00:05\"", "00:00:15", mediaFile(server.url("/video.mp4"), 1080, 1920), ""),
                "Skippable VAST Linear");
        assertRejected(inline("3.0", "", "00:02:01", mediaFile(server.url("/video.mp4"), 1080, 1920), ""),
                "VAST Duration is outside requested 1-120 second range");
        assertRejected(inline("3.0", "", "00:00:15", mediaFile(server.url("/video.mp4").replace("https:", "http:"), 1080, 1920), ""),
                "VAST has no progressive HTTPS video/mp4 MediaFile");
        assertRejected(inline("3.0", "", "00:00:15", mediaFile(server.url("/video.mp4"), 1080, 1920),
                "<Creative><CompanionAds required=\"all\">" + companion + companion + "</CompanionAds></Creative>"),
                "CompanionAds required=all cannot fit the single Endcard slot");

        // A wrapper that points at itself must be stopped as a loop, not fetched again and again.
        server.serve("/vast/loop", "application/xml", wrapper("/vast/loop"));
        assertRejected(wrapper("/vast/loop"), "VAST Wrapper loop detected");
        // The tested document wraps /vast/d1, and d1 through d6 each wrap the next path, so the
        // chain runs past five wrappers.
        for (int depth = 1; depth <= 6; depth++) {
            server.serve("/vast/d" + depth, "application/xml", wrapper("/vast/d" + (depth + 1)));
        }
        assertRejected(wrapper("/vast/d1"), "VAST Wrapper depth exceeds 5");
    }

    @Test
    public void wrapperResolvesAndFailureReportsErrorCode() throws Exception {
        server.serve("/vast/inner", "application/xml", inline());
        // Through one wrapper level, the session downloads the inner video into videoFile; destroy
        // must delete that file.
        VelvatraRewardedAdSession session = create(wrapper("/vast/inner"));
        assertTrue(session.videoFile.exists());
        session.destroy();
        assertTrue(!session.videoFile.exists());

        // Only a webm MediaFile is offered, so none is usable. The document's Error URL must then
        // be called exactly once, with code 403 and a cache-busting value; the count of 1 also
        // shows the accepted session above sent no error.
        assertRejected(inline("3.0", "", "00:00:15", mediaFile("https://localhost:1/video.webm", 1080, 1920).replace("video/mp4", "video/webm"), ""),
                "VAST has no progressive HTTPS video/mp4 MediaFile");
        Device.waitFor(() -> count("GET /t/error?code=403&cb=") == 1);
    }

    private String htmlCompanion(String name) {
        return "<Creative><CompanionAds><Companion width=\"1080\" height=\"1920\"><HTMLResource>" + name + "</HTMLResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\"><![CDATA[" + server.url("/t/" + name + "-view") + "]]></Tracking></TrackingEvents>"
                + "<CompanionClickTracking><![CDATA[" + server.url("/t/" + name + "-click") + "]]></CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative>";
    }

    @Test
    public void shownInnerCompanionFiresOnlyItsOwnTrackers() throws Exception {
        server.serve("/vast/inner", "application/xml",
                inline("3.0", "", "00:00:15", mediaFile(server.url("/video.mp4"), 1080, 1920), htmlCompanion("inner")));
        // The wrapper carries its own outer companion, yet only the inner companion's trackers may
        // be sent.
        VelvatraRewardedAdSession session = create(wrapper("/vast/inner")
                .replace("</Wrapper>", "<Creatives>" + htmlCompanion("outer") + "</Creatives></Wrapper>"));
        session.fireCompanionCreativeView();
        session.fireCompanionClick();
        Device.waitFor(() -> count("GET /t/inner-view") == 1 && count("GET /t/inner-click") == 1);
        // The pause gives any stray outer tracker time to arrive before its absence is asserted.
        Thread.sleep(300);

        assertEquals(0, count("GET /t/outer-"));
        session.destroy();
    }

    @Test
    public void mediaFileChosenByScore() throws Exception {
        String files = mediaFile(server.url("/video.mp4?shape=landscape"), 1920, 1080)
                + mediaFile(server.url("/video.mp4?shape=portrait-large"), 2160, 3840)
                + mediaFile(server.url("/video.mp4?shape=portrait"), 720, 1280);
        // For the 1080x1920 slot, three files are offered: a 1920x1080 landscape, a 2160x3840
        // portrait larger than the slot, and a 720x1280 portrait. Only the last must be
        // downloaded, and only one download may happen.
        create(inline("3.0", "", "00:00:15", files, "")).destroy();

        assertEquals(1, count("GET /video.mp4"));
        assertTrue(server.requests().contains("GET /video.mp4?shape=portrait"));
    }

    @Test
    public void trackerMacrosAndOnceOnlyFiring() throws Exception {
        VelvatraRewardedAdSession session = create(inline());
        // 3 725 042 ms is 1 h 2 min 5 s and 42 ms, so CONTENTPLAYHEAD must read 01:02:05.042, and
        // CACHEBUSTING must be eight digits. The second error and the second first frame must send
        // nothing, since error and impression fire once per session.
        session.fireError("405", 3_725_042L);
        session.fireError("405", 0L);
        session.fireFirstFrame();
        session.fireFirstFrame();
        // Clicks are not once-only: each of the two calls sends a click tracker.
        session.fireVideoClick(1_000L);
        session.fireVideoClick(2_000L);
        Device.waitFor(() -> count("GET /t/click") == 2 && count("GET /t/impression") == 1 && count("GET /t/error") == 1);
        Thread.sleep(300);

        assertEquals(1, count("GET /t/impression"));
        assertEquals(1, count("GET /t/error"));
        assertTrue(server.requests().stream().anyMatch(request ->
                request.matches("GET /t/error\\?code=405&cb=\\d{8}&at=01:02:05\\.042")));
        session.destroy();
        // After destroy, a click must send nothing, so the count stays at 2.
        session.fireVideoClick(3_000L);
        Thread.sleep(300);
        assertEquals(2, count("GET /t/click"));
    }
}
