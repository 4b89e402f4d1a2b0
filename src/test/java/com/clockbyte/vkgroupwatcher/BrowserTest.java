/*
 * Checks the app's Browser against a local HTTP server. A WebForm parsed from HTML with a relative
 * action is resolved against the page URI, filled and posted. Its redirects are followed to the
 * final page, whose body and URL come back in a VkResponse. setUp builds a new server on a free
 * port before each test and tearDown stops it, so base differs per test. A second test checks that
 * WebExtensions stores the content type under the Content-Type request header.
 */
package com.clockbyte.vkgroupwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.clockbyte.vkgroupwatcher.vk.VkResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private HttpServer server;
    private String base;

    /** A sign-in site: the login form posts to /login, which redirects twice before the page that ends it. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is read from the bound address afterwards,
        // so the redirect Locations point back to this same server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String[][] redirects = {{"/login", "/grant"}, {"/grant", "/blank.html"}};
        for (final String[] redirect : redirects)
            server.createContext(redirect[0], exchange -> {
                // The posted form body is read in full before the 302 goes out, so the whole
                // request is consumed.
                exchange.getRequestBody().readAllBytes();
                exchange.getResponseHeaders().set("Location", base + redirect[1]);
                // A length of -1 sends the redirect with no response body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
        server.createContext("/blank.html", exchange -> {
            byte[] body = "signed in".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void loginFormWithARelativeActionIsPostedAndFollowedToItsLastPage() {
        WebForm form = WebForm.from(URI.create(base + "/authorize?client_id=1"),
                "<form method=\"post\" action=\"/login?act=login\"><input name=\"email\"><input name=\"pass\"></form>");
        form.withField("email").filledWith("ivan@example.com").and().withField("pass").filledWith("secret");
        // The action "/login?act=login" keeps the page's scheme, host and port but replaces its
        // "/authorize" path and query.
        assertEquals(base + "/login?act=login", form.getActionUrl());

        VkResponse<String> response = new Browser(RuntimeEnvironment.getApplication()).sendPost(form);

        assertTrue(response.IsSuccess);
        assertEquals("signed in", response.Result);
        // RequestUrl is the last URL reached through /login, /grant and /blank.html, not the one
        // the form was posted to.
        assertEquals(URI.create(base + "/blank.html"), response.RequestUrl);
    }

    @Test
    public void contentTypeIsSentUnderItsHeaderName() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/login").openConnection();
        WebExtensions.setContentType(connection, WebExtensions.ContentType.UrlEncoded);
        assertEquals(WebExtensions.ContentType.UrlEncoded, connection.getRequestProperty("Content-Type"));
    }
}
