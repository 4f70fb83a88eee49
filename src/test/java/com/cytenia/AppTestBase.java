package com.cytenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Runs the app against one in-process backend replacement, shared by every test of the run
 * (Utilities builds its URLs once), and does the host's part: the bootstrap setting, the phone
 * permission and Picasso's context.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;
    private static HttpServer fixedServer;
    private static ServerSocket stalledSocket;
    private static volatile String fixedBody;
    private static final AtomicInteger users = new AtomicInteger();
    protected Application app;

    @Before
    public void startHost() {
        if (server == null) {
            server = new ApiServer(0, 0, java.util.Collections.singleton("blocked@example.com"));
            server.start();
        }
        System.setProperty("api.url", server.getApiUrl());
        InitActivity.API_PATH = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cytenia.com.squareup.picasso");
        Constant.font = null;
        Constant.version_code = "1";
    }

    /** Runs the main looper, with the fake clock moving, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 300);
    }

    /** The same for a given number of rounds of about 70 ms, for waits on real network timeouts. */
    protected static void waitUntil(BooleanSupplier condition, int rounds) {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets queued requests and deliveries finish. */
    protected static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts form fields to the backend as the app would and returns the parsed answer. */
    protected static JSONObject post(String endpoint, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /**
     * Signs a new user in the way the app does after getAPI and loginWithGmail: stores the API,
     * the profile, the token and the login flag.
     */
    protected JSONObject login() throws Exception {
        JSONObject api = post("getAPI", "version_code", "1", "user_token", "");
        Constant.setAPI(app, api.toString());
        Constant.setData(api);
        String email = "user" + users.incrementAndGet() + "@example.com";
        JSONObject reply = post("loginWithGmail", "email", email, "name", "User " + users.get(), "imei_no", "", "version_code", "1");
        Constant.setUserDetail(reply, reply.getString("logo"), app);
        Constant.setLoginDetail(app, true);
        Constant.getUserDetail(app);
        return reply.getJSONObject("content");
    }

    /** Stores what SplashActivity stores from the signed-in user's defender_initial answer. */
    protected JSONObject storeInitial() throws Exception {
        JSONObject initial = post("defender_initial", "user_id", Constant.userId, "email", Constant.email,
                "version_code", "1", "user_token", token());
        Constant.setData(initial);
        Constant.setMenu(initial.toString(), app);
        return initial;
    }

    protected String token() {
        return Constant.getToken(app);
    }

    /** Waits for the latest dialog_main dialog showing this title. */
    protected static Dialog dialogTitled(String title) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle) != null
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.txtTitle)));
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The Volley dispatcher threads that are running now. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** The URL of a loopback server that takes connections and never answers. */
    protected static String stalledServer() throws Exception {
        if (stalledSocket == null) {
            stalledSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        return "http://127.0.0.1:" + stalledSocket.getLocalPort() + "/stalled";
    }

    /** The URL of a loopback server that gives this one answer, for replies the backend never gives. */
    protected static String fixedAnswer(String body) throws Exception {
        if (fixedServer == null) {
            fixedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            fixedServer.createContext("/", ex -> {
                ex.getRequestBody().readAllBytes();
                byte[] b = fixedBody.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(b);
                }
            });
            fixedServer.start();
        }
        fixedBody = body;
        return "http://127.0.0.1:" + fixedServer.getAddress().getPort() + "/fixed";
    }
}
