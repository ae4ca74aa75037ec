/*
 * Shows a purchase prompt for one video, plays a spoken instruction clip on first creation, and
 * submits the purchase on a background task when the purchase button is clicked. The video id,
 * channel index and channel name come from the launching Intent and are sent with the current
 * child id to the purchase manager. Three feedback sounds (success, not enough coins, other error)
 * are prepared asynchronously in onStart and released in onStop, and ready flags set by their
 * prepared listeners decide whether one may play. After the purchase the result code is set, and
 * the activity finishes when the played feedback sound completes, or at once on cancel.
 */
package com.galbenor.safeplayapp.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galbenor.safeplayapp.R;
import com.valnotro.commerce.PurchaseManager;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.CommunicationException;
import com.valnotro.exception.ServerErrorException;
import com.valnotro.exception.SystemException;
import com.valnotro.util.Notifier;
import com.valnotro.util.YLog;

import java.io.IOException;

public class PurchaseVideoActivity extends Activity {
    
    private static final String TAG = "PurchaseVideoActivity";
    
    private static final String SOUND_INSTRUCTIONS_FILE_PATH = "videopurchaseinstructions.mp3";
    private static final String SOUND_SUCCESSFUL_PURCHASE_FILE_PATH = "cashregister.mp3";
    private static final String SOUND_NOT_ENOUGH_COINS_FILE_PATH = "notenoughcoins.mp3";
    private static final String SOUND_OTHER_ERROR_FILE_PATH = "oopserror.mp3";

    /**
     * Intent extra keys that callers use to describe the video; a missing index defaults to 0.
     */
    public static final String INTENT_KEY_VIDEO_ID = "videoId";
    public static final String INTENT_KEY_INDEX_IN_CHANNEL = "indexInChannel";
    public static final String INTENT_KEY_CHANNEL_NAME = "channelName";
    
    /**
     * Stays null if getInstance throws ApplicationException in onCreate.
     */
    private PurchaseManager purchMgr = null;
    private String mVideoId = null;
    private int mIndexInChannel = 0;
    private String mChannelName = null;
    private ImageView mPurchaseButton = null;
    /**
     * Exists only while the instruction clip plays; its own completion listener releases it.
     */
    private MediaPlayer mMediaPlayerInstructions;
    /**
     * The three feedback players live from onStart to onStop and are nulled when released.
     */
    private MediaPlayer mMediaPlayerSuccess;
    private MediaPlayer mMediaPlayerNotEnoughCoins;
    private MediaPlayer mMediaPlayerOtherError;
    
    /**
     * Set true only by the prepared listeners, and cleared in onStart before new players are made.
     */
    private boolean mMediaPlayerSuccessIsReady = false;
    private boolean mMediaPlayerNotEnoughCoinsIsReady = false;
    private boolean mMediaPlayerOtherErrorIsReady = false;
    
    /**
     * doInBackground runs off the UI thread; onPreExecute and onPostExecute run on the UI thread,
     * which is why the dialog, button and players are touched only there.
     */
    private class SubmitPurchaseTask extends AsyncTask<Void, Void, Void> {
    
        ProgressDialog mDialog = null;
        /**
         * A negative balance is read as not enough coins; it stays 0 on failure, but
         * mPurchaseError takes precedence then.
         */
        int coinsBalance = 0;
        boolean mPurchaseError = false;
        
        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(PurchaseVideoActivity.this, "", "Purchasing video. Please wait...", true);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            int currentChild = ValnoTro.getInstance(PurchaseVideoActivity.this).getChildId();
            
            try {
                // If purchMgr is null here, the resulting NullPointerException is caught by the
                // generic handler and treated as a purchase error.
                coinsBalance = purchMgr.purchaseVideo(mVideoId, mIndexInChannel, mChannelName, String.valueOf(currentChild));
            } catch (SystemException e) {
                mPurchaseError = true;
                YLog.e(TAG, "error during purchase", e);
            } catch (ApplicationException e) {
                mPurchaseError = true;
                YLog.e(TAG, "error during purchase", e);
                // Only ApplicationException also raises the setup-issue notification; the other
                // failures are only logged.
                Notifier.sendApplicationSetupIssueNotification(PurchaseVideoActivity.this);
            } catch (CommunicationException e) {
                mPurchaseError = true;
                YLog.e(TAG, "error during purchase", e);
            } catch (ServerErrorException e) {
                mPurchaseError = true;
                YLog.e(TAG, "error during purchase", e);
            } catch (AuthorizationException e) {
                mPurchaseError = true;
                YLog.e(TAG, "error during purchase", e);
            } catch (Exception e) {
                mPurchaseError = true;
                YLog.e(TAG, "Other error during purchase", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A failed dismiss is logged and swallowed so the result handling below still
                // runs.
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                YLog.e(TAG, "Failed to dismiss dialog");
            }

            if (mPurchaseButton != null) {
                // After any outcome the button stops responding to clicks.
                mPurchaseButton.setClickable(false);
            }

            if (!mPurchaseError) {
                // Zero counts as success: a returned balance of 0 or 5 plays the success sound and
                // returns RESULT_OK, while -1 plays the not-enough-coins sound and returns
                // RESULT_CANCELED.
                if (coinsBalance >= 0) {
                    // successfully purchased
                    if (mMediaPlayerSuccess != null && mMediaPlayerSuccessIsReady) {
                        mMediaPlayerSuccess.start();
                    }
                    // When the chosen player is null or not yet prepared, no sound starts and so
                    // no completion listener calls finish.
                    setResult(Activity.RESULT_OK);
                } else {
                    // not enough coins

                    if (mMediaPlayerNotEnoughCoins != null && mMediaPlayerNotEnoughCoinsIsReady) {
                        mMediaPlayerNotEnoughCoins.start();
                    }
                    setResult(Activity.RESULT_CANCELED);
                }
            } else {
                setResult(Activity.RESULT_CANCELED);
                if (mMediaPlayerOtherErrorIsReady) {
                    if (mMediaPlayerOtherError != null) {
                        mMediaPlayerOtherError.start();
                    }
                }
            }
            
            super.onPostExecute(result);
            
            // The activity is finished by the completion listener of the sound played.
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Intent callingIntent = getIntent();
        mVideoId = callingIntent.getStringExtra(INTENT_KEY_VIDEO_ID);
        mIndexInChannel = callingIntent.getIntExtra(INTENT_KEY_INDEX_IN_CHANNEL, 0);
        mChannelName = callingIntent.getStringExtra(INTENT_KEY_CHANNEL_NAME);

        setContentView(R.layout.purchase_video);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.9f;
        params.verticalMargin = 0.1f;

        mPurchaseButton = (ImageView) findViewById(R.id.purchaseButton);

        try {
            purchMgr = PurchaseManager.getInstance(this);
        } catch (ApplicationException e) {
            YLog.e(TAG, "application setup error", e);
            Notifier.sendApplicationSetupIssueNotification(this);
        }

        // savedInstanceState is null only on a fresh start, so the instructions are not replayed
        // when the activity is recreated, for example after rotation.
        if (savedInstanceState == null) {
            playInstructionSound();
        }
    }

    /**
     * Prepares synchronously with prepare() and starts at once; after normal playback the
     * completion listener releases the player, and on any of the three caught failures it is
     * released immediately.
     */
    private void playInstructionSound() {
        mMediaPlayerInstructions = new MediaPlayer();

        try {
            AssetFileDescriptor afd = getAssets().openFd(SOUND_INSTRUCTIONS_FILE_PATH);
            
            mMediaPlayerInstructions.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mMediaPlayerInstructions != null) {
                        mMediaPlayerInstructions.release();
                        mMediaPlayerInstructions = null;
                    }
                }
            });
            
            mMediaPlayerInstructions.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayerInstructions.prepare();
            mMediaPlayerInstructions.start();
        } catch (IllegalArgumentException e) {
            YLog.e(TAG, "error playing instructions sound", e);
            mMediaPlayerInstructions.release();
            mMediaPlayerInstructions = null;
        } catch (IllegalStateException e) {
            YLog.e(TAG, "error playing instructions sound", e);
            mMediaPlayerInstructions.release();
            mMediaPlayerInstructions = null;
        } catch (IOException e) {
            YLog.e(TAG, "error playing instructions sound", e);
            mMediaPlayerInstructions.release();
            mMediaPlayerInstructions = null;
        }
        
    }
    
    /**
     * Each prepared listener only raises its ready flag; onPostExecute checks these flags because
     * starting a MediaPlayer before preparation finishes is an illegal state.
     */
    private MediaPlayer.OnPreparedListener mMediaPlayerSuccessPrepListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mMediaPlayerSuccessIsReady = true;
        }
    };

    /**
     * Shared by all three feedback players, so whichever sound plays ends the activity when it
     * completes.
     */
    private MediaPlayer.OnCompletionListener mMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    };
    
    private MediaPlayer.OnPreparedListener mMediaPlayerNotEnoughCoinsPrepListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mMediaPlayerNotEnoughCoinsIsReady = true;
        }
    };
    
    private MediaPlayer.OnPreparedListener mMediaPlayerOtherErrorPrepListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mMediaPlayerOtherErrorIsReady = true;
        }
    };

    /**
     * Each sound is set up in its own try block, so a failure for one, such as a missing asset,
     * leaves the others usable; the failed player stays non-null but its ready flag stays false,
     * so it is never started.
     */
    private void prepareMediaPlayersAsync() {
        // Preparing sound-effects

        mMediaPlayerSuccess = new MediaPlayer();
        mMediaPlayerNotEnoughCoins = new MediaPlayer();
        mMediaPlayerOtherError = new MediaPlayer();

        try {
            AssetFileDescriptor afd = getAssets().openFd(SOUND_SUCCESSFUL_PURCHASE_FILE_PATH);
            mMediaPlayerSuccess.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayerSuccess.setOnPreparedListener(mMediaPlayerSuccessPrepListener);
            mMediaPlayerSuccess.setOnCompletionListener(mMediaPlayerCompletionListener);
            // prepareAsync returns at once; onPrepared fires later and raises the ready flag.
            mMediaPlayerSuccess.prepareAsync();
        } catch (Exception e) {
            YLog.e(TAG, "error preparing Media player for success sound", e);
        }

        try {
            AssetFileDescriptor afd = getAssets().openFd(SOUND_NOT_ENOUGH_COINS_FILE_PATH);
            mMediaPlayerNotEnoughCoins.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayerNotEnoughCoins.setOnPreparedListener(mMediaPlayerNotEnoughCoinsPrepListener);
            mMediaPlayerNotEnoughCoins.setOnCompletionListener(mMediaPlayerCompletionListener);
            mMediaPlayerNotEnoughCoins.prepareAsync();
        } catch (Exception e) {
            YLog.e(TAG, "error preparing Media player for not enough coins sound", e);
        }

        try {
            AssetFileDescriptor afd = getAssets().openFd(SOUND_OTHER_ERROR_FILE_PATH);
            mMediaPlayerOtherError.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMediaPlayerOtherError.setOnPreparedListener(mMediaPlayerOtherErrorPrepListener);
            mMediaPlayerOtherError.setOnCompletionListener(mMediaPlayerCompletionListener);
            mMediaPlayerOtherError.prepareAsync();
        } catch (Exception e) {
            YLog.e(TAG, "error preparing Media player for other error sound", e);
        }

    }

    /**
     * No result is set here, so the caller receives the default RESULT_CANCELED.
     */
    public void onCancelClick(View view) {
        finish();
    }

    public void onPurchaseClick(View view) {
        // A fresh task is created per click because an AsyncTask instance can be executed only
        // once.
        SubmitPurchaseTask purchTask = new SubmitPurchaseTask();
        purchTask.execute();
    }

    @Override
    protected void onStart() {
        // Cleared before new players are created so flags left from the players released in onStop
        // cannot mark the new, unprepared ones as ready.
        mMediaPlayerSuccessIsReady = false;
        mMediaPlayerNotEnoughCoinsIsReady = false;
        mMediaPlayerOtherErrorIsReady = false;
        prepareMediaPlayersAsync();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Released players are nulled so the null checks in onPostExecute skip them if the
        // purchase finishes while the activity is stopped; onStart then creates fresh ones.
        if (mMediaPlayerSuccess != null) {
            mMediaPlayerSuccess.release();
            mMediaPlayerSuccess = null;
        }
        if (mMediaPlayerNotEnoughCoins != null) {
            mMediaPlayerNotEnoughCoins.release();
            mMediaPlayerNotEnoughCoins = null;
        }
        if (mMediaPlayerOtherError != null) {
            mMediaPlayerOtherError.release();
            mMediaPlayerOtherError = null;
        }
        super.onStop();
    }
}
