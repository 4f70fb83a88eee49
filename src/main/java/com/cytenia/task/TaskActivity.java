/*
 * Shows a user's task counters for impressions, installs or clicks, and videos, starts the chosen
 * task and reports each outcome to a server. onCreate reads the task, name and canLoad extras,
 * prepares the counter views, may show a Unity rewarded video, adds an AdMob banner and then posts
 * to the click-config endpoint. That first reply sets the type field, which picks the Click or
 * Install label and which keys setData reads for the middle row. Impression, install and click
 * tasks run in ViewTaskActivity and come back through onActivityResult, while the video task plays
 * an AdMob rewarded video here. Each outcome is posted by a matching send method, whose reply
 * parser updates the shared Constant.balance and the counters, or shows a session-expired or
 * message dialog.
 */
package com.cytenia.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.cytenia.AppReceiver;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.login.GmailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on static state in Constant being filled before launch: font, screen size, balance, user
 * id, ad ids, API lookups and the request queue are all read from there.
 */
public class TaskActivity extends AppCompatActivity {

    /**
     * task comes only from the launch extras and selects the start-button branch; type is set by
     * parseDataResponse from the reply's "type" field, or to "" when the reply has none.
     */
    private String task, type;
    private TextView txtTotalImpression, txtSuccessImpression, txtFailImpression, txtTotalInstall, txtSuccessInstall, txtFailInstall, txtBalance,
            txtTotalVideo, txtSuccessVideo, txtFailVideo;
    /**
     * Keeps "Task" unless the extras carry a "task" key, in which case the "name" extra replaces
     * it; it is shown in txtName and sent as the "name" form field of every request.
     */
    String name = "Task";
    private AppCompatTextView txtInstall;
    /**
     * Each status is "1" for success or "0" for failure and is assigned just before its send call;
     * getParams reads the field when Volley builds the body, so the value at that moment is what
     * gets posted.
     */
    private String impression_status = "", video_status = "";
    private String click_status = "";
    /**
     * isVideoWatched is set by onRewarded and read and cleared on close; isClickedOnVideo stays
     * true while a rewarded video is being loaded or shown, so repeat taps only show a toast.
     */
    private boolean isVideoWatched = false, isClickedOnVideo = false;
    /**
     * Makes the Unity video show at most once per activity instance, even if onUnityAdsReady fires
     * again later.
     */
    private boolean isLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        // Stays false when there are no extras or no "task" key, so no Unity ad is shown; it is
        // true only when "canLoad" equals "0".
        boolean canLoad = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("task")) {
            task = bundle.getString("task");
            name = bundle.getString("name");
            canLoad = bundle.getString("canLoad").equals("0");
        }
        if (canLoad) {
            showUnityAd();
        }
        // All three sections are shown whatever the task is; task only changes what the start
        // button does.
        findViewById(R.id.layoutImpression).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutInstall).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutVideo).setVisibility(View.VISIBLE);
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setOnClickListener(v -> {
            // "impression" and "install" open ViewTaskActivity with request code 100, and "video"
            // plays the rewarded video here; any other task value makes the button do nothing.
            switch (task) {
                case "impression":
                    Intent intent = new Intent(this, ViewTaskActivity.class);
                    intent.putExtra("type", "impression");
                    intent.putExtra("name", name);
                    startActivityForResult(intent, 100);
                    break;
                case "install":
                    Intent installIntent = new Intent(this, ViewTaskActivity.class);
                    installIntent.putExtra("type", "install");
                    installIntent.putExtra("name", name);
                    startActivityForResult(installIntent, 100);
                    break;
                case "video":
                    // Blocks a second load while one is pending; the flag is cleared by the
                    // rewarded-video callbacks or by a JSON error in showVideoAds.
                    if (isClickedOnVideo) {
                        Toast.makeText(this, "Please wait, video will load soon", Toast.LENGTH_SHORT).show();
                    } else {
                        isClickedOnVideo = true;
                        showVideoAds();
                    }
                    break;
            }
        });

        ((TextView) findViewById(R.id.txtImpression)).setTypeface(Constant.font, Typeface.BOLD);
        ((TextView) findViewById(R.id.txtInstall)).setTypeface(Constant.font, Typeface.BOLD);
        ((TextView) findViewById(R.id.txtVideo)).setTypeface(Constant.font, Typeface.BOLD);
        // Label of the middle section, switched between "Click" and "Install" by
        // parseDataResponse.
        txtInstall = findViewById(R.id.txtInstall);
        txtTotalImpression = findViewById(R.id.txtTotalImpression);
        txtTotalImpression.setTypeface(Constant.font, Typeface.BOLD);
        // Each counter cell is one thirteenth of the screen height, for example 1950 / 13 = 150
        // px.
        txtTotalImpression.getLayoutParams().height = Constant.screenHeight / 13;
        // Dashes are placeholders until a reply arrives; setData leaves them in place for any
        // group whose three keys are not all present.
        txtTotalImpression.setText("----");
        txtSuccessImpression = findViewById(R.id.txtSuccessImpression);
        txtSuccessImpression.setTypeface(Constant.font, Typeface.BOLD);
        txtSuccessImpression.getLayoutParams().height = Constant.screenHeight / 13;
        txtSuccessImpression.setText("----");
        txtFailImpression = findViewById(R.id.txtFailImpression);
        txtFailImpression.setTypeface(Constant.font, Typeface.BOLD);
        txtFailImpression.getLayoutParams().height = Constant.screenHeight / 13;
        txtFailImpression.setText("----");

        txtTotalInstall = findViewById(R.id.txtTotalInstall);
        txtTotalInstall.setTypeface(Constant.font, Typeface.BOLD);
        txtTotalInstall.getLayoutParams().height = Constant.screenHeight / 13;
        txtTotalInstall.setText("-----------");
        txtSuccessInstall = findViewById(R.id.txtSuccessInstall);
        txtSuccessInstall.setTypeface(Constant.font, Typeface.BOLD);
        txtSuccessInstall.getLayoutParams().height = Constant.screenHeight / 13;
        txtSuccessInstall.setText("-----------");
        txtFailInstall = findViewById(R.id.txtFailInstall);
        txtFailInstall.setTypeface(Constant.font, Typeface.BOLD);
        txtFailInstall.getLayoutParams().height = Constant.screenHeight / 13;
        txtFailInstall.setText("-----------");

        txtTotalVideo = findViewById(R.id.txtTotalVideo);
        txtTotalVideo.setTypeface(Constant.font, Typeface.BOLD);
        txtTotalVideo.getLayoutParams().height = Constant.screenHeight / 13;
        txtTotalVideo.setText("-----------");
        txtSuccessVideo = findViewById(R.id.txtSuccessVideo);
        txtSuccessVideo.setTypeface(Constant.font, Typeface.BOLD);
        txtSuccessVideo.getLayoutParams().height = Constant.screenHeight / 13;
        txtSuccessVideo.setText("-----------");
        txtFailVideo = findViewById(R.id.txtFailVideo);
        txtFailVideo.setTypeface(Constant.font, Typeface.BOLD);
        txtFailVideo.getLayoutParams().height = Constant.screenHeight / 13;
        txtFailVideo.setText("-----------");

        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        // Shows the cached balance at once; each reply that carries "balance" replaces it.
        txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(name);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        // A tap anywhere on the toolbar closes the screen, not only a tap on the up arrow.
        myToolbar.setOnClickListener(v -> finish());
        myToolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The banner is set up first, then the config request shows its blocking progress dialog
        // and fills in the counters when the reply comes back.
        initAds();
        getData(Utilities.API_CLICK_CONFIG);
    }

    /**
     * When ads are not clickable, the image view is shown with an empty click listener, so taps
     * that land on it are consumed and do nothing. The banner uses the first id in
     * Constant.admobBanner; a JSON or ad exception is printed and leaves no banner added.
     */
    private void initAds() {
        ImageView imageView = findViewById(R.id.imageView);
        if (Constant.isAdsClickable) imageView.setVisibility(View.INVISIBLE);
        else imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(view -> {
        });
        if (Constant.admobBanner != null) {
            try {
                AdRequest ar = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                // getString(0) throws JSONException when the array is empty, which the catch below
                // handles.
                mAdView.setAdUnitId(Constant.admobBanner.getString(0));

                if(mAdView.getAdSize() != null || mAdView.getAdUnitId() != null){
                mAdView.loadAd(ar);
                }

                ((LinearLayout) findViewById(R.id.adView)).addView(mAdView);
                // Keeps the shared Constant.isClickedOnFullScreen flag true only while the
                // banner's ad is open.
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
     * Handles the config reply. type and the label are set before the status check, so a failure
     * reply still switches the label. A reply without "status" throws JSONException, and any
     * exception shows the internet error dialog.
     */
    private void parseDataResponse(String response) {
        try {
            JSONObject mainJson = new JSONObject(response);
            type = mainJson.has("type") ? mainJson.getString("type") : "";
            // Case is ignored, so "Click" or "CLICK" both give the Click label; any other value,
            // including "", gives Install.
            if (type.toLowerCase().equals("click")) {
                txtInstall.setText("Click");
            } else {
                txtInstall.setText("Install");
            }

            // The balance is kept when the reply has no "balance" key; the new value lives in
            // Constant, so other screens see it.
            Constant.balance = mainJson.has("balance") ? mainJson.getString("balance") : Constant.balance;
            txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
            // "success" updates the counters, "session_expired" forces a new login, and any other
            // status shows the server's "message".
            if (mainJson.getString("status").equals("success")) {
                setData(mainJson);
            } else if (mainJson.getString("status").equals("session_expired")) {
                showSessionExpired(mainJson.getString("message"));
            } else {
                showDialog(this, mainJson.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
    }

    /**
     * Does the same work as parseDataResponse but leaves type and the label unchanged, and catches
     * only JSONException, showing the exception error dialog.
     */
    private void parseImpressionResponse(String response) {
        try {
            JSONObject mainJson = new JSONObject(response);
            Constant.balance = mainJson.has("balance") ? mainJson.getString("balance") : Constant.balance;
            txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
            if (mainJson.getString("status").equals("success")) {
                setData(mainJson);
            } else if (mainJson.getString("status").equals("session_expired")) {
                showSessionExpired(mainJson.getString("message"));
            } else {
                showDialog(this, mainJson.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * Same handling as parseImpressionResponse, applied to video reports.
     */
    private void parseVideoResponse(String response) {
        try {
            JSONObject mainJson = new JSONObject(response);
            Constant.balance = mainJson.has("balance") ? mainJson.getString("balance") : Constant.balance;
            txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
            if (mainJson.getString("status").equals("success")) {
                setData(mainJson);
            } else if (mainJson.getString("status").equals("session_expired")) {
                showSessionExpired(mainJson.getString("message"));
            } else {
                showDialog(this, mainJson.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * Parses the replies to both install and click reports; a JSON error shows a fixed "Internal
     * Server Error" dialog.
     */
    private void parseClickResponse(String response) {
        try {
            JSONObject mainJson = new JSONObject(response);
            Constant.balance = mainJson.has("balance") ? mainJson.getString("balance") : Constant.balance;
            txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
            if (mainJson.getString("status").equals("success")) {
                setData(mainJson);
            } else if (mainJson.getString("status").equals("session_expired")) {
                showSessionExpired(mainJson.getString("message"));
            } else {
                showDialog(this, mainJson.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, "Error", "Internal Server Error");
        }
    }

    /**
     * Every request here follows the same pattern. It shows a blocking progress dialog, uses the shared
     * RequestQueue, and posts form fields with the user id and token. The dialog is
     * dismissed on both success and error.
     */
    private void getData(String final_url) {
        //generating dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        // The window feature has to be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        // If Constant.isDialogCancelable allows it, back closes the dialog but the request keeps
        // running and its callbacks still run.
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The animation is a square half the screen width, for example 1080 / 2 = 540 px on each
        // side.
        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        // One shared queue from Constant runs all of the screen's requests.
        RequestQueue queue = Constant.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, final_url,
                (String response) -> {
                    dialog.dismiss();
                    parseDataResponse(response);
                }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body; the token is fetched at
                // that point, not when the request is created.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("user_token", Constant.getToken(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches the URL-encoded form body that Volley builds from getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // This sets Volley's default timeout, at most one retry and a backoff multiplier of 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1));
        queue.add(stringRequest);

    }

    /**
     * Posts impression_status, set in onActivityResult, to the URL that Constant.getAPI gives for
     * "impression_api"; the reply goes to parseImpressionResponse.
     */
    private void sendImpression(String final_url) {
        //generating dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        RequestQueue queue = Constant.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, final_url,
                (String response) -> {
                    dialog.dismiss();
                    parseImpressionResponse(response);
                }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("impression_status", impression_status);
                // wifi_status is whatever Constant.getWiFiStatus reports when the body is built.
                params.put("wifi_status", Constant.getWiFiStatus(TaskActivity.this));
                params.put("user_token", Constant.getToken(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // No resend after a timeout: a second try could count the result twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1));
        queue.add(stringRequest);
    }

    /**
     * Posts video_status to Utilities.API_VIDEO_TASK; it is called both from onActivityResult and
     * from the rewarded-video close callback.
     */
    private void sendVideo(String final_url) {
        //generating dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        RequestQueue queue = Constant.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, final_url,
                (String response) -> {
                    dialog.dismiss();
                    parseVideoResponse(response);
                }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("name", name);
                params.put("video_status", video_status);
                params.put("wifi_status", Constant.getWiFiStatus(TaskActivity.this));
                params.put("user_token", Constant.getToken(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // No resend after a timeout: a second try could count the result twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1));
        queue.add(stringRequest);
    }

    /**
     * Sends an install report with install_status "0" and package_name "invalid"; onActivityResult
     * calls it only when AppReceiver has not flagged an install, and the reply goes through
     * parseClickResponse.
     */
    private void sendInstallInfo(String final_url) {
        //generating dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        RequestQueue queue = Constant.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, final_url,
                (String response) -> {
                    dialog.dismiss();
                    parseClickResponse(response);
                }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, "Error", "Internal Server Error");
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("install_status", "0");
                params.put("name", name);
                params.put("package_name", "invalid");
                params.put("wifi_status", Constant.getWiFiStatus(TaskActivity.this));
                params.put("user_token", Constant.getToken(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // No resend after a timeout: a second try could count the result twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1));
        queue.add(stringRequest);

    }

    /**
     * Posts click_status to the "click_api" URL; the reply goes through parseClickResponse.
     */
    private void sendClickInfo(String final_url) {

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.myAnimation);
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        RequestQueue queue = Constant.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, final_url,
                (String response) -> {
                    dialog.dismiss();
                    parseClickResponse(response);
                }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, "Error", "Internal Server Error");
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("click_status", click_status);
                params.put("name", name);
                params.put("package_name", "invalid");
                params.put("wifi_status", Constant.getWiFiStatus(TaskActivity.this));
                params.put("user_token", Constant.getToken(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // No resend after a timeout: a second try could count the result twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1));
        queue.add(stringRequest);
    }

    /**
     * Each group of three counters is updated only when all three keys are present, so a partial
     * group keeps its old text. Values are read as strings, so a number 12 shows as "12".
     */
    private void setData(JSONObject mainJson) {
        try {
            if (mainJson.has("totalImpression") && mainJson.has("successImpression") && mainJson.has("failImpression")) {
                txtTotalImpression.setText(mainJson.getString("totalImpression"));
                txtSuccessImpression.setText(mainJson.getString("successImpression"));
                txtFailImpression.setText(mainJson.getString("failImpression"));

            }

            // Uses the type from the last config reply: with "click", the middle row shows
            // totalClick, successClick and failClick; otherwise it shows the install keys.
            if (type.toLowerCase().equals("click")) {
                if (mainJson.has("totalClick") && mainJson.has("successClick") && mainJson.has("failClick")) {
                    txtTotalInstall.setText(mainJson.getString("totalClick"));
                    txtSuccessInstall.setText(mainJson.getString("successClick"));
                    txtFailInstall.setText(mainJson.getString("failClick"));

                }
            } else {
                if (mainJson.has("totalInstall") && mainJson.has("successInstall") && mainJson.has("failInstall")) {
                    txtTotalInstall.setText(mainJson.getString("totalInstall"));
                    txtSuccessInstall.setText(mainJson.getString("successInstall"));
                    txtFailInstall.setText(mainJson.getString("failInstall"));
                }
            }

            if (mainJson.has("totalVideo") && mainJson.has("successVideo") && mainJson.has("failVideo")) {
                txtTotalVideo.setText(mainJson.getString("totalVideo"));
                txtSuccessVideo.setText(mainJson.getString("successVideo"));
                txtFailVideo.setText(mainJson.getString("failVideo"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK reports success ("1") for impression, click and video; install is handled on
        // its own.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "1";
                sendImpression(Constant.getAPI(this, "impression_api"));
            }
            if (data.getStringExtra("task").equals("video")) {
                video_status = "1";
                sendVideo(Utilities.API_VIDEO_TASK);
            }
            if (data.getStringExtra("task").equals("install")) {
                // If AppReceiver has not flagged a successful install, an install report is sent.
                // Otherwise the flag is cleared and the config is reloaded to refresh the counters.
                if (!AppReceiver.isSuccessfulInstall) {
                    sendInstallInfo(Constant.getAPI(this, "install_api"));
                } else {
                    AppReceiver.isSuccessfulInstall = false;
                    getData(Utilities.API_CLICK_CONFIG);
                }
            }
            if (data.getStringExtra("task").equals("click")) {
                click_status = "1";
                sendClickInfo(Constant.getAPI(this, "click_api"));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "0";
                sendImpression(Constant.getAPI(this, "impression_api"));
            }
            if (data.getStringExtra("task").equals("click")) {
                click_status = "0";
                sendClickInfo(Constant.getAPI(this, "click_api"));
            }
            if (data.getStringExtra("task").equals("video")) {
                video_status = "0";
                sendVideo(Utilities.API_VIDEO_TASK);
            }
        }
    }

    /**
     * Shows a server message under the title "Response". The dialog cannot be cancelled, so only
     * OK closes it; any exception while building it is printed and no dialog appears.
     */
    private void showDialog(Context activity, String message) {

        try {
            final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main); // Design
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setCancelable(false);
            TextView txtMessage = dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Constant.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtTitle = dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Constant.font, Typeface.BOLD);
            txtTitle.setText("Response");

            AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
            btnOk.setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a rewarded video with the first id in Constant.videoIds and shows it once loaded. When
     * it closes, one video report is sent, marked "1" or "0" depending on whether a reward came
     * first.
     */
    private void showVideoAds() {
        try {
            RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(this);
            mAd.loadAd(Constant.videoIds.getString(0), new AdRequest.Builder().build());

            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    // The ad is shown only if it reports loaded when the load callback arrives.
                    if (mAd.isLoaded()) {
                        mAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                }

                @Override
                public void onRewardedVideoStarted() {
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Example: a user who earns the reward and then closes posts video_status "1";
                    // a user who closes early posts "0". isVideoWatched is cleared so the next
                    // video starts unrewarded.
                    if (isVideoWatched) {
                        isVideoWatched = false;
                        video_status = "1";
                        sendVideo(Utilities.API_VIDEO_TASK);
                    } else {
                        video_status = "0";
                        sendVideo(Utilities.API_VIDEO_TASK);
                    }
                    // isClickedOnVideo is cleared here, in onRewarded and when the load fails.
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // This only records the reward; the report waits for the close callback.
                    isVideoWatched = true;
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    // A failed load sends no report and lets the start button try again.
                    isClickedOnVideo = false;
                }

                @Override
                public void onRewardedVideoCompleted() {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or empty videoIds array lands here; the flag is cleared so the button
            // works again.
            isClickedOnVideo = false;
        }
    }

    /**
     * Its only way out is "Login Again", which clears the stored user details and the login flag,
     * opens GmailActivity with isTokenExpire set, and finishes this activity so back does not
     * return to it.
     */
    private void showSessionExpired(String message) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main); // Design
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("Session");

        AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText("Login Again");
        btnOk.setOnClickListener(view -> {
            dialog.dismiss();
            Constant.removeUserDetail(this);
            Constant.setLoginDetail(this, false);
            Intent intent = new Intent(this, GmailActivity.class);
            intent.putExtra("isTokenExpire", true);
            this.startActivity(intent);
            this.finish();
        });
        dialog.show();
    }

    /**
     * Initializes Unity Ads with the first id in Constant.unityVideo and shows the "rewardedVideo"
     * placement when it becomes ready. Finish and error callbacks are empty, so this video never
     * sends a report or changes the counters.
     */
    private void showUnityAd() {
        try {
            IUnityAdsListener unityListener = new IUnityAdsListener() {
                @Override
                public void onUnityAdsReady(String s) {
                    // isLoad is set right after show, so later ready events for the same placement
                    // are ignored.
                    if (UnityAds.isReady("rewardedVideo") && !isLoad) {
                        UnityAds.show(TaskActivity.this, "rewardedVideo");
                        isLoad = true;
                    }
                }

                @Override
                public void onUnityAdsStart(String s) {
                }

                @Override
                public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                }

                @Override
                public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                }
            };
            // Nothing is initialized when the array is null or empty; the last argument turns
            // Unity's test mode off.
            if (Constant.unityVideo != null && Constant.unityVideo.length() > 0)
                UnityAds.initialize(this, Constant.unityVideo.getString(0), unityListener, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
