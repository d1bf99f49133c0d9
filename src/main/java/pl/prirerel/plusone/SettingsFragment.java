/*
 * Hosts the game's settings screen. The activity places a PreferenceFragment over its content
 * area, and the fragment loads R.xml.settings, attaches one shared click listener and one shared
 * change listener to the keyed preferences, and branches inside them on the key. Most handlers
 * send a Google Analytics event through the track overloads, which first send a screen view
 * whenever the screen name differs from the last one sent. The reset entries open confirmation
 * dialogs whose yes button clears the highscores or writes default colours back into the colour
 * pickers. The exit entry logs the close and finishes the hosting activity.
 */
package pl.prirerel.plusone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * Activity whose only content is SettingsPreferenceFragment, placed over android.R.id.content.
 */
public class SettingsFragment extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is the whole UI; it goes straight into android.R.id.content, so no layout
		// file is inflated.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsPreferenceFragment())
				.commit();
	}

	public static class SettingsPreferenceFragment extends PreferenceFragment {
		
		Context mContext;
		
		/**
		 * Created in onCreate and used by every track overload, so track must not run before
		 * onCreate.
		 */
		Tracker mTracker;
        /**
         * String resource id of the last screen view sent; it stays 0 until the first track call,
         * so the first event is always preceded by a screen view.
         */
        int mCurrentScreenName;
		
		HighscoreDatabaseHelper mHighscoreDatabaseHelper;

		boolean mResetScoreSwitch = false;
		boolean mResetColorSwitch = false;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept so that the yes handler of the reset-score dialog can call clearScores on it.
			mHighscoreDatabaseHelper = new HighscoreDatabaseHelper(getActivity());
			
			mTracker = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-XXXXXXXX-X");
			mTracker.enableAdvertisingIdCollection(true);

			// Preferences must be inflated before the findPreference calls below, which would
			// otherwise find nothing.
			addPreferencesFromResource(R.xml.settings);

			// Shows the stored nickname when the screen opens; the change listener keeps the
			// summary current after that.
			String name = ((EditTextPreference) getPreferenceManager()
					.findPreference("playerName")).getText();
			getPreferenceScreen().findPreference("playerName")
					.setSummary(name);

			// One click listener serves every clickable entry and branches on its key. Colour keys
			// only log that their picker was opened, while the reset and exit keys act.
			Preference.OnPreferenceClickListener opcl = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					String key = preference.getKey();

					if (key.equals("disabledButtonColor"))
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_open_dialog_pressed_number_color);
					else if (key.equals("enabledButtonColor"))
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_open_dialog_enabled_number_color);
					else if (key.equals("helperColor"))
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_open_dialog_helper_color);
					else if (key.equals("windowBackgroundColor"))
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_open_dialog_background_color);
					else if (key.equals("stringColor"))
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_open_dialog_strings_color);
					else if (key.equals("reset_colors"))
						createResetColorsDialog();
					else if (key.equals("clear_highscores"))
						createResetScoreDialog();
					else if (key.equals("exit_settings"))
					{
						// The close is logged first, because track resolves its strings through
						// the fragment's resources while the activity is still alive.
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close);
						getActivity().finishActivity(0);
						getActivity().finish();
					}

					// Returning true marks the click as handled.
					return true;
				}
			};

			// Shared change listener that logs each edit. For colour keys it sends the chosen ARGB
			// colour as the event value, so Color.RED (0xFFFF0000) arrives as the int -65536
			// widened to a long.
			Preference.OnPreferenceChangeListener opccl = new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					String key = preference.getKey();

					// newValue is used for the summary because the preference still holds the old
					// text until this listener returns.
					if (key.equals("playerName")) {
						track(R.string.screen_settings, R.string.category_settings, R.string.action_edit, R.string.label_edit_nickname);
						getPreferenceScreen().findPreference(
								"playerName").setSummary((String) newValue);
					}
					else if (key.equals("vibrations"))
					{
						// The checkbox state is sent as 1 for on and 0 for off.
						track(R.string.screen_settings, R.string.category_settings, R.string.action_check, R.string.label_vibrations, (boolean)newValue ? 1L : 0L);
					}
					else if (key.equals("numbersFontColor"))
					{
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close_dialog_numbers_font_color, (int)newValue);
					}
					else if (key.equals("enabledButtonColor"))
					{
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close_dialog_enabled_number_color, (int)newValue);
					}
					else if (key.equals("disabledButtonColor"))
					{
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close_dialog_pressed_number_color, (int)newValue);
					}
					else if (key.equals("helperColor"))
					{
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close_dialog_helper_color, (int)newValue);
					}
					else if (key.equals("windowBackgroundColor"))
					{
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close_dialog_background_color, (int)newValue);
					}
					else if (key.equals("stringColor"))
					{
						track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_close_dialog_strings_color, (int)newValue);
					}

					// Returning true lets every change be stored; this listener rejects no value.
					return true;
				}
			};

			// Listeners are attached by key; each lookup expects its key in R.xml.settings, since
			// a missing one gives null and the call on it throws.
			getPreferenceScreen().findPreference("playerName")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference("vibrations")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference(
					"numbersFontColor").setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference(
					"numbersFontColor").setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference(
					"enabledButtonColor").setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference(
					"enabledButtonColor")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference(
					"disabledButtonColor").setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference(
					"disabledButtonColor")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference("helperColor")
					.setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference("helperColor")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference(
					"windowBackgroundColor").setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference(
					"windowBackgroundColor")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference("stringColor")
					.setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference("stringColor")
					.setOnPreferenceChangeListener(opccl);
			getPreferenceScreen().findPreference("reset_colors")
					.setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference("clear_highscores")
					.setOnPreferenceClickListener(opcl);
			getPreferenceScreen().findPreference(
					"exit_settings").setOnPreferenceClickListener(opcl);
		}
		
		/**
		 * Sends a screen view only when screenName differs from the last one sent, then sends an
		 * event with category, action, label and value, each resource id resolved to its string.
		 */
		public void track(int screenName, int category, int action, int label, long value)
		{
			// Send a screen view.
			if (mCurrentScreenName == 0 || mCurrentScreenName != screenName) {
				mCurrentScreenName = screenName;
				mTracker.setScreenName(getText(screenName).toString());
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}
			
			mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(getString(category))
			    .setAction(getString(action))
			    .setLabel(getString(label))
			    .setValue(value)
			    .build());
		}
		
		/**
		 * Same as the five-argument track, but the event carries no value.
		 */
		public void track(int screenName, int category, int action, int label)
		{
			// Send a screen view.
			if (mCurrentScreenName == 0 || mCurrentScreenName != screenName) {
				mCurrentScreenName = screenName;
				mTracker.setScreenName(getText(screenName).toString());
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}
			
			mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(getString(category))
			    .setAction(getString(action))
			    .setLabel(getString(label))
			    .build());
		}

		/**
		 * Variant whose event has neither label nor value.
		 */
		public void track(int screenName, int category, int action)
		{
			// Send a screen view.
			if (mCurrentScreenName == 0 || mCurrentScreenName != screenName) {
				mCurrentScreenName = screenName;
				mTracker.setScreenName(getText(screenName).toString());
				mTracker.send(new HitBuilders.AppViewBuilder().build());
			}
			
			mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(getString(category))
			    .setAction(getString(action))
			    .build());
		}

		protected void createResetScoreDialog() {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog is not cancelable, so it ends only through yes or no. Yes logs the
			// action, clears scores through mHighscoreDatabaseHelper and shows a short toast; no
			// just closes it.
			builder.setMessage(R.string.reset_score_dialog_text)
					.setTitle(R.string.reset_score_dialog_title)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_clear_highscores);
							mHighscoreDatabaseHelper.clearScores();

							Toast toast = Toast
									.makeText(
											getActivity(),
											R.string.highscores_cleared,
											Toast.LENGTH_SHORT);
							toast.show();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// do nothing :)
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		protected void createResetColorsDialog() {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Same flow as the score dialog, except that yes restores the default colours and
			// shows a different toast.
			builder.setMessage(R.string.reset_colors_dialog_text)
					.setTitle(R.string.reset_colors_dialog_title)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							track(R.string.screen_settings, R.string.category_settings, R.string.action_click, R.string.label_reset_colors);
							resetAllColors();

							Toast toast = Toast
									.makeText(
											getActivity(),
											R.string.settings_colors_reset,
											Toast.LENGTH_SHORT);
							toast.show();

						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// do nothing :)
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		/**
		 * The first three defaults match the fallbacks in SquareButtonPreference.setColors for
		 * unset keys: black numbers, white enabled buttons and red pressed buttons. Helper,
		 * background and string colours become blue, black and white.
		 */
		private void resetAllColors() {
			((AmbilWarnaPreference) getPreferenceScreen().findPreference("numbersFontColor")).forceSetValue(Color.BLACK);
			((AmbilWarnaPreference) getPreferenceScreen().findPreference("enabledButtonColor")).forceSetValue(Color.WHITE);
			((AmbilWarnaPreference) getPreferenceScreen().findPreference("disabledButtonColor")).forceSetValue(Color.RED);
			((AmbilWarnaPreference) getPreferenceScreen().findPreference("helperColor")).forceSetValue(Color.BLUE);
			((AmbilWarnaPreference) getPreferenceScreen().findPreference("windowBackgroundColor")).forceSetValue(Color.BLACK);
			((AmbilWarnaPreference) getPreferenceScreen().findPreference("stringColor")).forceSetValue(Color.WHITE);
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		this.finishActivity(0);
	}
}
