/*
 * Shows a grid of menu entries fetched from a server, each drawn as a square image with a
 * scrolling name, and opens VideoActivity with an entry's id and name when its image is tapped.
 * onCreateView sets up a banner ad, then posts a form request with menu_id 0 while a translucent
 * progress dialog is shown; swipe-to-refresh repeats the same request. Gson turns the reply into a
 * VMenuItem. Only a reply with status "success" and a non-null content list is stored in vMenuItem
 * and gets a new adapter; any other outcome shows the no-items text instead. The adapter reads
 * vMenuItem on every call, so an adapter exists only after a successful parse.
 */
package com.cytenia.video;

import android.annotation.SuppressLint;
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
import com.cytenia.Utilities;

import java.util.HashMap;
import java.util.Map;

public class VMenuFragment extends Fragment {

    private GridView gridView;
    private TextView txtNoItemFound;
    /**
     * Stays null until a successful reply. Only a later successful reply replaces it, so after a
     * failed refresh the old grid stays visible alongside the no-items text.
     */
    private VMenuItem vMenuItem;
    private Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        // Kept so that the ad view, the dialog, the intents and the request queue can all be built
        // from the attached context.
        mContext = context;
        super.onAttach(context);
    }

    private void initAds(View view) {
        final ImageView imageView = view.findViewById(R.id.imageView);

        // The overlay is hidden when ads may be clicked, and it covers the banner otherwise.
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // An empty click listener makes the overlay clickable, so it takes taps that would
        // otherwise reach the views beneath it.
        imageView.setOnClickListener(v -> {});

        // The banner unit id comes from index 3 of Constant.admobBanner. Any exception during
        // setup is printed, and the fragment carries on without a banner.
        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(mContext);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(3));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = view.findViewById(R.id.adView);
                layout.addView(adView);

                // Constant.isClickedOnFullScreen is true while the banner's ad is open and false
                // again once it closes.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Constant.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Constant.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vmenu, container, false);

        initAds(view);

        gridView = view.findViewById(R.id.gridView);
        txtNoItemFound = view.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Constant.font);
        txtNoItemFound.setVisibility(View.GONE);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner stops at once because getVMenu shows its own progress dialog.
            swipeRefreshLayout.setRefreshing(false);
            getVMenu(Utilities.API_VMENU);
        });

        // Initial fetch. The grid stays empty until the reply is parsed.
        getVMenu(Utilities.API_VMENU);

        // Focus is taken so the root view receives key events. The listener returns false, so
        // every key passes on to the next handler.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // Key events are not consumed here
        view.setOnKeyListener((v, keyCode, event) -> false);
        return view;
    }

    /**
     * A fresh adapter is attached after each successful parse, so the grid re-reads the count and
     * rows from the new vMenuItem.
     */
    private void setAdapter() {
        MenuAdapter menuAdapter = new MenuAdapter();
        gridView.setAdapter(menuAdapter);
    }

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView imageView;
        private TextView textView;
    }

    public class MenuAdapter extends BaseAdapter {
        MenuAdapter() {
        }

        @Override
        public int getCount() {
            // Dereferences vMenuItem. This is reached only through setAdapter, which runs after
            // vMenuItem has been assigned.
            return vMenuItem.content.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Inflation happens only when no recycled view is passed in. The image is made square
            // at half the screen width, for example 540 by 540 on a 1080-wide screen.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_vmenu, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = view.findViewById(R.id.imageView);
                viewHolder.imageView.getLayoutParams().width = Constant.screenWidth / 2;
                viewHolder.imageView.getLayoutParams().height = Constant.screenWidth / 2;
                viewHolder.textView = view.findViewById(R.id.textView);
                viewHolder.textView.setTypeface(Constant.font, Typeface.NORMAL);
                // The marquee scrolls only on a single line while the TextView is selected, so all
                // three settings are needed for long names to scroll.
                viewHolder.textView.setSingleLine(true);
                viewHolder.textView.setSelected(true);
                viewHolder.textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Encode spaces in the image URL
            String photo = vMenuItem.content.get(position).photo.replace(" ", "%20");
            // Picasso shows ic_no_found while loading and on load errors. The catch covers
            // exceptions thrown while the request is being built.
            try {
                Picasso.get()
                        .load(photo)
                        .error(R.drawable.ic_no_found)
                        .placeholder(R.drawable.ic_no_found)
                        .into(viewHolder.imageView);
            } catch (Exception e) {
                viewHolder.imageView.setImageResource(R.drawable.ic_no_found);
            }
            viewHolder.textView.setText(vMenuItem.content.get(position).name);

            // The listener is set on every bind, so a recycled row opens the entry at its current
            // position.
            viewHolder.imageView.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, VideoActivity.class);
                intent.putExtra("menuId", vMenuItem.content.get(position).id);
                intent.putExtra("name", vMenuItem.content.get(position).name);
                startActivity(intent);
            });
            return view;
        }
    }

    private void parseJSONResponse(String response) {
        try {
            Gson gson = new GsonBuilder().create();
            VMenuItem item = gson.fromJson(response, VMenuItem.class);
            if (item != null) {
                // A null status throws here, and the catch below shows the no-items text, as it
                // does for malformed JSON.
                if (item.content != null && item.status.equals("success")) {
                    vMenuItem = item;
                    setAdapter();
                    txtNoItemFound.setVisibility(View.GONE);
                } else {
                    txtNoItemFound.setVisibility(View.VISIBLE);
                }
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
        }
    }

    private void getVMenu(String url) {

        // A translucent theme with no title and a transparent background leaves only the animation
        // visible. Whether back can dismiss it depends on Constant.isDialogCancelable.
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();
        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        // The animation is sized like the grid images, a square half the screen width.
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;
        // The request is a POST with a form-encoded body. getParams supplies the single field
        // menu_id=0.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        // The dialog is dismissed before parsing so that it closes even if parsing
                        // throws.
                        dialog.dismiss();
                        parseJSONResponse(response);
                    } catch (Exception e) {
                        txtNoItemFound.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    // Network or server errors close the dialog and show the no-items text. Any
                    // grid that is already showing stays as it is.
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
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // One retry sends a timed-out request once more, and backoff 1.0 keeps the timeout
        // unchanged.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
        // The request goes on the queue supplied by Constant for this context. Volley then
        // delivers the response or the error on the main thread.
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }
}
