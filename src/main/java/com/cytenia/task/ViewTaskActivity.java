/*
 * Shows a task screen that plays ads and reports back to its caller. It shows a banner from the
 * first banner unit in Constant and an interstitial that appears as soon as it loads. The activity
 * finishes with RESULT_OK once the interstitial is closed. It finishes with RESULT_CANCELED when
 * the interstitial fails, has no unit id or throws, or when Back is pressed. Every result carries
 * the task type in the "task" extra, and ad opens and clicks that leave the app are recorded in
 * static flags.
 */
package com.cytenia.task;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cytenia.Constant;
import com.cytenia.R;

public class ViewTaskActivity extends AppCompatActivity {

    /**
     * Static flags stay set after the activity ends, for other code to read; nothing here resets
     * them.
     */
    public static boolean isClickedOnBanner = false;
    public static boolean isClickedOnInterstitial = false;
    /**
     * Also static, so the last task name carries into later instances.
     */
    public static String name = "";
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_task);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type", "");
            name = bundle.getString("name", "");
        }
        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Constant.font, Typeface.BOLD);
        txtName.setText(name);
        initAds();
        showInterstitial();
    }

    private void initAds() {
        ImageView imageView = findViewById(R.id.imageView);
        // When ads are not clickable the image is shown, and its empty listener makes it consume
        // taps on itself.
        if (Constant.isAdsClickable) imageView.setVisibility(View.INVISIBLE);
        else imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(view -> {
        });
        if (Constant.admobBanner != null) {
            try {
                AdRequest ar = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                // Uses the first entry of Constant.admobBanner; any failure while building the
                // banner is only logged, and the screen carries on without it.
                mAdView.setAdUnitId(Constant.admobBanner.getString(0));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(ar);
                }
                ((LinearLayout) findViewById(R.id.adView)).addView(mAdView);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        isClickedOnBanner = true;
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        isClickedOnBanner = true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showInterstitial() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad shows itself as soon as it has loaded, with no user step.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnInterstitial = true;
                }

                // Closing the interstitial is the only path to RESULT_OK.
                @Override
                public void onAdClosed() {
                    finishWithResult(RESULT_OK);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    finishWithResult(RESULT_CANCELED);
                }
            });
            interstitial.setAdUnitId(Constant.admobInterstitial.getString(0));
            // An empty unit id ends the task as cancelled, without an ad request.
            if (!interstitial.getAdUnitId().equals("")) {
                interstitial.loadAd(adRequest);
            } else {
                finishWithResult(RESULT_CANCELED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithResult(RESULT_CANCELED);
        }
    }

    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("task", type);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always returns a cancelled result with the task type, instead of the default
        // finish.
        finishWithResult(RESULT_CANCELED);
    }
}
