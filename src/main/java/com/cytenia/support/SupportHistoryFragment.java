/*
 * Shows the current user's support question history in a list, with a banner ad set up above it.
 * When the view is created, and again on each swipe-to-refresh, it checks for a network and then
 * posts the user id to the history endpoint while a translucent progress dialog plays an
 * animation. Gson turns the response into the shared supportItem field, and a fresh adapter then
 * reads its content list. An empty list, a status other than "success" or a parse failure shows
 * the no-items text instead. Each row is colored and laid out by whether its entry is pending or
 * not.
 */
package com.cytenia.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.google.gson.Gson;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SupportHistoryFragment extends Fragment {
    
    private ListView listView;
    private TextView txtNoItemFound;
    private Context mContext;
    /**
     * Starts as an empty instance and is replaced by each parsed response; setAdapter reads its
     * content list, so it must be assigned before the adapter is built.
     */
    private SupportItem supportItem = new SupportItem();

    @Override
    public void onAttach(@NonNull Context context) {
        // Kept for the network checks, dialogs and color lookups made later, including from
        // request callbacks.
        mContext = context;
        super.onAttach(context);
    }

    private void initAds(View view) {

        ImageView adImg = view.findViewById(R.id.imageView);
        // INVISIBLE rather than GONE, so the image keeps its place in the layout when the ads flag
        // hides it.
        if (Constant.isAdsClickable) {
            adImg.setVisibility(View.INVISIBLE);
        } else {
            adImg.setVisibility(View.VISIBLE);
        }

        adImg.setOnClickListener(v -> {
        });

        // Banner Ads

        if (Constant.admobBanner != null) {
            // Any failure while building or loading the banner is caught and printed, so the rest
            // of the view still gets built.
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                final AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                // The ad unit id is taken from the second entry of Constant.admobBanner.
                adView.setAdUnitId(Constant.admobBanner.getString(1));
                LinearLayout layout = view.findViewById(R.id.adView);
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                layout.addView(adView);

                // While the banner's ad is open, Constant.isClickedOnFullScreen is true, and it is
                // set back to false on close, so other code reading Constant can tell.
                adView.setAdListener(new AdListener() {

                    public void onAdOpened() {
                        super.onAdOpened();
                        Constant.isClickedOnFullScreen = true;
                    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support_history, container, false);

        initAds(rootView);

        txtNoItemFound = rootView.findViewById(R.id.txtNoItemFound);
        // Hidden until a response decides whether there is anything to list.
        txtNoItemFound.setVisibility(View.GONE);

        listView = rootView.findViewById(R.id.listView);
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        // The pull spinner is cleared right away because getHistory shows its own progress dialog
        // while loading.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);

            if (Constant.isNetworkAvailable(mContext)) {
                getHistory(Utilities.API_SUPPORT_HISTORY);
            } else {
                Constant.showErrorDialog(mContext, Constant.internetErrorTitle, Constant.internetErrorMessage);
            }
        });

        // The first load runs each time the view is created.
        if (Constant.isNetworkAvailable(mContext)) {
            getHistory(Utilities.API_SUPPORT_HISTORY);
        } else {
            Constant.showErrorDialog(mContext, Constant.internetErrorTitle, Constant.internetErrorMessage);
        }
        return rootView;
    }

    private void setAdapter() {

        // A new adapter is built from the latest parsed list on each successful load, replacing
        // the previous one.
        HistoryAdapter historyAdapter = new HistoryAdapter(supportItem.content);
        listView.setAdapter(historyAdapter);
    }

    /**
     * Serves rows straight from the list it was given, using the position as the item id.
     */
    private class HistoryAdapter extends BaseAdapter {

        private ArrayList<SupportItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<SupportItem.Content> dataArrayList) {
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // The row is inflated and its views looked up and given fonts only once, then kept in
            // the tag so recycled rows skip that work.
            if (convertView == null) {

                final LayoutInflater mInflater = getActivity().getLayoutInflater();
                convertView = mInflater.inflate(R.layout.list_item_support_history, parent, false);

                holder = new ViewHolder();
                holder.linearLayout = convertView.findViewById(R.id.linearLayout);
                holder.txtQuestion = convertView.findViewById(R.id.txtQuestion);
                holder.txtQuestion.setTypeface(Constant.font, Typeface.BOLD);
                holder.txtAnswer = convertView.findViewById(R.id.txtAnswer);
                holder.txtAnswer.setTypeface(Constant.font, Typeface.NORMAL);
                holder.txtStatus = convertView.findViewById(R.id.txtStatus);
                holder.txtStatus.setTypeface(Constant.font, Typeface.NORMAL);
                holder.txtDate = convertView.findViewById(R.id.txtDate);
                holder.txtDate.setTypeface(Constant.font, Typeface.NORMAL);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String title;
            String date;
            // Status is compared lowercased, so "Pending" matches. Pending rows get a yellow
            // header, a single question-date line and no answer. Any other status gets a green
            // header, both question and solve dates, and a visible answer.
            if (dataArrayList.get(position).status.toLowerCase().equals("pending")) {
                holder.txtQuestion.setBackgroundColor(ContextCompat.getColor(mContext, R.color.googleYellow));
                // The status cell holds only a bold bullet, colored by state.
                title = " <font color='" + ContextCompat.getColor(mContext, R.color.colorYellow) + "'><b> " + "\u2022" + "</b></font>";

                date = "Query Date <font color='" + ContextCompat.getColor(mContext, R.color.googleRed) + "'><b> " + dataArrayList.get(position).question_date + "</b></font>";

                holder.txtAnswer.setVisibility(View.GONE);
            } else {
                holder.txtQuestion.setBackgroundColor(ContextCompat.getColor(mContext, R.color.googleGreen));
                title = " <font color='" + ContextCompat.getColor(mContext, R.color.colorGreen) + "'><b> " + "\u2022" + "</b></font>";

                date = "Ticket Date <font color='" + ContextCompat.getColor(mContext, R.color.googleRed) + "'><b> " + dataArrayList.get(position).question_date + "</b></font>";
                date += "<br>Solve Date <font color='" + ContextCompat.getColor(mContext, R.color.googleGreen) + "'><b> " + dataArrayList.get(position).answer_date + "</b></font>";

                // Must be reset to VISIBLE because a recycled row may still have the GONE set for
                // a pending entry.
                holder.txtAnswer.setVisibility(View.VISIBLE);
            }
            // Both strings hold font tags, so they go through Constant.fromHtml rather than being
            // set as plain text.
            holder.txtStatus.setText(Constant.fromHtml(title));
            holder.txtDate.setText(Constant.fromHtml(date));

            title = "<font color='" + ContextCompat.getColor(mContext, R.color.colorBlack) + "'><b>" + "Question " + "</b></font>";
            title += dataArrayList.get(position).question;

            // The question and answer are set as plain text.
            holder.txtQuestion.setText(dataArrayList.get(position).question);

            title = "<font color='" + ContextCompat.getColor(mContext, R.color.colorBlack) + "'><b>" + "Answer " + "</b></font>";
            title += dataArrayList.get(position).answer;

            holder.txtAnswer.setText(dataArrayList.get(position).answer);

            holder.linearLayout.setOnClickListener(v -> {

            });

            return convertView;
        }
    }

    /**
     * Caches one row's views. It is stored in the row's tag by getView.
     */
    private class ViewHolder {
        private TextView txtQuestion, txtAnswer, txtStatus, txtDate;
        private LinearLayout linearLayout;
    }

    /**
     * Replaces supportItem with the parsed response. The list is shown only when the response is
     * non-null, has at least one entry and reports "success". Every other outcome shows the
     * no-items text. An exception, such as malformed JSON, also opens an error dialog.
     */
    private void parseJSONResponse(String response) {
        try {
            
            Gson gson = new Gson();
            supportItem = gson.fromJson(response, SupportItem.class);
            
            // The null check covers Gson returning no object. A "success" response with zero
            // entries also lands in the empty branch.
            if (supportItem != null && supportItem.content.size() > 0) {

                if (supportItem.status.equals("success")) {

                    setAdapter();
                    txtNoItemFound.setVisibility(View.GONE);

                } else {

                    txtNoItemFound.setVisibility(View.VISIBLE);
                }

            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }
    }

    /**
     * Shows a full-screen translucent progress dialog, then posts a form request. Both the success
     * and the error callback dismiss the dialog before doing anything else. Whether the user can
     * cancel it comes from Constant.isDialogCancelable.
     */
    private void getHistory(String url) {
        final Dialog pDialog = new Dialog(mContext, android.R.style.Theme_Translucent);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.custom_progress_dialog);
        pDialog.setCancelable(Constant.isDialogCancelable);

        if (pDialog.getWindow() != null) {
            // A transparent window background leaves only the animation visible over the screen.
            pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        pDialog.show();

        LottieAnimationView lottieAnimationView = pDialog.findViewById(R.id.myAnimation);
        // The animation is a square half the screen width on each side; for example, a screen 1080
        // px wide gives 540 by 540.
        lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
        lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Dismissed before parsing, so the progress dialog is gone even if parsing
                    // then opens an error dialog.
                    pDialog.dismiss();
                    
                    parseJSONResponse(response);
                    
                }, error -> {
            
            pDialog.dismiss();
            // A network or server error gives the same generic error dialog as a parse failure,
            // and the list is left as it was.
            Constant.showErrorDialog(mContext, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The form body carries one field, user_id, from Constant.userId. The URL-encoded
                // content type below matches how Volley encodes these params.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Constant.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Volley's default timeout, retry count and backoff multiplier, set explicitly on this
        // request.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue comes from Constant.getRequestQueue rather than being created here.
        RequestQueue requestQueue = Constant.getRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }

}
