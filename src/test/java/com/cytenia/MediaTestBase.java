package com.cytenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.cytenia.menu.MenuActivity;

import java.io.InputStream;
import java.net.URL;

/** Shared steps of the wallpaper, ringtone and video screens: a signed-in user on the home screen's tabs. */
public abstract class MediaTestBase extends AppTestBase {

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
    protected static byte[] served(String file) throws Exception {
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
}
