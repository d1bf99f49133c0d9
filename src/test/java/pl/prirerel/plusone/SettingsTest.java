/*
 * Robolectric tests for the two settings paths: the preference screen that Main opens for a result
 * on current platforms, and the older settings dialog it shows when the SDK level reads below 11.
 * They change the name, vibrations and colours, reset colours, and clear highscores after a
 * confirmation. They then check that Main applies what was saved once it gets the result or the
 * dialog is confirmed, and that it discards changes on cancel.
 */
package pl.prirerel.plusone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.prirerel.plusone.HighscoreDatabaseHelper.Order;

public class SettingsTest extends PlusOneTest {

    static PreferenceFragment openSettingsScreen(Main main) {
        menu(main, R.id.action_settings);
        // Main starts the settings screen for a result; the test builds that activity from the
        // same intent and takes its preference fragment from the content view.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(SettingsFragment.class, intent).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Uses the preference's index as its list position and clicks it as a row tap would.
            if (key.equals(screen.getPreference(i).getKey())) list.performItemClick(null, i, i);
        }
        idle(0);
    }

    /** Main's own path below SDK 11. */
    static SettingsDialog openSettingsDialog(Main main) {
        int sdk = Build.VERSION.SDK_INT;
        // Only the menu click sees SDK 10, which steers Main to the dialog; the real level is
        // restored before idle runs the fragment work.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        idle(0);
        return fragment(main, "SETTINGS_DIALOG");
    }

    static int enabledColour(SquareButton button) {
        // Reads the fill colour of the drawable for the button's current state.
        return ((GradientDrawable) button.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void settingsScreenChangesWhatMainApplies() {
        // A green string colour is stored first, so that resetting colours later visibly brings it
        // back to white.
        prefs().edit().putInt(Main.StringColor, Color.GREEN).commit();
        Main main = start();
        PreferenceFragment settings = openSettingsScreen(main);

        clickPreference(settings, "playerName");
        EditTextPreference name = (EditTextPreference) settings.findPreference("playerName");
        name.getEditText().setText("Zed");
        click((AlertDialog) name.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Zed", name.getSummary());
        // Toggles vibrations from the default off to on.
        clickPreference(settings, "vibrations");

        clickPreference(settings, "numbersFontColor");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Closing the colour picker is logged as an analytics event.
        assertTrue(tracked("label=close numbers font colour"));

        // The ninth preference draws a preview whose last child is a sample button, showing 100 in
        // the default button and font colours.
        ViewGroup preview = (ViewGroup) settings.getPreferenceScreen().getPreference(8)
                .getView(null, settings.getView().findViewById(android.R.id.list));
        SquareButton button = (SquareButton) preview.getChildAt(preview.getChildCount() - 1);
        assertEquals("100", button.getText().toString());
        assertEquals(Color.WHITE, enabledColour(button));
        assertEquals(Color.BLACK, button.getCurrentTextColor());

        clickPreference(settings, "reset_colors");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Colours reset", ShadowToast.getTextOfLatestToast());
        clickPreference(settings, "exit_settings");
        // The exit entry finishes the settings screen.
        assertTrue(settings.getActivity().isFinishing());

        // Even a cancelled result makes Main reload the stored settings: the new name, vibrations
        // on, and the reset string colour already applied to the score text.
        shadowOf(main).receiveResult(new Intent(main, SettingsFragment.class), Activity.RESULT_CANCELED, null);
        assertEquals("Zed", main.mPlayerName);
        assertTrue(main.mVibrate);
        assertEquals(Color.WHITE, main.mStringColor);
        assertEquals(Color.WHITE, main.mScoreTv.getCurrentTextColor());
    }

    @Test
    public void clearingHighscoresAsksFirst() {
        Main main = start();
        new HighscoreDatabaseHelper(main).addScore(new ScoreObject("Ann", 3, 3, 3));
        PreferenceFragment settings = openSettingsScreen(main);
        clickPreference(settings, "clear_highscores");
        // No keeps the scores; yes clears them and confirms with a toast.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, main.mHighscoreDatabaseHelper.getAllScores(Order.SCORE).size());

        clickPreference(settings, "clear_highscores");
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Highscores cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(main.mHighscoreDatabaseHelper.getAllScores(Order.SCORE).isEmpty());

        // The old dialog's clear button asks for confirmation the same way.
        SettingsDialog dialog = openSettingsDialog(main);
        main.mHighscoreDatabaseHelper.addScore(new ScoreObject("Ann", 3, 3, 3));
        dialog.mClearScoreButton.performClick();
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, main.mHighscoreDatabaseHelper.getAllScores(Order.SCORE).size());
        dialog.mClearScoreButton.performClick();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.mHighscoreDatabaseHelper.getAllScores(Order.SCORE).isEmpty());
    }

    @Test
    public void settingsDialogSavesOrCancels() {
        prefs().edit().putInt(Main.EnabledButtonColor, Color.GREEN).commit();
        Main main = start();
        SettingsDialog dialog = openSettingsDialog(main);
        // The dialog's sample button starts in the stored enabled colour.
        assertEquals(Color.GREEN, enabledColour(dialog.mNumberButton));

        dialog.mPlayerNameEt.setText("Bob");
        dialog.mVibrateCb.setChecked(true);
        dialog.mSetHelperColorButton.performClick();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(tracked("label=close helper colour"));
        // Reset colours returns the sample to the default white before saving.
        dialog.mResetColorsButton.performClick();
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.WHITE, enabledColour(dialog.mNumberButton));
        // The positive button writes every change to preferences and applies it to Main's name and
        // buttons.
        click((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Bob", main.mPlayerName);
        assertEquals("Bob", prefs().getString(Main.PlayerName, null));
        assertTrue(prefs().getBoolean(Main.Vibrations, false));
        assertEquals(Color.WHITE, prefs().getInt(Main.EnabledButtonColor, 0));
        assertEquals(Color.WHITE, enabledColour(main.mButtons.get(0)));

        dialog = openSettingsDialog(main);
        dialog.mPlayerNameEt.setText("Carl");
        // Cancel closes the dialog and leaves both Main's name and the stored name untouched.
        click((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Bob", main.mPlayerName);
        assertEquals("Bob", prefs().getString(Main.PlayerName, null));
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }
}
