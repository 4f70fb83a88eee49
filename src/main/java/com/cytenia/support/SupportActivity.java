/*
 * Support screen: it loads the question titles into a spinner, shows past requests in
 * SupportHistoryFragment and posts a new question with the selected title. Both calls go through
 * post, which adds the stored user id and token, shows a loading dialog and hands the reply to a
 * parser. The submit reply may update Constant.balance. A "session_expired" status clears the
 * login and sends the user back to GmailActivity.
 */
package com.cytenia.support;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.login.GmailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {

    private Spinner spinnerTitle;
    private EditText etQuestion;

    private void initToolbar(String title) {
        TextView txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        // Shows the rupee_symbol string, then Constant.balance, separated by a space; the balance
        // is read only once, here.
        txtBalance.setText(String.format("%s %s", getString(R.string.rupee_symbol), Constant.balance));
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(title);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Tapping anywhere on the toolbar closes the screen, as does the up arrow.
        toolbar.setOnClickListener(view -> finish());
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        initToolbar("Support");
        spinnerTitle = findViewById(R.id.spinnerTitle);
        etQuestion = findViewById(R.id.etQuestion);
        etQuestion.setTypeface(Constant.font, Typeface.NORMAL);
        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(Constant.font, Typeface.NORMAL);
        btnSubmit.setOnClickListener(view -> {
            // Blank or whitespace-only questions are stopped here, before any request.
            if (etQuestion.getText().toString().trim().equals("")) {
                Toast.makeText(SupportActivity.this, "Please Enter the Question", Toast.LENGTH_SHORT).show();
            } else {
                sendSupportRequest(Utilities.API_SUPPORT_REQUEST);
            }
        });
        // The history fragment is replaced and the titles are fetched on every onCreate.
        loadHistory();
        getTitles(Utilities.API_GET_SUPPORT_TITLE);
    }

    private void loadHistory() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new SupportHistoryFragment()).commit();
    }

    private void parseTitleResponse(String response) {
        try {
            // Catches Exception rather than JSONException because Gson throws its own unchecked
            // errors on bad JSON, and a null content list would throw NullPointerException in the
            // loop.
            SupportTitleItem titleItem = new Gson().fromJson(response, SupportTitleItem.class);
            ArrayList<String> titles = new ArrayList<>();
            for (SupportTitleItem.Content content : titleItem.content) {
                titles.add(content.name);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTitle.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void parseSupportResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // balance is replaced only when the reply carries it, whatever the status.
            Constant.balance = object.has("balance") ? object.getString("balance") : Constant.balance;
            if (object.getString("status").equals("success")) {
                if (object.has("message"))
                    Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
                etQuestion.setText("");
                // Reloading the history fragment shows the question just sent.
                loadHistory();
            } else if (object.getString("status").equals("session_expired")) {
                // A session_expired reply without "message" throws and ends in the generic error
                // dialog.
                showSessionExpired(object.getString("message"));
            } else {
                // Other statuses that carry no message show nothing.
                if (object.has("message"))
                    Constant.showErrorDialog(this, "Response From Server", object.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    private void showSessionExpired(String msg) {
        Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Not cancelable: the only way out is the button, which signs the user out.
        dialog.setCancelable(false);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(msg);
        txtMessage.setGravity(Gravity.CENTER);
        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("Session");
        AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText("Login Again");
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            // Stored user details and the login flag are cleared before GmailActivity opens with
            // isTokenExpire set.
            Constant.removeUserDetail(SupportActivity.this);
            Constant.setLoginDetail(SupportActivity.this, false);
            Intent intent = new Intent(SupportActivity.this, GmailActivity.class);
            intent.putExtra("isTokenExpire", true);
            startActivity(intent);
            finish();
        });
        dialog.show();
    }

    private void getTitles(String url) {
        // post writes the user id and token into this map, so it must be a mutable one.
        post(url, new HashMap<>(), this::parseTitleResponse);
    }

    private void sendSupportRequest(String url) {
        Map<String, String> params = new HashMap<>();
        // With no titles loaded the spinner has no selection, and an empty title is sent.
        params.put("title", spinnerTitle.getSelectedItem() == null ? "" : spinnerTitle.getSelectedItem().toString());
        params.put("question", etQuestion.getText().toString());
        post(url, params, this::parseSupportResponse);
    }

    private void post(String url, final Map<String, String> params, Response.Listener<String> listener) {
        // The caller's map is changed in place; getParams below returns this same map.
        params.put("user_id", Constant.userId);
        params.put("user_token", Constant.getToken(this));
        final Dialog loadingDialog = new Dialog(SupportActivity.this, android.R.style.Theme_Translucent);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.custom_progress_dialog);
        loadingDialog.setCancelable(Constant.isDialogCancelable);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadingDialog.show();
        LottieAnimationView myAnimation = loadingDialog.findViewById(R.id.myAnimation);
        myAnimation.getLayoutParams().width = Constant.screenWidth / 2;
        myAnimation.getLayoutParams().height = Constant.screenWidth / 2;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            loadingDialog.dismiss();
            listener.onResponse(response);
        }, volleyError -> {
            loadingDialog.dismiss();
            // Network errors show the generic exception dialog, not a connection message.
            Constant.showErrorDialog(this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // A retry count of 0 means a timed-out POST is not sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
