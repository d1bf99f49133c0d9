/*
 * Shows a settings dialog over the Main activity and keeps the user's edits in this fragment's own
 * fields. On creation it copies the player name, vibration flag, button size and six colors out of
 * Main, then builds views that preview those values. A checkbox, a text field, color-picker
 * dialogs and two confirmation dialogs change them. Each picker's OK stores the new color and
 * redraws the preview through setAllBackgrounds or setAllFontColors. Save and Cancel only pass
 * this fragment to the host's listener, and nothing here writes the colors back to Main. Clearing
 * high scores is different: it acts at once on Main's database helper rather than waiting for
 * Save.
 */
package pl.prirerel.plusone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class SettingsDialog extends DialogFragment {

	/**
	 * Set in onAttach from the attached activity, so the activity hosting this fragment must
	 * implement SettingsDialogListener.
	 */
	SettingsDialogListener mSettingsDialogListener;
	/**
	 * Set in onCreateDialog by casting the activity, so the host must also be a Main, not just a
	 * listener.
	 */
	Main mMainActivity;
	/**
	 * Read only when the dialog is built, to fill mPlayerNameEt; later typing changes the
	 * EditText, not this field.
	 */
	String mPlayerName;
	/**
	 * Initial state of mVibrateCb; toggling the checkbox does not update this field.
	 */
	boolean mVibrate;
	CheckBox mVibrateCb;
	Button mClearScoreButton;
	/**
	 * The working copies of Main's colors in this block and mNumbersFontColor start from Main, are
	 * changed by the pickers and resetAllColors, and are read back by the preview methods.
	 */
	int mWindowBackgroundColor;
	int mStringColor;
	int mEnabledButtonColor;
	int mDisabledButtonColor;
	int mHelperColor;
	Button mSetTextColorButton;
	Button mSetBackgroundColorButton;
	Button mSetEnabledButtonColor;
	Button mSetDisabledButtonColor;
	Button mResetColorsButton;
	Button mSetNumbersFontColor;
	TextView mSampleTextTv;
	/**
	 * Sample number button whose background and text color preview the chosen number colors.
	 */
	SquareButton mNumberButton;
	EditText mPlayerNameEt;
	Button mSetHelperColorButton;
	LinearLayout mLinearLayout;
	/**
	 * Side length applied to the sample button, copied from Main so the preview matches the real
	 * buttons.
	 */
	int mButtonSize;
	int mNumbersFontColor;

	/*
	 * The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. Each method
	 * passes the DialogFragment in case the host needs to query it.
	 */
	public interface SettingsDialogListener {

		public void onDialogPositiveClick(DialogFragment dialog);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

	// Override the Fragment.onAttach() method to instantiate the
	// SettingsDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails at attach time rather than later at the first Save or Cancel click; the
		// rethrown exception adds the activity's toString to the message.
		try {
			// Instantiate the SettingsDialogListener so we can send events to the
			// host
			mSettingsDialogListener = (SettingsDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Main's fields are read by initializeVariables, and tracking and the database helper are
		// reached through this reference.
		mMainActivity = (Main) getActivity();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View root = inflater.inflate(R.layout.settings_dialog, null);
		builder.setView(root)

		// if user presses "save" button
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mSettingsDialogListener.onDialogPositiveClick(SettingsDialog.this);
				
			}
		})
		// if user presses "cancel" button
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mSettingsDialogListener.onDialogNegativeClick(SettingsDialog.this);
						
					}
				})
				// set dialog title
				.setTitle(R.string.settings);

		// Order matters: the views are filled from the copied values, the listeners need the views
		// to exist, and the two preview methods need both.
		initializeVariables();
		initializeViews(root);
		initializeListeners();
		setAllBackgrounds();
		setAllFontColors();
		mSampleTextTv.setTextColor(mStringColor);

		return builder.create();
	}

	/**
	 * Pobieranie zmiennych z mainactivity
	 */
	private void initializeVariables() {
		// Copies are taken so that picking or resetting colors changes only this dialog's state
		// until the host acts on Save.
		this.mPlayerName = mMainActivity.mPlayerName;
		this.mVibrate = mMainActivity.mVibrate;
		this.mWindowBackgroundColor = mMainActivity.mWindowBackgroundColor;
		this.mStringColor = mMainActivity.mStringColor;
		this.mEnabledButtonColor = mMainActivity.mEnabledButtonColor;
		this.mDisabledButtonColor = mMainActivity.mDisabledButtonColor;
		this.mHelperColor = mMainActivity.mHelperColor;
		this.mButtonSize = mMainActivity.mButtonSize;
		this.mNumbersFontColor = mMainActivity.mNumbersFontColor;
	}

	private void initializeViews(View root) {
		this.mLinearLayout = (LinearLayout) root.findViewById(R.id.linear_layout);
		// Giving the layout focus keeps the name field from starting focused, and hideKeyboard's
		// caller returns focus here after Done.
		mLinearLayout.setFocusable(true);
		mLinearLayout.setFocusableInTouchMode(true);
		mLinearLayout.requestFocus();
		this.mPlayerNameEt = (EditText) root.findViewById(R.id.editText);
		mPlayerNameEt.setText(mPlayerName);
		this.mNumberButton = (SquareButton) root.findViewById(R.id.button6);
		// A fixed sample label, so the preview shows number text in mNumbersFontColor on the
		// number button colors.
		mNumberButton.setText("100");
		mNumberButton.setWidthAndHeight(mButtonSize);
		this.mVibrateCb = (CheckBox) root.findViewById(R.id.checkBox);
		this.mVibrateCb.setChecked(mVibrate);
		this.mClearScoreButton = (Button) root.findViewById(R.id.button);

		this.mSampleTextTv = (TextView) root.findViewById(R.id.textView10);
		this.mSetEnabledButtonColor = (Button) root.findViewById(R.id.button3);
		this.mSetDisabledButtonColor = (Button) root.findViewById(R.id.button4);
		this.mSetHelperColorButton = (Button) root.findViewById(R.id.button8);
		this.mSetBackgroundColorButton = (Button) root.findViewById(R.id.button5);
		this.mSetTextColorButton = (Button) root.findViewById(R.id.button7);
		this.mResetColorsButton = (Button) root.findViewById(R.id.button9);
		this.mSetNumbersFontColor = (Button) root.findViewById(R.id.button2);
		
		
	}

	private void initializeListeners() {
		this.mVibrateCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Logs the new checkbox state as 1 for checked and 0 for unchecked.
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_check, R.string.label_vibrations,
						mVibrateCb.isChecked()?1L:0L);
				
			}
		});

		this.mClearScoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createResetScoreDialog();
			}

		});

		this.mSetEnabledButtonColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each color button logs the color it is about to edit as the event value before
				// opening that color's picker.
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_click, R.string.label_open_dialog_enabled_number_color,
						mEnabledButtonColor);
				showEnabledColorPickerDialog();
			}
		});

		this.mSetDisabledButtonColor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_click, R.string.label_open_dialog_pressed_number_color,
						mDisabledButtonColor);
				showDisabledColorPickerDialog();
			}

		});

		this.mSetHelperColorButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_click, R.string.label_open_dialog_helper_color,
						mHelperColor);
				showHelperColorPickerDialog();

			}

		});
		this.mSetBackgroundColorButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_click, R.string.label_open_dialog_background_color,
						mWindowBackgroundColor);
				showBackgroundColorPickerDialog();

			}

		});
		this.mSetTextColorButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_click, R.string.label_open_dialog_strings_color,
						mStringColor);
				showTextColorPickerDialog();

			}

		});

		this.mResetColorsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createResetColorsDialog();
			}

		});

		this.mPlayerNameEt.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Logs every editor action, not just Done, so several events can be logged per
				// edit.
				mMainActivity.track(R.string.screen_settings, R.string.category_settings,
						R.string.action_edit, R.string.label_edit_nickname);
				// On Done the soft keyboard is hidden and focus goes back to the layout; other
				// actions only get logged.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(mPlayerNameEt);
					mLinearLayout.requestFocus();
				}
				// Returning false leaves the action unconsumed, so the EditText's default handling
				// still runs.
				return false;
			}
		});

		this.mSetNumbersFontColor.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showNumbersFontColorPickerDialog();
				
			}
		});
	}

	/**
	 * Dialog
	 */
	protected void createResetScoreDialog() {

		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(R.string.reset_score_dialog_text)
		// 2.1 set title
				.setTitle(R.string.reset_score_dialog_title)
				// 2.3 set caneclable
				.setCancelable(false)
				// 2.5 set positive button
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					// Clearing runs as soon as Yes is pressed, independent of the settings
					// dialog's Save or Cancel.
					public void onClick(DialogInterface dialogInterface, int i) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_clear_highscores);
						mMainActivity.mHighscoreDatabaseHelper.clearScores();
						Toast.makeText(getActivity(), R.string.highscores_cleared, Toast.LENGTH_SHORT)
								.show();
					}
				})
				// 2.4 set negative button
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					// Empty body: the button only dismisses the confirmation.
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

		// 3. Get the AlertDialog from create()
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void createResetColorsDialog() {

		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(R.string.reset_colors_dialog_text)
		// 2.1 set title
				.setTitle(R.string.reset_colors_dialog_title)
				// 2.3 set caneclable
				.setCancelable(false)
				// 2.5 set positive button
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					// Resets only this fragment's color fields and preview; Main's colors are not
					// touched here.
					public void onClick(DialogInterface dialogInterface, int i) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_reset_colors);
						resetAllColors();
						Toast.makeText(getActivity(), R.string.colors_reset, Toast.LENGTH_SHORT)
								.show();
					}
				})
				// 2.4 set negative button
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					// Empty body: the button only dismisses the confirmation.
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

		// 3. Get the AlertDialog from create()
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showEnabledColorPickerDialog() {
		// The picker opens on the current working color; OK replaces it and redraws backgrounds,
		// while cancel only logs.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(mMainActivity, mEnabledButtonColor,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						// The event value is Color.alpha(color), the alpha byte of the picked
						// color (0 to 255), not the whole color.
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_enabled_number_color,
								Color.alpha(color));
						mEnabledButtonColor = color;
						setAllBackgrounds();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_enabled_number_color);
					}
				});

		dialog.show();

	}

	private void showDisabledColorPickerDialog() {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(mMainActivity, mDisabledButtonColor,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_pressed_number_color,
								Color.alpha(color));
						mDisabledButtonColor = color;
						// The pressed color is baked into the button's StateListDrawable, so the
						// background must be rebuilt to show it.
						setAllBackgrounds();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_pressed_number_color);
					}
				});

		dialog.show();

	}
	private void showNumbersFontColorPickerDialog() {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(mMainActivity, mNumbersFontColor,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_numbers_font_color,
								Color.alpha(color));
						mNumbersFontColor = color;
						// The numbers font color is shown on the sample button's text, so the font
						// colors are redrawn rather than the backgrounds.
						setAllFontColors();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_numbers_font_color);
					}
				});
		
		dialog.show();


		
	}

	private void showHelperColorPickerDialog() {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(mMainActivity, mHelperColor,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_helper_color,
								Color.alpha(color));
						// Nothing is redrawn because neither preview method reads mHelperColor;
						// the new value only waits in this field.
						mHelperColor = color;
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_helper_color);
					}
				});

		dialog.show();

	}

	private void showBackgroundColorPickerDialog() {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(mMainActivity, mWindowBackgroundColor,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_background_color,
								Color.alpha(color));
						mWindowBackgroundColor = color;
						// The window background is previewed on the sample text's background,
						// which setAllBackgrounds sets.
						setAllBackgrounds();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_background_color);
					}
				});

		dialog.show();

	}

	private void showTextColorPickerDialog() {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(mMainActivity, mStringColor,
				new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_strings_color,
								Color.alpha(color));
						mStringColor = color;
						// setAllFontColors repaints the sample text with the new string color, and
						// the sample button's text too.
						setAllFontColors();
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
						mMainActivity.track(R.string.screen_settings, R.string.category_settings,
								R.string.action_click, R.string.label_close_dialog_strings_color);
					}
				});

		dialog.show();

	}

	private void setAllBackgrounds() {

		mSampleTextTv.setBackgroundColor(mWindowBackgroundColor);
		// Builds a new state drawable from the current enabled and disabled colors each time, so
		// every background change must go through here.
		setButtonNormalBackground(mNumberButton);

	}
	
	private void setAllFontColors(){
		// The sample button's text color and the sample text's color are set independently from
		// two separate fields.
		mNumberButton.setTextColor(mNumbersFontColor);
		mSampleTextTv.setTextColor(mStringColor);
	}

	@SuppressWarnings("deprecation")
	private void setButtonNormalBackground(SquareButton squareButton) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		// mutate() gives this drawable its own state, so setColor does not recolor other users of
		// R.drawable.corners loaded from the same resource.
		GradientDrawable drawableEnabled = (GradientDrawable) getResources().getDrawable(
				R.drawable.corners).mutate();
		drawableEnabled.setColor(mEnabledButtonColor);
		GradientDrawable drawableDisabled = (GradientDrawable) getResources().getDrawable(
				R.drawable.corners).mutate();
		drawableDisabled.setColor(mDisabledButtonColor);
		// States are matched in insertion order, first match wins: enabled and not pressed gets
		// the enabled color.
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled,
				-android.R.attr.state_pressed }, drawableEnabled);
		// The empty state set matches anything, so pressed or disabled buttons fall through to the
		// disabled color; added first, it would hide the entry above.
		stateListDrawable.addState(new int[] {}, drawableDisabled);
		// setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			squareButton.setBackgroundDrawable(stateListDrawable);
		} else {
			squareButton.setBackground(stateListDrawable);

		}

	}

	private void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) mMainActivity
				.getSystemService(mMainActivity.INPUT_METHOD_SERVICE);
		// Uses the field's window token to say which window's keyboard to hide; flag 0 means no
		// extra conditions.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	private void resetAllColors() {
		// Defaults: black background, white strings, blue helper, white enabled buttons, red
		// pressed or disabled buttons and black number text.
		this.mWindowBackgroundColor = Color.BLACK;
		this.mStringColor = Color.WHITE;
		this.mHelperColor = Color.BLUE;
		this.mEnabledButtonColor = Color.WHITE;
		this.mDisabledButtonColor = Color.RED;
		this.mNumbersFontColor = Color.BLACK;
		// Both preview methods are needed, because the reset touches text colors and background
		// colors.
		setAllFontColors();
		setAllBackgrounds();
	}

}
