/*
 * Shows the current user's notifications in a list, fetched from the server as JSON. onCreate
 * wires ads, the toolbar, the empty-state label and pull to refresh, then starts a load if the
 * network is up. getNotificationData shows a progress dialog and queues a form POST carrying
 * user_id on the shared Volley queue. Either callback dismisses the dialog; a response goes to
 * parseJSONResponse, which Gson-decodes it and either installs a NotificationAdapter or shows the
 * empty label. Both callbacks write to listView and txtNoItemFound, so onCreate assigns those
 * fields before it queues the first request.
 */
package com.cytenia.notification;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the first request is queued; each successful parse replaces its
     * adapter with a new one.
     */
    private ListView listView;
    /**
     * Empty-state label: hidden at start and after a successful parse, shown when the payload is
     * missing, not successful, or fails to parse.
     */
    private TextView txtNoItemFound;

    /**
     * Sets the info icon's visibility from Constant.isAdsClickable. Only when Constant.admobBanner
     * is set does it build a standard banner, load it and append it to the adView container; any
     * exception on the way is printed and the screen carries on without a banner.
     */
    private void initAds() {
        ImageView imgInfo = findViewById(R.id.imageView);
        if (Constant.isAdsClickable) imgInfo.setVisibility(View.INVISIBLE);
        else imgInfo.setVisibility(View.VISIBLE);

        imgInfo.setOnClickListener(v -> {
        });

        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(NotificationActivity.this);
                mAdView.setAdSize(AdSize.BANNER);
                // The ad unit id is read from index 3 of Constant.admobBanner.
                mAdView.setAdUnitId(Constant.admobBanner.getString(3));

                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }

                LinearLayout linearLayout = findViewById(R.id.adView);
                linearLayout.addView(mAdView);

                // Mirrors the banner's open state into the shared flag
                // Constant.isClickedOnFullScreen: true while the ad is open, false again once it
                // closes.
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

    //Init Toolbar
    private void initToolbar() {
        TextView txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        // Shows the rupee symbol, a space, then Constant.balance in string form, so a balance of
        // 250 reads as the symbol followed by " 250".
        txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText("Notification");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A blank title stops the action bar from drawing its own title next to txtName.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // A tap anywhere on the toolbar, or on its up arrow, closes the screen.
        toolbar.setOnClickListener(v -> finish());

        toolbar.setNavigationOnClickListener(v -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initAds and initToolbar look up views in this layout, so it must be set first.
        setContentView(R.layout.activity_notification);

        initAds();
        initToolbar();

        // This field must be set before getNotificationData runs, because the parse callback
        // writes to it.
        txtNoItemFound = findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Constant.font);
        txtNoItemFound.setVisibility(View.GONE);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        // Refresh hides the swipe spinner at once and relies on the progress dialog of
        // getNotificationData instead; with no network, only the error dialog appears and the
        // current list stays.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            if (Constant.isNetworkAvailable(this)) {
                getNotificationData(Utilities.API_NOTIFICATION);
            } else
                Constant.showErrorDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        });

        listView = findViewById(R.id.faqListView);

        // Initial load; with no network the list stays empty and txtNoItemFound stays hidden.
        if (Constant.isNetworkAvailable(this)) getNotificationData(Utilities.API_NOTIFICATION);
        else
            Constant.showErrorDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
    }

    /**
     * Expects a JSON object with a content array and a status string. A new adapter is installed
     * only when content is non-null and status equals "success".
     */
    private void parseJSONResponse(String response) {
        NotificationItem notificationList;
        try {
            Gson gson = new Gson();
            notificationList = gson.fromJson(response, NotificationItem.class);
            // A null decode result or a missing content array shows the empty label.
            if (notificationList != null && notificationList.content != null) {
                // A response that has content but no status throws NullPointerException here,
                // which goes to the catch below. A "success" with an empty content array still
                // installs an adapter, giving a blank list with the label hidden.
                if (notificationList.status.equals("success")) {
                    NotificationAdapter adapter = new NotificationAdapter(notificationList.content);
                    listView.setAdapter(adapter);
                    txtNoItemFound.setVisibility(View.GONE);
                } else txtNoItemFound.setVisibility(View.VISIBLE);
            } else txtNoItemFound.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Malformed JSON or any other failure shows both the empty label and the generic
            // exception dialog.
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * Each call builds its own translucent full-screen progress dialog and its own request, so
     * back-to-back refreshes each show and dismiss their own dialog.
     */
    private void getNotificationData(String url) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        LottieAnimationView myAnimationView = dialog.findViewById(R.id.myAnimation);
        // Sizes the animation to a square half the screen width, e.g. 540 by 540 on a screen 1080
        // px wide.
        myAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        myAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            dialog.dismiss();
            parseJSONResponse(response);
        }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(NotificationActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The request body carries only user_id, taken from Constant.userId.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Declares the URL-encoded form format that Volley uses to encode the getParams
                // map into the body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Volley's default timeout, at most one retry, backoff multiplier 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));

        // Uses the queue shared through Constant, not one created per screen.
        RequestQueue requestQueue = Constant.getRequestQueue(NotificationActivity.this);
        requestQueue.add(stringRequest);
    }

    /**
     * Wraps the decoded content list; each item's id is its position. selectedIndex holds the last
     * row tapped, with -1 meaning none.
     */
    private class NotificationAdapter extends BaseAdapter {
        private ArrayList<NotificationItem.Content> dataArrayList;
        private int selectedIndex = -1;

        NotificationAdapter(ArrayList<NotificationItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; its child views are
            // cached in a ViewHolder tag, which recycled rows reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_notification, parent, false);
                holder = new ViewHolder();
                holder.linearLayout = convertView.findViewById(R.id.linearLayout);
                holder.txtNotification = convertView.findViewById(R.id.txtNotification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Turns single-line mode off so long notification text wraps instead of being cut to
            // one line.
            holder.txtNotification.setSingleLine(false);
            holder.txtNotification.setText(dataArrayList.get(position).notification);
            // The listener is set again on every bind, so a recycled row reports its current
            // position. A tap on row 2 sets selectedIndex to 2, a second tap resets it to -1, a
            // tap on another row moves it there, and each tap redraws the list.
            holder.linearLayout.setOnClickListener(v -> {
                if (selectedIndex == position) selectedIndex = -1;
                else selectedIndex = position;
                notifyDataSetChanged();
            });

            return convertView;
        }

        /**
         * Caches a row's two child views so that a recycled row skips findViewById.
         */
        private class ViewHolder {
            private LinearLayout linearLayout;
            private TextView txtNotification;
        }
    }
}
