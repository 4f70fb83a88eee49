/*
 * Shows wallpapers from a server in a two-column grid, with a banner ad above it. When the view is
 * created, and again on each pull-to-refresh, it checks the network and then posts a form request
 * through the shared Volley queue. A translucent progress dialog with a Lottie animation stays up
 * until the request succeeds or fails. Gson parses the response into the wallpaperItem field, and
 * an inner adapter then fills the grid; otherwise the "no item found" label is shown. Tapping a
 * cell opens the detail activity with the whole list and the tapped position.
 */
package com.cytenia.wallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends Fragment {
    /**
     * Set in onAttach and used for the ad view, dialogs, the request queue and intents, so every
     * one of those calls needs the fragment to be attached.
     */
    private Context mContext;
    private GridView gridView;
    private TextView txtNoItemFound;

    /**
     * Starts empty and is replaced by each parsed response; Gson returns null for an empty body,
     * which parseJSONResponse checks before use.
     */
    private WallpaperItem wallpaperItem = new WallpaperItem();

    @Override
    public void onAttach(@NonNull Context context) {
        mContext = context;
        super.onAttach(context);
    }

    /**
     * The placeholder image is hidden when ads are clickable and shown otherwise. A banner is
     * built only when Constant.admobBanner is set. Any exception while building it, such as
     * reading the unit id or finding the layout, is printed and leaves the fragment without a
     * banner.
     */
    private void initAds(View rootView) {
        ImageView imageView = rootView.findViewById(R.id.imageView);

        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(v -> {
        });

        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(mContext);
                mAdView.setAdSize(AdSize.BANNER);
                // The first entry of the banner list is used as the ad unit id; if it cannot be
                // read, the catch below skips the banner entirely.
                mAdView.setAdUnitId(Constant.admobBanner.getString(0));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }

                // The ad view is added to the layout after loadAd, so the request has already
                // started when the view is placed.
                LinearLayout adLayout = rootView.findViewById(R.id.adView);
                adLayout.addView(mAdView);

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initAds(view);
        initToolbar();
        txtNoItemFound = view.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Constant.font);
        txtNoItemFound.setVisibility(View.GONE);

        SwipeRefreshLayout swipe = view.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(false);
        swipe.setOnRefreshListener(() -> {
            // The swipe spinner stops at once because getWallpaperData shows its own progress
            // dialog instead.
            swipe.setRefreshing(false);
            if (Constant.isNetworkAvailable(mContext)) {
                getWallpaperData(Utilities.API_WALLPAPER);
            } else {
                Constant.showErrorDialog(mContext, Constant.internetErrorTitle, Constant.internetErrorMessage);
            }
        });

        gridView = view.findViewById(R.id.gridView);
        // Two columns, matching getView, which sizes each image to half the screen width.
        gridView.setNumColumns(2);

        // The first fetch starts only after gridView and txtNoItemFound are assigned, because the
        // response callback writes to both.
        if (Constant.isNetworkAvailable(mContext)) {
            getWallpaperData(Utilities.API_WALLPAPER);
        } else {
            Constant.showErrorDialog(mContext, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, i, keyEvent) -> {
            keyEvent.getAction();
            return false;
        });

        return view;
    }

    /**
     * A new adapter replaces the grid's current one only when the item, its content and a status
     * of "success" are all present. Any other result shows the empty label and leaves the previous
     * adapter in place. For example, {"status":"failed","content":[]} only shows the label. A
     * parse exception also shows the label, plus an error dialog.
     */
    private void parseJSONResponse(String response) {
        try {
            Gson gson = new Gson();
            wallpaperItem = gson.fromJson(response, WallpaperItem.class);
            if (wallpaperItem != null
                    && wallpaperItem.content != null
                    && wallpaperItem.status.equals("success"))
            {
                WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(wallpaperItem.content);
                gridView.setAdapter(wallpaperAdapter);
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * The dialog is shown before the request is queued, and it is dismissed in both the success
     * and error callbacks. Each call creates its own dialog, so each refresh shows one until its
     * own response arrives.
     */
    private void getWallpaperData(String url) {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        // The animation is a square half the screen width; a 1080 px wide screen gives 540 by 540.
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        dialog.dismiss();
                        parseJSONResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    dialog.dismiss();
                    Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The POST body carries the form field menu_id=2, encoded as the content type
                // below declares.
                params.put("menu_id", "2");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Volley's default timeout, with one retry and a backoff multiplier of 1.0, so the retry
        // uses the same timeout as the first attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
        Constant.getRequestQueue(mContext).add(stringRequest);
    }

    private class ViewHolder {
        private LinearLayout linearLayout;
        private ImageView ivWallpaper;
    }

    private class WallpaperAdapter extends BaseAdapter {
        /**
         * Holds the parsed list by reference. getCount and getItem read it directly, and getItemId
         * is just the position.
         */
        private ArrayList<WallpaperItem.Content> dataArrayList;
        private int selectedIndex = -1;

        WallpaperAdapter(ArrayList<WallpaperItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return dataArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled cell reuses the children cached in its tag, so the lookups and image
            // sizing run only when a cell is first inflated.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_wallpaper, viewGroup, false);
                holder = new ViewHolder();

                holder.linearLayout = view.findViewById(R.id.linearLayout);
                holder.ivWallpaper = view.findViewById(R.id.ivWallpaper);
                holder.ivWallpaper.getLayoutParams().width = Constant.screenWidth / 2;
                // Integer arithmetic multiplies before dividing. A 1080 by 1920 screen gives 540
                // by 768, and a height of 1921 gives 3842 / 5 = 768 after truncation.
                holder.ivWallpaper.getLayoutParams().height = Constant.screenHeight *2/5;

                view.setTag(holder);
            } else {
                // the getTag returns the viewHolder object set as a tag to the view
                holder = (ViewHolder) view.getTag();
            }

            try {
                // Spaces in the URL are replaced with %20 before loading. The bg drawable is shown
                // while loading and on failure. A null photo makes replace throw, and the catch
                // loads bg directly.
                Picasso.get()
                        .load(dataArrayList.get(i).photo.replace(" ", "%20"))
                        .placeholder(R.drawable.bg)
                        .error(R.drawable.bg)
                        .into(holder.ivWallpaper);

            } catch (Exception ignored) {
                Picasso.get().load(R.drawable.bg).into(holder.ivWallpaper);
            }

            // The listener is set on every bind, so a recycled cell's old listener is replaced by
            // one that captures the current position i.
            holder.linearLayout.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, WallpaperActivity.class);
                // The detail screen gets the whole list plus the tapped index, not a single item;
                // this is the adapter's own list, so the index matches what the cell shows.
                intent.putExtra("wallpaperItem", dataArrayList);
                intent.putExtra("index", i);
                startActivity(intent);
            });
            return view;
        }
    }

    private void initToolbar() {
    }
}
