/*
 * Plays a list of remote ringtones passed in by intent, lets the user step through them, download
 * the current one after a rewarded video, or make it the phone ringtone. Playback runs through
 * PlaySong, which prepares the shared MediaPlayer off the main thread for the entry at `position`;
 * mUpdateTimeTask then polls every 100 ms through mHandler to drive the time labels and seek bar.
 * Downloading goes from the storage permission to a prompt, then to a Google rewarded ad, then to
 * the Facebook one if the Google ad fails to load; a watched ad, or a Facebook load error, starts
 * the Download task. Setting a ringtone goes from checkSystemWritePermission to setAsRingtone,
 * which downloads the file first if it is missing and then inserts a MediaStore row. The fields
 * position, ring, mediaPlayer and mProgressDialog are shared and read by several of these paths.
 */
package com.cytenia.ringtone;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.squareup.picasso.Picasso;
import com.cytenia.Constant;
import com.cytenia.R;
import com.cytenia.permissionhelper.ActivityManagePermission;
import com.cytenia.permissionhelper.PermissionResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;

import static android.graphics.Typeface.BOLD;
import static com.cytenia.Constant.isDialogCancelable;
import static com.cytenia.Constant.milliSecondsToTimer;

public class RPlayerActivity extends ActivityManagePermission {

    /**
     * Replaced by each Download in its onPreExecute, which runs inside execute(), so the ad
     * callbacks that read it after execute() see the new dialog. It is null until the first
     * download starts.
     */
    ProgressDialog mProgressDialog;
    /**
     * `ring` holds the current item's URL with spaces encoded, and Download.doInBackground reads
     * it instead of its own parameter. `filename` is only set in setAsRingtone.
     */
    String ring, filename;
    SeekBar seekBar;
    private ImageView imgMusic, btnPlay;
    private TextView txtTitle, txtEndTime, txtStartTime;
    private ProgressBar progressBar;
    /**
     * List from the "rItem" intent extra. `position` indexes it and wraps at both ends through the
     * next and previous buttons.
     */
    private ArrayList<RItem.Data> ringtoneItem;
    private int position;
    boolean isPlaying = false;
    Handler mHandler;
    /**
     * Computed when the activity object is built. `path` ends in "/", so a file name can be
     * appended to it directly.
     */
    String exStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    String path = exStoragePath + "/WDRingtone/";
    /**
     * One player is reused for every track: PlaySong resets it before each new source, and
     * onDestroy releases it.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * Set by the completion or reward callback of either ad network, checked when the ad closes,
     * and cleared once the download starts.
     */
    private boolean isVideoWatched = false;


    /**
     * Shows a translucent loading animation sized to half the screen width, then requests a Google
     * rewarded ad with the first ID in Constant.admobVideo. The ad is shown as soon as it loads,
     * and a load failure falls back to showFBVideo.
     */
    private void showAMVideo() {

        try {

            final Dialog progressDialog = new Dialog(RPlayerActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(isDialogCancelable);

            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();

            LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
            animationView.getLayoutParams().width = Constant.screenWidth / 2;
            animationView.getLayoutParams().height = Constant.screenWidth / 2;

            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(RPlayerActivity.this);
            mAd.loadAd(Constant.admobVideo.getString(0), new AdRequest.Builder().build());

            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem reward) {

                    // Either this callback or onRewardedVideoCompleted marks the video as watched.
                    isVideoWatched = true;
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Closing without a full view only shows a toast, so the user has to tap
                    // download again.
                    if (isVideoWatched) {
                        ring = ringtoneItem.get(position).ringtone;
                        // Encodes spaces for the URL, for example "my tone.mp3" becomes
                        // "my%20tone.mp3".
                        ring = ring.replace(" ", "%20");
                        mediaPlayer.pause();
                        // The task reads the `ring` field just set, not the argument passed here.
                        new Download().execute(ring);
                        if (mProgressDialog.getProgress() == 100) {
                            Toast.makeText(RPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
                        }
                        isVideoWatched = false;

                    } else {
                        Toast.makeText(RPlayerActivity.this, "Please watch full video!", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The loading dialog is closed first, because showFBVideo opens its own.
                    showFBVideo();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The ad is checked again before it is shown, even inside the loaded callback.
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
                public void onRewardedVideoCompleted() {
                    isVideoWatched = true;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same loading dialog as showAMVideo with the Facebook rewarded video and the first
     * ID in Constant.fbVideo. Unlike the Google path, a load error still downloads the ringtone.
     */
    private void showFBVideo() {

        try {
            final Dialog progressDialog = new Dialog(RPlayerActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(isDialogCancelable);

            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            progressDialog.show();

            LottieAnimationView animationView = progressDialog.findViewById(R.id.myAnimation);
            animationView.getLayoutParams().width = Constant.screenWidth / 2;
            animationView.getLayoutParams().height = Constant.screenWidth / 2;

            final com.facebook.ads.RewardedVideoAd rewardedVideoAd = new com.facebook.ads.RewardedVideoAd(this, Constant.fbVideo.getString(0));
            rewardedVideoAd.setAdListener(new com.facebook.ads.RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(RPlayerActivity.this, "Error to load the video!", Toast.LENGTH_SHORT).show();
                    // When the second network fails as well, the download proceeds without a
                    // video, and the next ad starts unwatched.
                    isVideoWatched = false;

                    ring = ringtoneItem.get(position).ringtone;
                    ring = ring.replace(" ", "%20");
                    mediaPlayer.pause();
                    new Download().execute(ring);
                    if (mProgressDialog.getProgress() == 100) {
                        Toast.makeText(RPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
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
                public void onRewardedVideoClosed() {
                    if (isVideoWatched) {
                        isVideoWatched = false;
                        ring = ringtoneItem.get(position).ringtone;
                        ring = ring.replace(" ", "%20");
                        mediaPlayer.pause();
                        new Download().execute(ring);
                        if (mProgressDialog.getProgress() == 100) {
                            Toast.makeText(RPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(RPlayerActivity.this, "Please watch full video!", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onRewardedVideoCompleted() {
                    isVideoWatched = true;
                }
            });

            // Loading starts only after the listener is attached, so no result can arrive without
            // a handler.
            rewardedVideoAd.loadAd();

        } catch (Exception e) {

            // Catching Exception also covers the JSONException from reading the ad ID.
            e.printStackTrace();
        }

    }

    /**
     * Reads the list and start index, sizes the controls from the screen size, wires the
     * listeners, and starts playing the first track.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);


        // The cast is unchecked; the list must have been put in the intent as a serializable
        // ArrayList.
        ringtoneItem = (ArrayList<RItem.Data>) getIntent().getSerializableExtra("rItem");
        position = getIntent().getIntExtra("position", 0);


        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        imgMusic = findViewById(R.id.imgMusic);

        TextView txtDownload = findViewById(R.id.txtDownload);
        // Both action buttons are a thirteenth of the screen height, for example 1300 px gives 100
        // px.
        txtDownload.getLayoutParams().height = Constant.screenHeight / 13;

        TextView txtSetRingtone = findViewById(R.id.txtSetRingtone);
        txtSetRingtone.setTypeface(Constant.font, BOLD);
        txtSetRingtone.getLayoutParams().height = Constant.screenHeight / 13;

        btnPlay = findViewById(R.id.btnPlay);
        // The play button is a fifth of the screen width and next/previous are a seventh, for
        // example 1080 px gives 216 and 154 px.
        btnPlay.getLayoutParams().width = Constant.screenWidth / 5;
        btnPlay.getLayoutParams().height = Constant.screenWidth / 5;

        ImageView btnNext = findViewById(R.id.btnNext);
        btnNext.getLayoutParams().width = Constant.screenWidth / 7;
        btnNext.getLayoutParams().height = Constant.screenWidth / 7;

        ImageView btnPrevious = findViewById(R.id.btnPrevious);
        btnPrevious.getLayoutParams().width = Constant.screenWidth / 7;
        btnPrevious.getLayoutParams().height = Constant.screenWidth / 7;
        seekBar = findViewById(R.id.seekBar);
        txtEndTime = findViewById(R.id.txtEndTime);
        txtStartTime = findViewById(R.id.txtStartTime);
        txtTitle = findViewById(R.id.txtTitle);


        // Storage access is required before the prompt. A permanent denial opens the app settings,
        // and a plain denial does nothing.
        txtDownload.setOnClickListener(v -> askCompactPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResult() {
            @Override
            public void permissionGranted() {


                // Playback is paused before the prompt, and the ad callbacks pause it again before
                // downloading.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }

                showDialog("Please watch video to download this ringtone!");


            }

            @Override
            public void permissionForeverDenied() {
                openSettingsApp(RPlayerActivity.this);
            }

            @Override
            public void permissionDenied() {

            }
        }));

        txtSetRingtone.setOnClickListener(v -> askCompactPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                // With storage granted, the separate system-settings write permission is checked
                // next.
                checkSystemWritePermission();

            }

            @Override
            public void permissionForeverDenied() {
                openSettingsApp(RPlayerActivity.this);
            }

            @Override
            public void permissionDenied() {

            }
        }));

        btnPlay.setOnClickListener(v -> {
            // Acts as a toggle; resuming also restarts polling, since the poller stops itself
            // whenever the player is not playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlay.setImageResource(R.drawable.icon_play);
                isPlaying = false;
            } else {
                mediaPlayer.start();
                btnPlay.setImageResource(R.drawable.icon_pause);
                isPlaying = true;
                mHandler.postDelayed(mUpdateTimeTask, 100);

            }

        });


        btnNext.setOnClickListener(v -> {
            // Wraps to the first track, for example with 5 items position 4 goes to 0.
            if (position < (ringtoneItem.size() - 1)) {
                position = position + 1;
                new PlaySong().execute();

            } else {
                position = 0;
                new PlaySong().execute();
            }

        });


        btnPrevious.setOnClickListener(v -> {
            // Wraps to the last track, for example position 0 goes to size - 1.
            if (position != 0) {
                position = position - 1;
                new PlaySong().execute();
            } else {
                position = ringtoneItem.size() - 1;
                new PlaySong().execute();
            }

        });
        // Created after the play listener is registered but before any tap can reach it, since
        // `PlaySong` is only started below.
        mHandler = new Handler();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the poller's own setProgress calls do not feed back
                // into seekTo. Progress is in milliseconds because the maximum is the duration.
                if (mediaPlayer != null && fromUser) {

                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        new PlaySong().execute();

    }

    /**
     * Loads and starts the track at `position`. onPreExecute runs on the main thread and shows the
     * spinner, title and artwork. doInBackground streams and prepares the audio, and onPostExecute
     * sets the labels and seek range and restarts polling.
     */
    private class PlaySong extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            btnPlay.setImageResource(R.drawable.icon_loading);
            // Polling stops before the player is reset, so the old track's poller does not read
            // the player while it changes.
            mHandler.removeCallbacks(mUpdateTimeTask);
            txtTitle.setText(ringtoneItem.get(position).name);
            txtTitle.setTypeface(Constant.font, BOLD);
            txtTitle.setSingleLine(true);
            txtTitle.setSelected(true);
            // The marquee scrolls only on a single line that is selected, which the two calls
            // above set up.
            txtTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            try {
                String photoUrl = ringtoneItem.get(position).photo.replace(" ", "%20");
                Picasso.get().load(photoUrl).error(R.drawable.no_ringtone_found).placeholder(R.drawable.no_ringtone_found).into(imgMusic);
            } catch (Exception e) {
                // A missing or empty photo path, which the image loader rejects.
                imgMusic.setImageResource(R.drawable.no_ringtone_found);
            }

        }

        /**
         * Any failure is logged and returned, so `onPostExecute` shows no duration and the play
         * icon for it.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                String ringUrl = ringtoneItem.get(position).ringtone.replace(" ", "%20");
                // Reset returns the player to idle, which setDataSource requires after a previous
                // track.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(ringUrl);
                // prepare() blocks until enough audio has streamed, which is why it runs on the
                // background thread.
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A closed screen has released the player.
            if (isDestroyed()) {
                return;
            }
            // The duration is only valid after a successful prepare, which returns null.
            txtEndTime.setText(s == null ? String.format("%s", milliSecondsToTimer(mediaPlayer.getDuration())) : "00:00");
            txtStartTime.setText("00:00");
            // If playback failed, the first tick sees a stopped player and resets the labels and
            // icon.
            mHandler.postDelayed(mUpdateTimeTask, 100);
            progressBar.setVisibility(View.GONE);
            btnPlay.setImageResource(s == null ? R.drawable.icon_pause : R.drawable.icon_play);
            // The seek bar range is in milliseconds, matching the seekTo call in the listener.
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setProgress(0);
        }
    }

    /**
     * Streams the URL in `ring` into the ringtone folder in 1024-byte chunks and reports progress
     * as a percentage to the shared dialog.
     */
    private class Download extends AsyncTask<String, Integer, String> {
        /**
         * Fixed when the task object is created, from the item at `position` at that moment.
         */
        String outputFile = path + fileNameOf(ringtoneItem.get(position).name);

        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(RPlayerActivity.this);
            mProgressDialog.setTitle("Downloading...");
            mProgressDialog.setMessage("Ringtone Download in" + path);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Encoding again leaves an already encoded URL unchanged, because no spaces
                // remain.
                ring = ring.replace(" ", "%20");
                // Creates the folder and any missing parent folders before the file is opened.
                if (!new File(path).exists()) {
                    new File(path).mkdirs();
                }

                URL url = new URL(ring);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                // -1 when the server sends no length; progress is then not shown.
                int lengthOfFile = urlConnection.getContentLength();
                // try-with-resources closes both streams even when reading or writing throws.
                try (InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                     OutputStream outputStream = new FileOutputStream(outputFile)) {
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        if (lengthOfFile > 0) {
                            // `total` is a long, so total * 100 cannot overflow for large files.
                            // For example, 262144 of 524288 bytes gives 50.
                            publishProgress((int) (total * 100 / lengthOfFile));
                        }
                        outputStream.write(data, 0, count);
                    }
                    outputStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }

        /** `s` is null once the file is saved, else the failure. */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissing a dialog that onProgressUpdate already closed has no effect.
            mProgressDialog.dismiss();
            if (s == null) {
                Toast.makeText(RPlayerActivity.this, "Ringtone Successfully Download", Toast.LENGTH_SHORT).show();
            } else {
                // Any failure shows a generic error dialog, and the exception text itself is not
                // shown.
                Constant.showErrorDialog(RPlayerActivity.this, Constant.exceptionErrorTitle, Constant.exceptionErrorMessage);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            mProgressDialog.setProgress(progress[0]);

            // The dialog closes when progress lands exactly on 100, and at the latest in
            // `onPostExecute`.
            if (mProgressDialog.getProgress() == 100) {

                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Runs on the main thread every 100 ms while the player plays. Once playback stops it
     * unschedules itself and resets the labels to 00:00 and the button to play.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();
            if (!mediaPlayer.isPlaying()) {
                mHandler.removeCallbacks(mUpdateTimeTask);

                btnPlay.setImageResource(R.drawable.icon_play);

                txtEndTime.setText("00:00");
                txtStartTime.setText("00:00");

            } else {
                // The next tick is scheduled before the views are updated.
                mHandler.postDelayed(this, 100);
                txtEndTime.setText(String.format("%s", milliSecondsToTimer(totalDuration)));
                txtStartTime.setText(String.format("%s", milliSecondsToTimer(currentDuration)));
                // Progress is rounded down to whole seconds, for example 12345 ms gives 12 and
                // then 12000.
                final int secondsElapsed = mediaPlayer.getCurrentPosition() / 1000;
                seekBar.setProgress(secondsElapsed * 1000);


            }
        }
    };


    /**
     * Builds the file name, registers a MediaStore audio row and makes it the default for `type`;
     * a missing file is downloaded first.
     */
    public void setAsRingtone(int type) {

        ring = ringtoneItem.get(position).ringtone;
        ring = ring.replace(" ", "%20");
        filename = fileNameOf(ringtoneItem.get(position).name);
        // The media scan is requested for the expected path before the file is known to exist.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path + filename)));
        File ringtoneFile = new File(path, filename);
        if (!ringtoneFile.exists()) {
            // The row is made and the ringtone set once the file is saved.
            new Download() {
                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (s == null) {
                        setAsRingtone(type);
                    }
                }
            }.execute(ring);
            return;
        }
        // 4 is only an initial capacity hint; the map grows to hold all nine values.
        ContentValues values = new ContentValues(4);
        long currentTime = System.currentTimeMillis();
        values.put(MediaStore.MediaColumns.DATA, path + filename);
        values.put(MediaStore.MediaColumns.TITLE, filename);
        // DATE_ADDED is in seconds since the epoch, hence the division by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (currentTime / 1000));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, "sounds ");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // The content URI for the file's location decides which audio table the row goes into.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        Uri newUri = this.getContentResolver().insert(uri, values);

        // The only caller shown passes TYPE_RINGTONE.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        Toast.makeText(this, "Ringtone set", Toast.LENGTH_SHORT).show();

    }

    /**
     * The saved file's name, shared by Download and setAsRingtone. Path separators and spaces
     * become "_", so a name cannot create subdirectories. Example: "AC/DC" gives "_AC_DC_.mp3".
     */
    private static String fileNameOf(String name) {
        return "_" + name.replace('/', '_').replace('\\', '_').replace(" ", "_") + "_" + ".mp3";
    }

    /**
     * On API 23 and above, changing the default ringtone also needs the user to allow
     * system-settings writes. Below API 23 this method does nothing.
     */
    final void checkSystemWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                setAsRingtone(RingtoneManager.TYPE_RINGTONE);
            } else {
                Toast.makeText(this, "You are not allow to set ringtone!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Stops playback before finishing, and finishes even if stopping throws.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            finish();

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The poller is removed before release so that no tick reads the released player. PlaySong
     * checks isDestroyed for the same reason.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateTimeTask);
        mediaPlayer.release();
    }

    /**
     * A cancelable prompt whose button closes it and starts the ad flow, so backing out skips the
     * ad and the download. The title reuses Constant.exceptionErrorTitle.
     */
    private void showDialog(String message) {
        final Dialog dialog = new Dialog(RPlayerActivity.this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Constant.font, BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);


        TextView dialogTitle = dialog.findViewById(R.id.txtTitle);
        dialogTitle.setTypeface(Constant.font, BOLD);
        dialogTitle.setText(Constant.exceptionErrorTitle);

        AppCompatButton button = dialog.findViewById(R.id.btnOk);
        button.setText("Watch Now!");
        button.setOnClickListener(v -> {
            dialog.dismiss();

            showAMVideo();
        });
        dialog.show();
    }
}
