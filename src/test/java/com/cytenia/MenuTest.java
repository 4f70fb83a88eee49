/*
 * Robolectric test of the menu activity's bottom tab bar and back handling. The activity is built
 * twice: once with an empty menu list, and once after storeInitial. The test checks which fragment
 * sits in the container after each tab click. It also checks that back presses go from a tab to
 * the main fragment and then finish the activity. Every fragment check goes through shown, which
 * drains the main looper first.
 */
package com.cytenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.cytenia.menu.MainFragment;
import com.cytenia.menu.MenuActivity;
import com.cytenia.menu.MenuItems;
import com.cytenia.ringtone.RMenuFragment;
import com.cytenia.video.VMenuFragment;
import com.cytenia.wallpaper.HomeFragment;

/** MenuActivity: one tab per server menu entry, the entry's key picks the fragment, back. */
public class MenuTest extends AppTestBase {

    @Test
    public void menuEntriesGiveTabsAndBackReturnsHome() throws Exception {
        login();
        // An empty MenuItems with a leftover selection of 3 shows that the activity hides the bar,
        // falls back to the main fragment and resets the static selection to 0.
        Constant.menuItems = new MenuItems();
        MenuActivity.selectedItem = 3;
        MenuActivity plain = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.bottomBar).getVisibility());
        assertTrue(shown(plain) instanceof MainFragment);
        assertEquals(0, MenuActivity.selectedItem);

        // After storeInitial the bar has four tabs, the second reading Wallpaper.
        storeInitial();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        LinearLayout bar = menu.findViewById(R.id.bottomBar);
        assertEquals(4, bar.getChildCount());
        assertEquals("Wallpaper", ((TextView) bar.getChildAt(1)).getText().toString());
        assertTrue(shown(menu) instanceof MainFragment);
        Class<?>[] expected = {HomeFragment.class, RMenuFragment.class, VMenuFragment.class};
        // Tab i is checked against expected[i - 1], so tab 1 must give HomeFragment and tab 3
        // VMenuFragment; tab 0 is never clicked.
        for (int i = 1; i <= 3; i++) {
            bar.getChildAt(i).performClick();
            assertEquals(expected[i - 1], shown(menu).getClass());
        }
        // The first back from a tab returns to the main fragment without finishing; only the
        // second back, from the main fragment, finishes.
        menu.onBackPressed();
        assertTrue(shown(menu) instanceof MainFragment);
        assertEquals(0, MenuActivity.selectedItem);
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    private static Fragment shown(MenuActivity activity) {
        // Idling the main looper commits pending fragment transactions, so findFragmentById sees
        // the fragment a click just requested.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
