/*
 * Shows a dialog that lists locally stored high scores, with three buttons that switch the list
 * between rankings by score, combo and number. When the dialog is built, all three rankings are
 * loaded from HighscoreDatabaseHelper up front and wrapped in separate adapters. After that,
 * switching only swaps the ListView's adapter and does no further database reads. Positions passed
 * through the setters are handed to the matching adapter. The host activity must implement
 * LocalHighscoreDialogListener and must also be a Main, since the close button reports to the
 * listener and the ranking buttons call Main.track.
 */
package pl.prirerel.plusone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class LocalHighscoreDialog extends DialogFragment {
    /**
     * -1 marks that no position was supplied for this ranking; only other values are passed on to
     * the adapter.
     */
    int mScorePosition = -1;
    int mComboPosition = -1;
    int mNumberPosition = -1;

    HighscoreAdapter mScoreAdapter;
    HighscoreAdapter mComboAdapter;
    HighscoreAdapter mNumberAdapter;

    Button mScoreButton;
    Button mComboButton;
    Button mNumberButton;

    HighscoreDatabaseHelper mHighscoreDatabaseHelper;

    ArrayList<ScoreObject> mScoreScores;
    ArrayList<ScoreObject> mComboScores;
    ArrayList<ScoreObject> mNumberScores;

    LocalHighscoreDialogListener mLocalHighscoreDialogListener;

    View.OnClickListener mButtonOnClickListener;

    Main mMainActivity;

    ListView mListView;

    public LocalHighscoreDialog() {
    }

    /**
     * These setters must be called before onCreateDialog runs, because the positions are read only
     * there, when the adapters are built.
     */
    public void setmScorePosition(int mScorePosition) {
        this.mScorePosition = mScorePosition;
    }

    public void setmComboPosition(int mComboPosition) {
        this.mComboPosition = mComboPosition;
    }

    public void setmNumberPosition(int mNumberPosition) {
        this.mNumberPosition = mNumberPosition;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time if the activity lacks the listener interface, and the
            // exception is rethrown with the activity's description in the message.
            mLocalHighscoreDialogListener = (LocalHighscoreDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View root = getActivity().getLayoutInflater().inflate(R.layout.highscore_dialog, null);

        builder.setView(root)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a positive button is set, so onDialogNegativeClick is never invoked
                        // from this class.
                        mLocalHighscoreDialogListener.onDialogPositiveClick(LocalHighscoreDialog.this);
                    }
                })
                .setTitle(R.string.local_highscores);

        // This cast throws ClassCastException unless the host activity is Main; the reference is
        // kept for the tracking calls in the button listener.
        mMainActivity = (Main) getActivity();

        // Each getAllScores call opens and closes the database on its own, so the three rankings
        // are read as three separate queries.
        mHighscoreDatabaseHelper = new HighscoreDatabaseHelper(getActivity());
        mScoreScores = mHighscoreDatabaseHelper.getAllScores(HighscoreDatabaseHelper.Order.SCORE);
        mComboScores = mHighscoreDatabaseHelper.getAllScores(HighscoreDatabaseHelper.Order.COMBO);
        mNumberScores = mHighscoreDatabaseHelper.getAllScores(HighscoreDatabaseHelper.Order.NUMBER);

        mScoreButton = (Button) root.findViewById(R.id.button);
        mComboButton = (Button) root.findViewById(R.id.button1);
        mNumberButton = (Button) root.findViewById(R.id.button2);

        mListView = (ListView) root.findViewById(R.id.listView);

        mScoreAdapter = new HighscoreAdapter(getActivity(), mScoreScores, HighscoreDatabaseHelper.Order.SCORE);
        mComboAdapter = new HighscoreAdapter(getActivity(), mComboScores, HighscoreDatabaseHelper.Order.COMBO);
        mNumberAdapter = new HighscoreAdapter(getActivity(), mNumberScores, HighscoreDatabaseHelper.Order.NUMBER);

        if (mScorePosition != -1)
            mScoreAdapter.setmSentHighscorePosition(mScorePosition);

        if (mComboPosition != -1)
            mComboAdapter.setmSentHighscorePosition(mComboPosition);

        if (mNumberPosition != -1)
            mNumberAdapter.setmSentHighscorePosition(mNumberPosition);

        // The score ranking is shown first, and its button is disabled to mark it as current. The
        // disabled button always matches the list on screen.
        mListView.setAdapter(mScoreAdapter);

        mScoreButton.setEnabled(false);

        mButtonOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // One shared listener tells the buttons apart by view id. Each case logs a
                // tracking event, disables only the chosen button, re-enables the other two and
                // swaps in the matching adapter.
                switch (view.getId()) {
                    case R.id.button:
                        mMainActivity.track(R.string.screen_local_scoreboard, R.string.category_local_scoreboard, R.string.action_click, R.string.label_points);
                        mScoreButton.setEnabled(false);
                        mComboButton.setEnabled(true);
                        mNumberButton.setEnabled(true);
                        mListView.setAdapter(mScoreAdapter);
                        break;
                    case R.id.button1:
                        mMainActivity.track(R.string.screen_local_scoreboard, R.string.category_local_scoreboard, R.string.action_click, R.string.label_combo);
                        mScoreButton.setEnabled(true);
                        mComboButton.setEnabled(false);
                        mNumberButton.setEnabled(true);
                        mListView.setAdapter(mComboAdapter);
                        break;
                    case R.id.button2:
                        mMainActivity.track(R.string.screen_local_scoreboard, R.string.category_local_scoreboard, R.string.action_click, R.string.label_number);
                        mScoreButton.setEnabled(true);
                        mComboButton.setEnabled(true);
                        mNumberButton.setEnabled(false);
                        mListView.setAdapter(mNumberAdapter);
                        break;
                }
            }
        };

        mScoreButton.setOnClickListener(mButtonOnClickListener);
        mComboButton.setOnClickListener(mButtonOnClickListener);
        mNumberButton.setOnClickListener(mButtonOnClickListener);

        return builder.create();
    }

    /**
     * Callback contract the host activity must implement so the dialog can report a button press.
     */
    public interface LocalHighscoreDialogListener {
        public void onDialogPositiveClick(DialogFragment dialogFragment);

        public void onDialogNegativeClick(DialogFragment dialogFragment);
    }


}
