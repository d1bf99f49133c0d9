/*
 * Runs a timed 4x4 number game: the player must tap the button showing one more than the last
 * correct number, while a progress bar serves as the remaining time. onClick checks each tap and
 * updates the number, streak, level, multiplier and score. It may fire a random bonus, then calls
 * generateNumbers, which builds the answer plus fifteen distinct distractors and passes them to
 * putNumbersOnButtons for random placement. Timed effects are Handler posts: onPause saves how
 * long each has run, and onResume reposts the remainder. Dialog callbacks save scores locally or
 * upload them through SendScoresTask, persist settings to SharedPreferences, and report analytics
 * events through track.
 */
package pl.prirerel.plusone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Serves as the game screen and as the listener for all five dialog types. Those dialogs report
 * positive and negative clicks back to onDialogPositiveClick and onDialogNegativeClick, which tell
 * them apart by fragment tag.
 */
public class Main extends BaseGameActivity implements GameOverDialog.GameOverDialogListener,
        LocalHighscoreDialog.LocalHighscoreDialogListener,
        GlobalHighscoreDialog.GlobalHighscoreDialogListener,
        SettingsDialog.SettingsDialogListener,
        HelpDialog.HelpDialogListener {

    /**
     * Last number tapped correctly. The button to press is the one showing mCurrentNumber + 1, and
     * 0 means nothing has been hit yet in the current game.
     */
    int mCurrentNumber = 0;
    int mScore = 0;
    /**
     * Maximum and starting value of the time bar. Each correct tap adds 15, and each wrong tap
     * outside a freeze removes 15.
     */
    int mTime = 100;
    int mTimeout = 100;
    /**
     * Starts at 1 and grows by one each time mCurrentNumber reaches a multiple of 10, so during a
     * game it equals 1 + mCurrentNumber / 10.
     */
    int mLevel = 1;
    int mStreak = 0;
    int mMultiplier = 1;
    int mBestStreak = 0;
    int mBestMultiplier = 1;
    /**
     * Counts started games. While it is 0, a tap on a zeroed button starts a game directly instead
     * of asking for confirmation.
     */
    int mGameCounter = 0;
    /**
     * String resource id of the last screen sent to analytics by track; 0 until the first call.
     */
    int mCurrentScreenName = 0;
    int mAdTime = 0;
    /**
     * Fast-streak state: a run of correct taps, each within mFastStreakDelay ms of the previous
     * one. Every mFastStreakClicksToGetMultiplier taps in such a run raise the multiplier, and
     * mMultiplierRunnable ends the run when the delay passes without a tap.
     */
    int mFastStreakCount = 0;
    int mFastStreakClicksToGetMultiplier = 5;
    int mFastStreakDelay = 1000;
    boolean mIsFastStreak = false;
    boolean mIsFreezeBonus = false;
    boolean mIsButtonBonus = false;
    boolean mIsHelperBonus = false;
    /**
     * Durations of the freeze, block-buttons and helper bonuses in milliseconds; onResume
     * subtracts the saved elapsed time from these.
     */
    int mFreezeBonusTime = 10000;
    int mButtonBonusTime = 10000;
    int mHelperBonusTime = 10000;
    /**
     * Per-game guards so each score achievement is reported once per game. checkScoreAchievements
     * sets them and startNewGame clears them.
     */
    boolean mWasHighscore1000AchievementUnlocked = false;
    boolean mWasHighscore10000AchievementUnlocked = false;
    boolean mWasHighscore100000AchievementUnlocked = false;
    /**
     * Counts correct taps made with the time bar at 1 since the last gameOver. The values 1 and 5
     * trigger the reborn and dangerous achievements.
     */
    int mRebornAchievementCounter = 0;
    //First Stamina achievement has to be unlocked earlier than
    //Second Stamina achievement and so on..
    int mFirstStaminaAchievementTimeToUnlock = 60000;
    int mSecondStaminaAchievementTimeToUnlock = 150000;
    int mThirdStaminaAchievementTimeToUnlock = 300000;
    /**
     * Start time and elapsed time in ms of the three stamina posts. They let onPause and onResume
     * repost only the part of each delay that is left.
     */
    long mStaminaAchievementRunnablesPassedTime;
    long mStaminaAchievementRunnablesPostTime;
    boolean mAreStaminaAchievementRunnablesSetToRun = false;
    /**
     * Fast-streak lengths compared with == in checkReflexAchievements, so each fires on the exact
     * tap that reaches it.
     */
    int mStreakToGet1stReflexAchievement = 15;
    int mStreakToGet2ndReflexAchievement = 30;
    int mStreakToGet3rdReflexAchievement = 50;
    /**
     * Positions of the last uploaded score in the global tables; -1 until a server reply supplies
     * them. The local trio below holds the positions queried from the database.
     */
    int mScorePosition = -1;
    int mComboPosition = -1;
    int mNumberPosition = -1;
    int mLocalScorePosition = -1;
    int mLocalComboPosition = -1;
    int mLocalNumberPosition = -1;
    /**
     * A random bonus fires whenever the streak is a positive multiple of this value.
     */
    int mStreakToGetBonus = 10;
    int mBonusNotificationTime = 2000;
    /**
     * When true, a toast names each bonus, each new game and each lapsed fast streak.
     */
    boolean mDebug = false;
    /**
     * True from startNewGame until gameOver. onPause saves timers only while it is set, and the
     * button-bonus timeout re-enables buttons only while it is set.
     */
    boolean mRunning = false;
    int mButtonSize;
    /**
     * Start times stored as (int) System.currentTimeMillis(). Subtracting two such truncated
     * readings still gives the right span in ms for spans under about 24 days, because int
     * subtraction wraps.
     */
    int mFreezeBonusPassedTime;
    int mFreezeBonusPostTime;
    int mButtonBonusRunnablePassedTime;
    int mButtonBonusRunnablePostTime;
    int mHelperBonusPassedTime;
    int mHelperBonusPostTime;
    /**
     * Defaults that sharedPrefs replaces with stored values, or writes to the file when a key is
     * missing.
     */
    int mEnabledButtonColor = Color.WHITE;
    int mDisabledButtonColor = Color.RED;
    int mNumbersFontColor = Color.BLACK;
    int mWindowBackgroundColor = Color.BLACK;
    int mStringColor = Color.WHITE;
    int mHelperColor = Color.BLUE;
    int mAdClickCount = 0;
    boolean mWasPaused = false;
    String mPlayerName;
    String mRank;
    ProgressBar mProgressBar;
    TextView mScoreTv;
    TextView mStreakTv;
    TextView mMultiplierTv;
    TextView mBonusTv;
    ArrayList<SquareButton> mButtons;
    RelativeLayout mMainLayout;
    Handler mTimeoutHandler;
    TimeoutRunnable mTimeoutRunnable;
    HighscoreDatabaseHelper mHighscoreDatabaseHelper;
    SharedPreferences mSharedPreferences;
    Vibrator mVibrator;
    boolean mVibrate;
    /**
     * Current board: index 0 holds the answer, and indices 1 to 15 hold distinct distractors.
     */
    int[] mNumbers;
    Handler mButtonBonusTimeoutHandler;
    Runnable mButtonBonusTimeoutRunnable;
    Handler mHelperBonusTimeoutHandler;
    Runnable mHelperBonusTimeoutRunnable;
    Handler mMultiplierHandler;
    Runnable mMultiplierRunnable;
    Handler mFirstStaminaAchievementHandler;
    Runnable mFirstStaminaAchievementRunnable;
    Handler mSecondStaminaAchievementHandler;
    Runnable mSecondStaminaAchievementRunnable;
    Handler mThirdStaminaAchievementHandler;
    Runnable mThirdStaminaAchievementRunnable;
    Handler mBonusHandler;
    Runnable mBonusRunnable;
    GoogleApiClient mGoogleApiClient;
    InterstitialAd mInterstitialAd;
    AdTypes mAdType;
    AdView mAdView;
    AdRequest mAdRequest;
    Tracker mTracker;
    int mGameRunTime;

    /**
     * One generator shared by number generation, placement, bonus choice, side choice and rank
     * selection.
     */
    static final Random RANDOM = new Random();
    /**
     * Both arrays are indexed by side 0 to 3, as tested in bonusBlockButtons. The first records
     * every side blocked since the last gameOver, for the four-sides achievement. The second holds
     * the sides blocked right now. Their loops use a fixed count of 4.
     */
    boolean[] mAchievementFourSidesChecker;
    boolean[] mButtonBonusSidesState;

    /**
     * Preference file name and the keys under which sharedPrefs and the settings save store each
     * value.
     */
    public static final String Settings = "pl.prirerel.plusone_preferences";
    public static final String PlayerName = "playerName";
    public static final String Vibrations = "vibrations";
    public static final String EnabledButtonColor = "enabledButtonColor";
    public static final String DisabledButtonColor = "disabledButtonColor";
    public static final String NumbersFontColor = "numbersFontColor";
    public static final String WindowBackgroundColor = "windowBackgroundColor";
    public static final String StringColor = "stringColor";
    public static final String HelperColor = "helperColor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The long-to-short screen ratio decides the title bar before super.onCreate and
        // setContentView, because a window feature must be requested before content is added.
        // 1024x768 gives about 1.33 and loses the title; 1920x1080 gives about 1.78 and keeps it.
        if(shouldHideTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // initializeVariables finds the views and opens the preferences that sharedPrefs and
        // setColors use, so it must run first. sharedPrefs then loads the colours that setColors
        // paints.
        initializeVariables();

        sharedPrefs();

        setColors();

        // Every button starts showing 0, which onClick reads as a request to start a game rather
        // than a guess.
        zeroAllButtons();
        // Needs the button list found above; one square side is derived from the screen width.
        setButtonSizes();
        checkScreenRatioAndHideShit();
        // Reports the app launch, with mGameRunTime (launch time in seconds) as the value.
        track(R.string.screen_game, R.string.category_game, R.string.action_event,
                R.string.label_game_run, mGameRunTime);
    }

    private boolean shouldHideTitle() {
        float ratio = getScreenRatio();
        return (ratio >= 1. && ratio <= 1.5);
    }

    /**
     * Chooses one ad format per device. A long-to-short ratio from 1 to 1.4 hides the banner and
     * loads an interstitial shown after each game over. Any wider screen keeps the banner, e.g.
     * 1280x800 at 1.6. A ratio between 1.4 and 1.5 has no title bar yet still uses the banner.
     */
    public void checkScreenRatioAndHideShit() {
        float ratio = getScreenRatio();
        if (ratio >= 1. && ratio <= 1.4) {
            //to sa wieksze ekrany, ustawiamy InterstitialAd
            //wylaczamy AdView
            mAdView.setVisibility(View.GONE);
            initializeInterstitialAd();
        } else {
            initializeBannerAd();
        }
    }

    private void initializeBannerAd() {
        mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);

        // On open, the listener stores the time in seconds in mAdTime and bumps mAdClickCount,
        // which both ad formats share. On close, it reports the seconds since that open.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mAdTime = (int) System.currentTimeMillis() / 1000;
                int adClickCount = ++mAdClickCount;
                track(R.string.screen_game, R.string.category_game, R.string.action_click,
                        R.string.label_ad_opened, adClickCount);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                int currentTime = (int) System.currentTimeMillis() / 1000;
                int timeSpentOnAd = currentTime - mAdTime;
                track(R.string.screen_game, R.string.category_game, R.string.action_click,
                        R.string.label_ad_closed, timeSpentOnAd);
            }
        });

        // gameOver reads mAdType and skips the interstitial call in banner mode.
        mAdType = AdTypes.BANNER;
    }

    private void initializeInterstitialAd() {
        // The interstitial is created and loaded once here. After each close, the listener reloads
        // it with the stored mAdRequest so an ad can be ready for the next game over.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        //zrobimy AdRequest
        mAdRequest = new AdRequest.Builder().build();
        //zaladujemy request
        mInterstitialAd.loadAd(mAdRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mAdTime = (int) System.currentTimeMillis() / 1000;
                int adClickCount = ++mAdClickCount;
                track(R.string.screen_game, R.string.category_game, R.string.action_click,
                        R.string.label_ad_opened, adClickCount);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                int currentTime = (int) System.currentTimeMillis() / 1000;
                int timeSpentOnAd = currentTime - mAdTime;
                track(R.string.screen_game, R.string.category_game, R.string.action_click,
                        R.string.label_ad_closed, timeSpentOnAd);
                //jak sie zamknie wyskakujace okno reklamowe to trzeba zaladowac nowy Request
                mInterstitialAd.loadAd(mAdRequest);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });

        // gameOver checks this value before calling showInterstitialAd.
        mAdType = AdTypes.INTERSTITIAL;

    }

    /**
     * If no interstitial has finished loading, nothing is shown for that game over and no retry is
     * made.
     */
    private void showInterstitialAd() {
        if(mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Returns at least 1: the longer side divided by the shorter, so portrait and landscape agree.
     * For example, 800x1280 and 1280x800 both give 1.6.
     */
    public float getScreenRatio() {
        float measuredWidth = getDeviceWidth();
        float measuredHeight = getDeviceHeight();
        float ratio;

        if (measuredWidth > measuredHeight) {
            ratio = measuredWidth / measuredHeight;
        }
        else {
            ratio = measuredHeight / measuredWidth;
        }

        return ratio;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initializeVariables() {
        initializeViews();
        initializeHandlersAndRunnables();
        initializeOthers();
    }

    private void initializeViews() {
        mButtons = new ArrayList<>();

        // The list order fixes each button's index: button1 is index 0 and button16 is index 15.
        // The side tests in putNumbersOnButtons and bonusBlockButtons treat index i as row i / 4
        // and column i % 4.
        mButtons.add((SquareButton) findViewById(R.id.button1));
        mButtons.add((SquareButton) findViewById(R.id.button2));
        mButtons.add((SquareButton) findViewById(R.id.button3));
        mButtons.add((SquareButton) findViewById(R.id.button4));
        mButtons.add((SquareButton) findViewById(R.id.button5));
        mButtons.add((SquareButton) findViewById(R.id.button6));
        mButtons.add((SquareButton) findViewById(R.id.button7));
        mButtons.add((SquareButton) findViewById(R.id.button8));
        mButtons.add((SquareButton) findViewById(R.id.button9));
        mButtons.add((SquareButton) findViewById(R.id.button10));
        mButtons.add((SquareButton) findViewById(R.id.button11));
        mButtons.add((SquareButton) findViewById(R.id.button12));
        mButtons.add((SquareButton) findViewById(R.id.button13));
        mButtons.add((SquareButton) findViewById(R.id.button14));
        mButtons.add((SquareButton) findViewById(R.id.button15));
        mButtons.add((SquareButton) findViewById(R.id.button16));

        mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mScoreTv = (TextView) findViewById(R.id.textView2);
        mStreakTv = (TextView) findViewById(R.id.textView3);
        mMultiplierTv = (TextView) findViewById(R.id.textView);
        mBonusTv = (TextView) findViewById(R.id.textView4);
        mAdView = (AdView) findViewById(R.id.adView);


        // The bar's maximum is mTime (100), and the game begins with a full bar. startNewGame
        // refills the bar to this same maximum.
        mProgressBar.setMax(mTime);
        mProgressBar.setProgress(mTime);

        mScoreTv.setText(getText(R.string.score) + "0");
    }

    private void initializeHandlersAndRunnables() {
        mTimeoutHandler = new Handler();
        mMultiplierHandler = new Handler();

        // Fires mFastStreakDelay ms after the last correct tap unless the next tap cancels it. It
        // ends the fast streak, so counting toward the next multiplier starts over.
        mMultiplierRunnable = new Runnable() {
            @Override
            public void run() {
                mFastStreakCount = 0;
                mIsFastStreak = false;
                if (mDebug) {
                    Toast.makeText(Main.this, "multiplier bonus fail", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Built with this activity and mTimeoutHandler. Pauses, freezes, game over and new games
        // all remove or post it on that same handler, so it must stay bound to mTimeoutHandler.
        mTimeoutRunnable = new TimeoutRunnable(this, mTimeoutHandler);

        mButtonBonusTimeoutHandler = new Handler();
        // Ends a block-buttons bonus by freeing all sides at once. Buttons are re-enabled only
        // while a game runs, because after gameOver their state is managed there.
        mButtonBonusTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                mIsButtonBonus = false;
                for (int i = 0; i < 4; i++) {
                    mButtonBonusSidesState[i] = false;
                }
                if (mRunning) {
                    for (SquareButton button : mButtons) {
                        button.setEnabled(true);
                    }
                }
            }
        };

        mHelperBonusTimeoutHandler = new Handler();
        // Affects only future boards. Buttons already coloured keep the helper background until
        // the next generateNumbers repaints every button.
        mHelperBonusTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                mIsHelperBonus = false;
            }
        };

        mBonusHandler = new Handler();
        // Replaces a bonus notification with the current number. bonusMessage posts it 3000 ms
        // later, and every correct tap cancels it.
        mBonusRunnable = new Runnable() {
            @Override
            public void run() {
                mBonusTv.setText(Integer.toString(mCurrentNumber));
            }
        };

        mFirstStaminaAchievementHandler = new Handler();
        // Each stamina runnable unlocks its achievement and, except the third, reveals the next
        // one. If the games client is missing or disconnected when the post fires, that unlock is
        // skipped and not retried.
        mFirstStaminaAchievementRunnable = new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_stamina));
                        Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_super_stamina));
                        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                                R.string.label_achievement_stamina, mCurrentNumber);
                    }
                }
            }
        };
        mSecondStaminaAchievementHandler = new Handler();
        mSecondStaminaAchievementRunnable = new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_super_stamina));
                        Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_inhuman_stamina));
                        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                                R.string.label_achievement_super_stamina, mCurrentNumber);
                    }
                }
            }
        };
        mThirdStaminaAchievementHandler = new Handler();
        mThirdStaminaAchievementRunnable = new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient != null) {
                    if (mGoogleApiClient.isConnected()) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_inhuman_stamina));
                        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                                R.string.label_achievement_inhuman_stamina, mCurrentNumber);
                    }
                }
            }
        };
    }

    private void initializeOthers() {
        // Opened privately under the Settings name. sharedPrefs reads and fills this file during
        // onCreate.
        mSharedPreferences = getSharedPreferences(Settings, Context.MODE_PRIVATE);

        mVibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);

        mHighscoreDatabaseHelper = new HighscoreDatabaseHelper(this);

        // The tracker must exist before the first track call at the end of onCreate. Every track
        // overload sends through it.
        mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        mTracker.enableAdvertisingIdCollection(true);
        // Launch time in seconds. It is the baseline for the first-game delay reported by
        // startNewGame and the session length reported by onStop.
        mGameRunTime = (int) System.currentTimeMillis() / 1000;

        // Sized by the number of FrozenButtonSides values.
        mAchievementFourSidesChecker = new boolean[FrozenButtonSides.values().length];
        mButtonBonusSidesState = new boolean[FrozenButtonSides.values().length];

        // The client is read after sign-in begins and kept from then on. Every achievement call
        // checks it for null and isConnected first, so play continues without a signed-in player.
        beginUserInitiatedSignIn();
        mGoogleApiClient = getApiClient();
    }

    private Point getDeviceSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Before API 13, the deprecated Display.getWidth and getHeight are the only way to read
        // the size; later versions fill the Point through getSize. Both report pixels for the
        // current orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            @SuppressWarnings("deprecation")
            int width = display.getWidth();
            @SuppressWarnings("deprecation")
            int height = display.getHeight();
            size.set(width, height);
        } else {
            display.getSize(size);
        }

        return size;
    }

    private int getDeviceWidth() {
        return getDeviceSize().x;
    }

    private int getDeviceHeight() {
        return getDeviceSize().y;
    }

    /**
     * Pobiera wartosc android:layout_margin ze stylu NumberButton.
     *
     * @return wartosc w dp
     */
    private int getButtonMargin() {
        TypedArray styleValues = obtainStyledAttributes(R.style.NumberButton,
                new int[]{android.R.attr.layout_margin});
        // The attribute comes back as text such as "4.0dip". Only the digits before the first dot
        // are parsed, so any fractional part is dropped and a value with no dot makes substring
        // throw.
        String marginString = styleValues.getString(0);
        styleValues.recycle();
        return Integer.parseInt(marginString.substring(0, marginString.indexOf(".", 0)));
    }

    /**
     * Each square takes a quarter of the screen width minus the style margin on both sides,
     * converted to pixels. With width 1080, a 4 dp margin and density 3: margin = 2 * 4 * 3 = 24,
     * and mButtonSize = 270 - 24 = 246 px.
     */
    private void setButtonSizes() {
        int styleMargin = getButtonMargin();
        int width = getDeviceWidth();
        float density = this.getResources().getDisplayMetrics().density;
        int margin = (int) (2 * styleMargin * density);
        mButtonSize = width / 4 - margin;

        for (SquareButton b : mButtons) {
            b.setWidthAndHeight(mButtonSize);
        }
    }

    /**
     * Shown when a zeroed button is tapped after at least one game. Yes restarts and reports the
     * game count; No only closes the dialog.
     */
    private void showNewGameDialog() {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.new_game)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startNewGame();
                                track(R.string.screen_game, R.string.category_game, R.string.action_click,
                                        R.string.label_new_game, mGameCounter);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //a nudzno - nic nie rob
                            }

                        })
                        .setMessage(R.string.new_game_question).create();
        alertDialog.show();
    }

    /**
     * Showing 0 on every button marks the board idle, the state onClick uses to start or offer a
     * new game.
     */
    private void zeroAllButtons() {
        for (SquareButton button : mButtons) {
            button.setText("0");
        }
    }

    /**
     * gameOver disables the board so taps during the half-second before the game-over dialog have
     * no effect.
     */
    private void disableAllButtons() {
        for (SquareButton button : mButtons) {
            button.setEnabled(false);
        }
    }

    private void enableAllButtons() {
        for (SquareButton button : mButtons) {
            button.setEnabled(true);
        }
    }

    /**
     * Freezes a running game: each active timer's elapsed time is stored and its callback removed.
     * mWasPaused tells onResume to repost the remainders. When no game runs, nothing is saved and
     * onResume then does nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        track(R.string.screen_game, R.string.category_game, R.string.action_event,
                R.string.label_game_paused);

        if (mRunning) {
            mWasPaused = true;
            if (mAreStaminaAchievementRunnablesSetToRun) {
                // Measured from mStaminaAchievementRunnablesPostTime, when setStaminaRunnables
                // posted all three, so one elapsed value serves all three thresholds.
                mStaminaAchievementRunnablesPassedTime =
                        System.currentTimeMillis() - mStaminaAchievementRunnablesPostTime;
                mFirstStaminaAchievementHandler.removeCallbacks(mFirstStaminaAchievementRunnable);
                mSecondStaminaAchievementHandler.removeCallbacks(mSecondStaminaAchievementRunnable);
                mThirdStaminaAchievementHandler.removeCallbacks(mThirdStaminaAchievementRunnable);
            }
            if (mIsButtonBonus) {
                mButtonBonusRunnablePassedTime =
                        (int) System.currentTimeMillis() - mButtonBonusRunnablePostTime;
                mButtonBonusTimeoutHandler.removeCallbacks(mButtonBonusTimeoutRunnable);
            }
            // Only the elapsed freeze time is kept here. The freeze's delayed timeout post is
            // removed below together with mTimeoutRunnable.
            if (mIsFreezeBonus) {
                mFreezeBonusPassedTime =
                        (int) System.currentTimeMillis() - mFreezeBonusPostTime;
            }
            if (mIsHelperBonus) {
                mHelperBonusPassedTime =
                        (int) System.currentTimeMillis() - mHelperBonusPostTime;
                mHelperBonusTimeoutHandler.removeCallbacks(mHelperBonusTimeoutRunnable);
            }

            // The timeout, the fast-streak expiry and the bonus-text reset are removed without
            // saving elapsed time; onResume restarts them fresh.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mMultiplierHandler.removeCallbacks(mMultiplierRunnable);
            mBonusHandler.removeCallbacks(mBonusRunnable);
        }
    }

    /**
     * Reposts each timed effect with its remaining time. For example, a 10000 ms button block
     * paused after 3500 ms is reposted for 6500 ms.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mWasPaused) {
            track(R.string.screen_game, R.string.category_game, R.string.action_event,
                    R.string.label_game_resumed);
            if (mIsButtonBonus) {
                //nie wiem czy to nie wyskoczy jak dlugo potrwa bonus.........
                mButtonBonusTimeoutHandler.postDelayed(mButtonBonusTimeoutRunnable,
                        mButtonBonusTime - mButtonBonusRunnablePassedTime);
            }
            if (mIsHelperBonus) {
                mHelperBonusTimeoutHandler.postDelayed(mHelperBonusTimeoutRunnable,
                        mHelperBonusTime - mHelperBonusPassedTime);
            }

            // The freeze is rebuilt on mTimeoutHandler with the same remainder for two posts: one
            // ends the freeze, the other restarts the timeout. Paused four seconds in, both wait
            // 10000 - 4000 = 6000 ms.
            if (mIsFreezeBonus) {
                mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
                mTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsFreezeBonus = false;
                    }
                }, mFreezeBonusTime - mFreezeBonusPassedTime);
                mTimeoutHandler.postDelayed(mTimeoutRunnable, mFreezeBonusTime - mFreezeBonusPassedTime);
            } else {
                // Without a freeze, the timeout runnable restarts at once.
                mTimeoutHandler.post(mTimeoutRunnable);
            }

            // Thresholds already passed give zero or negative remainders and are skipped, because
            // those runnables have already run. Pausing 90000 ms in reposts only the second (60000
            // ms left) and the third (210000 ms left).
            if (mAreStaminaAchievementRunnablesSetToRun) {
                int firstAchievementTimeLeft =
                        mFirstStaminaAchievementTimeToUnlock - (int) mStaminaAchievementRunnablesPassedTime;
                int secondAchievementTimeLeft =
                        mSecondStaminaAchievementTimeToUnlock - (int) mStaminaAchievementRunnablesPassedTime;
                int thirdAchievementTimeLeft =
                        mThirdStaminaAchievementTimeToUnlock - (int) mStaminaAchievementRunnablesPassedTime;
                if (firstAchievementTimeLeft > 0) {
                    mFirstStaminaAchievementHandler.postDelayed(mFirstStaminaAchievementRunnable,
                            firstAchievementTimeLeft);
                }
                if (secondAchievementTimeLeft > 0) {
                    mSecondStaminaAchievementHandler.postDelayed(mSecondStaminaAchievementRunnable,
                            secondAchievementTimeLeft);
                }
                if (thirdAchievementTimeLeft > 0) {
                    mThirdStaminaAchievementHandler.postDelayed(mThirdStaminaAchievementRunnable,
                            thirdAchievementTimeLeft);
                }
            }
            // The fast-streak expiry gets a full mFastStreakDelay again. It is posted whether or
            // not a fast streak was active.
            mMultiplierHandler.postDelayed(mMultiplierRunnable, mFastStreakDelay);
            // Restores the current number on the bonus label straight away, replacing any
            // notification the pause interrupted.
            mBonusHandler.post(mBonusRunnable);

            mWasPaused = false;
        }
    }

    /**
     * Removes every handler post so nothing fires while stopped, then reports seconds since
     * launch. onPause has already run before this and, for a running game, stored the remainders
     * that onResume reposts.
     */
    @Override
    protected void onStop() {
        super.onStop();

        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mButtonBonusTimeoutHandler.removeCallbacks(mButtonBonusTimeoutRunnable);
        mMultiplierHandler.removeCallbacks(mMultiplierRunnable);
        mHelperBonusTimeoutHandler.removeCallbacks(mHelperBonusTimeoutRunnable);
        mFirstStaminaAchievementHandler.removeCallbacks(mFirstStaminaAchievementRunnable);
        mSecondStaminaAchievementHandler.removeCallbacks(mSecondStaminaAchievementRunnable);
        mThirdStaminaAchievementHandler.removeCallbacks(mThirdStaminaAchievementRunnable);
        mBonusHandler.removeCallbacks(mBonusRunnable);

        track(R.string.screen_game, R.string.category_game, R.string.action_event,
                R.string.label_game_closed, ((int) System.currentTimeMillis() / 1000) - mGameRunTime);
    }

    /**
     * Builds the next board in mNumbers and places it. Index 0 is the answer, mCurrentNumber + 1,
     * and indices 1 to 15 are distinct distractors whose ranges never include it. onClick calls
     * this after advancing mCurrentNumber, so the answer is one above the number just hit.
     */
    protected void generateNumbers() {
        boolean exists;
        int[] numbers = new int[16];
        int randomNumber = 0;
        int biggerSmallerRandom;
        for (int i = 1; i < 16; i++) {
            if (mCurrentNumber > 0) {
                // Once play has started, each distractor is equally likely to be drawn from above
                // or below the current number.
                biggerSmallerRandom = RANDOM.nextInt(2);
                if (biggerSmallerRandom == 0) {

                    // Above: mCurrentNumber + 2 to mCurrentNumber + 21, which skips the answer. At
                    // 5 this yields 7 to 26.
                    randomNumber = RANDOM.nextInt(20) + mCurrentNumber + 2;

                } else {
                    // Below 20 the range is 1 to mCurrentNumber - 1, and at 1 the only value is 1,
                    // which the duplicate check accepts once. From 20 up it is mCurrentNumber - 19
                    // to mCurrentNumber, e.g. 31 to 50 at 50.
                    if (mCurrentNumber < 20) {
                        if (mCurrentNumber == 1) {
                            randomNumber = 1;
                        } else {
                            randomNumber = RANDOM.nextInt(mCurrentNumber - 1) + 1;
                        }
                    } else {
                        randomNumber = mCurrentNumber - RANDOM.nextInt(20);
                    }
                }
            } else {
                // Before the first correct tap the answer is 1, and distractors come from 2 to 19:
                // 18 values, enough for fifteen distinct picks.
                randomNumber = RANDOM.nextInt(18) + 2;
            }

            // A value already used at indices 1 to i-1 is rejected, and the same slot is drawn
            // again by stepping i back. Index 0 needs no check because no range contains the
            // answer. Every pool holds at least 18 values, more than the 15 needed.
            exists = false;
            for (int j = 1; j < i; j++) {
                if (numbers[j] == randomNumber) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                numbers[i] = randomNumber;
            } else {
                i--;
            }
        }
        numbers[0] = mCurrentNumber + 1;

        mNumbers = numbers;

        putNumbersOnButtons();
    }

    /**
     * Scatters mNumbers over the 16 buttons at random. put marks buttons already filled, and a
     * taken index is redrawn by stepping i back. Each call repaints every button's background, so
     * the helper colour follows the answer to its new place.
     */
    protected void putNumbersOnButtons() {
        boolean[] put = new boolean[16];
        int i = 0;
        SquareButton button;
        int randomIndex;

        // During a block-buttons bonus the answer is placed first, on a button outside every
        // blocked side, so it never lands on a disabled button; distractors still may. With all
        // four sides blocked, only centre buttons 5, 6, 9 and 10 qualify.
        if (mIsButtonBonus) {
            i = 1;
            boolean positionFound;
            do {
                positionFound = true;
                randomIndex = RANDOM.nextInt(16);
                // Side 0 is indices 0 to 3, side 1 is 12 to 15, side 2 is 0, 4, 8 and 12, and side
                // 3 is 3, 7, 11 and 15. These are the same sets bonusBlockButtons disables.
                if (mButtonBonusSidesState[0]) {
                    if (randomIndex >= 0 && randomIndex < 4) {
                        positionFound = false;
                    }
                }
                if (mButtonBonusSidesState[1]) {
                    if (randomIndex >= 12 && randomIndex < 16) {
                        positionFound = false;
                    }
                }
                if (mButtonBonusSidesState[2]) {
                    if (randomIndex >= 0 && randomIndex <= 12) {
                        if (randomIndex % 4 == 0) {
                            positionFound = false;
                        }
                    }
                }
                if (mButtonBonusSidesState[3]) {
                    if (randomIndex >= 3 && randomIndex <= 15) {
                        if (randomIndex % 4 == 3) {
                            positionFound = false;
                        }
                    }
                }
            } while (!positionFound);

            button = mButtons.get(randomIndex);
            button.setText(Integer.toString(mNumbers[0]));
            if (mIsHelperBonus) {
                setButtonBackgroundForHelperBonus(button);
            } else {
                setButtonNormalBackground(button);
            }

            put[randomIndex] = true;
        }

        // Starts at 1 when the answer was already placed above, otherwise at 0.
        for (; i < 16; i++) {
            randomIndex = RANDOM.nextInt(16);

            if (!put[randomIndex]) {
                button = mButtons.get(randomIndex);
                button.setText(Integer.toString(mNumbers[i]));
                // Only the answer equals mCurrentNumber + 1, so this colours just that button
                // while the helper bonus runs.
                if (mIsHelperBonus && mNumbers[i] == mCurrentNumber + 1) {
                    setButtonBackgroundForHelperBonus(button);
                } else {
                    setButtonNormalBackground(button);
                }

                put[randomIndex] = true;
            } else {
                //decrease i so it has to generate numbers once more
                i--;
            }
        }
    }

    /**
     * Stops the time bar for mFreezeBonusTime ms. The timeout runnable is pulled; one post clears
     * mIsFreezeBonus and another restarts the timeout after the same delay. mFreezeBonusPostTime
     * lets onPause compute what is left. While frozen, wrong taps cost no time.
     */
    protected void bonusFreezeTime() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_time_master), 1);
            }
        }
        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                R.string.label_achievement_time_master);

        mIsFreezeBonus = true;

        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsFreezeBonus = false;
            }
        }, mFreezeBonusTime);
        mFreezeBonusPostTime = (int) System.currentTimeMillis();
        mTimeoutHandler.postDelayed(mTimeoutRunnable, mFreezeBonusTime);

        bonusMessage(R.string.time_frozen_notification);
    }

    protected void bonusFullTime() {
        // Refills the time bar to its maximum of 100.
        mProgressBar.setProgress(mProgressBar.getMax());
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_i_need_more_time), 1);
                track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                        R.string.label_achievement_i_need_more_time);
            }
        }
        bonusMessage(R.string.time_restored_notification);
    }

    /**
     * Raises the multiplier by one. Achievements fire only at exactly 2, 10 and 20, each unlocking
     * one and revealing the next. The multiplier only climbs one step at a time or resets to 1, so
     * none of these values is skipped.
     */
    protected void bonusIncreaseMultiplier() {
        mMultiplier++;
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_i_like_to_multiply), 1);
                track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                        R.string.label_achievement_i_like_to_multiply);
                if (mMultiplier == 2) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_double_it));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_investment));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_double_it);
                } else if (mMultiplier == 10) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_investment));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_xxx));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_investment);
                } else if (mMultiplier == 20) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_xxx));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_xxx);
                }
            }
        }

        bonusMessage(R.string.multiplier_notification);
    }

    /**
     * True only when all four entries of mButtonBonusSidesState are set; bonusBlockButtons then
     * skips picking a new side.
     */
    protected boolean areAllSidesBlocked() {
        boolean areAllSidesBlocked = true;
        for (int i = 0; i < 4; i++) {
            if (!mButtonBonusSidesState[i]) {
                areAllSidesBlocked = false;
                break;
            }
        }
        return areAllSidesBlocked;
    }

    /**
     * Unlocks once every side has been blocked at least once since the last gameOver, even if
     * earlier blocks have expired, because mAchievementFourSidesChecker is cleared only there.
     * Later blocks repeat the unlock call.
     */
    protected void checkFourSidesAchievement() {
        boolean fourSidesAchievementUnlocked = true;
        for (int i = 0; i < 4; i++) {
            if (!mAchievementFourSidesChecker[i]) {
                fourSidesAchievementUnlocked = false;
            }
        }
        if (fourSidesAchievementUnlocked) {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_4_sides_of_the_world));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_4_sides_of_the_world, mCurrentNumber);
                }
            }
        }
    }

    /**
     * Uses ==, so each threshold fires on the exact tap that reaches 15, 30 or 50 fast taps in a
     * row. A lapse resets the count, after which a threshold can fire again.
     */
    protected void checkReflexAchievements() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                if (mFastStreakCount == mStreakToGet1stReflexAchievement) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reflex_skills));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_good_reflex_skills));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_reflex_skills, mCurrentNumber);
                } else if (mFastStreakCount == mStreakToGet2ndReflexAchievement) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_good_reflex_skills));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_insane_reflex_skills));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_good_reflex_skills, mCurrentNumber);
                } else if (mFastStreakCount == mStreakToGet3rdReflexAchievement) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_insane_reflex_skills));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_insane_reflex_skills, mCurrentNumber);
                }
            }
        }
    }

    /**
     * The first tap made at bar value 1 unlocks one achievement and the fifth unlocks the next;
     * other counts do nothing.
     */
    protected void checkRebornAndDangerousAchievement() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                if (mRebornAchievementCounter == 1) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_reborn));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_dangerous));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_reborn, mCurrentNumber);
                } else if (mRebornAchievementCounter == 5) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_dangerous));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_dangerous, mCurrentNumber);
                }
            }
        }
    }

    /**
     * mCurrentNumber rises one at a time, so each of 10, 100 and 1000 is met once per game that
     * gets that far.
     */
    protected void checkNumberAchievements() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                if (mCurrentNumber == 10) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_10));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_100));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_10);
                }
                if (mCurrentNumber == 100) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_100));
                    Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_1000));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_100);
                }
                if (mCurrentNumber == 1000) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_1000));
                    track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                            R.string.label_achievement_1000);
                }
            }
        }
    }

    /**
     * The score jumps by varying amounts, so thresholds use >=, and the per-game flags keep each
     * unlock to one call. Jumping from 996 to 1004 still unlocks the 1000 achievement once. While
     * disconnected no flag is set, so a later call retries.
     */
    protected void checkScoreAchievements() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                if (!mWasHighscore1000AchievementUnlocked) {
                    if (mScore >= 1000) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_highscore_1000));
                        Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_highscore_10000));
                        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                                R.string.label_achievement_highscore_1000, mCurrentNumber);
                        mWasHighscore1000AchievementUnlocked = true;
                    }
                }
                if (!mWasHighscore10000AchievementUnlocked) {
                    if (mScore >= 10000) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_highscore_10000));
                        Games.Achievements.reveal(mGoogleApiClient, getString(R.string.achievement_highscore_100000));
                        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                                R.string.label_achievement_highscore_10000, mCurrentNumber);
                        mWasHighscore10000AchievementUnlocked = true;
                    }
                }
                if (!mWasHighscore100000AchievementUnlocked) {
                    if (mScore >= 100000) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_highscore_100000));
                        track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                                R.string.label_achievement_highscore_100000, mCurrentNumber);
                        mWasHighscore100000AchievementUnlocked = true;
                    }
                }
            }
        }
    }

    /**
     * All three delays count from one start time, with thresholds of 60000, 150000 and 300000 ms.
     * The flag tells onPause and onResume to save and restore them.
     */
    public void setStaminaRunnables() {
        mStaminaAchievementRunnablesPostTime = System.currentTimeMillis();
        mFirstStaminaAchievementHandler.postDelayed(mFirstStaminaAchievementRunnable,
                mFirstStaminaAchievementTimeToUnlock);
        mSecondStaminaAchievementHandler.postDelayed(mSecondStaminaAchievementRunnable,
                mSecondStaminaAchievementTimeToUnlock);
        mThirdStaminaAchievementHandler.postDelayed(mThirdStaminaAchievementRunnable,
                mThirdStaminaAchievementTimeToUnlock);
        mAreStaminaAchievementRunnablesSetToRun = true;
    }

    /**
     * Cancels pending stamina posts and clears the flag, so a later pause no longer restores them.
     */
    public void resetStaminaRunnables() {
        mFirstStaminaAchievementHandler.removeCallbacks(mFirstStaminaAchievementRunnable);
        mSecondStaminaAchievementHandler.removeCallbacks(mSecondStaminaAchievementRunnable);
        mThirdStaminaAchievementHandler.removeCallbacks(mThirdStaminaAchievementRunnable);
        mAreStaminaAchievementRunnablesSetToRun = false;
    }

    /**
     * Blocks one more randomly chosen free side and disables its buttons, then restarts the block
     * timer and checks the four-sides achievement. If all sides are already blocked, only the
     * timer restarts and the notification shows.
     */
    protected void bonusBlockButtons() {
        mIsButtonBonus = true;

        if (!areAllSidesBlocked()) {
            boolean sideToBlockFound = false;

            // Ends because areAllSidesBlocked has shown at least one free side.
            while (!sideToBlockFound) {
                int sideNumber = RANDOM.nextInt(4);
                if (!mButtonBonusSidesState[sideNumber]) {
                    sideToBlockFound = true;
                    mButtonBonusSidesState[sideNumber] = true;
                    mAchievementFourSidesChecker[sideNumber] = true;
                }
            }
            // Disables the buttons of every side blocked so far, not just the new one; corner
            // buttons shared by two sides are simply disabled twice.
            for (int i = 0; i < 16; i++) {
                if (mButtonBonusSidesState[0]) {
                    if (i >= 0 && i < 4) {
                        mButtons.get(i).setEnabled(false);
                    }
                }
                if (mButtonBonusSidesState[1]) {
                    if (i >= 12 && i < 16) {
                        mButtons.get(i).setEnabled(false);
                    }
                }
                if (mButtonBonusSidesState[2]) {
                    if (i >= 0 && i <= 12) {
                        if (i % 4 == 0) {
                            mButtons.get(i).setEnabled(false);
                        }
                    }
                }
                if (mButtonBonusSidesState[3]) {
                    if (i >= 3 && i <= 15) {
                        if (i % 4 == 3) {
                            mButtons.get(i).setEnabled(false);
                        }
                    }
                }

            }
        }

        // Restarting the timer means each new block extends the whole block: all sides reopen
        // together 10000 ms after the latest bonus.
        mButtonBonusTimeoutHandler.removeCallbacks(mButtonBonusTimeoutRunnable);
        mButtonBonusRunnablePostTime = (int) System.currentTimeMillis();
        mButtonBonusTimeoutHandler.postDelayed(mButtonBonusTimeoutRunnable, mButtonBonusTime);
        checkFourSidesAchievement();

        bonusMessage(R.string.buttons_blocked_notification);
    }

    /**
     * A helper bonus already running is extended: its pending end is removed and a full
     * mHelperBonusTime is posted from now. The colours change only on the next board, because
     * putNumbersOnButtons reads mIsHelperBonus.
     */
    protected void bonusHelper() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_noob), 1);
                track(R.string.screen_game, R.string.category_game, R.string.action_achievement,
                        R.string.label_achievement_noob);
            }
        }

        if (mIsHelperBonus) {
            mHelperBonusTimeoutHandler.removeCallbacks(mHelperBonusTimeoutRunnable);
        }
        mIsHelperBonus = true;
        mHelperBonusPostTime = (int) System.currentTimeMillis();
        mHelperBonusTimeoutHandler.postDelayed(mHelperBonusTimeoutRunnable, mHelperBonusTime);

        bonusMessage(R.string.helper_bonus_notification);

    }

    /**
     * Takes a string resource id. The text stays until mBonusRunnable restores the current number
     * 3000 ms later, or until the next correct tap cancels that post and writes the number itself.
     */
    protected void bonusMessage(int message) {
        mBonusTv.setText(message);
        mBonusHandler.postDelayed(mBonusRunnable, 3000);
    }

    protected void randomBonus() {
        // Thirteen equally likely outcomes: full time 5/13, freeze 2/13, block buttons 3/13,
        // multiplier 1/13, and helper 2/13 through the default branch.
        switch (RANDOM.nextInt(3 + 5 + 4 + 1)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                bonusFullTime();
                if (mDebug) {
                    Toast.makeText(this, "full time bonus", Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
            case 6:
                bonusFreezeTime();
                if (mDebug) {
                    Toast.makeText(this, "freeze time bonus", Toast.LENGTH_SHORT).show();
                }
                break;
            case 7:
            case 8:
            case 9:
                bonusBlockButtons();
                if (mDebug) {
                    Toast.makeText(this, "block buttons bonus", Toast.LENGTH_SHORT).show();
                }
                break;
            case 10:
                bonusIncreaseMultiplier();
                if (mDebug) {
                    Toast.makeText(this, "increase multiplier bonus", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                bonusHelper();
                if (mDebug) {
                    Toast.makeText(this, "helper bonus", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Single click handler for the grid and any other view routed here. A button showing 0 means
     * the board is idle: the first game starts at once, and later games ask first. A number one
     * above mCurrentNumber is a correct tap and any other number a wrong one; both end with
     * updateViews.
     */
    public void onClick(View v) {
        // contains compares views by identity, so only the sixteen grid buttons take the game
        // path.
        if (mButtons.contains(v)) {
            SquareButton button = (SquareButton) v;
            if ((Integer.parseInt(button.getText().toString()) == 0) && (mGameCounter == 0)) {
                startNewGame();
            } else if (Integer.parseInt(button.getText().toString()) == 0) {
                showNewGameDialog();
            } else {
                if (Integer.parseInt(button.getText().toString()) == mCurrentNumber + 1) {

                    mBonusHandler.removeCallbacks(mBonusRunnable);

                    // A correct tap made with the bar at 1, its last unit of time, counts toward
                    // the reborn achievements.
                    if (mProgressBar.getProgress() == 1) {
                        mRebornAchievementCounter++;
                    }
                    checkRebornAndDangerousAchievement();

                    mCurrentNumber++;
                    mStreak++;
                    // Level rises on reaching 10, 20, 30 and so on; at 23 it is 3.
                    if ((mCurrentNumber % 10 == 0) && (mCurrentNumber > 0)) {
                        mLevel++;
                    }

                    // The fast-streak count rises before the checks, so the reflex thresholds and
                    // the multiplier test below both see this tap.
                    mFastStreakCount++;
                    checkReflexAchievements();
                    checkNumberAchievements();

                    // The pending expiry is cancelled on every correct tap and reposted below, so
                    // the 1000 ms window measures the gap between taps.
                    mMultiplierHandler.removeCallbacks(mMultiplierRunnable);
                    // Every tenth consecutive correct tap triggers randomBonus, whose message
                    // replaces the number on the bonus label.
                    if ((mStreak % mStreakToGetBonus == 0) && (mStreak > 0)) {
                        randomBonus();
                    } else {
                        mBonusTv.setText(Integer.toString(mCurrentNumber));
                    }
                    // The first correct tap opens a fast streak, and each later tap within 1000 ms
                    // keeps it alive. When the count reaches a multiple of 5, the multiplier
                    // rises; in that case the expiry is not reposted. Taps 2 to 5, each under a
                    // second apart, raise the multiplier on tap 5.
                    if (!mIsFastStreak) {
                        mIsFastStreak = true;
                        mMultiplierHandler.postDelayed(mMultiplierRunnable, mFastStreakDelay);
                    } else if ((mFastStreakCount > 0) && (mFastStreakCount % mFastStreakClicksToGetMultiplier == 0)) {
                        bonusIncreaseMultiplier();
                    } else {
                        mMultiplierHandler.postDelayed(mMultiplierRunnable, mFastStreakDelay);
                    }

                    // Points = (level + streak / 10) * multiplier, with integer division. At
                    // number 23 with streak 23 and multiplier 2, that is (3 + 2) * 2 = 10.
                    mScore += (mLevel + (mStreak / 10)) * mMultiplier;
                    checkScoreAchievements();

                    // Each correct tap adds 15 to the bar, which stops at its maximum.
                    mProgressBar.incrementProgressBy(15);

                    if (mVibrate) {
                        mVibrator.vibrate(50);
                    }

                    if (mStreak > mBestStreak) {
                        mBestStreak = mStreak;
                    }
                    if (mMultiplier > mBestMultiplier) {
                        mBestMultiplier = mMultiplier;
                    }

                    generateNumbers();
                } else {
                    track(R.string.screen_game, R.string.category_game, R.string.action_click,
                            R.string.label_wrong_number, mCurrentNumber);
                    // A wrong tap costs 15 unless time is frozen, and it breaks the streak, the
                    // fast streak and the multiplier. mBestStreak and mBestMultiplier keep their
                    // peaks for the game-over dialog.
                    if (!mIsFreezeBonus) {
                        mProgressBar.incrementProgressBy(-15);
                    }
                    mFastStreakCount = 0;
                    mIsFastStreak = false;
                    mStreak = 0;
                    mMultiplier = 1;
                }
                updateViews();
            }

        } else {
            //if doesn't contain - start a new game as well
            startNewGame();
        }

    }

    /**
     * Ends a game. Four-sides progress and the reborn counter are cleared, the board is zeroed and
     * disabled, a rank is drawn for the final number, the timeout stops and mRunning turns false.
     * The dialog receives the score, best streak, final number, best multiplier, stored name and
     * rank.
     */
    protected void gameOver() {
        track(R.string.screen_game, R.string.category_game, R.string.action_event,
                R.string.label_game_over, mCurrentNumber);

        resetAchievementProgressFourSides();

        zeroAllButtons();
        disableAllButtons();

        setRank();

        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);

        mRunning = false;

        mRebornAchievementCounter = 0;
        final GameOverDialog gameOverDialog = new GameOverDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("score", mScore);
        bundle.putInt("combo", mBestStreak);
        bundle.putInt("number", mCurrentNumber);
        bundle.putInt("multiplier", mBestMultiplier);
        bundle.putString("playerName", mPlayerName);
        bundle.putString("rank", mRank);
        gameOverDialog.setArguments(bundle);

        // After 500 ms the dialog appears and the zeroed buttons are re-enabled, ready for a tap
        // that offers a new game. In interstitial mode an ad is also shown if one has loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gameOverDialog.show(getSupportFragmentManager(), "GAMEOVER_DIALOG");
                enableAllButtons();
                if(mAdType == AdTypes.INTERSTITIAL) {
                    showInterstitialAd();
                }
            }
        }, 500);
    }

    /**
     * Draws from one of ten rank arrays by final number, in bands 0-24, 25-49, 50-69, 70-79,
     * 80-99, 100-149, 150-199, 200-249, 250-299 and 300 up. For example, 73 draws from ranks4.
     */
    protected void setRank() {
        if ((mCurrentNumber >= 0) && (mCurrentNumber < 25)) {
            mRank = getRandomRank(R.array.ranks1);
        } else if ((mCurrentNumber >= 25) && (mCurrentNumber < 50)) {
            mRank = getRandomRank(R.array.ranks2);
        } else if ((mCurrentNumber >= 50) && (mCurrentNumber < 70)) {
            mRank = getRandomRank(R.array.ranks3);
        } else if ((mCurrentNumber >= 70) && (mCurrentNumber < 80)) {
            mRank = getRandomRank(R.array.ranks4);
        } else if ((mCurrentNumber >= 80) && (mCurrentNumber < 100)) {
            mRank = getRandomRank(R.array.ranks5);
        } else if ((mCurrentNumber >= 100) && (mCurrentNumber < 150)) {
            mRank = getRandomRank(R.array.ranks6);
        } else if ((mCurrentNumber >= 150) && (mCurrentNumber < 200)) {
            mRank = getRandomRank(R.array.ranks7);
        } else if ((mCurrentNumber >= 200) && (mCurrentNumber < 250)) {
            mRank = getRandomRank(R.array.ranks8);
        } else if ((mCurrentNumber >= 250) && (mCurrentNumber < 300)) {
            mRank = getRandomRank(R.array.ranks9);
        } else {
            mRank = getRandomRank(R.array.ranks10);
        }
    }

    protected String getRandomRank(int array) {
        String[] arrayToRead = getResources().getStringArray(array);
        // Uniform pick from the resource array; an empty array would make nextInt throw.
        int pos = RANDOM.nextInt(arrayToRead.length);
        return arrayToRead[pos];
    }

    /**
     * Refreshes the score, streak and multiplier labels; the bonus label is handled separately by
     * onClick and the bonus methods.
     */
    protected void updateViews() {
        mScoreTv.setText(getText(R.string.score) + Integer.toString(mScore));
        mStreakTv.setText(Integer.toString(mStreak));
        mMultiplierTv.setText(Integer.toString(mMultiplier) + "x");
    }

    private void resetAchievementProgressFourSides() {
        for (int i = 0; i < 4; i++) {
            mAchievementFourSidesChecker[i] = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Resets per-game values and timers, clears blocked sides, re-enables the buttons, draws a
     * fresh board and starts the timeout. Four-sides progress and the reborn counter are cleared
     * in gameOver instead. mGameCounter grows on each call, so later zeroed taps ask for
     * confirmation.
     */
    protected void startNewGame() {
        mGameCounter++;

        if (mGameCounter == 1) {
            // The first game since launch reports how many seconds passed before it began.
            track(R.string.screen_game, R.string.category_game, R.string.action_event,
                    R.string.label_run_first_game, ((int) System.currentTimeMillis() / 1000) - mGameRunTime);
        }

        if (mDebug) {
            Toast.makeText(this, "start new game", Toast.LENGTH_SHORT).show();
        }

        mWasHighscore1000AchievementUnlocked = false;
        mWasHighscore10000AchievementUnlocked = false;
        mWasHighscore100000AchievementUnlocked = false;

        mCurrentNumber = 0;
        mBonusTv.setText(Integer.toString(mCurrentNumber));
        mLevel = 1;
        mScore = 0;
        mMultiplier = 1;
        mStreak = 0;
        mBestStreak = 0;
        mBestMultiplier = 1;

        // The old timeout is removed before the bar is refilled, so a pending post cannot act on
        // the fresh game's bar.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mProgressBar.setProgress(mProgressBar.getMax());

        mFastStreakCount = 0;
        mMultiplierHandler.removeCallbacks(mMultiplierRunnable);
        mIsFastStreak = false;
        mIsFreezeBonus = false;
        mIsButtonBonus = false;
        mRunning = true;

        mButtonBonusTimeoutHandler.removeCallbacks(mButtonBonusTimeoutRunnable);
        for (int i = 0; i < 4; i++) {
            mButtonBonusSidesState[i] = false;
        }
        for (SquareButton b : mButtons) {
            b.setEnabled(true);
            b.setClickable(true);
        }

        generateNumbers();
        updateViews();

        // Runs the timeout runnable directly on this thread rather than posting it.
        mTimeoutRunnable.run();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.action_start:
                startNewGame();
                track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                        R.string.label_new_game, mGameCounter);
                break;
            case R.id.action_local_scoreboard:
                track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                        R.string.label_local_scoreboard);
                showLocalScoreboardDialog();
                break;
            case R.id.action_global_scoreboard:
                // The global board needs a network; without one, the net error dialog offers
                // system settings. The analytics value records which path was taken, 1 or 0.
                if(isConnectingToInternet()) {
                    track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                            R.string.label_global_scoreboard, 1);
                    showGlobalScoreboardDialog();
                } else {
                    track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                            R.string.label_global_scoreboard, 0);
                    createNetErrorDialog();
                }
                break;
            case R.id.action_achievements:
                // The achievements screen needs a connected games client; otherwise the same net
                // error dialog is shown.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                            R.string.label_achievements, 1);
                    startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 0);
                } else {
                    track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                            R.string.label_achievements, 0);
                    createNetErrorDialog();
                }
                break;
            case R.id.action_settings:
                track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                        R.string.label_settings);
                showSettingsDialog();
                break;
            case R.id.action_help:
                track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                        R.string.label_help);
                showHelpDialog();
                break;
            case R.id.action_exit:
                track(R.string.screen_game, R.string.category_menu, R.string.action_click,
                        R.string.label_exit);
                finish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    protected void showLocalScoreboardDialog() {
        LocalHighscoreDialog localHighscoreDialog = new LocalHighscoreDialog();
        localHighscoreDialog.show(getSupportFragmentManager(), "HIGHSCORE_LOCAL_DIALOG");
    }

    protected void showLocalScoreboardDialog(int position1, int position2, int position3) {
        LocalHighscoreDialog localHighscoreDialog = new LocalHighscoreDialog();
        localHighscoreDialog.setmScorePosition(position1);
        localHighscoreDialog.setmComboPosition(position2);
        localHighscoreDialog.setmNumberPosition(position3);
        localHighscoreDialog.show(getSupportFragmentManager(), "HIGHSCORE_LOCAL_DIALOG");
    }

    protected void showGlobalScoreboardDialog() {
        if(isConnectingToInternet()) {
            GlobalHighscoreDialog globalHighscoreDialog = new GlobalHighscoreDialog();
            globalHighscoreDialog.show(getSupportFragmentManager(), "HIGHSCORE_GLOBAL_DIALOG");
        } else {
            createNetErrorDialog();
        }
    }

    /**
     * Positions are passed so the dialog can point out the new score. After a failed upload or a
     * reply without positions they are -1.
     */
    protected void showGlobalScoreboardDialog(int position1, int position2, int position3) {
        if(isConnectingToInternet()) {
            GlobalHighscoreDialog globalHighscoreDialog = new GlobalHighscoreDialog();
            globalHighscoreDialog.setmScorePosition(position1);
            globalHighscoreDialog.setmComboPosition(position2);
            globalHighscoreDialog.setmNumberPosition(position3);
            globalHighscoreDialog.show(getSupportFragmentManager(), "HIGHSCORE_GLOBAL_DIALOG");
        } else {
            createNetErrorDialog();
        }

    }

    /**
     * Before API 11, settings open in the dialog handled by onDialogPositiveClick. Later versions
     * start the SettingsFragment class through an intent and pick up changes in onActivityResult.
     */
    protected void showSettingsDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            SettingsDialog settings = new SettingsDialog();
            settings.show(getSupportFragmentManager(), "SETTINGS_DIALOG");
        } else {
            Intent settingsIntent = new Intent(this, SettingsFragment.class);
            startActivityForResult(settingsIntent, 0);

        }
    }

    /**
     * Request code 0 is used for both the settings screen and the achievements screen. A cancelled
     * result, which an activity finishing without setting one yields, reloads preferences and
     * colours.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_CANCELED) {
                    sharedPrefs();
                    setColors();
                }
                break;
        }
    }

    protected void showHelpDialog() {
        HelpDialog helpDialog = new HelpDialog();
        helpDialog.show(getSupportFragmentManager(), "HELP_DIALOG");
    }

    /**
     * Loads each stored setting into its field. A missing key is filled with the field's current
     * value instead, so defaults reach the file on a first run.
     */
    protected void sharedPrefs() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        boolean areDefaultSet = false;

        // On a first run an empty name is stored, but mPlayerName stays null until a later load or
        // a settings save.
        if (!mSharedPreferences.contains(PlayerName)) {
            editor.putString(PlayerName, "");
            areDefaultSet = true;
        } else {
            mPlayerName = mSharedPreferences.getString(PlayerName, "");
        }
        // A missing vibration key is stored as mVibrate's current value, false on a first run, so
        // vibration starts off.
        if (!mSharedPreferences.contains(Vibrations)) {
            editor.putBoolean(Vibrations, mVibrate);
            areDefaultSet = true;
        } else {
            mVibrate = mSharedPreferences.getBoolean(Vibrations, true);
        }
        if (!mSharedPreferences.contains(WindowBackgroundColor)) {
            editor.putInt(WindowBackgroundColor, mWindowBackgroundColor);
            areDefaultSet = true;
        } else {
            mWindowBackgroundColor = mSharedPreferences.getInt(WindowBackgroundColor, mWindowBackgroundColor);
        }
        if (!mSharedPreferences.contains(StringColor)) {
            editor.putInt(StringColor, mStringColor);
            areDefaultSet = true;
        } else {
            mStringColor = mSharedPreferences.getInt(StringColor, mStringColor);
        }
        if (!mSharedPreferences.contains(HelperColor)) {
            editor.putInt(HelperColor, mHelperColor);
            areDefaultSet = true;
        } else {
            mHelperColor = mSharedPreferences.getInt(HelperColor, mHelperColor);
        }

        if (!mSharedPreferences.contains(EnabledButtonColor)) {
            editor.putInt(EnabledButtonColor, mEnabledButtonColor);
            areDefaultSet = true;
        } else {
            mEnabledButtonColor = mSharedPreferences.getInt(EnabledButtonColor, mEnabledButtonColor);
        }
        if (!mSharedPreferences.contains(DisabledButtonColor)) {
            editor.putInt(DisabledButtonColor, mDisabledButtonColor);
            areDefaultSet = true;
        } else {
            mDisabledButtonColor = mSharedPreferences.getInt(DisabledButtonColor, mDisabledButtonColor);
        }
        if (!mSharedPreferences.contains(NumbersFontColor)) {
            editor.putInt(NumbersFontColor, mNumbersFontColor);
            areDefaultSet = true;
        } else {
            mNumbersFontColor = mSharedPreferences.getInt(NumbersFontColor, mNumbersFontColor);
        }
        // The editor is applied only when at least one default was added; otherwise nothing is
        // written.
        if (areDefaultSet) {
            editor.apply();
        } else {
            editor.clear();
        }
    }

    /**
     * Gives a button the helper colour while it is enabled and unpressed, and the disabled colour
     * otherwise. mutate gives each copy of the corners drawable its own state, so recolouring one
     * does not recolour every button using it.
     */
    private void setButtonBackgroundForHelperBonus(SquareButton button) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable enabledDrawable = (GradientDrawable) getResources().
                getDrawable(R.drawable.corners).mutate();
        enabledDrawable.setColor(mHelperColor);

        GradientDrawable pressedDrawable = (GradientDrawable) getResources().
                getDrawable(R.drawable.corners).mutate();
        pressedDrawable.setColor(mDisabledButtonColor);

        // A state list uses the first matching entry, so the empty catch-all must be added after
        // the enabled-and-unpressed entry.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                -android.R.attr.state_pressed}, enabledDrawable);


        stateListDrawable.addState(new int[]{}, pressedDrawable);

        // setBackground exists only from API 16, so older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(stateListDrawable);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(stateListDrawable);
        }
    }

    /**
     * Same as the helper version but with the enabled colour; putNumbersOnButtons uses it for
     * every button that is not highlighted.
     */
    private void setButtonNormalBackground(SquareButton button){
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable enabledDrawable = (GradientDrawable) getResources().
                getDrawable(R.drawable.corners).mutate();
        enabledDrawable.setColor(mEnabledButtonColor);

        GradientDrawable pressedDrawable = (GradientDrawable) getResources().
                getDrawable(R.drawable.corners).mutate();
        pressedDrawable.setColor(mDisabledButtonColor);

        stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                -android.R.attr.state_pressed}, enabledDrawable);

        stateListDrawable.addState(new int[]{}, pressedDrawable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(stateListDrawable);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(stateListDrawable);
        }

    }

    /**
     * Applies the current colours to all sixteen buttons: the enabled colour when idle, the
     * disabled colour when pressed or disabled, and the font colour. The two branches differ only
     * in the background setter for the API level.
     */
    private void setButtonsBackgroundAndTextColor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            for (SquareButton b : mButtons) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                GradientDrawable enabledDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.corners).mutate();
                enabledDrawable.setColor(mEnabledButtonColor);
                GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.corners).mutate();
                pressedDrawable.setColor(mDisabledButtonColor);
                stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                        -android.R.attr.state_pressed}, enabledDrawable);
                stateListDrawable.addState(new int[]{}, pressedDrawable);
                b.setBackgroundDrawable(stateListDrawable);
                b.setTextColor(mNumbersFontColor);
            }


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            for (SquareButton b : mButtons) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                GradientDrawable enabledDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.corners).mutate();
                enabledDrawable.setColor(mEnabledButtonColor);
                GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.corners).mutate();
                pressedDrawable.setColor(mDisabledButtonColor);
                stateListDrawable.addState(new int[]{android.R.attr.state_enabled,
                        -android.R.attr.state_pressed}, enabledDrawable);
                stateListDrawable.addState(new int[]{}, pressedDrawable);
                b.setBackground(stateListDrawable);
                b.setTextColor(mNumbersFontColor);
            }
        }

    }

    /**
     * Pushes the loaded colours onto the layout, the four labels and the buttons. applyNewSettings
     * does the same after a settings save.
     */
    protected void setColors() {
        mMainLayout.setBackgroundColor(mWindowBackgroundColor);
        mBonusTv.setTextColor(mStringColor);
        mScoreTv.setTextColor(mStringColor);
        mStreakTv.setTextColor(mStringColor);
        mMultiplierTv.setTextColor(mStringColor);
        setButtonsBackgroundAndTextColor();
    }

    /**
     * Handles each dialog's positive button by fragment tag. For the game-over dialog, an empty
     * name only shows a toast. Otherwise the score goes online when the mOnline box is checked and
     * a network exists, and it is added to the local database either way.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag.equals("GAMEOVER_DIALOG")) {
            track(R.string.screen_game, R.string.category_game, R.string.action_click,
                    R.string.label_save_highscore, mCurrentNumber);
            GameOverDialog gameOverDialog = (GameOverDialog) dialog;
            String playerName = gameOverDialog.mPlayerNameEt.getText().toString();
            if (playerName.length() == 0) {
                Toast.makeText(Main.this, R.string.no_nickname_specified,
                        Toast.LENGTH_SHORT).show();
            } else {
                ScoreObject scoreObject =
                        new ScoreObject(playerName, mScore, mCurrentNumber, mBestStreak);
                // With mOnline checked but no network, the net error dialog appears and the score
                // is still stored locally below.
                if (gameOverDialog.mOnline.isChecked()) {
                    if(isConnectingToInternet()) {
                        new SendScoresTask().execute(scoreObject);
                    } else {
                        createNetErrorDialog();
                    }


                } else {
                    // Local positions are queried once per ordering before the score is inserted
                    // below, then shown in a toast and on the local board.
                    mLocalScorePosition = mHighscoreDatabaseHelper.getScorePosition(scoreObject, HighscoreDatabaseHelper.Order.SCORE);
                    mLocalComboPosition = mHighscoreDatabaseHelper.getScorePosition(scoreObject, HighscoreDatabaseHelper.Order.COMBO);
                    mLocalNumberPosition = mHighscoreDatabaseHelper.getScorePosition(scoreObject, HighscoreDatabaseHelper.Order.NUMBER);
                    String toastMessage = getText(R.string.highscore_saved) + "\n" + getText(R.string.score) + mScore + " (" + mLocalScorePosition + ")\n" + getText(R.string.combo) + mBestStreak + " (" + mLocalComboPosition + ")\n" + getText(R.string.number) + mCurrentNumber + " (" + mLocalNumberPosition + ")";
                    Toast toast = Toast.makeText(Main.this, toastMessage, Toast.LENGTH_LONG);
                    // Centres the toast lines when the toast exposes its default message view; the
                    // null check covers toasts without an accessible view.
                    TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
                // Runs for online and offline saves alike; the local board opens only for offline
                // saves, while online saves open the global board from SendScoresTask.
                mHighscoreDatabaseHelper.addScore(scoreObject);
                if (!gameOverDialog.mOnline.isChecked()) {
                    showLocalScoreboardDialog(mLocalScorePosition, mLocalComboPosition, mLocalNumberPosition);
                }

            }
        } else if (tag.equals("HIGHSCORE_LOCAL_DIALOG")) {
            track(R.string.screen_local_scoreboard, R.string.category_local_scoreboard,
                    R.string.action_click, R.string.label_close);
        } else if (tag.equals("HIGHSCORE_GLOBAL_DIALOG")) {
            track(R.string.screen_global_scoreboard, R.string.category_global_scoreboard,
                    R.string.action_click, R.string.label_close);
        } else if (tag.equals("HELP_DIALOG")) {
            track(R.string.screen_help, R.string.category_help, R.string.action_click,
                    R.string.label_close);
        } else if (tag.equals("SETTINGS_DIALOG")) {
            track(R.string.screen_settings, R.string.category_settings, R.string.action_click,
                    R.string.label_save);
            // Values from the settings dialog are copied into fields and preferences together,
            // applied in one batch and repainted at once. The activity version of settings is
            // reloaded in onActivityResult instead.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            SettingsDialog settingsDialog = (SettingsDialog) dialog;
            mPlayerName = settingsDialog.mPlayerNameEt.getText().toString();
            editor.putString(Main.PlayerName, mPlayerName);
            mVibrate = settingsDialog.mVibrateCb.isChecked();
            editor.putBoolean(Main.Vibrations, mVibrate);


            mEnabledButtonColor = settingsDialog.mEnabledButtonColor;
            editor.putInt(Main.EnabledButtonColor, mEnabledButtonColor);
            mDisabledButtonColor = settingsDialog.mDisabledButtonColor;
            editor.putInt(Main.DisabledButtonColor, mDisabledButtonColor);
            mNumbersFontColor = settingsDialog.mNumbersFontColor;
            editor.putInt(Main.NumbersFontColor, mNumbersFontColor);
            mHelperColor = settingsDialog.mHelperColor;
            editor.putInt(Main.HelperColor, mHelperColor);
            mStringColor = settingsDialog.mStringColor;
            editor.putInt(Main.StringColor, mStringColor);
            mWindowBackgroundColor = settingsDialog.mWindowBackgroundColor;
            editor.putInt(Main.WindowBackgroundColor, mWindowBackgroundColor);

            editor.apply();

            applyNewSettings();

            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the game-over and settings dialogs report cancels; other tags are ignored.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if(tag.equals("GAMEOVER_DIALOG")) {
            track(R.string.screen_game, R.string.category_game, R.string.action_click,
                    R.string.label_cancel);
        } else if(tag.equals("SETTINGS_DIALOG")) {
            track(R.string.screen_settings, R.string.category_settings, R.string.action_click,
                    R.string.label_cancel);
        }

    }

    /**
     * No action on sign-in changes; achievement code checks the client's connection at each call
     * instead.
     */
    @Override
    public void onSignInFailed() {

    }

    @Override
    public void onSignInSucceeded() {
    }

    /**
     * True if any network reports CONNECTED; a missing service or an absent list counts as
     * offline.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager mgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if(mgr != null) {
            NetworkInfo[] info = mgr.getAllNetworkInfo();
            if(info != null) {
                for(int i = 0; i < info.length; i++) {
                    if(info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uploads one score with a blocking HTTP GET and returns the message to show; it runs on the
     * background thread of SendScoresTask. Positions are reset to -1 first and stay there unless
     * the server answers 200 with colon-separated values.
     */
    public String addScore(ScoreObject scoreObject) {
        String toastMessage = "";
        mScorePosition = mComboPosition = mNumberPosition = -1;

        StringBuilder total = new StringBuilder();

        HttpClient httpClient = new DefaultHttpClient();

        long currentTime = System.currentTimeMillis() / 1000;

        String playerName = scoreObject.getmPlayerName();
        int score = scoreObject.getmScore();
        int combo = scoreObject.getmCombo();
        int number = scoreObject.getmNumber();

        // The hash covers the raw player name, the three values and the timestamp in seconds
        // between fixed markers. The name is hashed before URL encoding, so the hash is built from
        // the unencoded name.
        String md5Hash =
                computeMD5Hash("plus." + playerName + score + combo + number + currentTime + ".one");

        try {
            // Encoding affects only the query string. UTF-8 support is required of every Java
            // platform, so the catch does not run in practice.
            playerName = URLEncoder.encode(playerName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = "http://scores.example/plusone/addscore.php?"
                + "name=" + playerName +
                "&score=" + score +
                "&combo=" + combo +
                "&number=" + number +
                "&time=" + currentTime +
                "&hash=" + md5Hash;

        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // Any status other than 200, and any protocol or I/O failure below, give the error
            // message.
            if (statusCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                reader.close();
                String response = total.toString();
                // A reply containing a colon is read as score, combo and number positions, e.g.
                // "12:3:40". A reply without one returns the too_low_score message.
                if (response.contains(":")) {
                    String[] scores = response.split(":");
                    mScorePosition = Integer.parseInt(scores[0]);
                    mComboPosition = Integer.parseInt(scores[1]);
                    mNumberPosition = Integer.parseInt(scores[2]);
                    toastMessage = getText(R.string.score_uploaded) + "\n" + getText(R.string.score) + score + " (" + mScorePosition + ")\n" + getText(R.string.combo) + combo + " (" + mComboPosition + ")\n" + getText(R.string.number) + number + " (" + mNumberPosition + ")";
                } else {
                    toastMessage = getText(R.string.too_low_score).toString();
                }
            } else {
                toastMessage = getText(R.string.error_score).toString();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            toastMessage = getText(R.string.error_score).toString();
        } catch (IOException e) {
            e.printStackTrace();
            toastMessage = getText(R.string.error_score).toString();
        }
        // Releases the connections of the client created for this single request.
        httpClient.getConnectionManager().shutdown();

        return toastMessage;
    }

    /**
     * Returns the MD5 digest as lowercase hex, or an empty string if the algorithm is unavailable.
     * The bytes come from the platform default charset.
     */
    public String computeMD5Hash(String data) {
        String MD5Hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // 0xFF & turns the signed byte into 0 to 255, and short results get a leading
                // zero: byte 10 gives "a" and becomes "0a". A 16-byte digest therefore yields 32
                // characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            MD5Hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return MD5Hash;
    }

    /**
     * Wraps addScore so the blocking upload runs off the UI thread. A progress dialog shows before
     * it; afterwards the returned message is toasted and the global board opens.
     */
    public class SendScoresTask extends AsyncTask<ScoreObject, Void, String> {

        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(Main.this);
            mProgressDialog.setMessage(getString(R.string.please_wait_uploading_score));
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(ScoreObject... params) {

            // Only the first ScoreObject is uploaded; the position fields written by addScore are
            // read in onPostExecute.
            return addScore(params[0]);
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            mProgressDialog.dismiss();
            Toast toast = Toast.makeText(Main.this, string, Toast.LENGTH_LONG);
            TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }
            toast.show();
            // Uses the positions addScore left in the fields, each -1 when the upload failed or
            // the reply had none. The board opens only if a network is still available.
            showGlobalScoreboardDialog(mScorePosition, mComboPosition, mNumberPosition);

        }
    }

    /**
     * Not cancelable, so it closes only by a button: Settings opens the system settings screen,
     * and Cancel dismisses the dialog.
     */
    protected void createNetErrorDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.net_error_dialog_text)
                .setTitle(R.string.net_error_dialog_title)
                .setCancelable(false)
                .setPositiveButton(R.string.net_error_dialog_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Repaints the layout, labels and buttons with the colours just saved from the settings
     * dialog.
     */
    private void applyNewSettings() {
        mMainLayout.setBackgroundColor(mWindowBackgroundColor);
        mBonusTv.setTextColor(mStringColor);
        mMultiplierTv.setTextColor(mStringColor);
        mScoreTv.setTextColor(mStringColor);
        mStreakTv.setTextColor(mStringColor);
        setButtonsBackgroundAndTextColor();
    }

    /**
     * Sends a screen view only when the screen resource differs from the last call. It then sends
     * an event whose category, action and label come from string resources, plus a numeric value.
     */
    public void track(int mainString, int categoryString, int actionString, int labelString, long value) {
        //new screen
        if(mCurrentScreenName == 0 || mCurrentScreenName != mainString) {
            mCurrentScreenName = mainString;
            mTracker.setScreenName(getText(mCurrentScreenName).toString());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(categoryString))
                .setAction(getString(actionString))
                .setLabel(getString(labelString))
                .setValue(value)
                .build());
    }

    /**
     * Same as the valued overload but without an event value.
     */
    public void track(int mainString, int categoryString, int actionString, int labelString) {
        //new screen
        if(mCurrentScreenName == 0 || mCurrentScreenName != mainString) {
            mCurrentScreenName = mainString;
            mTracker.setScreenName(getText(mCurrentScreenName).toString());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(categoryString))
                .setAction(getString(actionString))
                .setLabel(getString(labelString))
                .build());
    }

    /**
     * Variant that sends neither label nor value, only category and action.
     */
    public void track(int mainString, int categoryString, int actionString) {
        //new screen
        if(mCurrentScreenName == 0 || mCurrentScreenName != mainString) {
            mCurrentScreenName = mainString;
            mTracker.setScreenName(getText(mCurrentScreenName).toString());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(categoryString))
                .setAction(getString(actionString))
                .build());
    }

}
