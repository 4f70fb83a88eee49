/*
 * Checks the static Constant fields that the launch, splash and login screens rely on. It covers
 * three things: what setData keeps across calls and what it resets, how getAPI builds endpoint
 * URLs from the stored getAPI reply, and how setUserDetail followed by getUserDetail loads the
 * user's token and profile. The tests read Constant's static state and the app's storage, so each
 * assertion depends on the calls made earlier in the same method.
 */
package com.cytenia;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The Constant rules the launch, splash and login rest on. */
public class ConstantTest extends AppTestBase {

    @Test
    public void setDataKeepsAdsNotificationAndIncomeTypeAndResetsTheRest() throws Exception {
        // The first call gives every field a non-default value, so the second call can show which
        // fields survive and which are reset.
        Constant.setData(new JSONObject().put("admob_banner", new JSONArray().put("b1")).put("notification", "Hello")
                .put("income_type", "Point").put("click_status", "1").put("balance", "42").put("current_status", "hold")
                .put("internetMessage", "Offline"));
        assertTrue(Constant.isAdsClickable);
        assertEquals("42", Constant.balance);

        // Only click_status is given here, and as "true" rather than "1", so isAdsClickable turns
        // false: only "1" counts as clickable. Banner, notification and income type keep their
        // first values, while balance, status and the internet message fall back to their
        // defaults.
        Constant.setData(new JSONObject().put("click_status", "true"));
        assertEquals("b1", Constant.admobBanner.getString(0));
        assertEquals("Hello", Constant.mainMessage);
        assertEquals("Point", Constant.incomeType);
        assertFalse(Constant.isAdsClickable);
        assertEquals("0", Constant.balance);
        assertEquals("active", Constant.status);
        assertEquals("Connection is too slow or May be off. \nTry Again Later", Constant.internetErrorMessage);
    }

    @Test
    public void getApiComposesUrlsAndAnswersEmpty() throws Exception {
        // Before setAPI runs nothing is stored, so every name answers with an empty string.
        assertEquals("", Constant.getAPI(app, "main_api"));
        Constant.setAPI(app, post("getAPI", "version_code", "1", "user_token", "").toString());
        assertEquals(server.baseUrl(), Constant.getAPI(app, "main_api"));
        assertEquals(server.baseUrl() + "impression", Constant.getAPI(app, "impression_api"));
        assertEquals(server.baseUrl() + "click", Constant.getAPI(app, "click_api"));
        assertEquals("", Constant.getAPI(app, "signup_api"));
        assertEquals("", Constant.getAPI(app, "wallet_api"));
        // A reply that is not JSON replaces the stored one and empties every lookup, rather than
        // leaving the earlier URLs in place.
        Constant.setAPI(app, "<html>");
        assertEquals("", Constant.getAPI(app, "main_api"));
    }

    @Test
    public void setUserDetailTakesTheTokenFromContent() throws Exception {
        JSONObject reply = post("loginWithGmail", "email", "token" + System.nanoTime() + "@example.com", "name", "Tok",
                "imei_no", "", "version_code", "1");
        Constant.setUserDetail(reply, "logo.png", app);
        // getUserDetail has to run to load what setUserDetail stored into the static fields before
        // they are read.
        Constant.getUserDetail(app);
        assertEquals(reply.getJSONObject("content").getString("user_token"), token());
        assertEquals("Tok", Constant.userName);
        assertEquals("logo.png", Constant.photo);

        // A reply without a token or profile fields leaves "0" and empty fields, not older values.
        Constant.setUserDetail(new JSONObject().put("content", new JSONObject().put("id", "7")), "", app);
        Constant.getUserDetail(app);
        assertEquals("0", token());
        assertEquals("7", Constant.userId);
        assertEquals("", Constant.userName);
    }
}
