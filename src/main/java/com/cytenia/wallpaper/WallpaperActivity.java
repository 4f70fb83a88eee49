/*
 * Shows a swipeable gallery of wallpaper photos passed in through the launching Intent, and lets
 * the user set, save or share the current photo after watching a rewarded video. Each action
 * button stores its choice in selectedItem and opens a prompt dialog. The dialog's button starts a
 * Google rewarded video, and if that fails to load, a Facebook rewarded video is tried instead.
 * When a watched video closes, DownloadBitmap fetches the current page's photo into shareBitmap
 * off the main thread, then dispatches on selectedItem to setWallpaper, saveWallpaper or
 * shareWallpaper. The pager adapter and page transformer both read wallpaperItem, and the
 * transformer's animation is picked by mTransformType.
 */
package com.cytenia.wallpaper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.squareup.picasso.Picasso;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.permissionhelper.ActivityManagePermission;
import com.cytenia.permissionhelper.PermissionResult;
import com.cytenia.utils.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Extends ActivityManagePermission so the save button can request storage permission through
 * askCompactPermissions before its video prompt appears.
 */
public class WallpaperActivity extends ActivityManagePermission {
    public static Dialog dialog;
    /**
     * Reassigned by instantiateItem to the image of whichever page was inflated most recently,
     * which need not be the page on screen.
     */
    public TouchImageView imageView;
    /**
     * The photos being shown, read from the "wallpaperItem" Intent extra; the adapter count, the
     * page counter and DownloadBitmap's URL all index into this list.
     */
    private ArrayList<WallpaperItem.Content> wallpaperItem;
    /**
     * Picks which branch of the page transformer runs; the choice is read from mTransformType on
     * every transform call.
     */
    private enum TransformType {
        FLOW,
        DEPTH,
        ZOOM,
        SLIDE_OVER,
        SCALE_IN_OUT_TRANSFORMER,
        NORMAL,
        SCALING_EFFECT
    }
    /**
     * scale, alpha and translationX are scratch values that each transformer branch writes before
     * use, so nothing carries over from one page to the next.
     */
    private float scale = 0.0F;
    private Bitmap shareBitmap = null;
    /**
     * Lower bounds for the ZOOM branch: a page shrinks to no less than 85% of its size and fades
     * to no less than 50% opacity.
     */
    private static final float MIN_SCALE_ZOOM = 0.85f;
    private static final float MIN_ALPHA_ZOOM = 0.5f;

    /**
     * In DEPTH, a page entering from the right scales between 0.75 and 1.
     */
    private static final float MIN_SCALE_DEPTH = 0.75f;

    /**
     * In SLIDE_OVER, the page leaving to the left fades to no less than 35% opacity.
     */
    private static final float MIN_ALPHA_SLIDE = 0.35f;

    /**
     * In SLIDE_OVER, the leaving page scales between 0.85 and 1.
     */
    private static final float SCALE_FACTOR_SLIDE = 0.85f;
    private float alpha;
    private float translationX;
    private ViewPager viewPager;
    /**
     * SCALING_EFFECT is the only branch that runs unless this field is changed.
     */
    private TransformType mTransformType = TransformType.SCALING_EFFECT;
    private TextView txtCount;
    /**
     * 1 means set, 2 means save and 3 means share; -1 means no action chosen yet. DownloadBitmap
     * reads it after the download finishes.
     */
    int selectedItem = -1;
    /**
     * Set to true by the reward or completion callback of either ad, and read when the video
     * closes; each close path clears it around starting the download, so the next action needs a
     * new video.
     */
    private boolean isVideoWatched = false;
    /**
     * Page to open first, read from the "index" extra and applied once in setWallpaperAdapter.
     */
    private int index = 0;
    /**
     * DownloadBitmap assigns this shared dialog, and the three action methods dismiss it. The local
     * dialogs in the video methods are separate objects.
     */
    private Dialog progressDialog = null;

    /**
     * Reads the extras, sets up the banner and the three action buttons, then builds the pager;
     * setPagerTransformation and setWallpaperAdapter both need viewPager, so they run only after
     * findViewById assigns it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        // Unchecked cast of the serialized list; if the extra is absent the list is null and the
        // adapter set up below fails inside its try.
        wallpaperItem = ( ArrayList<WallpaperItem.Content>) getIntent().getSerializableExtra("wallpaperItem");
        index = getIntent().getExtras().getInt("index");
        ImageView imgOverlay = findViewById(R.id.imageView);
        // When Constant.isAdsClickable is false the overlay is shown, and its empty click listener
        // consumes taps on it instead of letting them reach views beneath.
        if (Constant.isAdsClickable) {
            imgOverlay.setVisibility(View.INVISIBLE);
        } else {
            imgOverlay.setVisibility(View.VISIBLE);
        }
        imgOverlay.setOnClickListener((view) -> {
        });

        // A banner is added only when a banner unit is configured; a JSONException from
        // getString(0) is caught below and leaves the page without a banner.
        if (Constant.admobBanner != null) {
            try {
                AdRequest request = new AdRequest.Builder().build();
                AdView adView = new AdView(WallpaperActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Constant.admobBanner.getString(0));

                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(request);
                }

                ((LinearLayout) findViewById(R.id.adView)).addView(adView);

                // The shared flag records that the banner opened a full-screen view, and clears it
                // when that view closes.
                adView.setAdListener(new AdListener() {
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

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Setting a wallpaper needs no runtime permission, so this goes straight to the video
        // prompt.
        findViewById(R.id.txtSet).setOnClickListener((View view) -> {
            selectedItem = 1;
            showDialog("Please watch video to set this wallpaper!");
        });

        findViewById(R.id.txtSave).setOnClickListener((View view) -> {
            // Saving writes to external storage, so permission is asked first; the choice and
            // prompt happen only on grant, denial does nothing, and permanent denial opens the
            // app's settings screen.
            askCompactPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},new PermissionResult() {
                @Override
                public void permissionGranted() {
                    selectedItem = 2;
                    showDialog("Please watch video to save this wallpaper!");
                }

                @Override
                public void permissionDenied() {

                }

                @Override
                public void permissionForeverDenied() {
                    openSettingsApp(WallpaperActivity.this);
                }
            });
        });

        findViewById(R.id.txtShare).setOnClickListener((View view) -> {
            selectedItem = 3;
            showDialog("Please watch video to share this wallpaper!");
        });

        txtCount = findViewById(R.id.txtCount);
        txtCount.setTypeface(Constant.font, Typeface.BOLD);
        // The counter stays hidden, though the page transformer keeps updating its text.
        txtCount.setVisibility(View.GONE);
        viewPager = findViewById(R.id.viewPager);
        setPagerTransformation();
        // Exceptions from building the adapter are printed, leaving the pager empty.
        try {
            setWallpaperAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Shows a loading dialog, requests a Google rewarded video, and shows the video as soon as it
     * loads; a watched video leads to DownloadBitmap, a load failure hands over to showFBVideo.
     */
    private void showAMVideo() {
        try {
            final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Constant.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            LottieAnimationView lottieAnimationView = progressDialog.findViewById(R.id.myAnimation);
            // The loading animation is a square half the screen width wide, e.g. 540 by 540 on a
            // 1080-pixel screen.
            lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
            lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

            RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(this);
            mAd.loadAd(Constant.admobVideo.getString(0), new AdRequest.Builder().build());

            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (mAd.isLoaded()) {
                        mAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Only a video that earned its reward starts the download; closing early shows
                    // a toast and runs no action.
                    if (isVideoWatched) {
                        new DownloadBitmap().execute();
                        isVideoWatched = false;
                    } else {

                        Toast.makeText(WallpaperActivity.this, "Please watch full video!", Toast.LENGTH_SHORT).show();

                    }

                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    isVideoWatched=true;

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                // Falls back to the Facebook rewarded video, after removing this loading dialog so
                // the fallback's own dialog is not stacked over it.
                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showFBVideo();

                }

                @Override
                public void onRewardedVideoCompleted() {
                    isVideoWatched = true;

                }
            });


        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same flow as showAMVideo using the Facebook rewarded video, with a load error handled
     * differently.
     */
    private void showFBVideo() {
        try {
            final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Constant.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            LottieAnimationView lottieAnimationView = progressDialog.findViewById(R.id.myAnimation);
            lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
            lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;

            final com.facebook.ads.RewardedVideoAd rewardedVideoAd = new com.facebook.ads.RewardedVideoAd(this,Constant.fbVideo.getString(0));
            com.facebook.ads.RewardedVideoAdListener rewardedVideoAdListener = new com.facebook.ads.RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoCompleted() {
                    isVideoWatched=true;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (rewardedVideoAd.isAdLoaded()) {
                        rewardedVideoAd.show();
                    }
                }

                @Override
                public void onRewardedVideoClosed() {
                    // The flag is cleared before the download starts, the reverse of the order in
                    // the Google listener, with the same effect.
                    if (isVideoWatched){
                        isVideoWatched=false;
                        new DownloadBitmap().execute();
                    }else {
                        Toast.makeText(WallpaperActivity.this, "Please watch full video!", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(WallpaperActivity.this, "Error to load the video!", Toast.LENGTH_SHORT).show();
                    isVideoWatched =true;
                    new DownloadBitmap().execute();
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };
            rewardedVideoAd.setAdListener(rewardedVideoAdListener);
            rewardedVideoAd.loadAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Downloads the photo of the page that was current when the task was created, then runs the
     * chosen action on the main thread.
     */
    private class DownloadBitmap extends AsyncTask<String, Void, Boolean> {
        /**
         * Captured when the task object is created, as the video closes, so swiping during the
         * download does not change which photo is fetched.
         */
        private int position = viewPager.getCurrentItem();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the previous bitmap means a failed download leaves null, which each action
            // method reports as an error.
            shareBitmap = null;
            progressDialog = new Dialog(WallpaperActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Constant.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            LottieAnimationView lottieAnimationView = progressDialog.findViewById(R.id.myAnimation);
            lottieAnimationView.getLayoutParams().width = Constant.screenWidth / 2;
            lottieAnimationView.getLayoutParams().height = Constant.screenWidth / 2;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Only spaces are percent-encoded; any other characters in the photo URL are
                // passed through unchanged.
                URL url = new URL(wallpaperItem.get(position).photo.replace(" ", "%20"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, while this method still
                // returns true, so shareBitmap rather than the result shows success.
                shareBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dispatches on selectedItem at the moment the download finishes; the Boolean result
            // is not consulted, since each action method checks shareBitmap itself.
            switch (selectedItem) {
                case 1:
                    setWallpaper();
                    break;
                case 2:
                    saveWallpaper();
                    break;
                case 3:
                    shareWallpaper();
                    break;
            }
        }
    }

    /**
     * Applies shareBitmap as the system wallpaper through WallpaperManager, reports the outcome in
     * a toast and always dismisses the progress dialog afterwards.
     */
    private void setWallpaper() {
        try {
            if (shareBitmap == null) {
                Toast.makeText(WallpaperActivity.this, "Error to set the Wallpaper", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    WallpaperManager.getInstance(WallpaperActivity.this).setBitmap(shareBitmap);
                    Toast.makeText(WallpaperActivity.this, "Wallpaper set successfully.", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(WallpaperActivity.this, "Error to set the Wallpaper", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(WallpaperActivity.this, "Error to set the Wallpaper", Toast.LENGTH_SHORT).show();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }




    /**
     * Writes shareBitmap as a JPEG at quality 90 into a "WDWallpaper" folder under the external
     * storage root, then asks the media scanner to index the file.
     */
    private void saveWallpaper() {
        try {

            if (shareBitmap == null) {
                Toast.makeText(WallpaperActivity.this, "Error to Save the Wallpaper", Toast.LENGTH_SHORT).show();
            } else {
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root, "WDWallpaper");
                myDir.mkdirs();
                // Millisecond timestamps keep names distinct, e.g. "Images_1700000000000.jpg"; a
                // clash with an existing file is resolved by deleting the older one.
                String fname = "Images_" + System.currentTimeMillis() + ".jpg";
                File file = new File(myDir, fname);

                if (file.exists()) {
                    file.delete();
                }

                try {
                    FileOutputStream out = new FileOutputStream(file);
                    shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    Toast.makeText(WallpaperActivity.this, "Saved the Wallpaper Successful", Toast.LENGTH_SHORT).show();
                    // Scanning makes the new file visible to gallery apps; the completion callback
                    // does nothing.
                    MediaScannerConnection.scanFile(WallpaperActivity.this, new String[]{file.getPath()}, null,
                            (path, uri) -> {

                            });

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(WallpaperActivity.this, "Error to Save the Wallpaper", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(WallpaperActivity.this, "Error to Save the Wallpaper", Toast.LENGTH_SHORT).show();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Writes shareBitmap as a PNG into the external cache directory, wraps it in a FileProvider
     * content URI and opens a share chooser for it.
     */
    private void shareWallpaper() {
        try {
            if (shareBitmap == null) {
                Toast.makeText(WallpaperActivity.this, "Error to Share the Wallpaper", Toast.LENGTH_SHORT).show();
            } else {
                File cachePath = getExternalCacheDir();

                File file = new File(cachePath, Calendar.getInstance().getTimeInMillis() + ".png");
                FileOutputStream out;
                try {
                    out = new FileOutputStream(file);
                    shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Toast.makeText(WallpaperActivity.this, "Error to Share the Wallpaper", Toast.LENGTH_SHORT).show();
                    // Rethrown so the outer catch skips building the share Intent for a file that
                    // was not written.
                    throw e;
                }

                // The authority is the package name plus ".provider", which has to match a
                // FileProvider declared in the manifest or getUriForFile throws.
                Uri myUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, myUri);
                try {
                    startActivity(Intent.createChooser(intent, "Share photo"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * ViewPager calls this transformer for each attached page on every scroll step, with position
     * 0 for the centered page, -1 one page to the left and 1 one page to the right; it also
     * refreshes the page counter.
     */
    private void setPagerTransformation() {
        viewPager.setPageTransformer(false, (@NonNull View page, float position) -> {
            // The counter is one-based, e.g. current item 2 of 10 shows "3 of 10".
            int newPosition = viewPager.getCurrentItem() + 1;
            txtCount.setText(String.format("%d of %d", newPosition, wallpaperItem.size()));
            switch (mTransformType) {
                case FLOW:
                    // Rotates pages around the vertical axis in proportion to their offset, e.g.
                    // position 0.5 gives rotationY -15 degrees.
                    page.setRotationY(position * -30f);
                    break;

                case DEPTH:
                    // Only the page entering from the right is changed; e.g. at position 0.5 alpha
                    // is 0.5, scale 0.5 * 0.25 + 0.75 = 0.875, and translationX is minus half the
                    // width, holding it in place while it shrinks and fades.
                    if (position > 0 && position < 1) {
                        alpha = 1 - position;
                        scale = (1 - Math.abs(position)) * (1 - MIN_SCALE_DEPTH) + MIN_SCALE_DEPTH;
                        translationX = page.getWidth() * -position;
                    } else {
                        scale = 1;
                        alpha = 1;
                        translationX = 0;
                    }

                    page.setAlpha(alpha);
                    page.setTranslationX(translationX);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    break;

                case ZOOM:
                    if (position >= -1 && position <= 1) {
                        // E.g. at position 0.1 scale is max(0.85, 0.9) = 0.9 and alpha 0.5 + (0.05
                        // / 0.15) * 0.5, about 0.67.
                        scale = Math.max(MIN_SCALE_ZOOM, 1 - Math.abs(position));
                        alpha = MIN_ALPHA_ZOOM +
                                (scale - MIN_SCALE_ZOOM) / (1 - MIN_SCALE_ZOOM) * (1 - MIN_ALPHA_ZOOM);
                        float vertMargin = page.getHeight() * (1 - scale) / 2;
                        float horzMargin = page.getWidth() * (1 - scale) / 2;
                        // The shift moves each shrunken page toward the center, narrowing the gap
                        // its scaling leaves.
                        if (position < 0) {
                            translationX = (horzMargin - vertMargin / 2);
                        } else {
                            translationX = (-horzMargin + vertMargin / 2);
                        }
                    } else {
                        scale = 1;
                        alpha = 1;
                        translationX = 0;
                    }

                    page.setAlpha(alpha);

                    page.setTranslationX(translationX);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    break;

                case SLIDE_OVER:
                    // Only the page leaving to the left is changed; e.g. at -0.5 scale is 0.85 +
                    // 0.15 * 0.5 = 0.925, alpha max(0.35, 0.5) = 0.5, and translationX is 0.5
                    // times the width, keeping it in place while the next page slides over it.
                    if (position < 0 && position > -1) {
                        scale = SCALE_FACTOR_SLIDE +
                                (1 - SCALE_FACTOR_SLIDE) * Math.abs(Math.abs(position) - 1);
                        alpha = Math.max(MIN_ALPHA_SLIDE, 1 - Math.abs(position));
                        float minTranslation = -page.getWidth();
                        float newTranslation = position * minTranslation;
                        if (newTranslation > minTranslation) {
                            translationX = newTranslation;
                        } else {
                            translationX = 0;
                        }
                    } else {
                        scale = 1;
                        alpha = 1;
                        translationX = 0;
                    }

                    page.setAlpha(alpha);
                    page.setTranslationX(translationX);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    break;

                case SCALING_EFFECT:
                    // Scale is 1 at position 0 and 0.5 at ±1, e.g. 0.75 at ±0.5.
                    float val = 0.5f + (Math.abs(Math.abs(position) - 1)) / 2;
                    page.setScaleX(val);
                    page.setScaleY(val);
                    break;

                case NORMAL:
                    // Alpha is 1 for the centered page and falls to 0 at ±1.
                    final float normalizedPosition = Math.abs(Math.abs(position) - 1);
                    page.setAlpha(normalizedPosition);
                    break;

                case SCALE_IN_OUT_TRANSFORMER:
                    // Each page pivots on its edge nearest the center, and scale is 1 minus the
                    // offset, e.g. position -0.25 gives 0.75.
                    page.setPivotX(position < 0 ? 0 : page.getWidth());
                    page.setPivotY(page.getHeight() / 2.0f);
                    scale = position < 0 ? position + 1.0f : 1.0f - position;
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    break;
            }
        });
    }


    /**
     * The adapter has to be set before setCurrentItem, because the pager has no pages to jump to
     * until then.
     */
    private void setWallpaperAdapter() {
        WallpaperAdapter slideAdapter = new WallpaperAdapter();
        viewPager.setAdapter(slideAdapter);
        viewPager.setCurrentItem(index);

    }

    /**
     * Supplies one page per entry in wallpaperItem, each with the photo and its "n of total"
     * label.
     */
    private class WallpaperAdapter extends PagerAdapter {
        private LayoutInflater mLayoutInflater;

        WallpaperAdapter() {
            mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return wallpaperItem.size();
        }

        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching, then added to the container by hand below, as
            // PagerAdapter expects instantiateItem to do.
            @SuppressLint("InflateParams") View itemView = mLayoutInflater.inflate(R.layout.wallpaper_pager_item, container, false);
            imageView = itemView.findViewById(R.id.imageView);
            TextView txtName = itemView.findViewById(R.id.txtName);
            txtName.setTypeface(Constant.font, Typeface.BOLD);
            txtName.setText(String.format("%d of %d", (position + 1), wallpaperItem.size()));
            try {
                // Picasso loads the photo asynchronously, showing the bg drawable while loading
                // and if loading fails.
                Picasso.get().load(wallpaperItem.get(position).photo.replace(" ", "%20")).error(R.drawable.bg).placeholder(R.drawable.bg).into(imageView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            container.addView(itemView);
            return itemView;
        }

        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The cast assumes the root of wallpaper_pager_item is a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are identified by the inflated view itself, since instantiateItem returns that
            // view as the key.
            return view == object;
        }
    }


    /**
     * Shows the prompt for the chosen action; only its button starts showAMVideo, while dismissing
     * it another way leaves selectedItem set without starting a video.
     */
    private void showDialog(String message) {
        Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Constant.font, Typeface.BOLD);
        txtTitle.setText(Constant.exceptionErrorTitle);

        AppCompatButton btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setText("Watch Now!");
        btnOk.setOnClickListener((view) -> {
            dialog.dismiss();
            showAMVideo();
        });
        dialog.show();
    }




}
