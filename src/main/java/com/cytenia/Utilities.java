/*
 * Endpoint URLs for the server API, each built by appending a path segment to
 * InitActivity.API_PATH. The concatenation runs once, in the static initializer when the class is
 * first used, so later changes to API_PATH do not reach these fields. If API_PATH is still null at
 * that moment, Java string concatenation yields text such as "nulldefender_initial".
 */
package com.cytenia;

public class Utilities {


    /**
     * The endpoint SplashActivity posts the stored user_id, email, version code and token to after
     * its five-second delay.
     */
    public static String API_INIT = InitActivity.API_PATH + "defender_initial";
    public static String API_GMAIL_LOGIN = InitActivity.API_PATH + "loginWithGmail";
    public static String API_VIDEO_TASK = InitActivity.API_PATH + "video_task";
    public static String API_WALLET = InitActivity.API_PATH + "wallet";
    public static String API_NETWORK = InitActivity.API_PATH + "network";
    public static String API_NOTIFICATION = InitActivity.API_PATH + "notification";

    public static String API_CLICK_CONFIG = InitActivity.API_PATH + "getClickConfigs";
    public static String API_WALLPAPER = InitActivity.API_PATH + "wallpaper";
    public static String API_RMENU = InitActivity.API_PATH + "getRingtoneMenu";
    public static String API_RINGTONE = InitActivity.API_PATH + "getRingtone";
    public static String API_VMENU = InitActivity.API_PATH + "getVideoMenu";
    public static String API_VIDEO = InitActivity.API_PATH + "getVideo";

    public static String API_SHARE_MESSAGE = InitActivity.API_PATH + "shareApp";
    public static String API_SHARE_YOUTUBE = InitActivity.API_PATH + "shareYoutube";
    public static String API_SHARE_TELEGRAM = InitActivity.API_PATH + "shareTelegram";
    public static String API_SHARE_FACEBOOK = InitActivity.API_PATH + "shareFacebook";
    public static String API_PRIVACY = InitActivity.API_PATH + "getPrivacyPolicy";

    //Transfer Wallet
    public static String API_DOMESTIC_TRANSFER_REQUEST = InitActivity.API_PATH + "defenderTransferRequest";
    public static String API_DOMESTIC_TRANSFER_HISTORY = InitActivity.API_PATH + "domestic_transfer_history";

    //Support
    public static String API_GET_SUPPORT_TITLE = InitActivity.API_PATH + "getSupportTitle";
    public static String API_SUPPORT_REQUEST = InitActivity.API_PATH + "support_request";
    public static String API_SUPPORT_HISTORY = InitActivity.API_PATH + "support_history";

    //Task
    public static String API_TASK = InitActivity.API_PATH + "task";
    public static String API_TASK_DATA = InitActivity.API_PATH + "getTaskData";
    public static String API_FAQ = InitActivity.API_PATH + "faq";

    /**
     * Login and sign-up endpoints. Like every field here, they are fixed at class load from
     * whatever API_PATH held then.
     */
    public static String API_LOGIN = InitActivity.API_PATH + "defender_login";
    public static String API_SIGN_UP = InitActivity.API_PATH + "defender_signup";


}
