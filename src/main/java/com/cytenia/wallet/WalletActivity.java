/*
 * Shows the signed-in user's wallet breakdown. onCreate builds the screen and sizes views from
 * Constant.screenWidth and Constant.screenHeight. If the network is up, it calls getWallet, which
 * posts the user id behind a progress dialog and hands the reply to parseJSONResponse. That method
 * fills in each amount present in the JSON, updates the shared Constant.balance and branches on
 * "status". A "session_expired" status leads to showSessionExpired, which clears the stored login
 * and opens GmailActivity, and pull-to-refresh repeats the same getWallet call.
 */
package com.cytenia.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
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
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.login.GmailActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    /**
     * Amount fields written by parseJSONResponse. They are assigned in onCreate before getWallet
     * is first called there, so a reply always finds them set.
     */
    private TextView txtTotal,txtYourPoints,txtFriendsPoints;
    private TextView txtRefPoints;
    private TextView txtWelcomePoints;
    private TextView txtPendingPoints;
    private TextView txtBankPoints;
    private TextView txtAppPoints;
    private ImageView ivWallet;
    private TextView lblTotal;
    private TextView txtImpression;
    private TextView txtInstall;

    /**
     * Sets up the overlay image, the pull-to-refresh handler and, when configured, a banner ad,
     * all on views from activity_wallet, so it must run after setContentView.
     */
    private void initAds() {
        ImageView imageView = findViewById(R.id.imageView);
        // The overlay is hidden when Constant.isAdsClickable is true and shown otherwise. Because
        // it has a click listener, it is clickable, so taps on it are consumed and do nothing.
        if (Constant.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(v -> {
        });

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        // The refresh spinner is stopped at once because getWallet shows its own progress dialog.
        // Without network, the internet error dialog is shown instead of a request.
        swipeRefreshLayout.setOnRefreshListener(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    if (Constant.isNetworkAvailable(WalletActivity.this)) {
                        getWallet(Utilities.API_WALLET);
                    } else {
                        Constant.showErrorDialog(WalletActivity.this, Constant.internetErrorTitle, Constant.internetErrorMessage);
                    }
                }
        );

        // A banner is built only when Constant.admobBanner is non-null. Its unit id comes from
        // position 4 of that value. Any exception, including one from that read, is caught below
        // and only printed, so the screen simply has no banner.
        if (Constant.admobBanner != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(4));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout adContainer = findViewById(R.id.adView);
                adContainer.addView(adView);
                // These callbacks keep the shared static flag Constant.isClickedOnFullScreen true
                // while the banner's ad is open and false once it closes.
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
     * Fills the custom toolbar with the cached Constant.balance, shown as the rupee_symbol string,
     * a space and the balance. parseJSONResponse updates Constant.balance but does not rewrite
     * this text, so the toolbar keeps the value from when the screen opened.
     */
    private void initToolbar(String title) {
        TextView txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clearing the title stops the action bar from drawing its own title next to txtName.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Both a tap on the toolbar and the up arrow close this screen.
        toolbar.setOnClickListener(v -> finish());
        toolbar.setNavigationOnClickListener(v -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        initAds();
        initToolbar("Wallet");

        ivWallet = findViewById(R.id.ivWallet);
        // The wallet icon is a square one fifth of the screen width, for example 216 by 216 px
        // when screenWidth is 1080. The params are changed before the first layout pass, so they
        // take effect without a relayout call.
        ivWallet.getLayoutParams().width = Constant.screenWidth/5;
        ivWallet.getLayoutParams().height = Constant.screenWidth/5;
        lblTotal = findViewById(R.id.lblTotal);
        lblTotal.setTypeface(Constant.font,Typeface.BOLD);
        lblTotal.setText("Current Amount");
        txtTotal = findViewById(R.id.txtTotal);
        txtTotal.setTypeface(Constant.font,Typeface.BOLD);
        // setTextSize takes sp units, and the integer division rounds down, so a screenWidth of
        // 1080 gives 54 sp.
        txtTotal.setTextSize(Constant.screenWidth / 20);
        TextView lblImpression = findViewById(R.id.lblImpression);
        // Each label appends Constant.incomeType, so every category reads in the same unit as the
        // others.
        lblImpression.setText("Impression "+Constant.incomeType);
        lblImpression.setTypeface(Constant.font,Typeface.BOLD);
        txtImpression = findViewById(R.id.txtImpression);
        txtImpression.setTypeface(Constant.font,Typeface.BOLD);
        TextView lblInstall = findViewById(R.id.lblInstall);
        lblInstall.setText("Install "+Constant.incomeType);
        lblInstall.setTypeface(Constant.font,Typeface.BOLD);
        txtInstall = findViewById(R.id.txtInstall);
        txtInstall.setTypeface(Constant.font,Typeface.BOLD);

        txtRefPoints = findViewById(R.id.txtRefPoints);
        txtRefPoints.setTypeface(Constant.font,Typeface.BOLD);
        txtPendingPoints = findViewById(R.id.txtPendingPoints);
        txtPendingPoints.setTypeface(Constant.font,Typeface.BOLD);
        txtBankPoints = findViewById(R.id.txtBankPoints);
        txtBankPoints.setTypeface(Constant.font,Typeface.BOLD);
        txtAppPoints = findViewById(R.id.txtAppPoints);
        txtAppPoints.setTypeface(Constant.font,Typeface.BOLD);

        txtWelcomePoints = findViewById(R.id.txtWelcomePoints);
        txtWelcomePoints.setTypeface(Constant.font,Typeface.BOLD);
        txtYourPoints = findViewById(R.id.txtYourPoints);
        txtYourPoints.setTypeface(Constant.font,Typeface.BOLD);
        txtFriendsPoints = findViewById(R.id.txtFriendsPoints);
        txtFriendsPoints.setTypeface(Constant.font,Typeface.BOLD);

        TextView lblWelcomePoints = findViewById(R.id.lblWelcomePoints);
        lblWelcomePoints.setTypeface(Constant.font,Typeface.BOLD);
        lblWelcomePoints.setText(String.format("Welcome %s", Constant.incomeType));

        TextView lblPendingPoints = findViewById(R.id.lblPendingPoints);
        lblPendingPoints.setTypeface(Constant.font,Typeface.BOLD);
        lblPendingPoints.setText(String.format("Pending %s", Constant.incomeType));
        TextView lblYourPoints = findViewById(R.id.lblYourPoints);
        lblYourPoints.setTypeface(Constant.font,Typeface.BOLD);
        lblYourPoints.setText(String.format("Self %s", Constant.incomeType));
        TextView lblFriendsPoints = findViewById(R.id.lblFriendsPoints);
        lblFriendsPoints.setTypeface(Constant.font,Typeface.BOLD);
        lblFriendsPoints.setText(String.format("Team %s", Constant.incomeType));
        TextView lblBankPoints = findViewById(R.id.lblBankPoints);
        lblBankPoints.setTypeface(Constant.font,Typeface.BOLD);
        lblBankPoints.setText(String.format("Recharge %s", Constant.incomeType));
        TextView lblAppPoints = findViewById(R.id.lblAppPoints);
        lblAppPoints.setTypeface(Constant.font,Typeface.BOLD);
        lblAppPoints.setText(String.format("Extra Self Earn %s", Constant.incomeType));
        TextView lblRefPoints = findViewById(R.id.lblRefPoints);
        lblRefPoints.setTypeface(Constant.font,Typeface.BOLD);
        lblRefPoints.setText(String.format("Level Income %s", Constant.incomeType));

        // All nine icons get a quarter of the screen width and a twelfth of its height, for
        // example 270 by 200 px on a 1080 by 2400 screen.
        ImageView iv1 = findViewById(R.id.iv1);
        iv1.getLayoutParams().width = Constant.screenWidth/4;
        iv1.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv2 = findViewById(R.id.iv2);
        iv2.getLayoutParams().width = Constant.screenWidth/4;
        iv2.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv3 = findViewById(R.id.iv3);
        iv3.getLayoutParams().width = Constant.screenWidth/4;
        iv3.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv4 = findViewById(R.id.iv4);
        iv4.getLayoutParams().width = Constant.screenWidth/4;
        iv4.getLayoutParams().height = Constant.screenHeight/12;

        ImageView iv5 = findViewById(R.id.iv5);
        iv5.getLayoutParams().width = Constant.screenWidth/4;
        iv5.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv6 = findViewById(R.id.iv6);
        iv6.getLayoutParams().width = Constant.screenWidth/4;
        iv6.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv7 = findViewById(R.id.iv7);
        iv7.getLayoutParams().width = Constant.screenWidth/4;
        iv7.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv8 = findViewById(R.id.iv8);
        iv8.getLayoutParams().width = Constant.screenWidth/4;
        iv8.getLayoutParams().height = Constant.screenHeight/12;
        ImageView iv9 = findViewById(R.id.iv9);
        iv9.getLayoutParams().width = Constant.screenWidth/4;
        iv9.getLayoutParams().height = Constant.screenHeight/12;

        // This uses the same network check as pull-to-refresh, so the first load and a refresh
        // behave alike.
        if (Constant.isNetworkAvailable(this)) {
            getWallet(Utilities.API_WALLET);
        } else {
            Constant.showErrorDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
    }

    /**
     * "status" is required: if it is missing, getString throws and the catch shows the generic
     * error dialog. Every amount key is optional, and a missing key leaves that field's earlier
     * text in place. getString also accepts numeric JSON values and returns them as text.
     */
    private void parseJSONResponse(String jsonString) {
        try {
            JSONObject mainJson = new JSONObject(jsonString);
            String status = mainJson.getString("status");
            if (status.equals("success")) {
                // For example, {"status":"success","total_credit":"50"} sets Constant.balance to
                // "50" and txtTotal to the rupee symbol followed by " 50".
                if (mainJson.has("total_credit")) {
                    Constant.balance = mainJson.getString("total_credit");
                    txtTotal.setText(getString(R.string.rupee_symbol)+" "+Constant.balance);
                }
                if (mainJson.has("impression")) {
                    txtImpression.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("impression"));
                }
                if (mainJson.has("install")) {
                    txtInstall.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("install"));
                }

                // Keys map to differently named labels: my_credit is Self, friend_credit is Team,
                // referral_credit is Level Income and install_credit is Extra Self Earn.
                if (mainJson.has("welcome_coin")) {
                    txtWelcomePoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("welcome_coin"));
                }
                if (mainJson.has("my_credit")) {
                    txtYourPoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("my_credit"));
                }
                if (mainJson.has("referral_credit")) {
                    txtRefPoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("referral_credit"));
                }
                if (mainJson.has("friend_credit")) {
                    txtFriendsPoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("friend_credit"));
                }
                if (mainJson.has("install_credit")) {
                    txtAppPoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("install_credit"));
                }

                // total_withdrawal is shown in the field labelled Recharge, and pending_withdrawal
                // in the field labelled Pending.
                if (mainJson.has("total_withdrawal")) {
                    txtBankPoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("total_withdrawal"));
                }
                if (mainJson.has("pending_withdrawal")) {
                    txtPendingPoints.setText(getString(R.string.rupee_symbol)+" "+mainJson.getString("pending_withdrawal"));
                }
                // On success, any server message is shown only as a short toast, after the amounts
                // are filled in.
                if (mainJson.has("message")) {
                    Toast.makeText(this, mainJson.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (status.equals("fail")) {
                if (mainJson.has("message")) {
                    Constant.showErrorDialog(this, "Response From Server", mainJson.getString("message"));
                }
            } else if (status.equals("session_expired")) {
                String message = mainJson.getString("message");
                showSessionExpired(message);
            } else {
                if (mainJson.has("message")) {
                    Constant.showErrorDialog(this, "Response From Server", mainJson.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * Shows a full-screen progress dialog, then posts the user id to url. Both callbacks dismiss
     * the dialog before doing anything else, so it never stays up after a reply or an error.
     */
    private void getWallet(String url) {
        Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        // FEATURE_NO_TITLE has to be requested before setContentView, or Android throws.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Constant.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            // A transparent background leaves only the custom layout over the translucent theme.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        // The animation view exists only after setContentView on the dialog, and it is sized to a
        // square half the screen width.
        LottieAnimationView myAnimation = progressDialog.findViewById(R.id.myAnimation);
        myAnimation.getLayoutParams().width = Constant.screenWidth / 2;
        myAnimation.getLayoutParams().height = Constant.screenWidth / 2;


        // Volley delivers these callbacks on the main thread, so they can update views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            parseJSONResponse(response);
        }, error -> {
            progressDialog.dismiss();
            Constant.showErrorDialog(WalletActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("user_id", Constant.userId);
                return param;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // One retry is allowed, and the 1.0 multiplier keeps the timeout the same for it.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
        // The request is queued on the queue from Constant.getRequestQueue rather than on a new
        // queue for each call.
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows a dialog that cannot be cancelled, so its button is the only way out. The button
     * clears the stored user details, marks the user as logged out and opens GmailActivity with
     * isTokenExpire set to true.
     */
    private void showSessionExpired(String message) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(false);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font,Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font,Typeface.BOLD);
        txtTitle.setText("Session");
        AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText("Login Again");
        btnOk.setOnClickListener(v -> {
            // The dialog is dismissed before finish so its window is not left attached to a
            // finished activity.
            dialog.dismiss();
            Constant.removeUserDetail(WalletActivity.this);
            Constant.setLoginDetail(WalletActivity.this, false);
            Intent intentLogin = new Intent(WalletActivity.this, GmailActivity.class);
            intentLogin.putExtra("isTokenExpire", true);
            startActivity(intentLogin);
            // Finishing here stops the back button from returning to the wallet after login data
            // has been cleared.
            finish();
        });
        dialog.show();
    }
}
