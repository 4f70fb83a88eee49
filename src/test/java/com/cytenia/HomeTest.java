/*
 * Drives the signed-in home screen in both MenuActivity and MainActivity under Robolectric. It
 * checks the greeting and pin, the feature tiles that open their screens only after an
 * interstitial spinner, the bottom bar's four sections, the share tiles and the link tiles. Each
 * test calls signIn first and builds the activity afterwards, so the screen reads the stored login
 * and defender_initial data. Tiles act only after a server round trip, so the helpers poll with
 * waitUntil for the started intent instead of reading it at once.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cytenia.menu.MainActivity;
import com.cytenia.menu.MainFragment;
import com.cytenia.menu.MenuActivity;
import com.cytenia.notification.NotificationActivity;
import com.cytenia.redeem.RedeemActivity;
import com.cytenia.redeem.RedeemHistoryActivity;
import com.cytenia.ringtone.RMenuFragment;
import com.cytenia.support.SupportActivity;
import com.cytenia.task.Task;
import com.cytenia.video.VMenuFragment;
import com.cytenia.wallet.WalletActivity;
import com.cytenia.wallpaper.HomeFragment;

public class HomeTest extends AppTestBase {

    /**
     * The login reply for the current test; its name, my_pin and referral_code are compared with
     * what the screens show.
     */
    private JSONObject user;

    /** Signs in a new user and stores what the splash screen stores from defender_initial. */
    private void signIn() throws Exception {
        user = login();
        storeInitial();
    }

    /**
     * Clicks the tile and waits until an activity has been started, then takes that intent off the
     * queue, so a later call sees only its own intent.
     */
    private static Intent tapAndWait(Activity screen, int tile) {
        screen.findViewById(tile).performClick();
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Checks the order of events behind a tile: a spinner dialog shows at once and no activity has
     * started yet. By the time the activity starts, the spinner has already closed, and the intent
     * names the expected class. getNextStartedActivity consumes the intent, so tiles checked one
     * after another on the same screen never see each other's intents.
     */
    private static void assertOpensBehindInterstitial(Activity screen, int tile, Class<?> expected) {
        screen.findViewById(tile).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertFalse(spinner.isShowing());
        assertEquals(expected.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsUserAndTilesOpenTheirScreensBehindTheInterstitial() throws Exception {
        signIn();
        MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Before any tab is tapped, the container holds MainFragment, the home section.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        // The greeting uses the user's name in upper case, so a name "Tok" shows as "Welcome back,
        // TOK".
        assertEquals("Welcome back, " + user.getString("name").toUpperCase(), text(home, R.id.txtWelcome));
        assertEquals("Your Pin is " + user.getString("my_pin"), text(home, R.id.txtPin));
        assertNotNull(((ImageView) home.findViewById(R.id.ivUser)).getDrawable());

        assertOpensBehindInterstitial(home, R.id.llTask, Task.class);
        assertOpensBehindInterstitial(home, R.id.llRedeem, RedeemActivity.class);
        assertOpensBehindInterstitial(home, R.id.llHistory, RedeemHistoryActivity.class);
        assertOpensBehindInterstitial(home, R.id.llWallet, WalletActivity.class);
        assertOpensBehindInterstitial(home, R.id.llNotification, NotificationActivity.class);
        assertOpensBehindInterstitial(home, R.id.llSupport, SupportActivity.class);
    }

    @Test
    public void menuTabsSwitchSectionsAndBackReturnsHome() throws Exception {
        signIn();
        MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ViewGroup bar = home.findViewById(R.id.bottomBar);
        // The four tabs match indices 0 to 3 in the order of the sections array below; index 1 is
        // Wallpaper.
        assertEquals(4, bar.getChildCount());
        assertEquals("Wallpaper", ((TextView) bar.getChildAt(1)).getText().toString());
        Class<?>[] sections = {MainFragment.class, HomeFragment.class, RMenuFragment.class, VMenuFragment.class};
        // Walks backwards from the last tab so that every tap changes the section, ending with the
        // tap back to MainFragment at index 0.
        for (int i = sections.length - 1; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            settle();
            assertEquals(sections[i], home.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }
        // From a section other than home (index 2 here), the first back press returns to
        // MainFragment instead of closing. Only a back press from home finishes the activity.
        bar.getChildAt(2).performClick();
        settle();
        home.onBackPressed();
        settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareTilesSendShareAppTextToWhatsAppOrTheChooser() throws Exception {
        signIn();
        MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The share text comes from shareApp for the same user and must contain the referral code;
        // the checks below compare against this current message.
        String text = post("shareApp", "user_id", Constant.userId).getString("message");
        assertTrue(text.contains(user.getString("referral_code")));

        home.findViewById(R.id.llWhatsApp).performClick();
        // With no com.whatsapp package installed, the tile only shows a toast and starts nothing.
        waitUntil(() -> "WhatsApp is not installed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).peekNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp in the shadow package manager makes the same
        // tile send the share through a chooser aimed at that package.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        Intent chooser = tapAndWait(home, R.id.llWhatsApp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        chooser = tapAndWait(home, R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The generic share tile leaves the package unset, so the chooser offers every ACTION_SEND
        // handler with the same text.
        assertNull(share.getPackage());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkTilesOpenTheServersLinksAndRateOpensTheStore() throws Exception {
        signIn();
        MenuActivity home = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // tiles and endpoints are parallel arrays: each tile must open, as ACTION_VIEW, the URL
        // its endpoint returns in message for this user.
        int[] tiles = {R.id.llYouTube, R.id.llTelegram, R.id.llFacebook, R.id.llPrivacy};
        String[] endpoints = {"shareYoutube", "shareTelegram", "shareFacebook", "getPrivacyPolicy"};
        for (int i = 0; i < tiles.length; i++) {
            Intent view = tapAndWait(home, tiles[i]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(post(endpoints[i], "user_id", Constant.userId).getString("message")), view.getData());
        }
        // Rate has no endpoint behind it; its URI is the store's details page for the com.cytenia
        // package.
        Intent rate = tapAndWait(home, R.id.llRate);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cytenia"), rate.getData());
    }

    @Test
    public void mainActivityShowsTheSameHomeAndItsTilesWork() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Welcome back, " + user.getString("name").toUpperCase(), text(main, R.id.txtWelcome));
        assertEquals("Your Pin is " + user.getString("my_pin"), text(main, R.id.txtPin));
        assertOpensBehindInterstitial(main, R.id.llTask, Task.class);
        assertOpensBehindInterstitial(main, R.id.llRedeem, RedeemActivity.class);
        assertOpensBehindInterstitial(main, R.id.llHistory, RedeemHistoryActivity.class);
        assertOpensBehindInterstitial(main, R.id.llWallet, WalletActivity.class);
        assertOpensBehindInterstitial(main, R.id.llNotification, NotificationActivity.class);
        assertOpensBehindInterstitial(main, R.id.llSupport, SupportActivity.class);

        // The same WhatsApp-missing toast appears here, since no com.whatsapp package is installed
        // in this test.
        main.findViewById(R.id.llWhatsApp).performClick();
        waitUntil(() -> "WhatsApp is not installed".equals(ShadowToast.getTextOfLatestToast()));
        Intent chooser = tapAndWait(main, R.id.llShare);
        assertEquals(post("shareApp", "user_id", Constant.userId).getString("message"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // MainActivity wires no Telegram tile (its code predates it).
        int[] tiles = {R.id.llYouTube, R.id.llFacebook, R.id.llPrivacy};
        String[] endpoints = {"shareYoutube", "shareFacebook", "getPrivacyPolicy"};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(Uri.parse(post(endpoints[i], "user_id", Constant.userId).getString("message")),
                    tapAndWait(main, tiles[i]).getData());
        }
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cytenia"), tapAndWait(main, R.id.llRate).getData());

        // The first back press only warns with a toast and a second one finishes. In MenuActivity,
        // by contrast, a single press from home is enough.
        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
