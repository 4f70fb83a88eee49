/*
 * Shows the user's transfer history as a list built from one POST reply. onCreate sets up the ad
 * banner and toolbar, then calls getHistory when the network is up, and a swipe-to-refresh repeats
 * that call. getHistory covers the screen with a progress dialog, posts user_id and user_token,
 * and passes the reply to parseJSONResponse. That method updates the shared balance and either
 * sets a HistoryAdapter on the list, shows the empty text, or opens the session-expired dialog.
 * Each row is rendered as HTML text from one Content entry, and tapping its share area sends that
 * entry's details as plain text to a single messaging package.
 */
package com.cytenia.redeem;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;
import com.cytenia.login.GmailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads shared state from Constant (font, balance, userId, screen width, ad settings) that must be
 * filled before it starts; the only Constant fields it assigns directly are balance and the
 * full-screen ad flag.
 */
public class RedeemHistoryActivity extends AppCompatActivity {

    /**
     * Gets a new HistoryAdapter on each successful reply; the old adapter is replaced rather than
     * updated.
     */
    private ListView listView;
    /**
     * Hidden until a reply comes in; shown for an empty list, a non-success status or a parse
     * error.
     */
    private TextView txtNoItemFound;

    /**
     * Set from the response flag on each successful reply and read by every row in getView, so the
     * share area shows on all rows or on none.
     */
    private boolean isWhatsApp = false;


    /**
     * Fills the balance and title views from Constant and makes both a tap on the toolbar and its
     * up arrow close the activity. The balance text is set only here, so a balance changed by a
     * later reply appears the next time the screen is built.
     */
    private void initToolbar(String typeName){
        TextView txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Constant.font, Typeface.NORMAL);
        txtBalance.setText(getString(R.string.rupee_symbol)+" "+Constant.balance);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.NORMAL);
        txtName.setText(typeName);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Clears the toolbar's own title so the name text view is the only title shown.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setOnClickListener(v -> finish());

        toolbar.setNavigationOnClickListener(v -> finish());

        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // was set.
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Adds one banner to the adView container when Constant.admobBanner is set, using its first
     * entry as the ad unit id.
     */
    private void initAds(){
        // The overlay image is visible only when ads are not clickable. Its listener does nothing,
        // but setting a listener makes the view clickable, so it takes taps instead of passing
        // them to views below it.
        ImageView imageView = findViewById(R.id.imageView);
        if(Constant.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(v -> {

        });
        if(Constant.admobBanner !=null) {
            // An exception before the banner is added, such as one from reading the first id
            // entry, is only printed, and the screen carries on without a banner.
            try {
                AdRequest request = new AdRequest.Builder().build();
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(request);
                }
                LinearLayout linearLayout = findViewById(R.id.adView);
                linearLayout.addView(adView);

                // Sets the shared Constant.isClickedOnFullScreen flag to true when the ad opens an
                // overlay and back to false when that overlay closes.
                adView.setAdListener(new AdListener(){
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



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAds, initToolbar and the findViewById calls below,
        // because they all look up views in it.
        setContentView(R.layout.activity_redeem_history);

        initAds();

        initToolbar("History");

        txtNoItemFound = findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setVisibility(View.GONE);

        final SwipeRefreshLayout layout = findViewById(R.id.swipe_refresh_layout);
        layout.setRefreshing(false);
        layout.setOnRefreshListener(() -> {
            // Stops the pull-down spinner at once, because getHistory shows its own full-screen
            // progress dialog while the request runs.
            layout.setRefreshing(false);
            // With no network, no request is made and an error dialog is shown; the current list
            // stays as it was.
            if(Constant.isNetworkAvailable(this))
                getHistory(Utilities.API_DOMESTIC_TRANSFER_HISTORY);
            else
                Constant.showErrorDialog(this,Constant.internetErrorTitle,Constant.internetErrorMessage);
        });

        // Found before the first getHistory call so the reply handler has a list to fill.
        listView = findViewById(R.id.listView);
        if(Constant.isNetworkAvailable(this))
            getHistory(Utilities.API_DOMESTIC_TRANSFER_HISTORY);
        else
            Constant.showErrorDialog(this,Constant.internetErrorTitle,Constant.internetErrorMessage);

    }


    /**
     * Reads the reply twice: once as a JSONObject for the balance and status keys, and once with
     * Gson into RedeemHistoryItem for the typed list.
     */
    private void parseJSONResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // Keeps the old shared balance when the reply has no balance key, for example an error
            // reply that holds only status and message.
            Constant.balance = object.has("balance")?object.getString("balance"):Constant.balance;
            Gson gson = new Gson();
            RedeemHistoryItem redeemHistoryItem = gson.fromJson(response,RedeemHistoryItem.class);
            // A reply counts as a success only when the content list is non-null and the status is
            // exactly "success". If status is absent, the equals call throws, control goes to the
            // catch, and the error dialog is shown.
            if(redeemHistoryItem!=null && redeemHistoryItem.content!=null
            && redeemHistoryItem.status.equals("success")){
                HistoryAdapter adapter = new HistoryAdapter(redeemHistoryItem.content);
                listView.setAdapter(adapter);
                // Any value other than "1" hides the share area on every row. The flag is set
                // after setAdapter, but rows are only drawn on a later layout pass, so they see
                // the new value.
                isWhatsApp = redeemHistoryItem.isWhatsApp.equals("1");

                // An empty list still gets an adapter, so old rows are cleared and only the empty
                // text shows.
                if(redeemHistoryItem.content.size()>0)
                    txtNoItemFound.setVisibility(View.GONE);
                else
                    txtNoItemFound.setVisibility(View.VISIBLE);
            }
            else{
                txtNoItemFound.setVisibility(View.VISIBLE);

                // getString throws if the status key is missing, which also ends in the catch's
                // error dialog. Any status other than session_expired just leaves the empty text
                // showing.
                String status = object.getString("status");
                if(status.equals("session_expired"))
                    showSessionExpired(object.getString("message"));
            }

        } catch (Exception e) {
            // Any failure while parsing, including a body that is not JSON, shows the empty text
            // and a generic error dialog.
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Constant.showErrorDialog(this,Constant.exceptionErrorTitle,Constant.exceptionErrorMessage);
        }
    }

    /**
     * Sends one form-encoded POST to url and routes the reply to parseJSONResponse. A progress
     * dialog covers the screen until one of the callbacks runs.
     */
    private void getHistory(String url){
        final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the wait can be cancelled comes from Constant.isDialogCancelable. Cancelling
        // only hides the dialog; the request keeps running and its callback still fires.
        dialog.setCancelable(Constant.isDialogCancelable);
        if(dialog.getWindow()!=null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        LottieAnimationView animationView = dialog.findViewById(R.id.myAnimation);
        // Sizes the animation to a square half the screen width, for example 540 by 540 pixels on
        // a screen 1080 pixels wide.
        animationView.getLayoutParams().width = Constant.screenWidth/2;
        animationView.getLayoutParams().height = Constant.screenWidth/2;

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            // Both callbacks dismiss the dialog first, so it does not outlive the request.
            dialog.dismiss();
            parseJSONResponse(response);
        }, error -> {
            dialog.dismiss();
            // Network failures and error HTTP codes end here with the generic error dialog; the
            // list keeps its previous contents.
            Constant.showErrorDialog(this,Constant.exceptionErrorTitle,Constant.exceptionErrorMessage);
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<>();
                map.put("user_id",Constant.userId);
                map.put("user_token",Constant.getToken(RedeemHistoryActivity.this));
                return map;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Timeout, retry count and backoff keep Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue from Constant runs the request off the main thread and delivers the
        // callbacks back on the main thread.
        Constant.getRequestQueue(this).add(request);

    }



    /**
     * Adapts the list from one reply into rows. It keeps the list reference it was given without
     * copying it, and that list must be non-null because getCount calls size on it.
     */
    private class HistoryAdapter extends BaseAdapter {

        private ArrayList<RedeemHistoryItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<RedeemHistoryItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Entries carry no stable numeric id here, so the position is used.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Fonts and icon size are set only when a row is first inflated; recycled rows keep
            // them.
            if(convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.list_item_transfer_point_history,parent,false);
                viewHolder = new ViewHolder();

                viewHolder.layoutWhatsApp = convertView.findViewById(R.id.layoutWhatsApp);

                viewHolder.txtNumberMessage = convertView.findViewById(R.id.txtNumberMessage);
                viewHolder.txtNumberMessage.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtHeader = convertView.findViewById(R.id.txtHeader);
                viewHolder.txtHeader.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtChargeAmount = convertView.findViewById(R.id.txtChargeAmount);
                viewHolder.txtChargeAmount.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtAmount = convertView.findViewById(R.id.txtAmount);
                viewHolder.txtAmount.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtStatus = convertView.findViewById(R.id.txtStatus);
                viewHolder.txtStatus.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtCharge = convertView.findViewById(R.id.txtCharge);
                viewHolder.txtCharge.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtDate = convertView.findViewById(R.id.txtDate);
                viewHolder.txtDate.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtFinalAmount = convertView.findViewById(R.id.txtFinalAmount);
                viewHolder.txtFinalAmount.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.txtTransactionID = convertView.findViewById(R.id.txtTransactionID);
                viewHolder.txtTransactionID.setTypeface(Constant.font, Typeface.BOLD);

                viewHolder.imageViewWhatsApp = convertView.findViewById(R.id.imageViewWhatsApp);

                // The share icon is a square one eighth of the screen width, for example 135
                // pixels on a screen 1080 pixels wide.
                viewHolder.imageViewWhatsApp.getLayoutParams().width = Constant.screenWidth/8;
                viewHolder.imageViewWhatsApp.getLayoutParams().height = Constant.screenWidth/8;

                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if(isWhatsApp)
                viewHolder.layoutWhatsApp.setVisibility(View.VISIBLE);
            else
                viewHolder.layoutWhatsApp.setVisibility(View.GONE);

            // Picks the wallet label. The name is lower-cased and checked against fixed substrings
            // in order, and the first match replaces it with a fixed colored label. A name that
            // matches none of them, such as "Bank", stays as the name in black.
            String value = "<font color='#000000'>"+dataArrayList.get(position).name+"</font>";
            if(dataArrayList.get(position).name.toLowerCase().contains("paytm"))
                value = "<font color='#052C72'>Pay</font><font color='#01BAF2'>tm</font>";
            else if(dataArrayList.get(position).name.toLowerCase().contains("bitcoin"))
                value = "<font color='#F8A84E'>\u0e3f</font><font color='#374345'>bitcoin</font>";
            else if(dataArrayList.get(position).name.toLowerCase().contains("netteller"))
                value = "<font color='#83BA3B'>Neteller</font>";
            else if(dataArrayList.get(position).name.toLowerCase().contains("paypal"))
                value = "<font color='#003087'>Pay</font><font color='#32B5ED'>Pal</font>";
            else if(dataArrayList.get(position).name.toLowerCase().contains("skrill"))
                value = "<font color='#862165'>Skrill</font>";
            else if(dataArrayList.get(position).name.toLowerCase().contains("perfectmoney"))
                value = "<font color='#D13040'>Perfect </font><font color='#D13040'>Money</font>";


            // Hidden before the status checks because a recycled view may still show it from an
            // earlier success or approved row; only those two statuses show it again.
            viewHolder.txtFinalAmount.setVisibility(View.GONE);
            // Both stay empty when the status matches none of the checks, which clears the status
            // and header text left over from a recycled row.
            String description = "";
            String header = "";
            // Statuses are lower-cased and matched by substring in this order, and the first hit
            // wins. For example, "Rejected" becomes "rejected", misses success, pending, approved
            // and inprogress, and matches reject, which adds the reason line.
            if(dataArrayList.get(position).status.toLowerCase().contains("success")) {
                description = "Your Transaction is <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorGreen) + "'>Successful</font>";
                // The header is built the same way in every branch; only the status word, its
                // color and the reject reason differ between branches.
                header = "Your Request for transfer <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)
                        +"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>" +
                        value+" with account number <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";


                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            }
            else if(dataArrayList.get(position).status.toLowerCase().contains("pending")) {
                description = "Your Transaction is <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorYellow) + "'>Pending</font>";
                header = "Your Request for transfer <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)
                        +"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>" +
                        value+" with account number <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";

            }
            else if(dataArrayList.get(position).status.toLowerCase().contains("approved")) {
                description = "Your Transaction is <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorGreen) + "'>Approved</font>";
                header = "Your Request for transfer <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)
                        +"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>" +
                        value+" with account number <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";

                viewHolder.txtFinalAmount.setVisibility(View.VISIBLE);
            }
            else if(dataArrayList.get(position).status.toLowerCase().contains("inprogress")) {
                description = "Your Transaction is <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorYellow) + "'>inProgress</font>";
                header = "Your Request for transfer <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)
                        +"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>" +
                        value+" with account number <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";

            }
            else if(dataArrayList.get(position).status.toLowerCase().contains("reject")) {
                description = "Your Transaction is <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorRed) + "'>Rejected</font>" +
                        "<br> Reject Reason: "+dataArrayList.get(position).reason;
                header = "Your Request for transfer <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)
                        +"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>" +
                        value+" with account number <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";

            }
            else if(dataArrayList.get(position).status.toLowerCase().contains("fail")) {
                description = "Your Transaction is <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorRed) + "'>Failed</font>";
                header = "Your Request for transfer <font color='" +
                        ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)
                        +"'> "+dataArrayList.get(position).point+"</font> "+Constant.incomeType+" to<br>" +
                        value+" with account number <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'> "+dataArrayList.get(position).account_id+"</font>";
            }

            viewHolder.txtStatus.setText(Constant.fromHtml(description));
            viewHolder.txtHeader.setText(Constant.fromHtml(header));

            String amount;
            // Any charge_type other than "percentage" is shown as a fixed rupee charge; for
            // example, charge "2" shows as "2%" in the first case and "2 Rupees" in the second.
            if(dataArrayList.get(position).charge_type.equals("percentage"))
                amount = "Transaction Charges are <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).charge+"%</font>";
            else
                amount = "Transaction Charges are <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).charge+"</font> Rupees";
            viewHolder.txtCharge.setText(Constant.fromHtml(amount));

            // From here, description is reused for the plain labelled fields, each wrapping one
            // raw string from the entry in black.
            description = "Amount <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).amount+"</font>";
            viewHolder.txtAmount.setText(Constant.fromHtml(description));

            description = "Charge Amount <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).charge_amount+"</font>";
            viewHolder.txtChargeAmount.setText(Constant.fromHtml(description));

            description = "Transaction ID <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).transaction_id+"</font>";
            viewHolder.txtTransactionID.setText(Constant.fromHtml(description));

            description = "Transaction Date <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).request_date+"</font>";
            viewHolder.txtDate.setText(Constant.fromHtml(description));

            // Set for every row, but visible only for rows that matched success or approved above.
            description = "Final Amount is <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).final_amount+"</font> (Active Member <font color='"+ContextCompat.getColor(RedeemHistoryActivity.this, R.color.colorBlack)+"'>"+dataArrayList.get(position).active_percentage+"%</font>)";
            viewHolder.txtFinalAmount.setText(Constant.fromHtml(description));

            viewHolder.txtNumberMessage.setText("Send Message to WhatsApp-->>");
            // A new listener is set on each bind, so a recycled row shares the entry now at its
            // position rather than the one it was first created for.
            viewHolder.layoutWhatsApp.setOnClickListener(v -> openWhatsApp(dataArrayList.get(position)));


            return convertView;
        }
    }

    /**
     * Caches a row's views once per inflated row so getView does not look them up on every bind.
     */
    private class ViewHolder{
        private ImageView imageViewWhatsApp;
        private LinearLayout layoutWhatsApp;
        private TextView txtNumberMessage;
        private TextView txtHeader;
        private TextView txtStatus;
        private TextView txtCharge;
        private TextView txtChargeAmount;
        private TextView txtAmount;
        private TextView txtDate;
        private TextView txtTransactionID;
        private TextView txtFinalAmount;
    }


    /**
     * Shares a plain-text summary of one entry (app name, transaction id, amount, account id as
     * the mobile number, and wallet name) through a chooser limited to one hard-coded package. If
     * that package is not installed, a not-found dialog is shown instead.
     */
    private void openWhatsApp(RedeemHistoryItem.Content content){
        if(whatsAppInstalledOrNot("com.whatsapp")) {

            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String message = "Application: "+getString(R.string.app_name)+"\n" +
                        "TransactionId: " + content.transaction_id + "\n" +
                        "Amount: " + content.amount + "\n" + "MobileNo: " +
                        content.account_id + "\n" + "Wallet: " + content.name;
                // setPackage limits the chooser to that one app; without it, every app that
                // accepts plain text would be offered.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, "Share with"));


            } catch (Exception e) {
                // A launch failure is printed and reported with an error dialog, and the screen
                // stays as it was.
                e.printStackTrace();
                Constant.showErrorDialog(this,"Error","You might not save the number. Please save the PayTm number");

            }

        } else {
            Constant.showErrorDialog(this,"Not Found","WhatsApp Not Found In your Phone");

        }
    }


    /**
     * Reports the package as installed when getPackageInfo returns, and as not installed when it
     * throws NameNotFoundException; the flag only selects what extra info is loaded.
     */
    private boolean whatsAppInstalledOrNot(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Shows a dialog that back presses and outside taps cannot dismiss, so the only way forward is
     * its button.
     */
    private void showSessionExpired(String message){
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView txtMsg = dialog.findViewById(R.id.txtMessage);
        txtMsg.setTypeface(Constant.font, Typeface.BOLD);
        txtMsg.setText(message);
        txtMsg.setGravity(Gravity.CENTER);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText("Session");

        AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText("Login Again");
        // Clears stored user details, marks the user as logged out, opens GmailActivity with
        // isTokenExpire set, then finishes so that back from the login screen does not return to
        // this history.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            Constant.removeUserDetail(this);
            Constant.setLoginDetail(this,false);
            Intent intent = new Intent(this, GmailActivity.class);
            intent.putExtra("isTokenExpire",true);
            startActivity(intent);
            finish();
        });
        dialog.show();
    }



}
