/*
 * Signs the user in with a Google account picked on the device. The button opens the system
 * account chooser, and the chosen address comes back in onActivityResult. Its local part becomes
 * the display name, and both are sent to the login endpoint while a loading dialog is shown. On a
 * "success" status the reply is stored through Constant and the app restarts at SplashActivity in
 * a fresh task; otherwise the server's message or a generic error dialog is shown.
 */
package com.cytenia.login;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.SplashActivity;
import com.cytenia.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GmailActivity extends AppCompatActivity {

    /**
     * Request code that ties the chooser's result back to this screen; onActivityResult ignores
     * any other code.
     */
    private static final int REQUEST_ACCOUNT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmail);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setTypeface(Constant.font, Typeface.BOLD);
        btnLogin.setText("Login with Gmail");
        // Only accounts of type "com.google" are offered; the chooser's other arguments are left
        // null.
        btnLogin.setOnClickListener(v -> startActivityForResult(AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and missing data end here with no request sent.
        if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email != null) {
                String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
                loginWithGmail(Utilities.API_GMAIL_LOGIN, email, name);
            }
        }
    }

    private void parseLoginResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // getString throws JSONException when "status" is missing, which lands in the generic
            // error dialog in the catch.
            if (object.getString("status").equals("success")) {
                // logo is optional in the reply; an empty string is stored when it is absent.
                String logo = object.has("logo") ? object.getString("logo") : "";
                Constant.setUserDetail(object, logo, this);
                Constant.setLoginDetail(this, true);
                Constant.getUserDetail(this);
                Intent intent = new Intent(this, SplashActivity.class);
                // NEW_TASK with CLEAR_TASK drops this screen and everything beneath it, so Back
                // from the splash cannot return to the login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // Any status other than "success" shows the server's message; a missing "message"
                // also falls to the catch.
                Constant.showErrorDialog(this, "Response From Server", object.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void loginWithGmail(String url, final String email, final String name) {
        final Dialog loadingDialog = new Dialog(this, android.R.style.Theme_Translucent);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.custom_progress_dialog);
        loadingDialog.setCancelable(Constant.isDialogCancelable);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadingDialog.show();
        LottieAnimationView myAnimation = loadingDialog.findViewById(R.id.myAnimation);
        // The animation is sized as a square of half the screen width, e.g. a 1080 px wide screen
        // gives 540×540.
        myAnimation.getLayoutParams().width = Constant.screenWidth / 2;
        myAnimation.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            loadingDialog.dismiss();
            parseLoginResponse(response);
        }, volleyError -> {
            loadingDialog.dismiss();
            Constant.showErrorDialog(this, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("name", name);
                // A null imeiNo is sent as an empty field.
                params.put("imei_no", Constant.imeiNo == null ? "" : Constant.imeiNo);
                params.put("version_code", Constant.version_code);
                return params;
            }
        };
        // Uses Volley's default timeout, retry count and backoff, so a slow POST may be sent
        // again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
