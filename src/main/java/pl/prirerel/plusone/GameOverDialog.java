/*
 * Shows the end-of-game summary as an alert dialog that cannot be cancelled and is built from a
 * layout. The host activity must implement GameOverDialogListener, which onAttach checks, and
 * onCreateDialog also casts it to Main for tracking, restarting and network checks. onCreateDialog
 * reads rank, score, number, combo, multiplier and player name from the fragment arguments and
 * fills the views. Save and cancel forward to the listener, while restart calls Main directly.
 * Checking the online box while Main reports no connection unchecks it again and shows a network
 * error dialog.
 */
package pl.prirerel.plusone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class GameOverDialog extends DialogFragment { 
	
	/**
	 * Set in onAttach from the host activity; the save and cancel buttons report through it.
	 */
	GameOverDialogListener mGameOverDialogListener;
	
	CheckBox mOnline;
	TextView 
				mScoreTv, 
				mNumberTv,
				mComboTv,
				mMultiplierTv;
	EditText mPlayerNameEt;
	
	Main mMainActivity;
	
	/**
	 * Copied from the arguments in onCreateDialog and kept on the fragment after the text views
	 * are filled.
	 */
	int
			mScore,
			mNumber,
			mCombo,
			mMultiplier;
	String mRank;
	
	//Empty constructor
	public GameOverDialog(){}
	
	/**
	 * Interface so Main.java can respond to clicks in this dialog fragment
	 */
	public interface GameOverDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		try {
			
			// A host without the interface fails here, when the fragment attaches, not on the
			// first button click.
			mGameOverDialogListener = (GameOverDialogListener) activity;
			
		} catch (ClassCastException e) {
			
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
			
		}
	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View root = inflater.inflate(R.layout.gameover_dialog, null);
		
		builder.setView(root)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	mGameOverDialogListener.onDialogPositiveClick(GameOverDialog.this);
            	
            }
        })
        .setNeutralButton(R.string.restart_game, new DialogInterface.OnClickListener() {
            
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Restarts through Main rather than the listener and logs the game counter as the
				// event value.
				mMainActivity.startNewGame();
				
				mMainActivity.track(R.string.screen_game, R.string.category_game, R.string.action_click, R.string.label_new_game, mMainActivity.mGameCounter);
				
			}
        	
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	mGameOverDialogListener.onDialogNegativeClick(GameOverDialog.this);
            	
            }
        });
		
		// Back presses and outside touches cannot close the dialog, so one of the three buttons
		// must end it.
		GameOverDialog.this.setCancelable(false);
		
		// Assigned after the listeners are built but before any can run, since clicks only arrive
		// once the dialog is shown.
		mMainActivity = (Main) getActivity();
		
		mScoreTv = (TextView) root.findViewById(R.id.textView);
		mNumberTv = (TextView) root.findViewById(R.id.textView2);
		mComboTv = (TextView) root.findViewById(R.id.textView3);
		mMultiplierTv = (TextView) root.findViewById(R.id.textView4);
		
		mPlayerNameEt = (EditText) root.findViewById(R.id.editText);
		mPlayerNameEt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mMainActivity.track(R.string.screen_game, R.string.category_game, R.string.action_click, R.string.label_edit_nickname);
				
			}
		});
		mPlayerNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				mMainActivity.track(R.string.screen_game, R.string.category_game, R.string.action_edit, R.string.label_edit_nickname);
				
				// Returning false leaves the editor action to the default handling; this listener
				// only logs it.
				return false; 
			}
		});
		mOnline = (CheckBox) root.findViewById(R.id.checkBox);
		mOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(!mMainActivity.isConnectingToInternet()){
					
					// Refuses the check while offline; when online, the else branch logs the new
					// state as 1 for checked or 0 for unchecked.
					mOnline.setChecked(false);
					mMainActivity.createNetErrorDialog();
					
				}else{
					
					mMainActivity.track(R.string.screen_game, R.string.category_game, R.string.action_check, R.string.label_send_highscore, mOnline.isChecked() ? 1L : 0L);
					
				}
				
			}
		});
		
		// Arguments must be set before showing; a missing int key reads as 0 and a missing string
		// key as null.
		Bundle data = getArguments();
		
		mRank = data.getString("rank");
		builder.setTitle(mRank);
		
		mScore = data.getInt("score");
		mNumber = data.getInt("number");
		mCombo = data.getInt("combo");
		mMultiplier = data.getInt("multiplier");
		
		mPlayerNameEt.setText(data.getString("playerName"));
		mScoreTv.setText(getText(R.string.score) + Integer.toString(mScore));
		mNumberTv.setText(getText(R.string.number) + Integer.toString(mNumber));
		mMultiplierTv.setText(getText(R.string.highest_multiplier) + Integer.toString(mMultiplier) + "x");
		mComboTv.setText(getText(R.string.highest_combo) + Integer.toString(mCombo));
		
		
		return builder.create();
		
	}
	
}
