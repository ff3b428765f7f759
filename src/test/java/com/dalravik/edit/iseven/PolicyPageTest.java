/*
 * Runs PrivacyActivity against a local HttpServer standing in for the policy API, steered through
 * the system properties api.baseUrl and policy.pageBase. The server logs each call, answers
 * getPolicyInfo with JSON whose code the test sets and whose pageUrl is built from the posted
 * umengid, and serves /m/page/ with its own request path. open launches the activity and returns
 * the URL its WebView loaded, and stop clears the properties and the server after each test.
 */
package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dalravik.edit.iseven.activity.PrivacyActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import premiere.audio.video.editing.R;

/** PrivacyActivity asks the policy API (a server on 127.0.0.1) and loads the remote page or the bundled one. */
@RunWith(RobolectricTestRunner.class)
public class PolicyPageTest {
    /**
     * Null until serve() runs; stop() checks for that.
     */
    private HttpServer server;
    /**
     * Method and decoded form body of each API call, in arrival order.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Volatile because the handler reads it on the server's thread while the test writes it.
     */
    private volatile int code = 200;

    @After
    public void stop() {
        // Cleared so a later test does not inherit this test's endpoints.
        System.clearProperty("api.baseUrl");
        System.clearProperty("policy.pageBase");
        if (server != null) server.stop(0);
    }

    private void serve() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m/api/getPolicyInfo", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            asked.add(exchange.getRequestMethod() + " " + URLDecoder.decode(form, "UTF-8"));
            // Pulls the umengid value out of the raw form. For example, umengid=a.b&channelId=11
            // gives a.b; without that field the whole form is kept.
            String umengid = form.replaceAll(".*umengid=([^&]*).*", "$1");
            byte[] body = ("{\"code\":" + code + ",\"msg\":\"ok\",\"obj\":{\"pageUrl\":\"page/" + umengid + ".html\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length, then writes the body and closes the stream to end the
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/m/page/", exchange -> {
            byte[] body = ("<p>" + exchange.getRequestURI().getPath() + "</p>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base ends in /m/, so the contexts above answer at base + "api/getPolicyInfo" and
        // base + "page/".
        System.setProperty("api.baseUrl", base());
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/m/";
    }

    /** Opens the page the way the app does (PrivacyActivity.start) and returns what its WebView loads. */
    static String open(int type) {
        // A plain launcher activity, whose shadow captures the intent PrivacyActivity.start sends.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyActivity.start(from, type);
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // Waits because the page URL is loaded only after the API call returns.
        TestMedia.waitUntil("the policy page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void code200LoadsTheRemotePageOfEachDocument() throws Exception {
        serve();
        // Points the page base at the same server, so pageUrl "page/<doc>.html" becomes base +
        // "page/<doc>.html".
        System.setProperty("policy.pageBase", base());
        for (String document : new String[]{"premiere.audio.video.editing", "premiere.audio.video.editing.UserRule"}) {
            // Type 1 opens the user agreement and type 0 the privacy policy.
            String url = open(document.endsWith("UserRule") ? 1 : 0);
            assertEquals(base() + "page/" + document + ".html", url);
            // Fetches the URL to show that the server really serves it.
            try (InputStream page = new URL(url).openStream()) {
                assertEquals("<p>/m/page/" + document + ".html</p>", new String(page.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each open posts its document's umengid along with channelId 11.
        assertEquals("[POST umengid=premiere.audio.video.editing&channelId=11, "
                + "POST umengid=premiere.audio.video.editing.UserRule&channelId=11]", asked.toString());
    }

    @Test
    public void otherCodeOrNoApiLoadsTheBundledPage() throws Exception {
        serve();
        // Any code other than 200 falls back to the bundled asset, though the API is still asked
        // once per page.
        code = 0;
        assertEquals("file:///android_asset/privacy_policy.html", open(0));
        assertEquals("file:///android_asset/user_agreement.html", open(1));
        assertEquals(2, asked.size());

        int closed;
        // The port is bound and then released, so nothing listens on it and the API call fails,
        // which again falls back to the bundled page.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("api.baseUrl", "http://127.0.0.1:" + closed + "/");
        assertEquals("file:///android_asset/privacy_policy.html", open(0));
        assertEquals("file:///android_asset/user_agreement.html", open(1));
    }
}
