package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.menu.MenuActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Shared steps of the wallpaper, ringtone and video screens: a signed-in user on the home screen's tabs. */
public abstract class MediaTestBase extends AppTestBase {

    private static HttpServer unsized;

    /** A test step that may throw. */
    protected interface Step {
        void run() throws Exception;
    }

    /** Signs a new user in, stores the menu from defender_initial as SplashActivity does and taps the tab. */
    protected MenuActivity openTab(int tab) throws Exception {
        login();
        storeInitial();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ((ViewGroup) menu.findViewById(R.id.bottomBar)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** A file the backend serves under /media/. */
    protected static String media(String file) {
        return server.baseUrl().replace("/api/", "/media/") + file;
    }

    /** The bytes the backend serves for that file. */
    protected static byte[] served(String file) throws IOException {
        try (InputStream in = new URL(media(file)).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Starts the activity the given one asked for. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(next), next != null && expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Taps "Watch Now!" on the rewarded-video prompt. */
    protected static void watchVideo() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
    }

    /** The URL of a loopback server that sends the backend's file with no content length (chunked). */
    protected static String unsized(String file) throws Exception {
        if (unsized == null) {
            unsized = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            unsized.createContext("/", ex -> {
                byte[] b = served(ex.getRequestURI().getPath().substring(1));
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(b);
                }
            });
            unsized.start();
        }
        return "http://127.0.0.1:" + unsized.getAddress().getPort() + "/" + file;
    }

    /** Runs the step with the named Utilities URL pointing at the given one. */
    protected static void pointing(String field, String url, Step step) throws Exception {
        Field f = Utilities.class.getField(field);
        Object old = f.get(null);
        f.set(null, url);
        try {
            step.run();
        } finally {
            f.set(null, old);
        }
    }

    /** A pull to refresh of the tab's menus that gets an empty reply shows the empty text and keeps the menus. */
    protected void emptyRefreshKeepsMenus(int tab, String urlField) throws Exception {
        MenuActivity menu = openTab(tab);
        GridView menus = menu.findViewById(R.id.gridView);
        waitUntil(() -> menus.getAdapter() != null);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pointing(urlField, fixedAnswer(""), () -> {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(menu.findViewById(R.id.swipeRefreshLayout))).onRefresh();
            waitUntil(() -> menu.findViewById(R.id.txtNoItemFound).getVisibility() == View.VISIBLE);
        });
        assertEquals(2, menus.getAdapter().getCount());
    }

    /** The download's progress dialog. */
    protected static ProgressDialog downloadDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof ProgressDialog) return (ProgressDialog) shown.get(i);
        }
        return null;
    }

    /** A failed download closes its progress dialog and shows the error dialog, not the success toast. */
    protected static void assertDownloadFailed() {
        Dialog error = dialogTitled(Constant.exceptionErrorTitle);
        assertEquals(Constant.exceptionErrorMessage, text(error, R.id.txtMessage));
        assertFalse(downloadDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A download whose server sends no length saves the file and still closes its progress dialog. */
    protected static void assertUnsizedDownload(String toast, File file, String servedFile) throws Exception {
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(downloadDialog().isShowing());
        assertArrayEquals(served(servedFile), Files.readAllBytes(file.toPath()));
    }
}
