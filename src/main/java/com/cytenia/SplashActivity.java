/*
 * Splash screen that restores saved state, waits five seconds and then routes the user. onCreate
 * sets InitActivity.API_PATH, then init loads stored user details into Constant along with the
 * font, version code, screen size and, if permitted, the device id, and posts a delayed task on
 * handler. Logged-out users go straight to MenuActivity. Logged-in users trigger a POST to
 * Utilities.API_INIT, and parseJSONResponse turns the reply into either MenuActivity or one of
 * four non-cancelable dialogs, whose buttons each finish this activity. canLoadInterstitial and
 * handler tie the delayed and asynchronous work to the activity lifecycle.
 */
package com.cytenia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cytenia.menu.MenuActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Cleared by onPause, onStop and onDestroy so that an interstitial which finishes loading
     * after the user has left is not shown; onAdLoaded navigates instead.
     */
    private boolean canLoadInterstitial = true;

    /** Holds the delayed navigation, which onDestroy removes. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must run before anything touches Utilities, whose URLs are built once from API_PATH when
        // the class loads. API_INIT is first read in the delayed callback in init(), after this
        // line.
        InitActivity.API_PATH = Constant.getAPI(SplashActivity.this, "main_api");
        init();
    }


    private void init() {
        Constant.getUserDetail(this);
        Constant.font = Typeface.createFromAsset(getAssets(), Constant.fontName);

        try {
            Constant.version_code = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback keeps version_code non-null for the request that getUserDetail sends
            // later.
            Constant.version_code = "1";
            e.printStackTrace();
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Constant.screenWidth = outMetrics.widthPixels;
        Constant.screenHeight = outMetrics.heightPixels;
        Constant.textBoxSize = (Constant.screenHeight / 14);

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission the IMEI stays unread; the delayed navigation below still runs.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Constant.imeiNo = tm.getDeviceId();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After 5000 ms the stored login flag decides the route. Logged-out users skip the network
        // entirely, and finish() keeps the splash out of the back stack.
        handler.postDelayed(() -> {
            if (!Constant.getLoginDetail(SplashActivity.this)) {
                startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                finish();
            } else {
                // The user_id and email sent with this request come from the fields getUserDetail
                // loaded at the top of init().
                getUserDetail(Utilities.API_INIT);
            }

        }, 5000);
    }

    /**
     * Dispatches on "status". "success" stores the reply and navigates; "session_expired" and
     * "update" get their own dialogs; "fail" or any unknown status shows the server message in the
     * generic error dialog. A missing "status" or "message" key throws JSONException, which shows
     * Constant.exceptionErrorMessage instead.
     */
    private void parseJSONResponse(String response) {

        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");

            if (status.equals("success")) {

                // A "content" key means the reply carries user details. They are saved together
                // with the logo, which stays empty when the key is absent, and then read back into
                // Constant by getUserDetail.
                if (object.has("content")) {
                    String logo = "";
                    if (object.has("logo")) {
                        logo = object.getString("logo");
                    }
                    Constant.setUserDetail(object, logo, this);
                    Constant.getUserDetail(this);
                }
                // Data, and the raw reply for the menu, are stored whether or not user details
                // came back.
                Constant.setData(object);
                Constant.setMenu(response,SplashActivity.this);
                // user_status is compared in lower case, so "Block" and "BLOCK" both reach the
                // blocked dialog. "pending", any other value, or no user_status at all opens
                // MenuActivity.
                if (object.has("user_status")) {
                    if (object.getString("user_status").toLowerCase().equals("block")) {
                        String message = object.getString("message");
                        showBlockedDialog(message);
                    }else if (object.getString("user_status").toLowerCase().equals("pending")) {
                        startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                        finish();
                    }else {
                        // Both branches open MenuActivity; only a logged-in user has Constant's
                        // user fields reloaded first.
                        if (Constant.getLoginDetail(SplashActivity.this)) {
                            Constant.getUserDetail(SplashActivity.this);
                            startActivity(new Intent(SplashActivity.this, MenuActivity.class));

                        } else {
                            startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                        }
                        finish();
                    }

                }else {
                    startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                    finish();
                }
            } else if (status.equals("fail")) {
                // getString throws if "message" is missing, which sends control to the catch and
                // its generic message.
                String message = object.getString("message");
                showDialog(message);
            }else if (status.equals("session_expired")) {
                String message = object.getString("message");
                showSessionExpired(message);
            }
            else if (status.equals("update")) {
                String message = object.getString("message");
                String packageName = object.getString("package_name");
                showUpdateDialog(message,packageName);
            } else {
                String message = object.getString("message");
                showDialog(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showDialog(Constant.exceptionErrorMessage);
        }
    }

    /**
     * Blocked users get only an exit button. setCancelable(false) stops the back key from
     * dismissing the dialog, so the activity ends through finish().
     */
    private void showBlockedDialog(String message) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView textView = dialog.findViewById(R.id.txtMessage);
        textView.setTypeface(Constant.font, Typeface.BOLD);
        textView.setText(message);

        TextView title = dialog.findViewById(R.id.txtTitle);
        title.setTypeface(Constant.font, Typeface.BOLD);
        title.setText("You Are Blocked");

        AppCompatButton btnOk =  dialog.findViewById(R.id.btnOk);
        btnOk.setText("Exit App");
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    /**
     * Generic error dialog shared by the "fail" status, unknown statuses, JSON errors and network
     * errors from getUserDetail. Its only button exits.
     */
    private void showDialog(String message) {
        final Dialog dialog = new Dialog(SplashActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView textView =  dialog.findViewById(R.id.txtMessage);
        textView.setTypeface(Constant.font, Typeface.BOLD);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);

        TextView title =  dialog.findViewById(R.id.txtTitle);
        title.setTypeface(Constant.font, Typeface.BOLD);
        title.setText(Constant.exceptionErrorTitle);

        AppCompatButton btnOk =  dialog.findViewById(R.id.btnOk);
        btnOk.setText("Exit App");
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    private void showSessionExpired(String message) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView textView =  dialog.findViewById(R.id.txtMessage);
        textView.setTypeface(Constant.font, Typeface.BOLD);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);

        TextView title =  dialog.findViewById(R.id.txtTitle);
        title.setTypeface(Constant.font, Typeface.BOLD);
        title.setText("Session");

        AppCompatButton btnOk =  dialog.findViewById(R.id.btnOk);
        btnOk.setText("Login Again");
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();

            // Runs before startActivity, so the stored details and login flag are already cleared
            // when MenuActivity starts.
            Constant.removeUserDetail(this);
            Constant.setLoginDetail(SplashActivity.this,false);

            startActivity(new Intent(this,MenuActivity.class));
            finish();
        });

        dialog.show();
    }

    private void showUpdateDialog(String message,String packageName) {
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView textView =  dialog.findViewById(R.id.txtMessage);
        textView.setText(message);
        textView.setGravity(Gravity.CENTER);

        TextView title =  dialog.findViewById(R.id.txtTitle);
        title.setText("Update the App");

        AppCompatButton btnOk =  dialog.findViewById(R.id.btnOk);
        btnOk.setText("Update Now");
        btnOk.setOnClickListener(v -> {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // package_name is parsed as a full URI, so it must be something an ACTION_VIEW
                // intent can open. If no app handles it, the exception is caught and the activity
                // still finishes.
                intent.setData(Uri.parse(packageName));
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    /**
     * Sends the stored user_id and email with the version code and token. Success goes to
     * parseJSONResponse; any Volley error, including a timeout after the retry, shows the generic
     * error dialog.
     */
    private void getUserDetail(String api_path) {

        Response.Listener<String> responseListener = SplashActivity.this::parseJSONResponse;

        Response.ErrorListener errorListener = error -> showDialog(Constant.exceptionErrorMessage);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, api_path, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("email", Constant.email);
                params.put("version_code", Constant.version_code);
                params.put("user_token", Constant.getToken(SplashActivity.this));

                return params;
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
     * Loads one interstitial, using the first entry of Constant.admobInterstitial as the ad unit
     * id. A failed load, an empty unit id, a late load or any exception goes straight to
     * intentAfterInterstitial; a shown ad does so when closed.
     */
    private void showInterstitial() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitialAd = new InterstitialAd(SplashActivity.this);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    intentAfterInterstitial();
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {
                    intentAfterInterstitial();
                }

                @Override
                public void onAdLoaded() {
                    // Loading is asynchronous, so canLoadInterstitial is rechecked here. If the
                    // user has left meanwhile, the ad is skipped and navigation happens directly.
                    if (interstitialAd.isLoaded() && canLoadInterstitial) {
                        interstitialAd.show();
                    } else {
                        intentAfterInterstitial();
                    }
                }
            });
            // If reading the first entry throws, the catch below still navigates.
            interstitialAd.setAdUnitId(Constant.admobInterstitial.getString(0));
            if(!interstitialAd.getAdUnitId().equals("")) {
                interstitialAd.loadAd(adRequest);
            }else {
                intentAfterInterstitial();
            }
        } catch (Exception e) {
            intentAfterInterstitial();
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other routes, this does not call finish(), so the splash stays in the back stack.
     */
    private void intentAfterInterstitial() {
        startActivity(new Intent(SplashActivity.this, MenuActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        canLoadInterstitial = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        canLoadInterstitial = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        canLoadInterstitial = false;
        // Passing null removes every pending callback and message, including the five-second
        // navigation, so nothing starts after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
