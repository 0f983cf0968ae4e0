package com.bralara.classmessenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.bralara.classmessenger.io.ApplicationController;

import classmessenger.server.Server;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Test helper: the backend stand-in on 127.0.0.1, set as the app's server, and a wait that runs the
 * main looper until the app's requests have come back.
 */
public final class Backend {

    private static Server server;

    private Backend() {
    }

    /**
     * Starts the stand-in once and points Config at it. Each Robolectric sandbox (e.g. another
     * graphics mode) loads this class anew and starts its own stand-in, so the JVM-wide property is
     * set again on every call: the app of the running test talks to the stand-in its set-up used.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = Server.start(0);
        }
        System.setProperty("classmessenger.server", server.url());
        return server.url();
    }

    /** The running stand-in, for set-up data no endpoint of its API makes. */
    public static Server server() throws Exception {
        start();
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper until each request the app has sent has been answered and its answer
     * handled, as a person waits for a screen's own reload before tapping what it shows.
     */
    public static void waitForRequests() throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(ApplicationController.getInstance().getRequestQueue());
        waitFor(() -> {
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /** Posts to an endpoint of the stand-in directly, for a test's own set-up; name=value pairs. */
    public static JSONObject call(String name, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(start() + "api/" + name).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString("UTF-8").trim();
        return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
    }
}
