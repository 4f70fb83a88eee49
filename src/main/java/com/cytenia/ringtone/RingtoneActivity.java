/*
 * Loads a list of ringtones for one menu id and shows them in a grid, with a small player below
 * the grid for the first ringtone. getRingtone POSTs the menu id with Volley behind a progress
 * dialog. Its response goes to parseResponse, which uses Gson to fill the shared rItem, binds
 * RingtoneAdapter and prepares mediaPlayer asynchronously. The play button toggles playback and
 * starts mUpdateTimeTask, which re-posts itself on mHandler every 100 ms to move the seek bar and
 * the time labels. Tapping a grid cell opens RPlayerActivity with the whole list and the tapped
 * index.
 */
package com.cytenia.ringtone;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

public class RingtoneActivity extends AppCompatActivity {

    /**
     * Sent as menu_id when the launching intent carries no "menuId" extra.
     */
    String menuId="0";
    private GridView gridView;
    private TextView txtNoItemFound;
    private ImageView imageViewPlay;
    private TextView txtStartTime, txtEndTime;
    private MediaPlayer mediaPlayer;
    private Handler mHandler = new Handler();
    private SeekBar seekBar;
    private RItem rItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone);

        initAds();
        txtNoItemFound = findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Constant.font);
        txtNoItemFound.setVisibility(View.GONE);
        String header = getString(R.string.app_name);
        Bundle bundle = getIntent().getExtras();
        // The header changes only when "menuId" is present, and then it is taken from the "name"
        // extra.
        if (bundle != null && bundle.containsKey("menuId")) {
            menuId = bundle.getString("menuId");
            header = bundle.getString("name");
        }

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Constant.font, Typeface.NORMAL);
        txtHeader.setText(header);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar, not only on the up arrow, closes the screen.
        toolbar.setOnClickListener(v -> finish());
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        gridView = findViewById(R.id.gridView);

        // The request is queued before mediaPlayer is created below. Volley delivers its result on
        // the main thread after onCreate returns, so parseResponse finds the player already built.
        getRingtone(Utilities.API_RINGTONE);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The fromTouch check stops the runnable's own setProgress calls from being fed back
            // into seekTo every 100 ms.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromTouch) {
                if (mediaPlayer != null && fromTouch) {
                    mediaPlayer.seekTo(progress);
                }
            }
        });

        imageViewPlay = findViewById(R.id.imageViewPlay);
        // Enabled once the player has prepared the list's first ringtone.
        imageViewPlay.setEnabled(false);
        // Toggles between pause and start and swaps the icon to match. Each start posts the update
        // task, which keeps itself running until the track ends.
        imageViewPlay.setOnClickListener(v -> {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    imageViewPlay.setImageResource(R.drawable.icon_play);
                    mediaPlayer.pause();
                } else {
                    imageViewPlay.setImageResource(R.drawable.icon_pause);
                    mediaPlayer.start();
                    mHandler.postDelayed(mUpdateTimeTask, 100);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        });

        txtEndTime = findViewById(R.id.txtEndTime);
        txtEndTime.setText("---");
        txtStartTime = findViewById(R.id.txtStartTime);
        txtStartTime.setText("---");

        TextView txtName = findViewById(R.id.txtName);
        txtName.setText("-------------");
        txtName.setSingleLine(true);
        txtName.setSelected(true);
        txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        TextView txtArtist = findViewById(R.id.txtArtist);
        txtArtist.setText("--");
        txtArtist.setSingleLine(true);
        txtArtist.setSelected(true);
        txtArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        mediaPlayer = new MediaPlayer();
    }


    /**
     * Initializing Admob
     */
    private void initAds() {
        final ImageView imageView = findViewById(R.id.imageView);
        // The image is INVISIBLE when ads are clickable, so it keeps its layout space but draws
        // nothing.
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // Setting a listener makes the view clickable, so taps on it are consumed even though
        // nothing runs.
        imageView.setOnClickListener(v -> {
        });

        // admobBanner is read like a JSON array, and its first entry is the ad unit id. Any
        // exception while reading it or building the view is caught and printed, leaving the
        // screen without a banner.
        if (Constant.admobBanner != null && Constant.admobBanner.length() > 0) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();

                /**
                 * Load an ad into the AdMob banner view.
                 */
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout adContainer = findViewById(R.id.adView);
                adContainer.addView(adView);
                // isClickedOnFullScreen stays true from the moment the ad opens until it is
                // closed.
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
                                            }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The adapter reads rItem directly, so it is bound only after parseResponse has checked that
     * rItem and its data exist.
     */
    private void setAdapter() {
        RingtoneAdapter ringtoneAdapter = new RingtoneAdapter();
        gridView.setAdapter(ringtoneAdapter);
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        private LinearLayout linearLayout;
        private ImageView iv;
        private TextView txtName ,txtArtist;
    }

    public class RingtoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rItem.data.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the ringtone, and getItemId does the same.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated and styled once. A recycled convertView only gets its data rebound
            // below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_ringtone, parent, false);
                holder = new ViewHolder();

                holder.linearLayout = convertView.findViewById(R.id.linearLayout);
                holder.iv = convertView.findViewById(R.id.iv);
                // The icon is square at a tenth of the screen width, for example 108 px on a 1080
                // px screen. Picasso decodes the image at half the width, 540 px, before it is
                // shown.
                holder.iv.getLayoutParams().height = Constant.screenWidth / 10;
                holder.iv.getLayoutParams().width = Constant.screenWidth / 10;

                holder.txtName = convertView.findViewById(R.id.txtName);
                holder.txtName.setTypeface(Constant.font, Typeface.NORMAL);
                holder.txtName.setSingleLine(true);
                holder.txtName.setSelected(true);
                holder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                holder.txtArtist = convertView.findViewById(R.id.txtArtist);
                holder.txtArtist.setTypeface(Constant.font, Typeface.NORMAL);
                holder.txtArtist.setSingleLine(true);
                holder.txtArtist.setSelected(true);
                holder.txtArtist.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only spaces are escaped, for example "my photo.jpg" becomes "my%20photo.jpg". Other
            // characters pass through unchanged.
            String url = rItem.data.get(position).photo.replace(" ", "%20");
            // error() covers failed downloads. The catch covers exceptions thrown while the
            // request is being built, and both cases show the same placeholder.
            try {
                Picasso.get()
                        .load(url)
                        .resize(Constant.screenWidth / 2, Constant.screenWidth / 2)
                        .error(R.drawable.no_ringtone_found)
                        .into(holder.iv);
            } catch (Exception ignored) {
                holder.iv.setImageResource(R.drawable.no_ringtone_found);
            }

            holder.txtName.setText(rItem.data.get(position).name);
            // A null or empty artist is shown as "Unknown".
            if (rItem.data.get(position).artist != null && !rItem.data.get(position).artist.equals("")){
                holder.txtArtist.setText(rItem.data.get(position).artist);
            }else {
                holder.txtArtist.setText("Unknown");
            }

            // The listener is replaced on every bind because the row may be recycled for another
            // position. position is captured per bind.
            holder.linearLayout.setOnClickListener(v -> {
                Intent intent = new Intent(RingtoneActivity.this, RPlayerActivity.class);
                intent.putExtra("rItem", rItem.data);
                intent.putExtra("position", position);
                startActivity(intent);
            });
            return convertView;
        }
    }

    /**
     * A null status, a setDataSource failure or any other exception raised here ends in the catch,
     * which shows the no-item label.
     */
    private void parseResponse(String response) {
        try {
            Gson gson = new GsonBuilder().create();
            rItem = gson.fromJson(response, RItem.class);

            if (rItem != null && rItem.data != null && rItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
                // The player below the list plays the first ringtone.
                mediaPlayer.setOnPreparedListener(mp -> {
                    seekBar.setMax(mp.getDuration());
                    imageViewPlay.setEnabled(true);
                });
                mediaPlayer.setDataSource(rItem.data.get(0).ringtone.replace(" ", "%20"));
                mediaPlayer.prepareAsync();
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
        }
    }

    private void getRingtone(String url) {

        // A full-screen translucent dialog with a Lottie animation covers the screen until the
        // request succeeds or fails.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        // The animation is a square half the screen width.
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;

        // Sends a form-encoded POST whose only field is menu_id. Both callbacks close the dialog,
        // and a failure shows the no-item label.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, response -> {
            try {
                dialog.dismiss();
                parseResponse(response);
            } catch (Exception ex) {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        }, error -> {
            dialog.dismiss();
            txtNoItemFound.setVisibility(View.VISIBLE);
        }) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("menu_id", menuId);
                return params;
            }
        };

        // Volley's default timeout, one retry, backoff multiplier 1.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1));
        // Uses the queue supplied by Constant rather than a new one for each request.
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(strReq);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending updates are removed before the player is released, so the runnable never reads a
        // released player.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mediaPlayer.release();
    }

    /**
     * Re-posts itself every 100 ms until the current position reaches the duration. At that point
     * it shows the play icon, sets both labels to 00:00 and stops.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            if (totalDuration <= currentDuration) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                imageViewPlay.setImageResource(R.drawable.icon_play);
                txtEndTime.setText("00:00");
                txtStartTime.setText("00:00");
            } else {
                // Updating progress bar
                mHandler.postDelayed(this, 100);
                // txtEndTime receives the total duration and txtStartTime the current position.
                txtEndTime.setText(String.format("%s", Constant.milliSecondsToTimer(totalDuration)));
                txtStartTime.setText(String.format("%s", Constant.milliSecondsToTimer(currentDuration)));

                // Integer division drops the milliseconds, so the bar moves in one-second steps,
                // for example 12,345 ms becomes 12 and then 12,000.
                int progress = mediaPlayer.getCurrentPosition() / 1000;
                seekBar.setProgress(progress * 1000);
            }
        }
    };

}
