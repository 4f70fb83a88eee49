/*
 * Reports an app install to the server when it follows an ad click, and refreshes shared state in
 * Constant first. On each broadcast it takes the package name from the intent data, then reloads
 * user details, font, screen size and device ID into Constant. It posts the install to the
 * "install_api" URL only when ViewTaskActivity has flagged a banner or interstitial click. The
 * server reply updates Constant.balance, may show a message, and sets isSuccessfulInstall.
 */
package com.cytenia;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.cytenia.task.ViewTaskActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppReceiver extends BroadcastReceiver {

    private String packageName;
    private Context mContext;
    /**
     * Set true only after a reply parses as JSON; nothing in this class sets it back to false.
     */
    public static boolean isSuccessfulInstall = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        try{

            // mContext must be set before init, which uses it for the permission check, and before
            // sendData, whose callbacks and parameters read it.
            mContext = context;
            // The data URI reads "package:<name>", so dropping the scheme prefix leaves the bare
            // name: "package:com.example.app" becomes "com.example.app". A null data URI throws
            // here and is caught below, so nothing is sent.
            packageName = intent.getData().toString().replace("package:","");
            init(context);

            // Both flags are cleared before the request goes out, so a later install broadcast
            // with no new click posts nothing.
            if(ViewTaskActivity.isClickedOnBanner || ViewTaskActivity.isClickedOnInterstitial){
                ViewTaskActivity.isClickedOnBanner = false;
                ViewTaskActivity.isClickedOnInterstitial = false;
                sendData(Constant.getAPI(mContext,"install_api"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void init(Context context){

        // Loading preferences first means imeiNo keeps its stored value if the permission check
        // below returns early.
        Constant.getUserDetail(context);
        Constant.font = Typeface.createFromAsset(context.getAssets(), Constant.fontName);
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        dis.getMetrics(outMetrics);

        Constant.screenWidth = outMetrics.widthPixels;
        Constant.screenHeight = outMetrics.heightPixels;

        // Integer division: a 1280-pixel-high screen gives 106.
        Constant.textBoxSize = outMetrics.heightPixels / 12;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the method stops here and leaves the device ID from
            // preferences in place.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Constant.imeiNo = telephonyManager.getDeviceId();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendData(String url) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {

            try {


                JSONObject jsonObject = new JSONObject(response);
                // A reply without "balance" keeps the current figure rather than resetting it.
                Constant.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Constant.balance;
                if(jsonObject.has("message")){
                    Toast.makeText(mContext,jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }

                // Reached only when the reply parses; the error listener and the JSON catch leave
                // the flag unchanged.
                isSuccessfulInstall = true;

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Something went wrong can not credit "+Constant.incomeType+" in your account at the moment.", Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            Toast.makeText(mContext, "Something went wrong can not credit "+Constant.incomeType+" in your account at the moment.", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                params.put("install_status", "1");
                // Volley calls getParams when it builds the body, so it reads packageName as set
                // by the latest onReceive at that moment.
                params.put("package_name", packageName);
                params.put("name", ViewTaskActivity.name);
                // Sent as the text "1" when WiFi is connected, otherwise "0".
                params.put("wifi_status", Constant.getWiFiStatus(mContext));
                params.put("user_token",Constant.getToken(mContext));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // No resend after a timeout: a second try could credit the install twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue outlives this receiver, so the request and its callbacks run after
        // onReceive has returned.
        RequestQueue requestQueue = Constant.getRequestQueue(mContext);
        requestQueue.add(stringRequest);

    }

}
