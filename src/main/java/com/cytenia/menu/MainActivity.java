/*
 * Builds the home menu. It greets the user from shared Constant values, sizes a grid of tiles
 * against the screen width, and wires each tile either to an in-app screen or to a server call
 * that returns share text or a link. Screen tiles go through showInterstitial, which shows a
 * blocking progress dialog, tries an interstitial ad, and then hands the target to
 * intentAfterInterstitial. The flag canLoadInterstitial is raised and lowered by lifecycle
 * callbacks and decides whether a loaded ad is still shown. The flag isPause lets one pause caused
 * by an opened share or link screen leave canLoadInterstitial untouched.
 */
package com.cytenia.menu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.squareup.picasso.Picasso;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.notification.NotificationActivity;
import com.cytenia.redeem.RedeemActivity;
import com.cytenia.redeem.RedeemHistoryActivity;
import com.cytenia.support.SupportActivity;
import com.cytenia.task.Task;
import com.cytenia.wallet.WalletActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Only the dialog from the latest showInterstitial call is kept here, so
     * intentAfterInterstitial and the lifecycle callbacks can dismiss it; an earlier dialog is no
     * longer referenced once a new tap replaces it.
     */
    private Dialog progressDialog;
    /**
     * doubleBackToExitPressedOnce arms the two-press exit, canLoadInterstitial gates showing a
     * loaded interstitial, and isPause marks that the next onPause comes from a screen this
     * activity opened on purpose.
     */
    private boolean doubleBackToExitPressedOnce = false, canLoadInterstitial = true, isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The tiles are wired before the banners are built, so every tile already has its click
        // handler even when banner setup throws and is caught.
        initView();
        initAds1();
        initAds2();
    }

    /**
     * Each tile gets the same treatment: a click handler on its container, a square icon one
     * quarter of the screen width, and a bold label in Constant.font. For example, a screenWidth
     * of 1080 gives a 360 px avatar and 270 px tile icons.
     */
    private void initView() {

        ((TextView) findViewById(R.id.txtWelcome)).setText(String.format("Welcome back, %s", Constant.userName.toUpperCase()));
        ((TextView) findViewById(R.id.txtPin)).setText(String.format("Your Pin is %s", Constant.myPin));

        ImageView ivUser = findViewById(R.id.ivUser);
        ivUser.getLayoutParams().width = Constant.screenWidth / 3;
        ivUser.getLayoutParams().height = Constant.screenWidth / 3;

        try {

            // Picasso shows the launcher icon while loading and if the load fails; any exception
            // thrown while setting up the load is swallowed so the rest of the screen still
            // builds.
            Picasso.get()
                    .load(Constant.photo)
                    .error(R.drawable.ic_launcher)
                    .placeholder(R.drawable.ic_launcher)
                    .into(ivUser);

        } catch (Exception ignored) {

        }

        // Tiles that open in-app screens never call startActivity directly; they go through
        // showInterstitial so an ad can show before the target opens.
        findViewById(R.id.llTask).setOnClickListener(v -> showInterstitial(new Intent(MainActivity.this, Task.class)));

        ImageView ivTask = findViewById(R.id.ivTask);
        ivTask.getLayoutParams().width = Constant.screenWidth / 4;
        ivTask.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtTask = findViewById(R.id.txtTask);
        txtTask.setTypeface(Constant.font, Typeface.BOLD);
        txtTask.setText("Today's Task");


        findViewById(R.id.llRedeem).setOnClickListener(v -> showInterstitial(new Intent(MainActivity.this, RedeemActivity.class)));

        ImageView ivRedeem = findViewById(R.id.ivRedeem);
        ivRedeem.getLayoutParams().width = Constant.screenWidth / 4;
        ivRedeem.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtRedeem = findViewById(R.id.txtRedeem);
        txtRedeem.setTypeface(Constant.font, Typeface.BOLD);
        txtRedeem.setText("Gift Card");

        findViewById(R.id.llHistory).setOnClickListener(v -> showInterstitial(new Intent(MainActivity.this, RedeemHistoryActivity.class)));

        ImageView ivHistory = findViewById(R.id.ivHistory);
        ivHistory.getLayoutParams().width = Constant.screenWidth / 4;
        ivHistory.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtHistory = findViewById(R.id.txtHistory);
        txtHistory.setTypeface(Constant.font, Typeface.BOLD);
        txtHistory.setText("Gift Card History");


        findViewById(R.id.llWallet).setOnClickListener(v -> showInterstitial(new Intent(MainActivity.this, WalletActivity.class)));

        ImageView ivWallet = findViewById(R.id.ivWallet);
        ivWallet.getLayoutParams().width = Constant.screenWidth / 4;
        ivWallet.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtWallet = findViewById(R.id.txtWallet);
        txtWallet.setTypeface(Constant.font, Typeface.BOLD);
        txtWallet.setText("My Wallet");


        findViewById(R.id.llNotification).setOnClickListener(v -> showInterstitial(new Intent(MainActivity.this, NotificationActivity.class)));


        ImageView ivNotification = findViewById(R.id.ivNotification);
        ivNotification.getLayoutParams().width = Constant.screenWidth / 4;
        ivNotification.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtNotification = findViewById(R.id.txtNotification);
        txtNotification.setTypeface(Constant.font, Typeface.BOLD);
        txtNotification.setText("Notification");


        // The two share tiles call the same endpoint; the boolean only chooses between the
        // messaging-app target and the general share chooser.
        findViewById(R.id.llWhatsApp).setOnClickListener(v -> getShareMessage(Utilities.API_SHARE_MESSAGE, true));

        ImageView ivWhatsApp = findViewById(R.id.ivWhatsApp);
        ivWhatsApp.getLayoutParams().width = Constant.screenWidth / 4;
        ivWhatsApp.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtWhatsApp = findViewById(R.id.txtWhatsApp);
        txtWhatsApp.setTypeface(Constant.font, Typeface.BOLD);
        txtWhatsApp.setText("Share on WhatsApp");


        findViewById(R.id.llShare).setOnClickListener(v -> getShareMessage(Utilities.API_SHARE_MESSAGE, false));


        ImageView ivShare = findViewById(R.id.ivShare);
        ivShare.getLayoutParams().width = Constant.screenWidth / 4;
        ivShare.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtShare = findViewById(R.id.txtShare);
        txtShare.setTypeface(Constant.font, Typeface.BOLD);
        txtShare.setText("Share");


        // The store page is built from this app's own package name; startActivity throws when no
        // app can handle the view intent, and that is caught and only logged.
        findViewById(R.id.llRate).setOnClickListener(v -> {
            try {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ImageView ivRate = findViewById(R.id.ivRate);
        ivRate.getLayoutParams().width = Constant.screenWidth / 4;
        ivRate.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtRate = findViewById(R.id.txtRate);
        txtRate.setTypeface(Constant.font, Typeface.BOLD);
        txtRate.setText("Rate App");


        // Unlike the share tiles, this tile and the two tiles below fetch a link from the server
        // and open it with a view intent rather than sharing text.
        findViewById(R.id.llYouTube).setOnClickListener(v -> getShareYouTube(Utilities.API_SHARE_YOUTUBE));

        ImageView ivYouTube = findViewById(R.id.ivYouTube);
        ivYouTube.getLayoutParams().width = Constant.screenWidth / 4;
        ivYouTube.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtYouTube = findViewById(R.id.txtYouTube);
        txtYouTube.setTypeface(Constant.font, Typeface.BOLD);
        txtYouTube.setText("YouTube Subscribe");


        findViewById(R.id.llFacebook).setOnClickListener(v -> getShareFacebook(Utilities.API_SHARE_FACEBOOK));

        ImageView ivFacebook = findViewById(R.id.ivFacebook);
        ivFacebook.getLayoutParams().width = Constant.screenWidth / 4;
        ivFacebook.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtFacebook = findViewById(R.id.txtFacebook);
        txtFacebook.setTypeface(Constant.font, Typeface.BOLD);
        txtFacebook.setText("Facebook Page Like");


        findViewById(R.id.llPrivacy).setOnClickListener(v -> getPrivacyPolicy(Utilities.API_PRIVACY));

        ImageView ivPrivacy = findViewById(R.id.ivPrivacy);
        ivPrivacy.getLayoutParams().width = Constant.screenWidth / 4;
        ivPrivacy.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtPrivacy = findViewById(R.id.txtPrivacy);
        txtPrivacy.setTypeface(Constant.font, Typeface.BOLD);
        txtPrivacy.setText("Privacy Policy");


        findViewById(R.id.llSupport).setOnClickListener(v -> showInterstitial(new Intent(MainActivity.this, SupportActivity.class)));

        ImageView ivSupport = findViewById(R.id.ivSupport);
        ivSupport.getLayoutParams().width = Constant.screenWidth / 4;
        ivSupport.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtSupport = findViewById(R.id.txtSupport);
        txtSupport.setTypeface(Constant.font, Typeface.BOLD);
        txtSupport.setText("Support Center");
    }

    /**
     * The overlay image sits above the first banner: when ads are marked clickable it is made
     * invisible, and invisible views receive no touches, so taps reach the banner.
     */
    private void initAds1() {

        ImageView imageView = findViewById(R.id.imageView1);
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // When visible, the overlay swallows taps meant for the banner
        imageView.setOnClickListener(v -> {
        });

        // The banner is built only when the configuration array exists; if the array has no entry
        // at index 0, getString throws a JSON exception, which is caught, and the banner slot
        // stays empty.
        if (Constant.admobBanner != null) {

            try {

                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout linearLayoutAd = findViewById(R.id.adView1);
                // The view is added to the slot even before any ad arrives, so the container
                // reserves a standard banner size.
                linearLayoutAd.addView(adView);
                // The shared flag Constant.isClickedOnFullScreen is raised while the banner's
                // full-screen content is open and lowered when it closes.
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

    /**
     * Same steps as initAds1 for the second overlay and banner slot, using the same unit id at
     * index 0; a change to one banner usually needs the same change here.
     */
    private void initAds2() {

        ImageView imageView = findViewById(R.id.imageView2);
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        // When visible, the overlay swallows taps meant for the banner
        imageView.setOnClickListener(v -> {
        });

        if (Constant.admobBanner != null) {

            try {

                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout linearLayoutAd = findViewById(R.id.adView2);
                linearLayoutAd.addView(adView);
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

    @Override
    public void onBackPressed() {
        appExit();
    }

    /**
     * A second back press within two seconds of the first finishes the activity. For example, a
     * press at 0 ms arms the flag and shows a toast; a press at 1500 ms finishes the activity; a
     * press at 2500 ms finds the flag already reset and only shows the toast again.
     */
    protected void appExit() {
        if (doubleBackToExitPressedOnce) {
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Press once again to exit!", Toast.LENGTH_SHORT).show();

        // A Handler built without arguments posts to the current thread's looper, here the main
        // thread, so the reset runs on the same thread that reads the flag.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Posts the user id as form data to strURL behind a progress dialog, then expects JSON with
     * status "success" and a message string to share. Any other status, or a missing message, just
     * closes the dialog with no feedback. A parse failure or a network error shows the shared
     * error dialog.
     */
    private void getShareMessage(String strURL, boolean isWhatsApp) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user may cancel this dialog comes from shared configuration; cancelling only
        // hides it, and the request still completes and runs its handlers.
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;

        // Volley delivers both callbacks on the main thread, so dismissing the dialog and starting
        // activities here needs no thread hop.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, strURL, response -> {
            dialog.dismiss();

            try {

                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("status").equals("success")) {
                    if (jsonObject.has("message")) {
                        String result = jsonObject.getString("message");

                        if (isWhatsApp) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // Setting the package limits the send intent to that one app instead
                            // of every app that accepts plain text.
                            intent.setPackage("com.whatsapp");

                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            intent.putExtra(Intent.EXTRA_TEXT, result);
                            // The installed check comes first; without it, a chooser for a missing
                            // package would offer nothing, so the user gets a toast instead.
                            if (Constant.appInstalledOrNot(this, "com.whatsapp")) {
                                // Request code 111 only routes the return through
                                // onActivityResult, which re-enables interstitials.
                                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.app_name)), 111);
                            } else {
                                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Via");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, result);
                            startActivity(Intent.createChooser(shareIntent, "Share via"));
                        }

                        // Marks the next onPause as caused by the share screen, so onPause
                        // consumes this flag instead of blocking interstitials.
                        isPause = true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }

        }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            // The form body carries only user_id, sent as a url-encoded field as the body content
            // type below declares.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("user_id", Constant.userId);
                return parameter;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // This uses Volley's default timeout, retry count and backoff multiplier, so one slow
        // response can be sent again before the error callback runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Same request and response protocol as getShareMessage, but the message is parsed as a URI
     * and opened with a view intent. If no app handles it, startActivity throws before isPause is
     * set, so only a stack trace is printed.
     */
    private void getShareYouTube(String strURL) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, strURL, response -> {
            dialog.dismiss();

            try {

                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("status").equals("success")) {
                    if (jsonObject.has("message")) {
                        String result = jsonObject.getString("message");

                        try {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));

                            isPause = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }

        }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("user_id", Constant.userId);
                return parameter;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as getShareYouTube; only the endpoint passed in by the caller differs.
     */
    private void getShareFacebook(String strURL) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, strURL, response -> {
            dialog.dismiss();

            try {

                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("status").equals("success")) {
                    if (jsonObject.has("message")) {
                        String result = jsonObject.getString("message");

                        try {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));

                            isPause = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }

        }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("user_id", Constant.userId);
                return parameter;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as getShareYouTube for the privacy endpoint; the returned link opens in whatever
     * app handles that URI.
     */
    private void getPrivacyPolicy(String strURL) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Constant.isDialogCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();

        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, strURL, response -> {
            dialog.dismiss();

            try {

                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("status").equals("success")) {
                    if (jsonObject.has("message")) {
                        String result = jsonObject.getString("message");

                        try {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));

                            isPause = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }

        }, error -> {
            dialog.dismiss();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameter = new HashMap<>();
                parameter.put("user_id", Constant.userId);
                return parameter;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows a dialog the user cannot cancel, requests an interstitial, and in each case the
     * listener handles (shown then closed, loaded while not allowed, failed, empty unit id, or an
     * exception during setup) ends in intentAfterInterstitial with the same intent.
     */
    private void showInterstitial(final Intent intent) {
        try {

            progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(false);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();

            LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
            animationView.getLayoutParams().width = Constant.screenWidth / 2;
            animationView.getLayoutParams().height = Constant.screenWidth / 2;

            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A load can finish after the user has left this screen; onPause or onStop
                    // will then have cleared canLoadInterstitial, so the ad is skipped and the
                    // target opens straight away.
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
                    // The target opens only after the ad is dismissed, so the user returns from
                    // the ad into the chosen screen.
                    intentAfterInterstitial(intent);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    intentAfterInterstitial(intent);
                }
            });

            // A missing index 0 throws here and falls into the catch below, which opens the target
            // with no ad.
            interstitial.setAdUnitId(Constant.admobInterstitial.getString(0));
            // An empty unit id skips the ad request entirely and opens the target at once.
            if (interstitial.getAdUnitId().equals("")) {
                intentAfterInterstitial(intent);
            } else {
                interstitial.loadAd(adRequest);
            }

        } catch (Exception e) {
            intentAfterInterstitial(intent);

            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog first so it does not stay over this activity after the user
     * returns, then starts the target with request code 100, whose result restores
     * canLoadInterstitial.
     */
    private void intentAfterInterstitial(Intent intent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        startActivityForResult(intent, 100);
    }

    @Override
    protected void onStart() {
        // Coming back into view re-enables interstitials that the pause or stop callbacks turned
        // off.
        canLoadInterstitial = true;
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag here stops a late onAdLoaded from showing an ad for a destroyed
        // activity; the dialog is dismissed so its window is not left attached.
        canLoadInterstitial = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        // One pause caused by a share or link screen only consumes isPause. Any other pause, such
        // as the interstitial itself covering the screen, clears canLoadInterstitial.
        super.onPause();

        if (isPause) {
            isPause = false;
        } else {
            canLoadInterstitial = false;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping always clears the flag, even after a share pause kept it, and onStart turns it
        // back on when the screen returns.
        canLoadInterstitial = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a screen opened by intentAfterInterstitial or the share chooser allows
        // interstitials again before the base class handles the result.
        canLoadInterstitial = true;

        super.onActivityResult(requestCode, resultCode, data);
    }
}
