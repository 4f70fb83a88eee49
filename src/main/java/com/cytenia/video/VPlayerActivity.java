/*
 * Plays a video streamed from the URL in the launching intent and lets the user save it to
 * external storage after watching a rewarded ad. A tap on the download text asks for write
 * permission, pauses playback and opens a prompt. The prompt's button loads an AdMob rewarded ad,
 * and a Facebook rewarded ad if that load fails. The ad callbacks set the shared isVideoWatched
 * flag. When the ad closes with the flag set, the Download task streams the file into the WDVideos
 * folder while mProgressDialog shows percent progress.
 */
package com.cytenia.video;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.permissionhelper.ActivityManagePermission;
import com.cytenia.permissionhelper.PermissionResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;

public class VPlayerActivity extends ActivityManagePermission {

    /**
     * Created anew in each Download's onPreExecute and read by the ad-close callbacks right after
     * execute returns, so it holds the dialog of the most recent download.
     */
    ProgressDialog mProgressDialog;
    VideoView mVideoView;
    /**
     * Stream address taken from the intent extra; Download encodes its spaces as %20 in place
     * before opening the connection.
     */
    private String mUrl;
    /**
     * Becomes part of the saved file name; when the intent has mUrl but no name entry, it defaults
     * to the current time in milliseconds.
     */
    private String name;
    private ProgressBar progressBar;
    String exStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Download folder under the external storage root; the trailing slash lets Download append the
     * file name directly.
     */
    String path = exStoragePath + "/WDVideos/";
    /**
     * Set by the reward callbacks of either ad network and read when the ad closes; once it has
     * started a download it is cleared, so each download needs a freshly watched ad.
     */
    private boolean isVideoWatched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_);

        // Both extras are read only when mUrl is present; otherwise mUrl and name stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("mUrl")) {
                mUrl = bundle.getString("mUrl", "");
                name = bundle.getString("name", "" + System.currentTimeMillis());
            }
        }
        progressBar = findViewById(R.id.progressBar);
        // The spinner is hidden only by the completion and error listeners below.
        progressBar.setVisibility(View.VISIBLE);
        mVideoView = findViewById(R.id.videoView);
        mVideoView.setVideoURI(Uri.parse(mUrl));
        mVideoView.requestFocus();
        mVideoView.getHolder().setSizeFromLayout();

        mVideoView.setOnCompletionListener(mp -> progressBar.setVisibility(View.GONE));
        // Playback starts as soon as the media is prepared; the media controller is attached only
        // once the player reports a video size, and a new one is created on each size change.
        mVideoView.setOnPreparedListener(mp -> {
            mVideoView.start();
            mp.setOnVideoSizeChangedListener((mp1, width, height) -> {
                MediaController mc = new MediaController(this);
                mVideoView.setMediaController(mc);
                mc.setAnchorView(mVideoView);
            });
        });
        // Returning false lets VideoView go on to its default error handling after the spinner is
        // hidden.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            return false;
        });

        TextView txtDownload = findViewById(R.id.txtDownload);
        // The button height is a thirteenth of the screen height, e.g. a 1950 px tall screen gives
        // 150 px.
        txtDownload.getLayoutParams().height = Constant.screenHeight / 13;
        // The permission helper calls back exactly one of the three methods; only a grant leads on
        // to the ad prompt, and a permanent denial sends the user to the app's settings screen.
        txtDownload.setOnClickListener(view -> askCompactPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResult() {
            @Override
            public void permissionGranted() {

                // Pausing keeps the player from running behind the prompt and the ad that follows
                // it.
                if (mVideoView != null && mVideoView.isPlaying()) {
                    mVideoView.pause();
                }
                showDialog("Please watch this video tho download this video status");
            }

            @Override
            public void permissionDenied() {

            }

            @Override
            public void permissionForeverDenied() {
                openSettingsApp(VPlayerActivity.this);
            }
        }));
    }

    @Override
    public void onBackPressed() {
        // Playback is paused before the activity finishes.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        super.onBackPressed();
    }

    /**
     * Shows a translucent Lottie loading dialog, then requests an AdMob rewarded ad with the first
     * id in Constant.admobVideo. Once the ad loads, the listener swaps the dialog for it; if
     * loading fails, it hands over to showFBVideo.
     */
    private void showAMVideo() {
        try {
            Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Constant.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            LottieAnimationView progressView = progressDialog.findViewById(R.id.myAnimation);
            // The animation is a square half the screen width on each side, e.g. a 1080 px wide
            // screen gives 540 by 540.
            progressView.getLayoutParams().width = Constant.screenWidth / 2;
            progressView.getLayoutParams().height = Constant.screenWidth / 2;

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
                    // Only a reward or completion callback sets the flag, so closing the ad early
                    // shows a reminder instead of downloading.
                    if (isVideoWatched) {
                        new Download().execute(mUrl);
                        // execute runs onPreExecute before it returns, so mProgressDialog here is
                        // the dialog just created for this download.
                        if (mProgressDialog.getProgress() == 100) {
                            Toast.makeText(VPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
                        }
                        isVideoWatched = false;
                    } else {
                        Toast.makeText(VPlayerActivity.this, "Please watch full video!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // Either onRewarded or onRewardedVideoCompleted is enough to mark the ad as
                    // watched.
                    isVideoWatched = true;
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A failed AdMob load falls through to the Facebook network, which shows its
                    // own loading dialog.
                    showFBVideo();
                }

                @Override
                public void onRewardedVideoCompleted() {
                    isVideoWatched = true;
                }
            });
        } catch (JSONException e) {
            // Reached when Constant.admobVideo has no value at index 0; only the stack trace is
            // logged.
            e.printStackTrace();
        }
    }

    /**
     * Facebook counterpart of showAMVideo, using the first id in Constant.fbVideo; its listener
     * follows the same rule of downloading on close only when the shared flag is set.
     */
    private void showFBVideo() {
        try {
            Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Constant.isDialogCancelable);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();
            LottieAnimationView progressView = progressDialog.findViewById(R.id.myAnimation);
            progressView.getLayoutParams().width = Constant.screenWidth / 2;
            progressView.getLayoutParams().height = Constant.screenWidth / 2;

            com.facebook.ads.RewardedVideoAd rewardedVideoAd = new com.facebook.ads.RewardedVideoAd(this, Constant.fbVideo.getString(0));
            com.facebook.ads.RewardedVideoAdListener rewardedVideoAdListener = new com.facebook.ads.RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(VPlayerActivity.this, "Error to load the video!", Toast.LENGTH_SHORT).show();
                    // When the Facebook ad fails to load, the download still goes ahead. Failure
                    // of both ad networks therefore does not block saving, and the next ad starts
                    // unwatched.
                    isVideoWatched = false;
                    new Download().execute(mUrl);
                    if (mProgressDialog.getProgress() == 100) {
                        Toast.makeText(VPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
                    }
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
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onRewardedVideoCompleted() {
                    // Completion is the only Facebook callback that marks the ad as watched.
                    isVideoWatched = true;
                }

                @Override
                public void onRewardedVideoClosed() {
                    if (isVideoWatched) {
                        // Cleared before the task starts, while the AdMob path clears it
                        // afterwards; both leave it false once the download has begun.
                        isVideoWatched = false;
                        new Download().execute(mUrl);
                        if (mProgressDialog.getProgress() == 100) {
                            Toast.makeText(VPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(VPlayerActivity.this, "Please watch full video!", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The listener is attached before loadAd, so every load result reaches it.
            rewardedVideoAd.setAdListener(rewardedVideoAdListener);
            rewardedVideoAd.loadAd();
        } catch (Exception e) {
            // Catches a missing id in Constant.fbVideo and any failure raised while building or
            // loading the ad; only the stack trace is logged.
            e.printStackTrace();
        }
    }

    /**
     * Prompt shown after permission is granted; its only button dismisses it and starts the ad
     * chain with AdMob. Because the prompt is cancelable, dismissing it skips both the ad and the
     * download.
     */
    private void showDialog(String message) {
        Dialog dialog = new Dialog(VPlayerActivity.this, R.style.DialogSlideAnim);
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
        btnOk.setOnClickListener(view -> {
            dialog.dismiss();
            showAMVideo();
        });
        dialog.show();
    }

    /**
     * Downloads mUrl into path. onPreExecute shows the percent dialog on the UI thread,
     * doInBackground copies the stream in 1 KB chunks and reports progress, and onPostExecute
     * reports success or shows an error dialog. The argument passed to execute is ignored and the
     * field mUrl is read instead.
     */
    private class Download extends AsyncTask<String, Integer, String> {

        /**
         * Built when the task is created, from path and name; e.g. the name clip gives
         * .../WDVideos/_clip_.mp4.
         */
        String outputFile = path + "_" + name + "_" + ".mp4";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(VPlayerActivity.this);
            mProgressDialog.setTitle("Downloading...");
            mProgressDialog.setMessage("Video Download in" + path);
            mProgressDialog.setIndeterminate(false);
            // Progress is a percentage, so the maximum is 100.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // Spaces are encoded as %20 before the URL is built; the field itself is changed,
                // so later downloads reuse the encoded form.
                mUrl = mUrl.replace(" ", "%20");
                if (!new File(path).exists()) {
                    // Creates the folder and any missing parents; a folder that could not be made
                    // shows up later as a failure when the output stream opens.
                    new File(path).mkdirs();
                }
                File outFile = new File(outputFile);
                String baseDir = new File(path).getCanonicalPath() + File.separator;
                // Both paths are canonicalised, so a name containing ../ or a symbolic link cannot
                // place the file outside the download folder; the separator is appended so that a
                // sibling such as WDVideosX does not pass the prefix test.
                if (!outFile.getCanonicalPath().startsWith(baseDir)) {
                    throw new IOException("Invalid file name: " + name);
                }
                URL url = new URL(mUrl);//Create Download URl
                // openConnection picks the handler from the URL scheme, e.g. an HttpURLConnection
                // for http.
                URLConnection connection = url.openConnection();
                connection.connect();
                // -1 when the server sends no length; progress is then not shown.
                int lengthOfFile = connection.getContentLength();
                //download the file
                /*
                 * Create New Output file Stream
                 */
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(outFile)) {
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        if (lengthOfFile > 0) {
                            // total is a long, so total * 100 cannot overflow on large files; e.g.
                            // 512000 of 1024000 bytes gives 50.
                            publishProgress((int) (total * 100 / lengthOfFile));
                        }
                        // Progress is published before the chunk is written, so 100 can appear
                        // while the last chunk is still being written.
                        output.write(data, 0, count);
                    }

                    // The try-with-resources block closes both streams afterwards, even when a
                    // read or a write throws.
                    output.flush();
                }
            } catch (Exception e) {
                // Every failure is logged and returned; null means the file is saved.
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissing a dialog that is already dismissed has no effect, which covers the case
            // where progress already reached 100.
            mProgressDialog.dismiss();
            if (result == null) {
                Toast.makeText(VPlayerActivity.this, "Video Successfully Download", Toast.LENGTH_SHORT).show();
            } else {
                // The error text from doInBackground is not shown; the user sees the generic
                // exception title and message.
                Constant.showErrorDialog(VPlayerActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mProgressDialog.setProgress(values[0]);
            // The dialog closes when progress reaches exactly 100, and at the latest in
            // onPostExecute.
            if (mProgressDialog.getProgress() == 100) {
                mProgressDialog.dismiss();
            }
        }
    }
}
