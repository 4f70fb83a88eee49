/*
 * Lists the user's tasks from a server in a single-column grid and opens a task screen after
 * trying to show an interstitial ad. onCreate sets up the banner and toolbar, then getData posts
 * the user id and token, parses the reply with Gson into TaskItem and gives its content to
 * TaskAdapter. A session_expired reply leads instead to a forced re-login dialog. Tapping an
 * unfinished row goes through showInterstitial, which ends in intentAfterInterstitial whether the
 * ad closes, fails, is skipped or throws; onActivityResult then reloads the list. The
 * canLoadInterstitial flag is true from onStart and false after pause, stop or destroy, so an ad
 * that finishes loading late is not shown off-screen.
 */
package com.cytenia.task;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.login.GmailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Task extends AppCompatActivity {
    /**
     * Kept as a field, unlike getData's local dialog, so intentAfterInterstitial and the lifecycle
     * callbacks can dismiss the spinner that showInterstitial opened.
     */
    private Dialog progressDialog;
    private GridView gridView;
    private AppCompatTextView txtNoData;
    /**
     * Read only in onAdLoaded to decide between showing the ad and navigating straight on.
     */
    private boolean canLoadInterstitial = true;

    /**
     * The overlay image is hidden when ads may be clicked and shown over the banner otherwise. A
     * banner is built only when Constant.admobBanner is set, and any exception while building it
     * is printed and leaves the screen without a banner.
     */
    private void initAds() {
        ImageView imageViewSticker = findViewById(R.id.imageView);
        if (Constant.isAdsClickable) {
            imageViewSticker.setVisibility(View.INVISIBLE);
        } else {
            imageViewSticker.setVisibility(View.VISIBLE);
        }

        // Swallows clicks on the overlay so they don't reach the ad below
        imageViewSticker.setOnClickListener(view -> {

        });

        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                // The unit id comes from index 1 of Constant.admobBanner. If that lookup throws,
                // the catch skips adding the view.
                mAdView.setAdUnitId(Constant.admobBanner.getString(1));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }

                LinearLayout adContainerView = findViewById(R.id.adView);
                adContainerView.addView(mAdView);
                // Keeps the shared flag Constant.isClickedOnFullScreen true while this banner's ad
                // is open and false once it closes.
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

    /**
     * Shows the balance as the rupee symbol, a space and Constant.balance, so a balance of 25
     * displays the symbol followed by " 25". A tap on the toolbar or on its up arrow finishes the
     * activity.
     */
    private void initToolbar(String headerName) {
        TextView txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        txtBalance.setText(getString(R.string.rupee_symbol) + " " + Constant.balance);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(headerName);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The empty title leaves the header text to the txtName view.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(v -> finish());
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task);

        initAds();
        initToolbar("Task");

        txtNoData = findViewById(R.id.NoData);
        // Brought to front so the label draws over the grid. It stays hidden until a load finds
        // nothing or fails.
        txtNoData.bringToFront();
        txtNoData.setVisibility(View.INVISIBLE);
        gridView = findViewById(R.id.gridView);
        gridView.setNumColumns(1);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is turned off at once because getData shows its own full-screen
        // progress dialog.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            if (Constant.isNetworkAvailable(Task.this)) {
                getData(Utilities.API_TASK_DATA);
            } else {
                Constant.showErrorDialog(Task.this, Constant.internetErrorTitle, Constant.internetErrorMessage);
            }
        });

        // Initial load. When offline, only an error dialog appears and the grid stays empty.
        if (Constant.isNetworkAvailable(this)) {
            getData(Utilities.API_TASK_DATA);
        } else {
            Constant.showErrorDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
    }

    /**
     * Each call builds and shows a fresh progress dialog, and both the response and error paths
     * dismiss it. A "success" reply with content replaces the adapter, and an empty list also
     * shows the no-data label. Any other reply shows the label and keeps the previous adapter.
     */
    private void getData(String api) {

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        LottieAnimationView myAnimationView = dialog.findViewById(R.id.myAnimation);
        // The animation is a square half the screen width on each side, so a 1080 px wide screen
        // gives 540 by 540.
        myAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        myAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        // Hidden before the request so a stale no-data label does not show during the reload.
        txtNoData.setVisibility(View.INVISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, api, response -> {

            dialog.dismiss();
            try {
                Gson gson = new Gson();

                TaskItem taskItem = gson.fromJson(response, TaskItem.class);

                // The status must equal "success" exactly. Any other status, such as
                // session_expired, takes the no-data branch first.
                if (taskItem != null && taskItem.content != null && taskItem.status.equals("success")) {

                    if (taskItem.content.size() == 0) {
                        txtNoData.setVisibility(View.VISIBLE);
                    } else {
                        txtNoData.setVisibility(View.INVISIBLE);
                    }

                    TaskAdapter taskAdapter = new TaskAdapter(taskItem.content);
                    gridView.setAdapter(taskAdapter);
                } else {
                    txtNoData.setVisibility(View.VISIBLE);
                }
                // Parses the same body again as raw JSON so that session expiry is handled apart
                // from the content check. A parse failure here lands in the catch like any other.
                JSONObject mainJson = new JSONObject(response);
                if (mainJson.getString("status").equals("session_expired")) {
                    showSessionExpired(mainJson.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                txtNoData.setVisibility(View.VISIBLE);
                Constant.showErrorDialog(Task.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }, error -> {
            dialog.dismiss();
            txtNoData.setVisibility(View.VISIBLE);
            Constant.showErrorDialog(Task.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {

            // These fields are sent as a form-encoded POST body, matching the content type
            // declared below.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("user_id", Constant.userId);
                params.put("user_token", Constant.getToken(Task.this));

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Uses Volley's default timeout, retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Requests go onto the queue returned by Constant.getRequestQueue rather than a new queue
        // per call.
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Reloads whatever the request or result code, so returning from TaskActivity refreshes each
     * row's completion colour.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constant.isNetworkAvailable(Task.this))
            getData(Utilities.API_TASK_DATA);
        else
            Constant.showErrorDialog(Task.this, Constant.internetErrorTitle, Constant.internetErrorMessage);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a non-cancelable spinner and builds a new InterstitialAd on each tap. The listener is
     * attached before loadAd so that no callback is missed.
     */
    private void showInterstitial(Intent intent) {
        try {
            progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            if (progressDialog.getWindow() != null)
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            LottieAnimationView myAnimationView = progressDialog.findViewById(R.id.myAnimation);
            myAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
            myAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown only while it is still loaded and the activity has not
                    // paused or stopped since onStart. Otherwise navigation continues without it.
                    if (interstitial.isLoaded() && canLoadInterstitial) {
                        interstitial.show();
                    } else {
                        intentAfterInterstitial(intent);
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                    intentAfterInterstitial(intent);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    intentAfterInterstitial(intent);
                }
            });
            // The interstitial unit id comes from index 0 of Constant.admobInterstitial, and an
            // empty id skips loading altogether.
            interstitial.setAdUnitId(Constant.admobInterstitial.getString(0));
            if (!interstitial.getAdUnitId().equals("")) {
                interstitial.loadAd(adRequest);
            } else {
                intentAfterInterstitial(intent);
            }
        } catch (Exception e) {
            intentAfterInterstitial(intent);
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the spinner first, then starts the task with request code 100. onActivityResult
     * reloads the list when it returns.
     */
    private void intentAfterInterstitial(Intent intent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        startActivityForResult(intent, 100);
    }

    /**
     * Wraps the list passed in from getData. Item ids are simply positions.
     */
    private class TaskAdapter extends BaseAdapter {

        private ArrayList<TaskItem.Content> dataArrayList;

        TaskAdapter(ArrayList<TaskItem.Content> dataArrayList) {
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

        /**
         * A row is inflated only when there is none to recycle. The first inflate caches its views
         * in a ViewHolder tag and sets the colour bar to a tenth of the screen width, so a 1080 px
         * screen gives 108 px.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_task, parent, false);
                holder = new ViewHolder();
                holder.linearLayout = convertView.findViewById(R.id.linearLayout);
                holder.view = convertView.findViewById(R.id.view);
                holder.view.getLayoutParams().width = Constant.screenWidth / 10;
                holder.txtName = convertView.findViewById(R.id.txtName);
                holder.txtName.setTypeface(Constant.font, Typeface.BOLD);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtName.setText(dataArrayList.get(position).name);
            // Only "1" counts as complete and gets a green bar with an info message on tap. Any
            // other value gets a red bar and opens the task. Both branches set the colour and the
            // listener on every bind, because recycled rows keep the previous row's state.
            if (dataArrayList.get(position).isComplete.equals("1")) {
                holder.linearLayout.setOnClickListener(view -> Constant.showErrorDialog(Task.this, getString(R.string.app_name), "This task is already completed"));
                holder.view.setBackgroundColor(ContextCompat.getColor(Task.this, R.color.googleGreen));
            } else {
                holder.view.setBackgroundColor(ContextCompat.getColor(Task.this, R.color.googleRed));
                holder.linearLayout.setOnClickListener(view -> {
                    Intent intent = new Intent(Task.this, TaskActivity.class);
                    intent.putExtra("name", dataArrayList.get(position).name);
                    // The task screen receives the row's isEmpty string as "canLoad", along with a
                    // task type fixed to "impression".
                    intent.putExtra("canLoad", dataArrayList.get(position).isEmpty);
                    intent.putExtra("task", "impression");
                    showInterstitial(intent);
                });
            }
            return convertView;
        }
    }

    /**
     * Caches a row's views in its tag so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {

        private LinearLayout linearLayout;
        private View view;
        private TextView txtName;
    }

    @Override
    protected void onStart() {
        // Allows interstitials again once the screen is visible after a pause or stop.
        canLoadInterstitial = true;
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Blocks any ad that finishes loading after destruction and dismisses the spinner.
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground blocks a late-loading interstitial and dismisses its spinner, so
        // returning to the screen does not leave it stuck.
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same as on pause, covering a stop reached without a pause first.
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Modal dialog whose only button clears the stored user details and marks the user logged out.
     * It then opens GmailActivity with isTokenExpire set to true and finishes this screen so Back
     * cannot return to it.
     */
    private void showSessionExpired(String data) {

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(data);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("Session");

        AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText("Login Again");
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            Constant.removeUserDetail(Task.this);
            Constant.setLoginDetail(Task.this, false);
            Intent intent = new Intent(Task.this, GmailActivity.class);
            intent.putExtra("isTokenExpire", true);
            startActivity(intent);
            finish();
        });
        dialog.show();
    }
}
