/*
 * Builds the home screen of the menu. It greets the user with the name, pin and photo held in
 * Constant, and wires a grid of tiles that either open an in-app screen or fetch a link or message
 * from the server. Tiles for in-app screens go through showInterstitial, which shows a spinner,
 * tries to load a full-screen ad and then hands over to intentAfterInterstitial to start the
 * target activity. Server tiles post the user id with Volley, read a JSON reply with status and
 * message, and either share the message or open it as a URI. Two booleans, canLoadInterstitial and
 * isPause, are shared between those callbacks and the lifecycle methods to decide whether a loaded
 * ad may still be shown.
 */
package com.cytenia.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

public class MainFragment extends Fragment {

    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Context captured in onAttach. Every dialog, ad view, intent and request queue below is built
     * from it, so none of them can be created before the fragment is attached.
     */
    private Context mContext;
    /**
     * Spinner shown by showInterstitial. It is kept as a field so intentAfterInterstitial and the
     * pause, stop and destroy callbacks can dismiss it. The share and link methods build their own
     * local dialogs, which these callbacks never reach.
     */
    private Dialog progressDialog;
    /**
     * Gate checked in onAdLoaded: while it is true, a loaded interstitial is shown; otherwise the
     * ad is skipped and navigation happens at once. onStop and onDestroy always clear it, onPause
     * clears it unless isPause is set, and no code in this class sets it back to true.
     */
    private boolean canLoadInterstitial = true;
    // Set when an external app is opened, so the following pause keeps interstitials enabled
    private boolean isPause = false;

    /**
     * Stores the context before delegating to super. The click handlers use this stored reference
     * later, long after attach has returned.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        this.mContext = context;
        super.onAttach(context);
    }

    /**
     * Inflates the home layout, fills the header and tiles, and adds both banner slots. It then
     * makes the root focusable so that its key listener receives the back key.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_main, container, false);
        initView(rootView);
        initAds1(rootView);
        initAds2(rootView);
        // A view gets key events only while it holds focus, so without these two calls the back
        // listener below would never fire in touch mode.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // When the back key is released, resets MenuActivity.selectedItem to 0. Returning false
        // leaves the event unconsumed, so the back press still propagates to the host as usual.
        rootView.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                MenuActivity.selectedItem = 0;
            }
            return false;
        });
        return rootView;
    }

    /**
     * Populates the header from Constant values and sets up each tile. A tile is a LinearLayout
     * click target, a square icon sized from the screen width and a bold label in Constant.font.
     */
    private void initView(View rootView) {

        TextView txtWelcome = rootView.findViewById(R.id.txtWelcome);
        // Constant.userName must be non-null here. Calling toUpperCase on null would throw before
        // the view is returned.
        txtWelcome.setText(String.format("Welcome back, %s", Constant.userName.toUpperCase()));

        TextView txtPin = rootView.findViewById(R.id.txtPin);
        txtPin.setText(String.format("Your Pin is %s", Constant.myPin));

        ImageView ivUser = rootView.findViewById(R.id.ivUser);
        // The avatar takes a third of the screen width in both directions, so it stays square.
        // With a screenWidth of 1080 it is 360 by 360 pixels.
        ivUser.getLayoutParams().width = Constant.screenWidth / 3;
        ivUser.getLayoutParams().height = Constant.screenWidth / 3;
        // Picasso shows ic_person while loading and when loading fails. The catch swallows
        // anything the load call throws synchronously, such as an unusable photo value, and leaves
        // the view unchanged.
        try {
            Picasso.get().load(Constant.photo).error(R.drawable.ic_person).placeholder(R.drawable.ic_person).into(ivUser);
        } catch (Exception ignored) {
        }

        LinearLayout llTask = rootView.findViewById(R.id.llTask);
        // In-app screens go through showInterstitial instead of startActivity, so each tap may
        // show an ad before the target screen opens.
        llTask.setOnClickListener(v -> showInterstitial(new Intent(mContext, Task.class)));

        ImageView ivTask = rootView.findViewById(R.id.ivTask);
        // Tile icons are a quarter of the screen width and square; with a screenWidth of 1080 each
        // is 270 by 270 pixels. Every tile below repeats the same sizing.
        ivTask.getLayoutParams().width = Constant.screenWidth / 4;
        ivTask.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtTask = rootView.findViewById(R.id.txtTask);
        txtTask.setTypeface(Constant.font, Typeface.BOLD);
        txtTask.setText("Today's Task");

        LinearLayout llRedeem = rootView.findViewById(R.id.llRedeem);
        llRedeem.setOnClickListener(v -> showInterstitial(new Intent(mContext, RedeemActivity.class)));

        ImageView ivRedeem = rootView.findViewById(R.id.ivRedeem);
        ivRedeem.getLayoutParams().width = Constant.screenWidth / 4;
        ivRedeem.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtRedeem = rootView.findViewById(R.id.txtRedeem);
        txtRedeem.setTypeface(Constant.font, Typeface.BOLD);
        txtRedeem.setText("Gift Card");

        LinearLayout llHistory = rootView.findViewById(R.id.llHistory);
        llHistory.setOnClickListener(v -> showInterstitial(new Intent(mContext, RedeemHistoryActivity.class)));

        ImageView ivHistory = rootView.findViewById(R.id.ivHistory);
        ivHistory.getLayoutParams().width = Constant.screenWidth / 4;
        ivHistory.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtHistory = rootView.findViewById(R.id.txtHistory);
        txtHistory.setTypeface(Constant.font, Typeface.BOLD);
        txtHistory.setText("Gift Card History");

        LinearLayout llWallet = rootView.findViewById(R.id.llWallet);
        llWallet.setOnClickListener(v -> showInterstitial(new Intent(mContext, WalletActivity.class)));

        ImageView ivWallet = rootView.findViewById(R.id.ivWallet);
        ivWallet.getLayoutParams().width = Constant.screenWidth / 4;
        ivWallet.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtWallet = rootView.findViewById(R.id.txtWallet);
        txtWallet.setTypeface(Constant.font, Typeface.BOLD);
        txtWallet.setText("My Wallet");

        LinearLayout llNotification = rootView.findViewById(R.id.llNotification);
        llNotification.setOnClickListener(v -> showInterstitial(new Intent(mContext, NotificationActivity.class)));

        ImageView ivNotification = rootView.findViewById(R.id.ivNotification);
        ivNotification.getLayoutParams().width = Constant.screenWidth / 4;
        ivNotification.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtNotification = rootView.findViewById(R.id.txtNotification);
        txtNotification.setTypeface(Constant.font, Typeface.BOLD);
        txtNotification.setText("Notification");

        LinearLayout llWhatsApp = rootView.findViewById(R.id.llWhatsApp);
        // The boolean picks the target. True sends the server message only to the WhatsApp
        // package, while false (the next tile) offers any share target through a chooser. Both
        // tiles call the same endpoint.
        llWhatsApp.setOnClickListener(v -> getShareMessage(Utilities.API_SHARE_MESSAGE, true));

        ImageView ivWhatsApp = rootView.findViewById(R.id.ivWhatsApp);
        ivWhatsApp.getLayoutParams().width = Constant.screenWidth / 4;
        ivWhatsApp.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtWhatsApp = rootView.findViewById(R.id.txtWhatsApp);
        txtWhatsApp.setTypeface(Constant.font, Typeface.BOLD);
        txtWhatsApp.setText("Share on WhatsApp");

        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        llShare.setOnClickListener(v -> getShareMessage(Utilities.API_SHARE_MESSAGE, false));

        ImageView ivShare = rootView.findViewById(R.id.ivShare);
        ivShare.getLayoutParams().width = Constant.screenWidth / 4;
        ivShare.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtShare = rootView.findViewById(R.id.txtShare);
        txtShare.setTypeface(Constant.font, Typeface.BOLD);
        txtShare.setText("Share");

        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        // Opens this app's own store listing, built from the package name. The catch keeps the tap
        // from crashing when no activity can handle the view intent.
        llRate.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ImageView ivRate = rootView.findViewById(R.id.ivRate);
        ivRate.getLayoutParams().width = Constant.screenWidth / 4;
        ivRate.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtRate = rootView.findViewById(R.id.txtRate);
        txtRate.setTypeface(Constant.font, Typeface.BOLD);
        txtRate.setText("Rate App");

        LinearLayout llYouTube = rootView.findViewById(R.id.llYouTube);
        // getShareYouTube opens whatever URI the server returns, so the endpoint passed here
        // decides where the tap leads.
        llYouTube.setOnClickListener(view -> getShareYouTube(Utilities.API_SHARE_YOUTUBE));

        ImageView ivYouTube = rootView.findViewById(R.id.ivYouTube);
        ivYouTube.getLayoutParams().width = Constant.screenWidth / 4;
        ivYouTube.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtYouTube = rootView.findViewById(R.id.txtYouTube);
        txtYouTube.setTypeface(Constant.font, Typeface.BOLD);
        txtYouTube.setText("YouTube Subscribe");

        LinearLayout llTelegram = rootView.findViewById(R.id.llTelegram);
        // Uses the same open-the-returned-link handler as the YouTube tile, but with the Telegram
        // endpoint.
        llTelegram.setOnClickListener(view -> getShareYouTube(Utilities.API_SHARE_TELEGRAM));

        ImageView ivTelegram = rootView.findViewById(R.id.ivTelegram);
        ivTelegram.getLayoutParams().width = Constant.screenWidth / 4;
        ivTelegram.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtTelegram = rootView.findViewById(R.id.txtTelegram);
        txtTelegram.setTypeface(Constant.font, Typeface.BOLD);
        txtTelegram.setText("Join Telegram");

        LinearLayout llFacebook = rootView.findViewById(R.id.llFacebook);
        // Opens the link returned by the Facebook endpoint, in the same way as the tiles above.
        llFacebook.setOnClickListener(view -> getShareFacebook(Utilities.API_SHARE_FACEBOOK));

        ImageView ivFacebook = rootView.findViewById(R.id.ivFacebook);
        ivFacebook.getLayoutParams().width = Constant.screenWidth / 4;
        ivFacebook.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtFacebook = rootView.findViewById(R.id.txtFacebook);
        txtFacebook.setTypeface(Constant.font, Typeface.BOLD);
        txtFacebook.setText("Facebook Page Like");

        LinearLayout llPrivacy = rootView.findViewById(R.id.llPrivacy);
        // The privacy policy link is also fetched from the server and opened as a URI, not loaded
        // from a fixed address.
        llPrivacy.setOnClickListener(v -> getPrivacyPolicy(Utilities.API_PRIVACY));

        ImageView ivPrivacy = rootView.findViewById(R.id.ivPrivacy);
        ivPrivacy.getLayoutParams().width = Constant.screenWidth / 4;
        ivPrivacy.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtPrivacy = rootView.findViewById(R.id.txtPrivacy);
        txtPrivacy.setTypeface(Constant.font, Typeface.BOLD);
        txtPrivacy.setText("Privacy Policy");

        LinearLayout llSupport = rootView.findViewById(R.id.llSupport);
        // Support is an in-app screen, so like Task or Wallet it goes through the interstitial
        // path.
        llSupport.setOnClickListener(v -> showInterstitial(new Intent(mContext, SupportActivity.class)));

        ImageView ivSupport = rootView.findViewById(R.id.ivSupport);
        ivSupport.getLayoutParams().width = Constant.screenWidth / 4;
        ivSupport.getLayoutParams().height = Constant.screenWidth / 4;

        TextView txtSupport = rootView.findViewById(R.id.txtSupport);
        txtSupport.setTypeface(Constant.font, Typeface.BOLD);
        txtSupport.setText("Support Center");

    }

    /**
     * Sets up the first banner slot. The overlay image is hidden when Constant.isAdsClickable is
     * true and shown otherwise. If Constant.admobBanner exists, a banner that uses its first ad
     * unit id is added to adView1.
     */
    private void initAds1(View rootView) {
        ImageView imageView = rootView.findViewById(R.id.imageView1);

        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        // The empty listener makes the overlay clickable, so while it is visible it consumes taps
        // that land on it without doing anything.
        imageView.setOnClickListener(v -> {

        });
        // With no banner configuration, the slot stays empty and only the overlay visibility above
        // applies.
        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(mContext);
                mAdView.setAdSize(AdSize.BANNER);
                // getString(0) throws when the array is empty. The catch below then logs the error
                // and leaves the slot without a banner.
                mAdView.setAdUnitId(Constant.admobBanner.getString(0));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }
                LinearLayout layout = rootView.findViewById(R.id.adView1);
                // The view is attached after loadAd has been called; the banner fills in whenever
                // loading completes.
                layout.addView(mAdView);
                // The shared Constant.isClickedOnFullScreen flag is true from the moment the
                // banner opens an overlay until that overlay closes.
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
     * Same as initAds1, but for the second slot: overlay imageView2 and container adView2, using
     * the same first banner ad unit id.
     */
    private void initAds2(@NonNull View rootView) {
        ImageView imageView = rootView.findViewById(R.id.imageView2);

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
                mAdView.setAdUnitId(Constant.admobBanner.getString(0));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }
                LinearLayout layout = rootView.findViewById(R.id.adView2);
                layout.addView(mAdView);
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
     * Shows a spinner, posts the user id to url and, on a success reply that contains a message,
     * hands that text to a share intent. A reply whose status is not success, or that lacks
     * message, only closes the spinner. Unparsable JSON, a missing status or a network error shows
     * the shared error dialog.
     */
    private void getShareMessage(String url, boolean isWhatsApp) {
        // This local dialog shadows the progressDialog field, so the lifecycle callbacks never
        // dismiss it; only the two Volley callbacks below do.
        Dialog progressDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can back out of the spinner is set globally by
        // Constant.isDialogCancelable. Cancelling does not cancel the request, so its callbacks
        // still run afterwards.
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        // findViewById on the dialog works only after setContentView. The animation is half the
        // screen width and square, so it is 540 by 540 pixels for a screenWidth of 1080.
        LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        // getString throws when status is absent, which sends control to the catch
                        // and the error dialog instead of the silent no-success path.
                        if (mainJson.getString("status").equals("success")) {
                            if (mainJson.has("message")) {
                                String message = mainJson.getString("message");

                                if (isWhatsApp) {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.setPackage("com.whatsapp");
                                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                    share.putExtra(Intent.EXTRA_TEXT, message);
                                    // The chooser starts only when that package is installed.
                                    // Otherwise a toast is shown and nothing is launched; the
                                    // result comes back with request code 111.
                                    if (Constant.appInstalledOrNot(mContext, "com.whatsapp")) {
                                        startActivityForResult(Intent.createChooser(share, getResources().getString(R.string.app_name)), 111);
                                    } else {
                                        Toast.makeText(mContext, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_SUBJECT, "Share Via");
                                    share.putExtra(Intent.EXTRA_TEXT, message);
                                    // Any share target works here, so this branch needs no
                                    // installed-package check.
                                    startActivity(Intent.createChooser(share, "Share via"));
                                }
                                // Marks that an external app is being opened, so the onPause that
                                // follows keeps canLoadInterstitial true. It is set after both
                                // branches, including the one that only showed the toast.
                                isPause = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }) {

            // The form body carries only user_id from Constant. Volley encodes it to match the
            // content type declared below.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Spells out Volley's default timeout, retry count and backoff. Because retries are
        // allowed, the same POST can reach the server more than once if a timeout triggers a
        // retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the shared queue from Constant rather than building a new queue for each tap.
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Same dialog and request flow as getShareMessage, but the success message is read as a URI
     * and opened with a view intent. isPause is set only when startActivity did not throw.
     */
    private void getShareYouTube(@NonNull String url) {
        Dialog progressDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        if (mainJson.getString("status").equals("success")) {
                            if (mainJson.has("message")) {
                                String shareMessage = mainJson.getString("message");

                                try {
                                    // The inner catch covers a returned message that no activity
                                    // can open. That case is only logged and does not show the
                                    // error dialog.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareMessage)));
                                    isPause = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as getShareYouTube: post user_id, and on success open the returned message as a
     * URI and set isPause.
     */
    private void getShareTelegram(@NonNull String url) {
        Dialog progressDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        if (mainJson.getString("status").equals("success")) {
                            if (mainJson.has("message")) {
                                String shareMessage = mainJson.getString("message");

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareMessage)));
                                    isPause = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as getShareYouTube, applied to the endpoint passed in; the returned message is
     * opened as a URI.
     */
    private void getShareFacebook(@NonNull String url) {
        Dialog progressDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        if (mainJson.getString("status").equals("success")) {
                            if (mainJson.has("message")) {
                                String shareMessage = mainJson.getString("message");

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareMessage)));
                                    isPause = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Same flow as getShareYouTube. The privacy page address comes from the reply's message field.
     */
    private void getPrivacyPolicy(@NonNull String url) {
        Dialog progressDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
        animationView.getLayoutParams().width = Constant.screenWidth / 2;
        animationView.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        if (mainJson.getString("status").equals("success")) {
                            if (mainJson.has("message")) {
                                String shareMessage = mainJson.getString("message");

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareMessage)));
                                    isPause = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                    }
                },
                volleyError -> {
                    progressDialog.dismiss();
                    Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Covers the screen with a non-cancelable spinner, requests a new interstitial, and navigates
     * to intent once the ad has been closed, skipped or has failed. Any exception during setup,
     * including a null Constant.admobInterstitial or an empty array, navigates directly.
     */
    private void showInterstitial(@NonNull final Intent intent) {
        try {
            // Stored in the field rather than a local variable, so intentAfterInterstitial and the
            // lifecycle methods can close it. Each tap replaces the previous reference.
            progressDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Back cannot dismiss it, so it stays up until intentAfterInterstitial or a lifecycle
            // callback closes it.
            progressDialog.setCancelable(false);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
            animationView.getLayoutParams().width = Constant.screenWidth / 2;
            animationView.getLayoutParams().height = Constant.screenWidth / 2;
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd interstitial = new InterstitialAd(mContext);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A loaded ad is shown only while canLoadInterstitial is still true. For
                    // example, if the user left the app while the ad was loading, onStop has
                    // cleared the flag, so the target screen opens without the ad.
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
                    // Navigation after the user closes a shown ad. This is the only way out of the
                    // shown-ad branch.
                    intentAfterInterstitial(intent);

                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // A failed load still navigates, so the tap reaches its screen when no ad is
                    // available.
                    intentAfterInterstitial(intent);
                }
            });
            // The listener is attached before loadAd is called, so no load callback can arrive
            // before it is set.
            interstitial.setAdUnitId(Constant.admobInterstitial.getString(0));
            // When the configured unit id is empty, no ad is requested and the target opens
            // straight away.
            if (!interstitial.getAdUnitId().equals("")) {
                interstitial.loadAd(adRequest);
            } else {
                intentAfterInterstitial(intent);
            }
        } catch (Exception e) {
            // Navigates first and logs second, so the user still reaches the target whatever
            // failed above.
            intentAfterInterstitial(intent);
            e.printStackTrace();
        }
    }

    /**
     * Closes the shared spinner if it is still showing, then starts the target with request code
     * 100. The paths out of showInterstitial end here.
     */
    private void intentAfterInterstitial(@NonNull Intent intent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // This needs the fragment to still be attached to its host when the ad callback runs.
        startActivityForResult(intent, 100);
    }

    /**
     * Clears the gate so an ad that finishes loading after destruction is not shown, and closes
     * the interstitial spinner.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A pause that directly follows opening an external app consumes isPause and leaves
     * interstitials enabled; any other pause disables them. For example, tapping Share sets
     * isPause, the chooser pauses this screen, isPause returns to false and canLoadInterstitial
     * stays true. The interstitial spinner is closed in both cases.
     */
    @Override
    public void onPause() {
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

    /**
     * Unlike onPause, this always disables interstitials, so a stop that follows the external-app
     * pause still leaves canLoadInterstitial false. It also closes the interstitial spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
