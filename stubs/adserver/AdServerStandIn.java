/*
 * Stand-in for the ad server behind the mediation adapter: the OpenRTB bid endpoint, the creatives
 * and the trackers. It listens on this machine's loopback address only, over HTTPS with a
 * self-signed certificate for localhost that the JDK's keytool makes at start, and it makes this
 * JVM trust that certificate. A video bid is answered with a VAST 3.0 Wrapper that leads to an
 * InLine document on the same server (an MP4 MediaFile, an HTML companion, and trackers that point
 * back here); a banner bid with HTML markup. Every request is recorded.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One handler answers every path. After recording the request, it serves a document registered
 * through serve if there is one, so such a document takes precedence over every built route,
 * including the bid endpoint. Only then does it fall back to the bid, inline VAST, video, click
 * and tracker routes, and finally a 404. An exception thrown while building an answer, such as a
 * bid body that is not JSON, is sent as a 500 carrying the exception's text. start installs the
 * shared TLS context as the JVM default and as the HttpsURLConnection socket factory, then binds
 * each server to a port the system picks, which base then holds. answerBidsWith and overrideAdm
 * change only bids that arrive after the call.
 */
public final class AdServerStandIn implements AutoCloseable {

    /** The store listing that the click URL redirects to. */
    public static final String LISTING = "https://play.google.com/store/apps/details?id=com.velvatra.demo";
    private static final char[] PASSWORD = "adserver".toCharArray();
    private static final int VIDEO_MS = 15_000;

    private final HttpsServer server;
    private final String base;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String[]> documents = new ConcurrentHashMap<>();
    private volatile int bidStatus = 200;
    private volatile String admOverride;

    private AdServerStandIn(SSLContext context) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    /** Made once per class loader; each server started after that reuses its certificate. */
    private static SSLContext context;

    public static synchronized AdServerStandIn start() throws Exception {
        if (context == null) {
            context = selfSignedContext();
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        return new AdServerStandIn(context);
    }

    /** The bid endpoint, for the adapter's endpoint setting. */
    public String endpoint() {
        return url("/openrtb2/bid");
    }

    public String url(String path) {
        return base + path;
    }

    /** 200 answers bids; 204 answers no bid; any other status is an error. */
    public void answerBidsWith(int status) {
        bidStatus = status;
    }

    /** The adm of later bids in place of the built one, or null for the built one. */
    public void overrideAdm(String adm) {
        admOverride = adm;
    }

    /** Serves body under path from now on. */
    public void serve(String path, String contentType, String body) {
        documents.put(path, new String[] {contentType, body});
    }

    /** Method, path with query, and body if any, of every request so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
        }
        String route = exchange.getRequestURI().getPath();
        try {
            if (documents.containsKey(route)) {
                String[] document = documents.get(route);
                send(exchange, 200, document[0], document[1].getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("/openrtb2/bid")) {
                answerBid(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (route.equals("/vast/inline")) {
                send(exchange, 200, "application/xml", inlineVast().getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("/video.mp4")) {
                send(exchange, 200, "video/mp4", mp4(VIDEO_MS, 1080, 1920));
            } else if (route.equals("/click")) {
                exchange.getResponseHeaders().set("Location", LISTING);
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (route.startsWith("/t/") || route.equals("/burl")) {
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerBid(HttpExchange exchange, JSONObject request) throws Exception {
        if (bidStatus != 200) {
            send(exchange, bidStatus, "application/json", new byte[0]);
            return;
        }
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        String adm = admOverride != null ? admOverride
                : imp.has("video") ? wrapperVast() : bannerHtml(imp.getJSONObject("banner"));
        JSONObject bid = new JSONObject()
                .put("id", "bid-1")
                .put("impid", imp.getString("id"))
                .put("price", imp.optDouble("bidfloor", 0d) + 0.5d)
                .put("adm", adm)
                .put("burl", url("/burl?price=${AUCTION_PRICE}"));
        JSONObject response = new JSONObject()
                .put("id", request.getString("id"))
                .put("cur", "USD")
                .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid))));
        send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String wrapperVast() {
        return "<VAST version=\"3.0\"><Ad id=\"wrapper\"><Wrapper>"
                + "<AdSystem>stand-in</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + url("/vast/inline") + "]]></VASTAdTagURI>"
                + "<Error><![CDATA[" + url("/t/wrapper-error?code=[ERRORCODE]") + "]]></Error>"
                + "<Impression><![CDATA[" + url("/t/wrapper-impression") + "]]></Impression>"
                + "</Wrapper></Ad></VAST>";
    }

    private String inlineVast() {
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute"}) {
            tracking.append("<Tracking event=\"").append(event).append("\"><![CDATA[")
                    .append(url("/t/" + event)).append("]]></Tracking>");
        }
        return "<VAST version=\"3.0\"><Ad id=\"inline\"><InLine>"
                + "<AdSystem>stand-in</AdSystem><AdTitle>Velvatra demo</AdTitle>"
                + "<Error><![CDATA[" + url("/t/error?code=[ERRORCODE]") + "]]></Error>"
                + "<Impression><![CDATA[" + url("/t/impression") + "]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[" + url("/click") + "]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + url("/t/click") + "]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1080\""
                + " height=\"1920\" bitrate=\"1500\"><![CDATA[" + url("/video.mp4") + "]]></MediaFile>"
                + "</MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"1080\" height=\"1920\">"
                + "<HTMLResource><![CDATA[<a href=\"" + url("/click") + "\">Install the demo</a>]]></HTMLResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\"><![CDATA[" + url("/t/companion-view")
                + "]]></Tracking></TrackingEvents>"
                + "<CompanionClickThrough><![CDATA[" + url("/click") + "]]></CompanionClickThrough>"
                + "<CompanionClickTracking><![CDATA[" + url("/t/companion-click") + "]]></CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
    }

    private String bannerHtml(JSONObject banner) {
        return "<html><body style=\"margin:0\"><a href=\"" + url("/click") + "\">"
                + "<div style=\"width:" + banner.optInt("w") + "px;height:" + banner.optInt("h")
                + "px;background:#1e74f0;color:#fff\">Velvatra demo: tap to install</div></a></body></html>";
    }

    /**
     * A minimal MP4 file: an ftyp box, then a moov box with the movie header (timescale 1000 and the
     * duration) and one track header with the video size.
     */
    public static byte[] mp4(int durationMs, int width, int height) {
        // The file holds only ftyp, moov, mvhd, trak and tkhd boxes and no media samples, unlike a
        // playable MP4, so a reader can take only the duration and video size from it.
        ByteBuffer ftyp = box("ftyp", 16).put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer mvhd = box("mvhd", 100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs)
                .putInt(0x00010000).putShort((short) 0x0100);
        mvhd.position(mvhd.capacity() - 4);
        mvhd.putInt(2);
        ByteBuffer tkhd = box("tkhd", 84).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(durationMs);
        tkhd.position(tkhd.capacity() - 8);
        tkhd.putInt(width << 16).putInt(height << 16);
        ByteBuffer trak = box("trak", tkhd.capacity()).put(tkhd.array());
        ByteBuffer moov = box("moov", mvhd.capacity() + trak.capacity()).put(mvhd.array()).put(trak.array());
        return ByteBuffer.allocate(ftyp.capacity() + moov.capacity()).put(ftyp.array()).put(moov.array()).array();
    }

    private static ByteBuffer box(String type, int contentSize) {
        return ByteBuffer.allocate(8 + contentSize).putInt(8 + contentSize)
                .put(type.getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        input.transferTo(buffer);
        return buffer.toByteArray();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File directory = Files.createTempDirectory("adserver").toFile();
        File keystore = new File(directory, "localhost.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) {
            store.load(input, PASSWORD);
        }
        keystore.delete();
        directory.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
