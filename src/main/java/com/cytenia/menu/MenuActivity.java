/*
 * Builds a bottom bar with one equal-width tab per entry in Constant.menuItems.menu, and swaps the
 * matching fragment into the container when a tab is tapped. The chosen index is kept in the
 * static selectedItem, which Back uses to return to the first tab before leaving.
 */
package com.cytenia.menu;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.ringtone.RMenuFragment;
import com.cytenia.video.VMenuFragment;
import com.cytenia.wallpaper.HomeFragment;

import java.util.ArrayList;

public class MenuActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity and is shared by every instance; only selectItem writes
     * it.
     */
    public static int selectedItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        LinearLayout bottomBar = findViewById(R.id.bottomBar);
        ArrayList<MenuItems.Menu> menus = Constant.menuItems.menu;
        // With no menu entries the bar is hidden and selectItem falls back to MainFragment.
        if (menus.isEmpty()) {
            bottomBar.setVisibility(View.GONE);
        }
        for (int i = 0; i < menus.size(); i++) {
            final int position = i;
            TextView tab = new TextView(this);
            tab.setText(menus.get(i).name);
            tab.setTextColor(Color.parseColor(menus.get(i).color));
            tab.setTypeface(Constant.font, Typeface.BOLD);
            tab.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the bar evenly, e.g. three tabs each take a third.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            tab.setOnClickListener(v -> selectItem(position));
            bottomBar.addView(tab);
        }
        // On recreation the fragment manager restores the shown fragment itself, so only a first
        // start selects tab 0.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    private void selectItem(int position) {
        selectedItem = position;
        ArrayList<MenuItems.Menu> menus = Constant.menuItems.menu;
        String menu = menus.isEmpty() ? "home" : menus.get(position).menu;
        Fragment fragment;
        // Any key other than the three listed, such as "home", opens MainFragment.
        switch (menu) {
            case "wallpaper":
                fragment = new HomeFragment();
                break;
            case "ringtone":
                fragment = new RMenuFragment();
                break;
            case "video":
                fragment = new VMenuFragment();
                break;
            default:
                fragment = new MainFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (selectedItem != 0) {
            selectItem(0);
        } else {
            super.onBackPressed();
        }
    }
}
