/*
 * Bootstraps the app's server configuration. It asks for READ_PHONE_STATE, and once that is
 * granted, init fills shared Constant fields (user detail, font, version code, screen size, device
 * id), then initData POSTs the version code and user token to a configuration URL.
 * parseJSONResponse stores a successful reply through Constant.setAPI and Constant.setData. Every
 * reply or network error then ends in close(), which hands over to SplashActivity, whether the
 * reply succeeded, failed or would not parse.
 */
package com.cytenia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.AudienceNetworkAds;
import com.cytenia.permissionhelper.ActivityManagePermission;
import com.cytenia.permissionhelper.PermissionResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitActivity extends ActivityManagePermission {
    /**
     * Base path that Utilities appends endpoint names to. No code in this class assigns it;
     * SplashActivity sets it from Constant.getAPI before Utilities is first read.
     */
    public static String API_PATH ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AudienceNetworkAds.initialize(this);
        // init runs only on a grant. A plain denial leaves the splash layout showing with nothing
        // further started, and a permanent denial calls openSettingsApp.
        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                init();
            }

            @Override
            public void permissionDenied() {

            }

            @Override
            public void permissionForeverDenied() {
                openSettingsApp(InitActivity.this);
            }
        });

    }

    /**
     * finish() after starting SplashActivity keeps this screen out of the back stack, so pressing
     * back there does not return here.
     */
    private void close(){
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }

    private void init() {

        Constant.getUserDetail(this);
        Constant.font = Typeface.createFromAsset(getAssets(), Constant.fontName);

        try {
            // The int versionCode is turned into text by concatenation, so 12 becomes "12". The
            // fallback "1" keeps the version_code request parameter non-null.
            Constant.version_code = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Constant.version_code = "1";
            e.printStackTrace();
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Constant.screenWidth = outMetrics.widthPixels;
        Constant.screenHeight = outMetrics.heightPixels;
        // One fourteenth of the screen height in pixels, so 2240 px gives 160.
        Constant.textBoxSize = (Constant.screenHeight / 14);

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Returning here also skips initData, so no request is sent and close() is never
            // reached. init is entered from permissionGranted, where this check normally passes.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Constant.imeiNo = tm.getDeviceId();

        } catch (Exception e) {
            // A failure reading the device id is only logged; the configuration request below is
            // still sent.
            e.printStackTrace();
        }
        // The api.url system property, when set, overrides the built-in configuration URL.
        initData(System.getProperty("api.url", "https://wallpaper-api.example/wallpaper_downloader/api/getAPI"));

    }

    /**
     * Only a reply whose status is "success" is persisted, as the raw string through setAPI and as
     * the parsed object through setData. A missing status throws JSONException and, like any other
     * status, skips storage and simply moves on.
     */
    private void parseJSONResponse(String response){
        try {
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            if (status.equals("success")){
                Constant.setAPI(InitActivity.this,response);
                Constant.setData(object);
                close();
            }else {
                close();
            }
        }catch (JSONException e){
            close();
        }
    }

    private void initData(String api_path){

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                parseJSONResponse(responseString);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                close();
            }
        };

        // Volley calls getParams when it builds the form-encoded body, so the version code and
        // token are read at send time, not when this object is created.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, api_path, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version_code", Constant.version_code);
                params.put("user_token", Constant.getToken(InitActivity.this));

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };


        // Volley's default timeout, retry count and backoff multiplier, so one retry happens
        // before errorListener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Constant.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

}
