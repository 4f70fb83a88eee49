/*
 * Holds the app's process-wide state as static fields, together with the helpers that fill and use
 * it. At login, setUserDetail writes the server's user record into the "userPref" preferences and
 * the token into "token"; getUserDetail later copies the record back into the user fields. setData
 * overwrites ad-unit lists, messages, balance, status and ad flags from a server config object.
 * setAPI stores the endpoint JSON that getAPI later turns into full URLs. The remaining methods
 * check the network and WiFi, keep the login flag, show the error dialog, convert HTML and timer
 * text, and hand out the single Volley queue.
 */
package com.cytenia;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.google.gson.Gson;
import com.cytenia.menu.MenuItems;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constant {

    /**
     * Filled from preferences by getUserDetail, then replaced by the device ID in AppReceiver.init
     * when READ_PHONE_STATE is granted.
     */
    public static String imeiNo = "";
    /**
     * Each *Key string names the entry in the "userPref" preferences that setUserDetail writes and
     * getUserDetail reads for the field just above it.
     */
    public static String imeiNoKey = "imeiNoKey";

    public static String userId = "";
    public static String userIdKey = "userIdKey";

    public static String userName = "";
    public static String userNameKey = "userNameKey";

    public static String referralCode = "";
    public static String referralCodeKey = "referralCodeKey";

    public static String mobileNo = "";
    public static String mobileNoKey = "mobileNoKey";

    public static String email = "";
    public static String emailKey = "emailNoKey";

    public static String myPin = "";
    public static String myPinKey = "mypinNoKey";

    public static String photo = "";
    public static String photoKey = "photoKey";

    /**
     * The ad-unit lists start empty. setData replaces a list only when the config has the matching
     * key, so older lists survive a config that leaves some keys out.
     */
    public static JSONArray fbBanner = new JSONArray();
    public static JSONArray fbVideo = new JSONArray();
    public static JSONArray fbInterstitial = new JSONArray();
    public static JSONArray admobBanner = new JSONArray();
    public static JSONArray admobInterstitial = new JSONArray();
    public static JSONArray admobVideo = new JSONArray();
    public static JSONArray unityVideo = new JSONArray();
    public static JSONArray nativeIds = new JSONArray();
    public static JSONArray videoIds = new JSONArray();

    /**
     * Replaced by the config's "notification" text; kept when that key is absent.
     */
    public static String mainMessage = "Welcome";

    public static String FACEBOOK = "com.facebook.katana";
    public static String TWITTER = "com.twitter.android";
    public static String WHATSAPP = "com.whatsapp";

    public static boolean isDialogCancelable = false;

    private final String SHA1_SIGN = "94:8E:A0:6D:15:BE:3F:58:EC:2E:8F:C2:53:F0:14:01:69:B3:AF:DE";
    private final String SHA256_SIGN = "1F:E0:72:02:05:04:10:B7:C4:6B:46:DA:05:FF:F3:73:1B:6B:59:6E:6B:3E:1F:3C:16:9B:0A:85:67:DD:D9:E1";
    private JSONObject responseObj;

    public static Typeface font;
    public static String fontName = "font/myriad_pro.OTF";

    public static String loggedInPref = "loggedIn";

    public static String UserPref = "userPref";
    public static String UserLoginPref = "userLoginPref";

    /**
     * True only when the config's click_status is exactly "1".
     */
    public static boolean isAdsClickable = false;

    /**
     * Stored as text as the server sends it. setData resets it to "0" when the key is absent,
     * while the install reply in AppReceiver keeps the old figure in that case.
     */
    public static String balance = "0";
    public static String status = "active";
    public static String block_reason = "";

    public static String internetErrorMessage = "Please Check the Internet Connection.";
    public static String internetErrorTitle = "Internet";

    public static String exceptionErrorMessage = "Something Went Wrong. Please Try Again Later.";
    public static String exceptionErrorTitle = "Attention!";

    public static boolean isClickedOnFullScreen = false;

    /**
     * Shown in the install failure toasts; setData keeps the current value when "income_type" is
     * absent.
     */
    public static String incomeType = "Coin";

    public static MenuItems menuItems = new MenuItems();

    public static String version_code = "";

    public static String ads_image = "";
    public static String ads_link = "";

    public static boolean customAdsStatus = false;

    /**
     * Defaults stay in use until AppReceiver.init stores the real display size.
     */
    public static int screenWidth = 800;
    public static int screenHeight = 1280;
    /**
     * Zero until AppReceiver.init sets it to one twelfth of the screen height in pixels.
     */
    public static int textBoxSize;

    /**
     * Created once and then returned to every caller of getRequestQueue.
     */
    private static RequestQueue requestQueue;

    public static void setUserDetail(JSONObject jsonObject, String login_type, Context context) throws JSONException {
        SharedPreferences userPref = context.getSharedPreferences(UserPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPref.edit();
        // clear() drops every earlier entry, so a field missing from "content" ends up as an empty
        // string rather than its old value.
        editor.clear();
        // A reply without "content" throws JSONException to the caller before anything is written,
        // so the stored record is left as it was.
        JSONObject contentObj = jsonObject.getJSONObject("content");

        String id = contentObj.has("id") ? contentObj.getString("id") : "";
        String name = contentObj.has("name") ? contentObj.getString("name") : "";
        String referral_code = contentObj.has("referral_code") ? contentObj.getString("referral_code") : "";
        String mobile_no = contentObj.has("mobile_no") ? contentObj.getString("mobile_no") : "";
        String email = contentObj.has("email") ? contentObj.getString("email") : "";
        String imei_no = contentObj.has("imei_no") ? contentObj.getString("imei_no") : "";
        String my_pin = contentObj.has("my_pin") ? contentObj.getString("my_pin") : "";


        // The token goes to its own "token" file, with "0" when the reply has none. Clearing
        // "userPref" later leaves it in place.
        saveToken(context, contentObj.has("user_token") ? contentObj.getString("user_token") : "0");

        editor.putString(userIdKey, id);
        editor.putString(userNameKey,name);
        editor.putString(referralCodeKey,referral_code);
        editor.putString(mobileNoKey,mobile_no);
        editor.putString(emailKey,email);
        editor.putString(imeiNoKey,imei_no);
        editor.putString(myPinKey, my_pin);
        // photoKey receives the login_type argument, so getUserDetail later loads that value into
        // photo.
        editor.putString(photoKey, login_type);

        editor.apply();

    }

    /**
     * Copies the server config into the static fields, with two fallback rules. Ad lists,
     * notification text and incomeType keep their current value when their key is absent. Error
     * messages, balance, status, block reason, the custom ad flag, ad image and ad link fall back
     * to fixed defaults instead. A key present with the wrong JSON type throws JSONException and
     * stops part-way, so earlier fields are already updated.
     */
    public static void setData(JSONObject jsonObject) throws JSONException {

        admobBanner = jsonObject.has("admob_banner") ? jsonObject.getJSONArray("admob_banner") : admobBanner;
        admobInterstitial = jsonObject.has("admob_interstitial") ? jsonObject.getJSONArray("admob_interstitial") : admobInterstitial;
        admobVideo = jsonObject.has("admob_video") ? jsonObject.getJSONArray("admob_video") : admobVideo;
        fbBanner = jsonObject.has("fb_banner") ? jsonObject.getJSONArray("fb_banner"): fbBanner;
        fbVideo = jsonObject.has("fb_video") ? jsonObject.getJSONArray("fb_video"): fbVideo;
        fbInterstitial = jsonObject.has("fb_interstitial") ? jsonObject.getJSONArray("fb_interstitial"): fbInterstitial;
        unityVideo = jsonObject.has("unity_video")  ? jsonObject.getJSONArray("unity_video"): unityVideo;
        nativeIds = jsonObject.has("native") ? jsonObject.getJSONArray("native"): nativeIds;
        videoIds = jsonObject.has("video") ? jsonObject.getJSONArray("video"): videoIds;
        mainMessage = jsonObject.has("notification") ? jsonObject.getString("notification"):mainMessage;

        String isClickableKey = jsonObject.has("click_status") ? jsonObject.getString("click_status") : "0";
        // Only "1" turns clicks on; "0", "true" or a missing key all leave isAdsClickable false.
        isAdsClickable = isClickableKey.equals("1");

        internetErrorMessage = jsonObject.has("internetMessage") ? jsonObject.getString("internetMessage"): "Connection is too slow or May be off. \nTry Again Later";
        exceptionErrorMessage = jsonObject.has("exceptionMessage") ? jsonObject.getString("exceptionMessage"): "Failed to get Response from the Server.\nMay be server is busy or your Internet is slow.";

        balance = jsonObject.has("balance") ? jsonObject.getString("balance"): "0";

        status = jsonObject.has("current_status") ? jsonObject.getString("current_status"): "active";

        block_reason = jsonObject.has("block_reason") ? jsonObject.getString("block_reason"): "";

        String customAds = jsonObject.has("custom_ads_status") ? jsonObject.getString("custom_ads_status"): "0";

        // Same rule as click_status: only "1" enables custom ads.
        customAdsStatus = customAds.equals("1");

        incomeType = jsonObject.has("income_type") ? jsonObject.getString("income_type"): incomeType;

        ads_image = jsonObject.has("ads_image") ? jsonObject.getString("ads_image"): "";
        ads_link = jsonObject.has("ads_link") ? jsonObject.getString("ads_link"): "";

    }

    public static void setMenu(String json, Context context) throws JSONException {
        Gson gson = new Gson();
        // Replaces menuItems with whatever Gson builds from the JSON string.
        menuItems = gson.fromJson(json,MenuItems.class);
    }

    /**
     * Missing entries read as empty strings, so after removeUserDetail every user field comes back
     * empty.
     */
    public static void getUserDetail(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(UserPref, Context.MODE_PRIVATE);

        userId = prefs.getString(userIdKey,"");
        userName = prefs.getString(userNameKey,"");
        mobileNo = prefs.getString(mobileNoKey,"");
        referralCode = prefs.getString(referralCodeKey,"");
        imeiNo = prefs.getString(imeiNoKey,"");
        email = prefs.getString(emailKey,"");
        myPin = prefs.getString(myPinKey,"");
        photo = prefs.getString(photoKey,"");

    }

    public static boolean isDownloadFromStore(Context act) {
        String strInstallerStore;
        boolean result = false;
        try {
            strInstallerStore = act.getPackageManager().getInstallerPackageName(act.getPackageName());
            // True when an installer package is recorded for this app. A null or empty installer
            // name, or any Throwable, gives false.
            result = !TextUtils.isEmpty(strInstallerStore);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not yet connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String getWiFiStatus(Context mContext){
        ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Returns text rather than a boolean because the result is sent directly as a form
        // parameter.
        if (mWifi != null && mWifi.isConnected()) {
            return "1";
        }

        return "0";

    }

    /**
     * Clears the login flag and the user record; the "token" and "api" preferences are kept.
     */
    public static void removeUserDetail(Context mContext){
        SharedPreferences pref = mContext.getSharedPreferences(UserLoginPref, Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().apply();


        SharedPreferences userPref = mContext.getSharedPreferences(UserPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = userPref.edit();
        userEditor.clear().apply();
    }

    public static boolean getLoginDetail(Context context){
        SharedPreferences pref = context.getSharedPreferences(UserLoginPref, Context.MODE_PRIVATE); // 0 - for private mode
        // False until setLoginDetail has stored a value, and again after removeUserDetail.
        return pref.getBoolean(loggedInPref,false);
    }

    public static void setLoginDetail(Context context, boolean boolKey){
        SharedPreferences pref = context.getSharedPreferences(UserLoginPref, Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        // Clearing before the put leaves loggedIn as the only entry in the file.
        editor.clear();
        editor.putBoolean(loggedInPref,boolKey);
        editor.apply();
    }


    /**
     * Stores the endpoint JSON as raw text; getAPI parses it again on every call.
     */
    public static void setAPI(Context context, String api){
        SharedPreferences pref = context.getSharedPreferences("api", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.putString("response",api);
        editor.apply();
    }

    public static void saveToken(Context context, String token){
        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.putString("token_value",token);
        editor.apply();
    }

    public static String getToken(Context context){

        SharedPreferences pref = context.getSharedPreferences("token", Context.MODE_PRIVATE); // 0 - for private mode

        return pref.getString("token_value","");
    }

    /**
     * Builds an endpoint URL from the stored JSON. Each key other than main_api is appended to
     * main_api, so with main_api "A/" and install_api "b", a call with "install_api" returns
     * "A/b". An unknown key skips the switch and returns "". Nothing stored, text that fails to
     * parse, or a missing entry throws, which the catch turns into "".
     */
    public static String getAPI(Context context, String key){
        String api = "";
        SharedPreferences pref = context.getSharedPreferences("api", Context.MODE_PRIVATE); // 0 - for private mode

        try {
            String response = pref.getString("response","");
            JSONObject jsonObject = new JSONObject(response);
            switch (key){
                case "main_api":
                    api = jsonObject.getString("main_api");
                    break;
                case "impression_api":
                    api = jsonObject.getString("main_api") + jsonObject.getString("impression_api");
                    break;
                case "click_api":
                    api = jsonObject.getString("main_api") + jsonObject.getString("click_api");
                    break;
                case "install_api":
                    api = jsonObject.getString("main_api") + jsonObject.getString("install_api");
                    break;
                case "signup_api":
                    api = jsonObject.getString("main_api") + jsonObject.getString("signup_api");
                    break;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return api;
    }

    /**
     * Shows a modal message with a heading and a single OK button. Any exception while building or
     * showing it is printed and swallowed, so the caller gets no signal that nothing appeared.
     */
    public static void showErrorDialog( Context activity, String heading, String message){

        try {
            final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Back presses and outside touches do not close it; only the OK button does.
            dialog.setCancelable(false);

            TextView txtMessage = dialog.findViewById(R.id.txtMessage);

            // Uses Constant.font, which AppReceiver.init loads from assets.
            txtMessage.setTypeface(font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtHeading = dialog.findViewById(R.id.txtTitle);

            txtHeading.setTypeface(font, Typeface.BOLD);
            txtHeading.setText(heading);

            AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);

            btnOk.setOnClickListener((v) -> dialog.dismiss());

            dialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Works like the overload above, except that isHtml true passes the message through fromHtml
     * so markup shows as styled text.
     */
    public static void showErrorDialog( Context activity, String heading, String message, boolean isHtml){

        try {

            final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            dialog.setCancelable(false);

            TextView txtMessage = dialog.findViewById(R.id.txtMessage);

            txtMessage.setTypeface(font, Typeface.BOLD);
            if(isHtml){
                txtMessage.setText(fromHtml(message));
            } else {
                txtMessage.setText(message);
            }
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtHeading = dialog.findViewById(R.id.txtTitle);

            txtHeading.setTypeface(font, Typeface.BOLD);
            txtHeading.setText(heading);

            AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static Spanned fromHtml(String html){
        Spanned result;
        // From API level 24 the call needs a mode flag; older versions have only the one-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static boolean appInstalledOrNot(Context mContext, String uri) {
        PackageManager pm = mContext.getPackageManager();
        try {
            // A NameNotFoundException means the package is not installed; any other exception
            // reaches the caller.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Formats a duration as [h:]m:ss. For 3,725,000 ms: hours 1, remainder 125,000 ms gives
     * minutes 2, and the leftover 5,000 ms gives seconds 5, so the result is "1:2:05". For 65,000
     * ms the result is "1:05".
     */
    public static String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString;

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000 * 60 * 60));
        int minutes = (int)(milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if(hours > 0){
            // Hours appear only for at least one full hour, and minutes are never zero-padded.
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            // Seconds always have two digits, so 5 becomes "05".
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * The one request queue of the app, made on first use with the application context, so that
     * no screen starts dispatcher threads of its own.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps the long-lived queue from holding on to whichever
            // screen called first.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
