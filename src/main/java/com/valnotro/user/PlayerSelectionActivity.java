/*
 * Shows a full-screen picker where the user taps one player from the config's children, with an
 * optional guest entry placed first. onCreate loads the config and checks storage. It then either
 * starts a background config download or sends the user to the registration activity, and finally
 * fills the player list and builds a density-scaled layout. Registration comes back through
 * onActivityResult, which reloads the list and rebuilds the player views. The flag
 * mShouldPlaySound is shared by the lifecycle methods: onPause saves it to SharedPreferences,
 * onCreate reads it back, and onStart uses it to decide whether to play the spoken prompt. Tapping
 * a player returns RESULT_OK with its id; the back button returns RESULT_CANCELED.
 */
package com.valnotro.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotro.config.DownloadConfigTask;
import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.StorageException;
import com.valnotro.exception.SystemException;
import com.valnotro.security.SecurityConfig;
import com.valnotro.util.AppUtils;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.StringUtils;
import com.valnotro.util.UserUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiColor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerSelectionActivity extends Activity {

    private final String TAG = "PlayerSelectionActivity";

    public final static String ADD_GUEST_PLAYER_INTENT_KEY = "GuestPlayer";

    public final static String REQUIRES_USER_REGISTRATION_INTENT_KEY = "requiresUserRegistrationKey";

    public final static String PLAYER_SELECTION_USER_SETTINGS_FILENAME = "playerSelectionUserSettings";

    public static final String SHOULD_PLAY_SOUND_SAVED_INSTANCE_STATE_KEY = "mShouldPlaySound";

    public static final String SELECT_PLAYER_SOUND = "press_name_to_start.mp3";

    public static final int INTENT_REGISTER_DEVICE = 1;

    private static final int DIALOG_ID_SDCARD_NOT_WRITABLE = 2;

    private static final int DIALOG_ID_NETWORK_NEEDED = 3;

    private static final String NETWORK_NEEDED_MSG = "You need to be online and register to setup the players";

    public static final int ANONYMOUS_USER_RESULT = 4;

    /**
     * Id given to the root RelativeLayout, so that onActivityResult can find the root again with
     * findViewById and re-add the player views.
     */
    private final int mBackgroundViewId = 1001;

    /**
     * One view id per player slot, indexed by list position; six ids match MAX_NUM_PLAYERS, which
     * loadPlayerList enforces as a cap, so a position never runs past the array.
     */
    private final int[] mPlayerFlipperViewIds = { 2001, 2002, 2003, 2004,
            2005, 2006 };

    private static final String TAP_YOUR_NAME = "TAP YOUR NAME";

    private static final String BACK_BUTTON_IMAGE_NAME_PREFIX = "back_button_";

    /**
     * Density bucket suffix chosen in onCreate; it builds the back button asset name and is passed
     * to each player view.
     */
    private String mDensityExtension;

    /**
     * Dpi value used for scaling; large screen sizes can force it to a fixed bucket instead of the
     * device's real dpi.
     */
    private int mEffectiveDensity;

    /** Used for measurement. */

    private int mBoxMargin;

    /**
     * Border between the white and turquoise rectangles: 5 units times mUnitScale, truncated to
     * pixels.
     */
    private int mBorderWidth;

    /**
     * Effective density divided by DENSITY_DEFAULT (160); for example, hdpi gives 240/160 = 1.5
     * and xhdpi gives 320/160 = 2.0.
     */
    private float mUnitScale;

    /**
     * Flipper width, height and button size below are unscaled units, each multiplied by
     * mUnitScale before use.
     */
    private static final int DEFAULT_FLIPPER_WIDTH = 220;

    private static final int DEFAULT_FLIPPER_HEIGHT = 70;

    private static final int DEFAULT_BUTTON_SIZE = 40;

    /**
     * Cap on the list size, counting the guest slot when there is one.
     */
    private static final int MAX_NUM_PLAYERS = 6;

    /**
     * How long onCreate blocks the UI thread after starting the config download.
     */
    private static final long TIME_WAITING_FOR_CONFIG = 100; // msec

    private MediaPlayer mMediaPlayer;

    public static YogiChild[] mChildrenImages;

    /**
     * Players shown in order; rebuilt in place by loadPlayerList, with the guest always at index 0
     * when enabled.
     */
    private List<YogiChild> mPlayerList;

    /**
     * Read from the intent; it defaults to true when the extra is absent.
     */
    private boolean mAddGuestPlayer;

    private YogiConfig mYogiConfig;

    /**
     * True when the spoken prompt should play on the next onStart; the prepared listener clears it
     * once playback starts.
     */
    private boolean mShouldPlaySound = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        YLog.d(TAG, "onCreate()");

        // Set before super.onCreate so the window is created with the translucent, fullscreen,
        // untitled theme.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        super.onCreate(savedInstanceState);

        mAddGuestPlayer = getIntent().getBooleanExtra(
                ADD_GUEST_PLAYER_INTENT_KEY, true);

        // Set once registration is launched; it lets the layout be built even with no players, so
        // onActivityResult has a root view to fill.
        boolean askedToRegister = false;

        try {
            // A StorageException or ApplicationException from getInstance ends the activity with
            // ANONYMOUS_USER_RESULT. A failed local refresh is only logged, and the existing
            // config instance is used as is.
            mYogiConfig = YogiConfig.getInstance(getApplicationContext());
            // just locally refresh the config from file local config
            try {
                // can throw
                mYogiConfig.refreshFromLocalConfig();
            } catch (SystemException e) {

                YLog.e(TAG, "error loading local config", e);
            }
        } catch (StorageException e) {
            // user is to blame for this as they've either not prepared
            // the SDcard
            // or they've in USB mass storage mode and have effectively
            // disabled the SDcard
            YLog.e(TAG, "issue with external storage, failed to load config");
            Notifier.sendSDCardUnavailableNotification(this);
            setResult(ANONYMOUS_USER_RESULT);
            finish();
            return;
        } catch (ApplicationException e) {
            YLog.e(TAG, "application setup error, failed to load config");
            Notifier.sendApplicationSetupIssueNotification(this);
            setResult(ANONYMOUS_USER_RESULT);
            finish();
            return;
        }
        // restore whether the prompt sound should be played
        SharedPreferences settings = getSharedPreferences(
                PLAYER_SELECTION_USER_SETTINGS_FILENAME, MODE_PRIVATE);
        // Restores the flag saved by onPause; defaults to true on the first run.
        mShouldPlaySound = settings.getBoolean(
                SHOULD_PLAY_SOUND_SAVED_INSTANCE_STATE_KEY, true);

        // These checks run only on a fresh start, not when the activity is recreated, so a
        // rotation does not relaunch registration or the download.
        if (savedInstanceState == null) {

            // if there's an sdcard, check it's not in USB mass storage mode
            if (DeviceUtils.hasUnwritableSDCard()) {
                YLog.e(TAG, "has sd card but can't write on it");
                mShouldPlaySound = false;
                showDialog(DIALOG_ID_SDCARD_NOT_WRITABLE);
                return;
            }

            boolean requiresUserRegistration = getIntent().getBooleanExtra(
                    REQUIRES_USER_REGISTRATION_INTENT_KEY, false);
            YLog.d(TAG, REQUIRES_USER_REGISTRATION_INTENT_KEY + "="
                    + requiresUserRegistration);

            // Without a guest slot there is nothing to play with until players are defined, so
            // registration is forced.
            if (!mAddGuestPlayer) {
                // without guest play the user has to register
                requiresUserRegistration = true;
            }

            if (NetworkUtils.isOnline(this)) {
                try {
                    // do we need to register?
                    // It's possible the security config can't be read
                    // if the SD card is externally mounted or setup is messed
                    // up
                    if (SecurityConfig.getInstance(this).hasAccessInfo()) {
                        try {
                            DownloadConfigTask downloadTask = new DownloadConfigTask(
                                    this);
                            downloadTask.execute();
                            // give the download a short head start
                            Thread.sleep(TIME_WAITING_FOR_CONFIG);
                        } catch (Exception e) {
                            // can't do anything at this time except carry on
                            // use local config if it's there
                            YLog.e(TAG, "unable to download config in background", e);
                        }
                    } else {
                        YLog.d(TAG, "can't find access token info, asking to register device");
                        // Registration is skipped only when it is not required and the user has
                        // turned off being asked on play.
                        if (!requiresUserRegistration
                                && UserUtils
                                        .isUserRegistrationOnPlayDisabled(this)) {
                            YLog.d(TAG,
                                    "user has selected to not be asked to register again and registration is not required, skipping reg");
                        } else {
                            // The prompt is silenced so it does not play under the registration
                            // screen; the flag makes the layout get built anyway.
                            mShouldPlaySound = false;
                            registerDevice();
                            // continue after onActivityResult is invoked
                            askedToRegister = true;
                        }
                    }
                } catch (ApplicationException e) {
                    // catch if there was some application error, no use
                    // carrying on
                    YLog.e(TAG, "application error getting security config", e);
                    // With the security config unreadable, the activity ends without setting a
                    // result.
                    finish();
                    return;
                } catch (StorageException e) {
                    // carry on
                } catch (IOException e) {
                    // catch and give up if there was some I/O error
                    // because can't get access info
                    YLog.e(TAG, "error getting access info:", e);
                    finish();
                    return;
                }
            } else { // not online
                // Offline with an empty config, only the guest can play; without a guest, the
                // dialog is shown and result is set to canceled, but the activity is not finished.
                if (mYogiConfig.isEmpty()) {
                    YLog.d(TAG,
                            "not online and no local config, only guest play allowed");
                    if (!mAddGuestPlayer) {
                        // not OK, this person needs to define players
                        showDialog(DIALOG_ID_NETWORK_NEEDED);
                        setResult(Activity.RESULT_CANCELED);
                        return;
                    }
                }
            }
        } // saved instance==null

        loadPlayerList();

        // && binds tighter than ||, so this reads askedToRegister || (list non-empty). With the
        // guest enabled, the list always holds at least the guest.
        if (askedToRegister || mPlayerList != null && !mPlayerList.isEmpty()) {
            DisplayMetrics dm = DeviceUtils.getDisplayMetrics(this);

            int screenLayout = getResources().getConfiguration().screenLayout;

            mEffectiveDensity = dm.densityDpi;
            // xhdpi is the fallback when none of the branches below matches.
            mDensityExtension = "xhdpi";

            // Extra-large screens always use xhdpi whatever their real dpi. Otherwise the first
            // branch that matches either the dpi or the size bit wins, in order: hdpi, mdpi, ldpi.
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                mDensityExtension = "xhdpi";
                mEffectiveDensity = DisplayMetrics.DENSITY_XHIGH;
            } else {
                if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH
                        || (screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    mDensityExtension = "hdpi";
                    mEffectiveDensity = DisplayMetrics.DENSITY_HIGH;
                } else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                        || (screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    mDensityExtension = "mdpi";
                    mEffectiveDensity = DisplayMetrics.DENSITY_MEDIUM;
                } else if (dm.densityDpi == DisplayMetrics.DENSITY_LOW
                        || (screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    mDensityExtension = "ldpi";
                    mEffectiveDensity = DisplayMetrics.DENSITY_LOW;
                }
            }

            // Cast to float so the ratio keeps its fraction; integer division would turn 240/160
            // into 1.
            mUnitScale = (float) mEffectiveDensity
                    / DisplayMetrics.DENSITY_DEFAULT;

            // constants
            mBoxMargin = 10;
            mBorderWidth = 5;

            // Truncation example at scale 1.5: the margin 10 becomes 15 and the border 5 becomes
            // 7, since 7.5 is cut down.
            mBoxMargin = (int) (mBoxMargin * mUnitScale);
            mBorderWidth = (int) (mBorderWidth * mUnitScale);

            setupUI();
        } else {
            // Reached when nothing can be shown and registration was not started; the caller gets
            // RESULT_CANCELED.
            YLog.w(TAG,
                    "list of children we got from config is empty, shouldn't happen except in unusual cases like auth error");
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    /**
     * Rebuilds the list in place: guest first when enabled, then config children in config order,
     * up to MAX_NUM_PLAYERS in total. With the guest enabled and 7 children, that gives the guest
     * plus the first 5; without the guest it takes the first 6. A null children list leaves only
     * the guest, or nothing.
     */
    private void loadPlayerList() {
        if (mPlayerList == null) {
            mPlayerList = new ArrayList<YogiChild>();
        } else {
            mPlayerList.clear();
        }

        if (mAddGuestPlayer) {
            // the anonymous player is always the first list item
            mPlayerList.add(YogiChild.getAnonymousPlayer());
        }

        int numRealPlayers = MAX_NUM_PLAYERS;
        if (mAddGuestPlayer) {
            numRealPlayers--; // a slot for anonymous player
        }

        List<YogiChild> children = mYogiConfig.getChildren();
        if (children != null) {
            int i = 0;
            // The loop stops at whichever comes first, the end of the children or the slot limit.
            for (Iterator<YogiChild> iterator = children.iterator(); iterator
                    .hasNext() && i < numRealPlayers; i++) {
                YogiChild child = iterator.next();
                mPlayerList.add(child);
            }
        }
    }

    /**
     * Launches registration and passes along the caller's "origin" extra, or a default when it is
     * missing or empty; the result comes back in onActivityResult under INTENT_REGISTER_DEVICE.
     */
    public void registerDevice() {
        Intent intent = new Intent(this, YogiUserRegActivity.class);

        // check if we have an origin, and if so, send it along to
        // registration activity
        String origin = getIntent().getStringExtra("origin");
        if (!StringUtils.isEmpty(origin)) {
            intent.putExtra("origin", origin);
        } else {
            intent.putExtra("origin", "YogiPlayerSelectionButton");
        }

        startActivityForResult(intent, INTENT_REGISTER_DEVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The existing player views are removed first and added again at the end, so the list
        // reloaded from a changed config replaces the old views rather than stacking on them.
        RelativeLayout rl = (RelativeLayout) findViewById(mBackgroundViewId);
        removePlayerFlipperViews(rl); // if needed to add back at the end

        // RESULT_OK and RESULT_CANCELED are handled alike. Any other result code leaves the list
        // unchanged, but the views are still re-added.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_REGISTER_DEVICE:
                    // done registration
                    if (mYogiConfig.isEmpty() && !mAddGuestPlayer) {
                        // not OK, this person needs to define players
                        setResult(RESULT_CANCELED);
                        // Without players or a guest there is nothing to select, so the caller
                        // gets a cancel.
                        finish();
                    } else {
                        loadPlayerList();
                        // Re-enables the prompt, since it was silenced when registration was
                        // launched.
                        mShouldPlaySound = true;
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (mYogiConfig.isEmpty() && !mAddGuestPlayer) {
                // not OK, this person needs to define players
                setResult(RESULT_CANCELED);
                finish();
            } else {
                loadPlayerList();
                mShouldPlaySound = true;
            }
        }

        addPlayerFlipperViews(rl);
    }

    @Override
    public void onBackPressed() {
        // Leaving by back re-arms the prompt for the next visit to this screen.
        mShouldPlaySound = true;
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Runs each time the activity becomes visible; the flag stops the prompt from repeating
        // after it has played once.
        playSelectPlayerSoundIfAppropriate();
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Saves the flag so the next instance reads it in onCreate; commit writes synchronously
        // before the activity pauses.
        SharedPreferences settings = getSharedPreferences(
                PLAYER_SELECTION_USER_SETTINGS_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHOULD_PLAY_SOUND_SAVED_INSTANCE_STATE_KEY,
                mShouldPlaySound);

        // Commit the edits!
        editor.commit();
        super.onPause();
    }

    @Override
    protected void onStop() {

        // Releases the player when the screen is hidden, so the prompt does not keep playing in
        // the background.
        clearMediaPlayer();

        super.onStop();
    }

    /**
     * Can be called twice, from completion and from onStop; nulling the field makes the second
     * call do nothing.
     */
    private void clearMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void playSelectPlayerSoundIfAppropriate() {
        // Loads the prompt from assets and prepares it asynchronously, so the UI thread does not
        // wait. An IOException from openFd or setDataSource is only logged, and no sound plays.
        if (mShouldPlaySound && AppUtils.isSoundEnabled(this)) {
            try {
                mMediaPlayer = new MediaPlayer();

                AssetFileDescriptor afd = getAssets().openFd(SELECT_PLAYER_SOUND);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor range, so the asset descriptor
                // can be closed before prepare.
                afd.close();

                // start playing once prepared and play only once
                MediaPlayer.OnPreparedListener opl = new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mMediaPlayer.start();
                        // Clearing the flag here means the prompt plays once, until back, a
                        // selection or a return from registration sets it again.
                        mShouldPlaySound = false;
                    }
                };

                mMediaPlayer.setOnPreparedListener(opl);

                // release the player when done
                MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mediaPlayer) {
                        clearMediaPlayer();
                    }
                };

                mMediaPlayer.setOnCompletionListener(ocl);

                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                YLog.e(TAG, "error preparing Media player:" + e);
            }
        }
    }

    private void setupUI() {
        // Layers are added in z-order, later views drawing on top: a white rounded rectangle, a
        // turquoise one inset inside it, the player views, the back button, then the title.
        RelativeLayout rl = new RelativeLayout(this);
        rl.setId(mBackgroundViewId);

        LinearLayout.LayoutParams rlLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        // Alpha 0 makes the root fully transparent, so with the translucent theme only the rounded
        // rectangles are visible.
        rl.setBackgroundColor(Color.argb(0, 200, 200, 200)); // alpha means (0
        // - invisible,
        // 255 - opaque)
        rl.setLayoutParams(rlLP);

        int backgroundHorizontalMargin = mBoxMargin;

        Rect outRect = new Rect();
        rl.getWindowVisibleDisplayFrame(outRect);
        int availableWidth = outRect.width();
        int availableHeight = outRect.height();

        // Background view with white rounded rect
        ImageView whiteBackground = new ImageView(this);

        // make white rounded background shape
        RoundRectShape whiteRect = new RoundRectShape(new float[] { 10, 10, 10,
                10, 10, 10, 10, 10 }, null, null);
        ShapeDrawable whiteRectShape = new ShapeDrawable(whiteRect);
        whiteRectShape.getPaint().setColor(Color.WHITE);
        whiteBackground.setBackgroundDrawable(whiteRectShape);

        // White rectangle inset by the margin on each side. At 480x800 and scale 1.5 it is
        // 450x770; the turquoise one, inset by margin plus border (22 per side), is 436x756.
        RelativeLayout.LayoutParams whiteBG_LP = new RelativeLayout.LayoutParams(
                availableWidth - backgroundHorizontalMargin * 2,
                availableHeight - backgroundHorizontalMargin * 2);
        whiteBG_LP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        whiteBackground.setLayoutParams(whiteBG_LP);

        rl.addView(whiteBackground);

        // Background turquoise Yogi rect
        ImageView turquoiseBackground = new ImageView(this);
        // Fixed id so the back button and title can align to this view.
        int turquoiseViewId = 1000;
        turquoiseBackground.setId(turquoiseViewId);

        // make turquoise rounded background shape
        RoundRectShape turquoiseRect = new RoundRectShape(new float[] { 10, 10,
                10, 10, 10, 10, 10, 10 }, null, null);
        ShapeDrawable turquoiseRectShape = new ShapeDrawable(turquoiseRect);
        turquoiseRectShape.getPaint().setColor(YogiColor.YogiTurquoise);
        turquoiseBackground.setBackgroundDrawable(turquoiseRectShape);

        // define layout info, e.g. size
        RelativeLayout.LayoutParams turquoiseBG_LP = new RelativeLayout.LayoutParams(
                availableWidth - (mBorderWidth + backgroundHorizontalMargin) * 2,
                availableHeight - (mBorderWidth + backgroundHorizontalMargin) * 2);
        turquoiseBG_LP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        turquoiseBackground.setLayoutParams(turquoiseBG_LP);

        rl.addView(turquoiseBackground);

        // back button image matching the screen density
        String backImage = BACK_BUTTON_IMAGE_NAME_PREFIX + mDensityExtension
                + ".png";

        // Added before the button and title so those draw over the players.
        addPlayerFlipperViews(rl);

        ImageView backButton = new ImageView(this);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setResult(RESULT_CANCELED);

                // indicate playing sound is appropriate again for next coming
                // to this screen
                mShouldPlaySound = true;
                finish();
            }
        });

        // If the density-specific asset cannot be opened, the button falls back to an oval purple
        // gradient.
        try {
            // load image from assets
            InputStream ims = getAssets().open(backImage);
            Drawable d = Drawable.createFromStream(ims, null);
            ims.close();
            // set image to ImageView
            backButton.setImageDrawable(d);
        } catch (IOException ex) {
            // fall back to a round gradient button
            int[] colors = { Color.argb(248, 176, 147, 255),
                    Color.argb(240, 94, 34, 255) };
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, colors);
            gradient.setShape(GradientDrawable.OVAL); // make it a round click
            // target

            backButton.setBackgroundDrawable(gradient);
        }

        // 40 units becomes a 60 px square at scale 1.5.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                (int) (DEFAULT_BUTTON_SIZE * mUnitScale),
                (int) (DEFAULT_BUTTON_SIZE * mUnitScale));

        // align the button to the turquoise background
        int viewid = turquoiseBackground.getId();
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, viewid);

        // Places the button inside the turquoise area, near its bottom-left corner.
        lp.leftMargin = mBorderWidth * 2 + backgroundHorizontalMargin;
        lp.bottomMargin = mBorderWidth * 2;

        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setLayoutParams(lp);

        rl.addView(backButton);

        // set title
        Typeface tf = Typeface.createFromAsset(getAssets(), "DuperOT-Bold.otf");

        TextView selectionTitle = new TextView(this);

        selectionTitle.setText(TAP_YOUR_NAME);
        // The 24 size is multiplied by the unit scale, the same way as the other dimensions.
        selectionTitle.setTextSize(24 * mUnitScale);
        selectionTitle.setTypeface(tf);
        selectionTitle.setTextColor(YogiColor.YogiOrange);

        // define layout info, e.g. size
        RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleLP.addRule(RelativeLayout.ALIGN_TOP, viewid);
        titleLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        titleLP.topMargin = mBorderWidth;
        selectionTitle.setLayoutParams(titleLP);

        rl.addView(selectionTitle);

        // The root becomes the content view only here; onActivityResult depends on finding it by
        // id afterwards.
        setContentView(rl);

    }

    private void addPlayerFlipperViews(RelativeLayout rl) {
        // An empty list returns early; otherwise the size - 1 lookups below would index -1.
        if (mPlayerList.size() == 0) {
            return;
        }

        Rect outRect = new Rect();
        rl.getWindowVisibleDisplayFrame(outRect);
        int availableWidth = outRect.width();

        boolean inPortraitMode = false;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            inPortraitMode = true;
        }

        // top margin of the first flipper, by number of players
        int[] start_y = new int[] { 180, 140, 116, 89, 78, 73 };

        // and the space between flippers on y axis, by number of players
        int[] y_distance = new int[] { 0, 95, 77, 77, 67, 57 };

        int flipper_width = DEFAULT_FLIPPER_WIDTH;
        int flipper_height = DEFAULT_FLIPPER_HEIGHT;
        // Both tables are indexed by player count minus one. With 4 players at scale 1.5, the
        // first top margin is 89 → 133 px and the row step is 77 → 115 px.
        int current_start_y = start_y[mPlayerList.size() - 1];
        current_start_y = (int) (current_start_y * mUnitScale);
        int current_y_distance = y_distance[mPlayerList.size() - 1];
        current_y_distance = (int) (current_y_distance * mUnitScale);

        flipper_width = (int) (flipper_width * mUnitScale);
        flipper_height = (int) (flipper_height * mUnitScale);

        int numPlayers = mPlayerList.size();

        for (int position = 0; position < numPlayers; position++) {
            // Even positions face right and odd ones face left, which alternates down the column.
            boolean isRightFlipper = position % 2 == 0;

            // In the landscape two-column layout with 5 or 6 players, positions 3 and later flip
            // their side, so the second column alternates starting from a different side.
            if (!inPortraitMode && numPlayers > 4 && position >= 3) {
                // in landscape with more than 4 players, flippers from the
                // fourth one on face the other side
                if (isRightFlipper) {
                    // change side
                    isRightFlipper = false;
                } else {
                    isRightFlipper = true;
                }
            }

            // Each view gets its player, its facing side, the scale and the density suffix, and
            // holds the player in mChild for the click handler.
            PlayerFlipperRelativeLayout childView = new PlayerFlipperRelativeLayout(
                    this, mPlayerList.get(position), isRightFlipper,
                    mUnitScale, mDensityExtension);
            // The slot id is what removePlayerFlipperViews uses to find this view later.
            childView.setId(mPlayerFlipperViewIds[position]);

            childView.setOnClickListener(new View.OnClickListener() {
                // Sends back the tapped player's mChildId as "child_id", sets that player on
                // ValnoTro, re-arms the prompt for the next visit, and closes the screen.
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // add id
                    intent.putExtra("child_id",
                            ((PlayerFlipperRelativeLayout) view)
                                    .mChild.mChildId);
                    ValnoTro.getInstance(PlayerSelectionActivity.this)
                            .setChild(((PlayerFlipperRelativeLayout) view)
                                    .mChild,
                                    PlayerSelectionActivity.this);

                    setResult(RESULT_OK, intent);

                    // indicate playing sound is appropriate again for next
                    // coming
                    // to this screen
                    mShouldPlaySound = true;

                    finish();
                }
            });

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    flipper_width, flipper_height);
            int x_margin;

            // if landscape and nplayers > 3, display 2 columns
            if (inPortraitMode || numPlayers <= 3) {
                layoutParams.topMargin = current_y_distance * position
                        + current_start_y;
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else {
                // Two columns around the screen center, each a border width away from it. At width
                // 800 and scale 1.5 the flipper is 330 px wide, so the left column starts at 400 −
                // 330 − 7 = 63 and the right at 407.
                x_margin = (availableWidth >> 1) - flipper_width - mBorderWidth;
                // ceil(n/2) players go in the left column: with 5 players, positions 0–2 go left
                // and 3–4 go right; with 4, the split is 2 and 2.
                if (position >= Math.ceil(numPlayers / 2.0)) {
                    // the second column
                    x_margin = (availableWidth >> 1) + mBorderWidth;
                    int half_flipper_size = 0;
                    // With 5 players the two right-hand views move down half a flipper height, so
                    // they sit between the three left-hand rows.
                    if (mPlayerList.size() == 5) {
                        half_flipper_size = flipper_height / 2;
                    }

                    // Rows in the right column restart at index 0; position 3 of 5 gets the same
                    // top margin as row 0 plus the half-height shift.
                    layoutParams.topMargin = (position - (int) Math
                            .ceil(numPlayers / 2.0))
                            * current_y_distance + current_start_y
                            + half_flipper_size;
                } else {
                    // Left-column rows use their position directly as the row index.
                    layoutParams.topMargin = current_y_distance * position
                            + current_start_y;
                }
                layoutParams.leftMargin = x_margin;
            }

            childView.setLayoutParams(layoutParams); // assign layout info

            rl.addView(childView);

        }

    }

    /**
     * Looks up every slot id and removes those views that exist; ids with no view are skipped.
     */
    private void removePlayerFlipperViews(RelativeLayout rl) {
        for (int i = 0; i < mPlayerFlipperViewIds.length; i++) {
            View v = findViewById(mPlayerFlipperViewIds[i]);
            if (v != null) {
                rl.removeView(v);
            }
        }
    }

    /**
     * Saves nothing beyond the default state; the sound flag is kept in SharedPreferences instead.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the dialogs requested through showDialog; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_SDCARD_NOT_WRITABLE:
                dialog = Notifier
                        .createAlertDialog(
                                this,
                                Notifier.APPLICATION_ERROR_TITLE,
                                Notifier.SDCARD_NOT_WRITABLE_MSG);
                break;

            case DIALOG_ID_NETWORK_NEEDED:
                dialog = Notifier.createAlertDialog(this,
                        Notifier.NETWORK_NEEDED_TITLE, NETWORK_NEEDED_MSG);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
}
