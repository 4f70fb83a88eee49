package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.cytenia.menu.MenuActivity;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchStoresApiAndOpensSplashThenMenu() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        waitUntil(() -> shadowOf(init).getNextStartedActivity() != null || init.isFinishing());
        assertTrue(init.isFinishing());
        assertEquals(server.baseUrl(), Constant.getAPI(app, "main_api"));
        assertEquals(server.baseUrl() + "install", Constant.getAPI(app, "install_api"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }
}
