/*
 * Robolectric tests that drive Main through whole games: startup layout and stored settings,
 * scoring on right and wrong taps, bonuses, the countdown bar, game over with rank and ads,
 * new-game paths, pause and resume, achievements and analytics. Buttons are found by the number
 * they show, and idle advances the main looper clock so that ticks and delayed dialogs run in
 * order.
 */
package pl.prirerel.plusone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class GameTest extends PlusOneTest {

    @Test
    public void startShowsGridInStoredColoursWithBannerAndSignsIn() {
        prefs().edit().putInt(Main.WindowBackgroundColor, Color.GREEN).putString(Main.PlayerName, "Ann").commit();
        Main main = start();

        // The grid is 4 by 4, and before a game each button shows 0 and is sized to the computed
        // square side.
        assertEquals(16, main.mButtons.size());
        // 320 px wide at density 1, less twice the style's 4dp margin.
        assertEquals(320 / 4 - 8, main.mButtonSize);
        for (SquareButton b : main.mButtons) {
            assertEquals("0", b.getText().toString());
            assertEquals(main.mButtonSize, b.getMinWidth());
        }
        assertEquals(Color.GREEN, ((ColorDrawable) main.mMainLayout.getBackground()).getColor());
        assertEquals("Ann", main.mPlayerName);
        assertEquals(AdTypes.BANNER, main.mAdType);
        assertEquals(View.VISIBLE, main.mAdView.getVisibility());
        assertTrue(main.mGoogleApiClient.isConnected());
    }

    @Test
    public void firstStartWritesDefaults() {
        start();
        assertEquals("", prefs().getString(Main.PlayerName, null));
        assertFalse(prefs().getBoolean(Main.Vibrations, true));
        assertEquals(Color.WHITE, prefs().getInt(Main.EnabledButtonColor, 0));
        assertEquals(Color.RED, prefs().getInt(Main.DisabledButtonColor, 0));
        assertEquals(Color.BLACK, prefs().getInt(Main.NumbersFontColor, 0));
        assertEquals(Color.BLACK, prefs().getInt(Main.WindowBackgroundColor, 0));
        assertEquals(Color.WHITE, prefs().getInt(Main.StringColor, 0));
        assertEquals(Color.BLUE, prefs().getInt(Main.HelperColor, 0));
    }

    @Test
    public void rightTapScoresAndWrongTapCosts() {
        prefs().edit().putBoolean(Main.Vibrations, true).commit();
        Main main = startGame();
        assertTrue(main.mRunning);
        assertEquals(99, main.mProgressBar.getProgress());

        // Picks a button that does not show 1: button 1 if the 1 sits on button 0, otherwise
        // button 0.
        SquareButton wrong = main.mButtons.get(main.mButtons.indexOf(buttonShowing(main, 1)) == 0 ? 1 : 0);
        wrong.performClick();
        // A wrong tap costs 15, taking the bar from 99 to 84.
        assertEquals(84, main.mProgressBar.getProgress());

        tapNext(main, 1);
        assertEquals(1, main.mCurrentNumber);
        assertEquals(1, main.mStreak);
        assertEquals(1, main.mScore);
        // The right tap brings the bar back to 99 and shows the streak of 1 in the bonus text.
        assertEquals(99, main.mProgressBar.getProgress());
        assertEquals("1", main.mBonusTv.getText().toString());
        assertEquals("Score: 1", main.mScoreTv.getText().toString());
        assertNotNull(buttonShowing(main, 2));
        assertEquals(50, shadowOf(main.mVibrator).getMilliseconds());

        tapNext(main, 1);
        // As the asserts show, the value in mNumbers[1] is not the next number, so this wrong tap
        // clears the streak and keeps the multiplier at 1.
        buttonShowing(main, main.mNumbers[1]).performClick();
        assertEquals(0, main.mStreak);
        assertEquals(1, main.mMultiplier);
    }

    @Test
    public void scoreFollowsLevelStreakAndMultiplier() {
        Main main = startGame();
        for (int i = 0; i < 25; i++) {
            int before = main.mScore;
            tapNext(main, 1);
            // Level is 1 plus a tenth of the number reached, so number 25 gives level 3.
            assertEquals(1 + main.mCurrentNumber / 10, main.mLevel);
            // Each right tap adds (level + streak / 10) × multiplier, read after the tap; at
            // number 12 with streak 12 and multiplier 1 the gain is (2 + 1) × 1 = 3.
            assertEquals((main.mLevel + main.mStreak / 10) * main.mMultiplier, main.mScore - before);
        }
    }

    @Test
    public void generatedNumbersHoldTheNextOneOnceEach() {
        Main main = startGame();
        // Covers 0, small values, 19 and 20 on either side of a tens step, and a large number.
        for (int current : new int[]{0, 1, 2, 19, 20, 500}) {
            main.mCurrentNumber = current;
            main.generateNumbers();
            Set<String> shown = new HashSet<>();
            for (SquareButton b : main.mButtons) shown.add(b.getText().toString());
            // Sixteen distinct texts on sixteen buttons means no value repeats; the next number
            // must be among them and every value must be positive.
            assertEquals(16, shown.size());
            assertTrue(shown.contains(Integer.toString(current + 1)));
            for (String n : shown) assertTrue(Integer.parseInt(n) > 0);
        }
    }

    @Test
    public void tenthTapGivesBonusAndFastTapsRaiseMultiplier() {
        Main main = startGame();
        // Waiting 1.1 s after each of the first nine taps keeps them slow enough that the
        // multiplier stays at 1.
        for (int i = 0; i < 9; i++) {
            tapNext(main, 1);
            idle(1100);
        }
        assertEquals(1, main.mMultiplier);
        // The tenth right tap in a row triggers one of the five bonuses, and the bonus name
        // replaces the streak text.
        tapNext(main, 1);
        List<String> bonuses = Arrays.asList("Full time!", "Time frozen!", "A side is blocked!",
                "Multiplier up!", "Helper!");
        assertTrue(bonuses.contains(main.mBonusTv.getText().toString()));
        idle(3000);
        assertEquals("10", main.mBonusTv.getText().toString());

        int multiplier = main.mMultiplier;
        // Five taps with no waiting between them raise the multiplier by exactly one.
        tapNext(main, 5);
        assertEquals(multiplier + 1, main.mMultiplier);
    }

    @Test
    public void bonusesChangeTimeButtonsAndColours() {
        Main main = startGame();
        main.mProgressBar.setProgress(40);
        main.bonusFullTime();
        assertEquals(100, main.mProgressBar.getProgress());

        main.bonusFreezeTime();
        // After 9 s of freeze and one tap the bar still reads 100; 1.1 s later it is draining
        // again.
        idle(9000);
        buttonShowing(main, main.mNumbers[1]).performClick();
        assertEquals(100, main.mProgressBar.getProgress());
        idle(1100);
        assertTrue(main.mProgressBar.getProgress() < 100);

        main.bonusHelper();
        // With the helper active, the next number's button, 1 here, is drawn in the helper colour,
        // which is blue by default.
        main.generateNumbers();
        GradientDrawable next = (GradientDrawable) buttonShowing(main, 1).getBackground().getCurrent();
        assertEquals(Color.BLUE, next.getColor().getDefaultColor());

        main.bonusBlockButtons();
        // The first set flag of the four names the blocked side.
        int side = Arrays.asList(main.mButtonBonusSidesState[0], main.mButtonBonusSidesState[1],
                main.mButtonBonusSidesState[2], main.mButtonBonusSidesState[3]).indexOf(true);
        // Button indices for each side of the 4×4 grid, in flag order: top row, bottom row, left
        // column, right column; side 2 means buttons 0, 4, 8 and 12.
        int[][] sides = {{0, 1, 2, 3}, {12, 13, 14, 15}, {0, 4, 8, 12}, {3, 7, 11, 15}};
        for (int i : sides[side]) assertFalse(main.mButtons.get(i).isEnabled());
        // Over 100 regenerations the next number, 1, never lands on a blocked button.
        for (int round = 0; round < 100; round++) {
            main.generateNumbers();
            for (int i : sides[side]) assertNotEquals("1", main.mButtons.get(i).getText().toString());
        }
        idle(5000);
        // Refilling the bar midway keeps it from running out during the 10 s wait, after which the
        // block has ended and every button is enabled again.
        main.bonusFullTime();
        idle(5000);
        assertTrue(main.mRunning);
        for (SquareButton b : main.mButtons) assertTrue(b.isEnabled());
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void drainedBarEndsGameWithRankAndInterstitial() {
        Main main = startGame();
        assertEquals(AdTypes.INTERSTITIAL, main.mAdType);
        assertEquals(View.GONE, main.mAdView.getVisibility());
        tapNext(main, 3);
        // From 2 the bar needs two ticks to reach 0: the game still runs after the first 100 ms
        // and has ended within the next 100 ms.
        main.mProgressBar.setProgress(2);
        idle(100);
        assertTrue(main.mRunning);
        idle(100);
        assertFalse(main.mRunning);
        // Game over resets every button to 0, but the dialog appears only after a delay, so it is
        // not there yet.
        for (SquareButton b : main.mButtons) assertEquals("0", b.getText().toString());
        assertNull(fragment(main, "GAMEOVER_DIALOG"));

        idle(500);
        GameOverDialog dialog = fragment(main, "GAMEOVER_DIALOG");
        assertTrue(dialog.getDialog().isShowing());
        List<String> ranks = Arrays.asList(main.getResources().getStringArray(R.array.ranks1));
        // Number 3 is below 25, so the title comes from the first rank list.
        assertTrue(ranks.contains(shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString()));
        assertEquals("Score: " + main.mScore, dialog.mScoreTv.getText().toString());
        assertEquals("Number: 3", dialog.mNumberTv.getText().toString());
        assertEquals("Highest combo: 3", dialog.mComboTv.getText().toString());
        assertEquals("Highest multiplier: 1x", dialog.mMultiplierTv.getText().toString());
        assertEquals(1, main.mAdClickCount);
    }

    @Test
    public void rankFollowsNumberReached() {
        Main main = start();
        // Each pair holds a number reached and the rank list its rank must come from, with both
        // edges of each step; for example 24 stays in ranks1 and 25 moves to ranks2.
        int[][] bounds = {{0, R.array.ranks1}, {24, R.array.ranks1}, {25, R.array.ranks2},
                {49, R.array.ranks2}, {50, R.array.ranks3}, {70, R.array.ranks4}, {80, R.array.ranks5},
                {100, R.array.ranks6}, {150, R.array.ranks7}, {200, R.array.ranks8},
                {250, R.array.ranks9}, {299, R.array.ranks9}, {300, R.array.ranks10}};
        for (int[] bound : bounds) {
            main.mCurrentNumber = bound[0];
            main.setRank();
            assertTrue(bound[0] + " " + main.mRank,
                    Arrays.asList(main.getResources().getStringArray(bound[1])).contains(main.mRank));
        }
    }

    @Test
    public void newGameFromMenuRestartAndZeroTap() {
        Main main = startGame();
        tapNext(main, 2);
        // Choosing start from the menu mid-game begins game 2, with number and score back at 0.
        menu(main, R.id.action_start);
        assertEquals(2, main.mGameCounter);
        assertEquals(0, main.mCurrentNumber);
        assertEquals(0, main.mScore);

        playUntilGameOver(main);
        click((AlertDialog) ((GameOverDialog) fragment(main, "GAMEOVER_DIALOG")).getDialog(),
                DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.mRunning);
        assertEquals(3, main.mGameCounter);

        playUntilGameOver(main);
        AlertDialog gameOver = (AlertDialog) ((GameOverDialog) fragment(main, "GAMEOVER_DIALOG")).getDialog();
        click(gameOver, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(gameOver.isShowing());
        // Tapping a 0 after game over asks whether to start: no keeps the game stopped, and yes
        // starts game 4.
        main.mButtons.get(5).performClick();
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.mRunning);
        main.mButtons.get(5).performClick();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.mRunning);
        assertEquals(4, main.mGameCounter);
    }

    @Test
    public void pauseStopsTimersAndResumeKeepsFrozenTime() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.mButtons.get(0).performClick();
        controller.pause();
        idle(5000);
        // While Main is paused no tick runs, so 5 s leave the bar at 99.
        assertEquals(99, main.mProgressBar.getProgress());
        controller.resume();
        idle(1000);
        assertTrue(main.mProgressBar.getProgress() < 95);

        main.bonusFreezeTime();
        int frozen = main.mProgressBar.getProgress();
        controller.pause();
        controller.resume();
        // The freeze survives a pause and resume: the bar holds for 9 s, and the freeze has ended
        // by 10.5 s.
        idle(9000);
        assertTrue(main.mIsFreezeBonus);
        assertEquals(frozen, main.mProgressBar.getProgress());
        idle(1500);
        assertFalse(main.mIsFreezeBonus);
        assertTrue(main.mProgressBar.getProgress() < frozen);
    }

    @Test
    public void achievementsReachGamesWhileSignedIn() {
        Main main = startGame();
        tapNext(main, 10);
        // Ten right taps unlock achievement_10 and reveal achievement_100 on the connected client.
        assertTrue(main.mGoogleApiClient.unlocked.contains("achievement_10"));
        assertTrue(main.mGoogleApiClient.revealed.contains("achievement_100"));

        menu(main, R.id.action_achievements);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A new client, which the alert shows is not connected, makes the menu item show the
        // no-connection alert instead.
        main.mGoogleApiClient = new GoogleApiClient();
        menu(main, R.id.action_achievements);
        assertEquals("No connection", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void actionsAreTrackedWithScreenViews() {
        Main main = startGame();
        assertTrue(tracked("Game {type=screenview}"));
        assertTrue(tracked("label=game run"));
        assertTrue(tracked("label=run first game"));
        menu(main, R.id.action_local_scoreboard);
        assertTrue(tracked("category=menu, action=click, label=local scoreboard"));
    }

    @Test
    public void exitFinishesMain() {
        Main main = start();
        menu(main, R.id.action_exit);
        assertTrue(main.isFinishing());
    }
}
