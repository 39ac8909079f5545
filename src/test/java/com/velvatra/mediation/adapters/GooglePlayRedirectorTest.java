/*
 * Checks where VelvatraGooglePlayRedirector sends a URL: redirect chains from the ad server that
 * end in a store listing, and market URLs, open in the com.android.vending app, other URLs open in
 * whatever viewer handles them, and a cancelled run reports nothing. Each test starts a local ad
 * server and a Robolectric activity, and open waits, by running the main looper, until the
 * redirector reports its single result.
 */
package com.velvatra.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import adserver.AdServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayRedirectorTest {

    private final List<Boolean> results = new ArrayList<>();
    private AdServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, closed in tearDown, so recorded requests start empty.
        server = AdServerStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent open(String url) throws InterruptedException {
        // The result callback appends to results; the main-looper wait ends once one arrives.
        VelvatraGooglePlayRedirector.start(activity, url, "test-agent", () -> true, results::add);
        Device.waitFor(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        // The intent the redirector started from the activity, or null if none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void redirectChainEndingInListingOpensStoreApp() throws Exception {
        Intent intent = open(server.url("/click"));

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AdServerStandIn.LISTING, intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
        // Only the first hop was requested from the server; the listing the chain ends in is
        // opened, not fetched.
        assertEquals(List.of("GET /click"), server.requests());
    }

    @Test
    public void listingUrlOpensStoreAppWithoutRequests() throws Exception {
        Intent intent = open("market://details?id=com.velvatra.demo");

        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("market://details?id=com.velvatra.demo", intent.getDataString());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void otherUrlsOpenInAViewer() throws Exception {
        Intent intent = open("myapp://promo?ref=ad");
        assertEquals("myapp://promo?ref=ad", intent.getDataString());
        assertNull(intent.getPackage());

        // open expects results to hold exactly one true, so the earlier result is cleared first.
        results.clear();
        // This path serves an HTML page rather than a redirect, so the chain ends on a page that
        // opens in a viewer.
        server.serve("/landing", "text/html", "<html>landing</html>");
        intent = open(server.url("/landing"));
        assertEquals(server.url("/landing"), intent.getDataString());
        assertNull(intent.getPackage());
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        // Cancelled straight after starting, before any looper work runs.
        VelvatraGooglePlayRedirector.start(activity, server.url("/click"), "", () -> true, results::add).cancel();
        Device.advance(100);
        // Gives background work time to finish; the looper is advanced before and after so any
        // posted callback would run.
        Thread.sleep(300);
        Device.advance(100);

        assertTrue(results.isEmpty());
        // No result and no started activity show that cancelling stopped both.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
