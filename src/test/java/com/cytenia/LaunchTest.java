package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.cytenia.menu.MenuActivity;

import java.time.Duration;

public class LaunchTest extends AppTestBase {

    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    @Test
    public void launchStoresApiAndOpensSplashThenMenu() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        waitUntil(() -> shadowOf(init).getNextStartedActivity() != null || init.isFinishing());
        assertTrue(init.isFinishing());
        assertEquals(server.baseUrl(), Constant.getAPI(app, "main_api"));
        assertEquals(server.baseUrl() + "install", Constant.getAPI(app, "install_api"));

        // Logged out: MenuActivity after five seconds, not before.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Without the phone permission the splash still moves on after five seconds. */
    @Test
    public void splashWithoutThePhonePermissionStillOpensTheMenu() {
        shadowOf(app).denyPermissions(PHONE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        assertEquals(MenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A getAPI request that gets no answer times out, and the launch goes on to SplashActivity. */
    @Test
    public void stalledGetApiTimesOutAndTheLaunchGoesOn() throws Exception {
        System.setProperty("api.url", stalledServer());
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        waitUntil(init::isFinishing, 600);
        assertEquals(SplashActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }

    /** The phone permission asked at launch, answered the ways the platform can answer it. */
    @Test
    public void permissionAnswersAtLaunch() {
        shadowOf(app).denyPermissions(PHONE);

        // Plain denial (the rationale would still be shown): the launch stays put.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        InitActivity denied = Robolectric.buildActivity(InitActivity.class).setup().get();
        answer(denied, PackageManager.PERMISSION_DENIED);
        settle();
        assertNull(shadowOf(denied).getNextStartedActivity());
        assertFalse(denied.isFinishing());
        assertEquals("", Constant.getAPI(app, "main_api"));

        // Denied forever (no rationale any more): the app's details page in Settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        InitActivity forever = Robolectric.buildActivity(InitActivity.class).setup().get();
        answer(forever, PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(forever).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.cytenia", settings.getDataString());

        // Granted in the dialog: getAPI runs and SplashActivity follows.
        InitActivity granted = Robolectric.buildActivity(InitActivity.class).setup().get();
        shadowOf(app).grantPermissions(PHONE);
        answer(granted, PackageManager.PERMISSION_GRANTED);
        waitUntil(granted::isFinishing);
        assertEquals(SplashActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.baseUrl(), Constant.getAPI(app, "main_api"));
    }

    /** Delivers the user's answer to the permission request the activity made. */
    private static void answer(InitActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{PHONE}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }
}
