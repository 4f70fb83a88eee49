/*
 * Shows a grid of menu tiles loaded from the server. Creating the view sets up an optional banner
 * ad, wires pull-to-refresh and posts a form request with menu_id 0. While the request runs, a
 * translucent dialog with an animation is shown. Gson parses the reply into RMenuItem, which is
 * stored in rMenuItem, and a fresh MenuAdapter reads that field for each tile's count, photo, name
 * and id. Tapping a tile's image opens RingtoneActivity with that menu's id and name.
 */
package com.cytenia.ringtone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.cytenia.Constant;
import com.cytenia.R;

import java.util.HashMap;
import java.util.Map;

import static com.cytenia.Constant.admobBanner;
import static com.cytenia.Constant.font;
import static com.cytenia.Constant.isAdsClickable;
import static com.cytenia.Constant.isClickedOnFullScreen;
import static com.cytenia.Constant.isDialogCancelable;
import static com.cytenia.Constant.screenWidth;
import static com.cytenia.Utilities.API_RMENU;

public class RMenuFragment extends Fragment
{
    /**
     * Last successful response, null until the first one arrives; the adapter is only attached
     * after this is assigned, so getCount never reads it while null.
     */
    private RMenuItem rMenuItem;

    private GridView gridView;
    private TextView txtNoItemFound;

    /**
     * Set in onAttach, which runs before onCreateView, so the dialog, ad view and intents can use
     * it.
     */
    private Context mContext;

    public RMenuFragment(){

    }

    @Override
    public void onAttach(@NonNull Context context) {
        mContext = context;
        super.onAttach(context);
    }

    /**
     * The image view over the ad area is hidden when isAdsClickable is true and shown otherwise;
     * its empty click listener makes it clickable, so taps on it stop there instead of reaching
     * the ad.
     */
    private void initAds(View view)
    {
        final ImageView imageView = view.findViewById(R.id.imageView);
        if (isAdsClickable) imageView.setVisibility(View.INVISIBLE);
        else imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(view1 -> {
        });

        // With no banner configuration no ad is built; any exception from reading index 3 or
        // setting up the ad is printed, and the fragment continues without a banner.
        if (admobBanner != null)
        {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(mContext);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(admobBanner.getString(3));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout adContainer = view.findViewById(R.id.adView);
                adContainer.addView(adView);
                // Keeps the shared isClickedOnFullScreen flag true while the ad is open and resets
                // it to false on close.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_rmenu, container, false);

        initAds(view);

        gridView = view.findViewById(R.id.gridView);

        txtNoItemFound = view.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(font);
        txtNoItemFound.setVisibility(View.GONE);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // The swipe spinner is stopped at once because getRMenu shows its own progress dialog;
        // each pull sends another full request.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            getRMenu(API_RMENU);
        });

        getRMenu(API_RMENU);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Returning false leaves every key event unhandled, so the usual back handling still
        // applies.
        view.setOnKeyListener((view1, i, keyEvent) -> {
            keyEvent.getAction();
            return false;
        });
        return view;
    }

    /**
     * Reads rMenuItem on each call rather than copying it, so it always shows whatever response is
     * stored when it is attached.
     */
    public class MenuAdapter extends BaseAdapter
    {
        MenuAdapter(){
        }

        @Override
        public int getCount() {
            return rMenuItem.content.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself as an Integer, not the menu entry.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (view == null) {
                LayoutInflater mInflater = getActivity().getLayoutInflater();
                view = mInflater.inflate(R.layout.list_item_rmenu, parent, false);

                holder = new ViewHolder();

                holder.imageView = view.findViewById(R.id.imageView);
                // Square tile half the screen wide, e.g. a screenWidth of 1080 gives 540 by 540
                // px.
                holder.imageView.getLayoutParams().width = screenWidth / 2;
                holder.imageView.getLayoutParams().height = screenWidth / 2;

                holder.textView = view.findViewById(R.id.textView);
                holder.textView.setTypeface(font, Typeface.NORMAL);

                holder.textView.setSingleLine(true);
                holder.textView.setSelected(true);
                holder.textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                String photo = rMenuItem.content.get(position).photo;
                // Only spaces are escaped, e.g. "top hits.png" becomes "top%20hits.png"; a null
                // photo throws here and falls into the catch.
                photo = photo.replace(" ", "%20");
                Picasso.get().load(photo).error(R.drawable.no_ringtone_found).placeholder(R.drawable.no_ringtone_found).into(holder.imageView);
            } catch (Exception e) {
                // A missing or empty photo path, which the image loader rejects.
                holder.imageView.setImageResource(R.drawable.no_ringtone_found);
            }

            holder.textView.setText(rMenuItem.content.get(position).name);

            // The listener is set again on every bind, so a recycled view opens the entry for its
            // current position.
            holder.imageView.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, RingtoneActivity.class);
                intent.putExtra("menuId", rMenuItem.content.get(position).id);
                intent.putExtra("name", rMenuItem.content.get(position).name);
                startActivity(intent);
            });
            return view;
        }

        private class ViewHolder
        {
            private ImageView imageView;
            private TextView textView;
        }
    }

    /**
     * Builds a new adapter on each call, so the grid redraws from the latest rMenuItem.
     */
    private void setAdapter()
    {
        MenuAdapter menuAdapter = new MenuAdapter();
        gridView.setAdapter(menuAdapter);
    }

    private void parseJSONResponse(String response)
    {
        try
        {
            Gson gson = new GsonBuilder().create();

            // Malformed JSON throws here. A null status with non-null content throws inside the
            // condition below. Both cases end in the catch, which shows the empty-state text.
            RMenuItem item = gson.fromJson(response, RMenuItem.class);
            // The grid is only (re)populated on a "success" status with content; otherwise only
            // the empty-state text changes, and the grid keeps the entries it shows.
            if (item != null && item.content != null && item.status.equals("success"))
            {
                rMenuItem = item;
                setAdapter();

                txtNoItemFound.setVisibility(View.GONE);
            }
            else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call opens its own progress dialog. On success the dialog is dismissed before parsing;
     * on a network error it is dismissed and the empty-state text is shown, and the grid keeps its
     * current entries.
     */
    private void getRMenu(String url)
    {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        // Whether back or an outside tap can close the dialog comes from the shared
        // isDialogCancelable flag.
        dialog.setCancelable(isDialogCancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        // The animation is sized like a tile, half the screen width on each side.
        lottieAnimationView.getLayoutParams().width = screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, response -> {
                    try {
                        dialog.dismiss();

                        parseJSONResponse(response);
                    }
                    catch (Exception e) {
                        txtNoItemFound.setVisibility(View.VISIBLE);
                    }
                }, error -> {
                    dialog.dismiss();
                    txtNoItemFound.setVisibility(View.VISIBLE);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("menu_id", "0");
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches the form-encoded body that getParams produces.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Uses Volley's default timeout, retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests go through the shared queue from Constant rather than a per-fragment queue.
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }
}
