/*
 * Lists the videos of one menu entry in a grid and opens the player for the chosen one. onCreate
 * sets up a banner ad and reads the menu id and title from the intent. It then posts the id to the
 * video API through the shared Volley queue while a loading dialog shows. The JSON reply is parsed
 * with Gson into vItem, which the grid adapter reads for every cell, and a tap passes the item's
 * video URL and name to VPlayerActivity. Every failure on the way only reveals the no-items text.
 */
package com.cytenia.video;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

public class VideoActivity extends AppCompatActivity {

    private GridView gridView;
    /**
     * Sent as video_id in the request; it stays 0 when the intent has no menuId extra.
     */
    String menuId = "0";
    /**
     * The parsed reply; VideoAdapter reads it directly, so it must hold content before setAdapter
     * is called.
     */
    private VItem vItem;
    private TextView txtNoItemFound;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        initAds();

        txtNoItemFound = findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Constant.font);
        txtNoItemFound.setVisibility(View.GONE);

        // The header falls back to the app name when no menu is passed.
        String menuName = getString(R.string.app_name);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("menuId")) {
                menuId = bundle.getString("menuId");
                menuName = bundle.getString("name");
            }
        }

        TextView textView = findViewById(R.id.txtHeader);
        textView.setTypeface(Constant.font, Typeface.NORMAL);
        textView.setText(menuName);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap on the toolbar and a tap on its up arrow both close the screen.
        toolbar.setOnClickListener(v -> finish());
        toolbar.setNavigationOnClickListener(v -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        gridView = findViewById(R.id.gridView);
        getVideo(Utilities.API_VIDEO);
    }

    private void initAds() {
        ImageView imageView = findViewById(R.id.imageView);
        // The image is made visible when ads are not clickable; its empty click listener makes it
        // consume the taps that land on it.
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(v -> {
            // Do nothing
        });
        // The banner uses the id at index 3 of Constant.admobBanner; a missing index throws before
        // addView and is logged, leaving no banner.
        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Constant.admobBanner.getString(3));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }

                LinearLayout layout = findViewById(R.id.adView);
                layout.addView(mAdView);

                // The open and close callbacks toggle the shared Constant.isClickedOnFullScreen
                // flag while the banner's full-screen content is up.
                mAdView.setAdListener(new AdListener() {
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

    private void setAdapter() {
        VideoAdapter contentAdapter = new VideoAdapter();
        gridView.setAdapter(contentAdapter);
    }

    private void parseResponse(String response) {
        try {
            Gson gson = new GsonBuilder().create();
            vItem = gson.fromJson(response, VItem.class);
            // The list is shown only for a non-null reply with content and status success; a reply
            // without a status throws here and, like malformed JSON, ends in the catch.
            if (vItem != null && vItem.content != null && vItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
        }
    }

    private void getVideo(String url) {
        // Shows the same translucent loading animation used by the player screen; both the
        // response path and the error path dismiss it.
        Dialog dialog = new Dialog(VideoActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        LottieAnimationView progressView = dialog.findViewById(R.id.myAnimation);
        progressView.getLayoutParams().width = Constant.screenWidth / 2;
        progressView.getLayoutParams().height = Constant.screenWidth / 2;

        // A POST whose form body carries only video_id, e.g. video_id=0 for the default menu.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                dialog.dismiss();
                parseResponse(response);
            } catch (Exception e) {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        }, error -> {
            dialog.dismiss();
            txtNoItemFound.setVisibility(View.VISIBLE);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("video_id", menuId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Volley's default timeout, retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers both callbacks on the main thread, so they can touch views.
        Constant.getRequestQueue(this).add(stringRequest);
    }

    /**
     * Caches a cell's views in its tag so that recycled cells skip the lookups.
     */
    public class ViewHolder {
        private ImageView iv;
        private LinearLayout linearLayout;
        private TextView txtName;
    }

    public class VideoAdapter extends BaseAdapter {
        VideoAdapter() {
        }

        @Override
        public int getCount() {
            // Size of the parsed list; this relies on parseResponse having checked content, since
            // setAdapter is called only then.
            return vItem.content.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the item; clicks are handled by each cell, not
            // through the grid.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A new cell is inflated and styled once; recycled cells keep the marquee title and
            // the image height of a third of the screen, e.g. 600 px on an 1800 px tall screen.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_video, parent, false);
                holder = new ViewHolder();
                holder.linearLayout = view.findViewById(R.id.linearLayout);
                holder.iv = view.findViewById(R.id.iv);
                holder.iv.getLayoutParams().height = Constant.screenHeight / 3;
                holder.txtName = view.findViewById(R.id.txtTitle);
                holder.txtName.setTypeface(Constant.font, Typeface.NORMAL);
                holder.txtName.setSingleLine(true);
                holder.txtName.setSelected(true);
                holder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Spaces in the photo URL are encoded before Picasso loads it. A failed load shows the
            // fallback drawable, and the catch covers exceptions thrown while starting the
            // request, such as an empty path.
            String photo = vItem.content.get(position).photo.replace(" ", "%20");
            try {
                // The image is resized to the full screen width and a third of the screen height,
                // matching the cell's image height.
                Picasso.get().load(photo).resize(Constant.screenWidth, Constant.screenHeight / 3)
                        .error(R.drawable.no_ringtone_found)
                        .into(holder.iv);
            } catch (Exception e) {
                holder.iv.setImageResource(R.drawable.no_ringtone_found);
            }
            holder.txtName.setText(vItem.content.get(position).name);

            // The listener captures position, so rebinding a recycled cell replaces it with the
            // current item's data.
            holder.linearLayout.setOnClickListener(view1 -> {
                Intent intent = new Intent(VideoActivity.this, VPlayerActivity.class);
                // mUrl and name are the extras VPlayerActivity reads in onCreate.
                intent.putExtra("mUrl", vItem.content.get(position).video.replace(" ", "%20"));
                intent.putExtra("name", vItem.content.get(position).name);
                startActivity(intent);
            });
            return view;
        }
    }
}
