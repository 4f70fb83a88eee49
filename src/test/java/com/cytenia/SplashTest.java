package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.cytenia.menu.MenuActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import server.ApiServer;

/** SplashActivity for a logged-in user: defender_initial and the routing on its status. */
public class SplashTest extends AppTestBase {

    @Test
    public void successStoresProfileDataAndMenuThenOpensMenu() throws Exception {
        JSONObject user = login();
        // An older copy of the profile on the phone: the server's copy must replace it.
        Constant.setUserDetail(new JSONObject().put("content", new JSONObject(user.toString()).put("name", "Old Name")), "", app);
        Constant.balance = "";
        Constant.menuItems = new com.cytenia.menu.MenuItems();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, Constant.menuItems.menu.size());
        assertEquals("home", Constant.menuItems.menu.get(0).menu);
        assertEquals("video", Constant.menuItems.menu.get(3).menu);
        assertEquals("10", Constant.balance);
        assertEquals(user.getString("id"), Constant.userId);
        assertEquals(user.getString("name"), Constant.userName);
        assertEquals(server.baseUrl().replace("/api/", "/media/logo.png"), Constant.photo);
        assertEquals(user.getString("user_token"), token());
        assertEquals(5, Constant.admobBanner.length());
    }

    @Test
    public void failAndUpdateAnswersShowTheirDialogs() throws Exception {
        login();
        String initUrl = Utilities.API_INIT;
        HttpServer failing = answering("{\"status\":\"fail\",\"message\":\"Server is under maintenance.\"}");
        ApiServer newer = new ApiServer(0, 99, null);
        newer.start();
        try {
            Utilities.API_INIT = "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/defender_initial";
            SplashActivity failed = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Dialog dialog = awaitDialog(null);
            assertEquals(Constant.exceptionErrorTitle, text(dialog, R.id.txtTitle));
            assertEquals("Server is under maintenance.", text(dialog, R.id.txtMessage));
            dialog.findViewById(R.id.btnOk).performClick();
            assertTrue(failed.isFinishing());
            assertNull(shadowOf(failed).getNextStartedActivity());

            Utilities.API_INIT = newer.baseUrl() + "defender_initial";
            SplashActivity old = Robolectric.buildActivity(SplashActivity.class).setup().get();
            dialog = awaitDialog(dialog);
            assertEquals("Update the App", text(dialog, R.id.txtTitle));
            assertEquals("Update Now", text(dialog, R.id.btnOk));
            dialog.findViewById(R.id.btnOk).performClick();
            Intent store = shadowOf(old).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.cytenia", store.getDataString());
            assertTrue(old.isFinishing());
        } finally {
            Utilities.API_INIT = initUrl;
            failing.stop(0);
            newer.stop();
        }
    }

    @Test
    public void expiredSessionAndBlockedUser() throws Exception {
        login();
        Constant.saveToken(app, "stale");
        SplashActivity expired = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = awaitDialog(null);
        assertEquals("Session", text(dialog, R.id.txtTitle));
        assertEquals("Your session has expired. Please login again.", text(dialog, R.id.txtMessage));
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(Constant.getLoginDetail(app));
        assertTrue(app.getSharedPreferences(Constant.UserPref, Context.MODE_PRIVATE).getAll().isEmpty());
        // The first commit sends a logged-out user home, where signing in happens on demand.
        assertEquals(MenuActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expired.isFinishing());

        // The server blocks blocked@example.com: a dialog and no way on.
        JSONObject reply = post("loginWithGmail", "email", "blocked@example.com", "name", "Blocked", "imei_no", "", "version_code", "1");
        Constant.setUserDetail(reply, reply.getString("logo"), app);
        Constant.setLoginDetail(app, true);
        SplashActivity blocked = Robolectric.buildActivity(SplashActivity.class).setup().get();
        dialog = awaitDialog(dialog);
        assertEquals("You Are Blocked", text(dialog, R.id.txtTitle));
        assertEquals("Your account blocked@example.com has been blocked. Please contact support.", text(dialog, R.id.txtMessage));
        assertNull(shadowOf(blocked).getNextStartedActivity());
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(blocked.isFinishing());
        assertNull(shadowOf(blocked).getNextStartedActivity());
    }

    /** Waits (past the five-second splash) for a dialog other than the previous one. */
    private static Dialog awaitDialog(Dialog previous) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A one-answer backend for replies the replacement server never gives to this screen. */
    private static HttpServer answering(String json) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }
}
