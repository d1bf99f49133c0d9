/*
 * Shows the online leaderboard in a dialog with three tabs, one per ranking: score, combo and
 * number. onCreateDialog builds the view and starts GetScoresTask, which hides the list behind a
 * progress panel and, on a background thread, downloads and parses all three rankings through
 * getHighscores and getHighscoresJSON. It then calls setAdapters on the UI thread to build one
 * HighscoreAdapter per ranking and show the score list. Ranks passed to the three setters before
 * the download ends mark a highlighted row in the matching list. A failed download shows a toast
 * and dismisses the dialog.
 */
package pl.prirerel.plusone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.prirerel.plusone.HighscoreDatabaseHelper.Order;

public class GlobalHighscoreDialog extends DialogFragment {
	
	/**
	 * Set in onAttach; only the close button reports through it.
	 */
	GlobalHighscoreDialogListener mGlobalHighscoreDialogListener;
	
	ListView mListView;
	LinearLayout
						mProgressBody,
						mRootLinearLayout;
	Button
				mScoreButton,
				mComboButton,
				mNumberButton;
	HighscoreAdapter
							mScoreAdapter, 
							mComboAdapter, 
							mNumberAdapter;
	View.OnClickListener mButtonOnClickListener;
	
	/**
	 * Written by doInBackground and read by setAdapters; onPostExecute runs after doInBackground
	 * returns, so the lists are complete when read.
	 */
	ArrayList<ScoreObject> 	mScoreScores,
												mComboScores,
												mNumberScores;
	
	Main mMainActivity;
	
	/**
	 * 1-based ranks of a just-sent score in each ranking; -1 means none and leaves that adapter
	 * unhighlighted.
	 */
	int 
			mScorePosition = -1,
			mComboPosition = -1,
			mNumberPosition = -1;
	
	//Empty constructor
	public GlobalHighscoreDialog() {}
	
	/**
	 * Like the two setters below, this must run before the download ends, because setAdapters
	 * passes the value to the adapter only once.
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

	public interface GlobalHighscoreDialogListener {
		
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		try {
			
			mGlobalHighscoreDialogListener = (GlobalHighscoreDialogListener) activity;
			
		} catch (ClassCastException e) {
			
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
			
		}
	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View root = inflater.inflate(R.layout.highscore_dialog, null);
		
		builder.setView(root)
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				mGlobalHighscoreDialogListener.onDialogPositiveClick(GlobalHighscoreDialog.this);
				
			}
			
		})
		.setTitle(R.string.global_highscores);
		
		mMainActivity = (Main) getActivity();
		
		mProgressBody = (LinearLayout) root.findViewById(R.id.progressBody);
		mRootLinearLayout = (LinearLayout) root.findViewById(R.id.linearLayout);
		mScoreButton = (Button) root.findViewById(R.id.button);
		mComboButton = (Button) root.findViewById(R.id.button1);
		mNumberButton = (Button) root.findViewById(R.id.button2);
		mListView = (ListView) root.findViewById(R.id.listView);
		// Score is the first list shown, so its tab starts disabled; each tab stays disabled while
		// its own list is showing.
		mScoreButton.setEnabled(false);
		
		// The download runs off the UI thread; the list stays hidden until onPostExecute fills it.
		new GetScoresTask().execute();
		
		return builder.create();
		
	}
	
	private void setAdapters() {
		
		mScoreAdapter = new HighscoreAdapter(getActivity(), mScoreScores, HighscoreDatabaseHelper.Order.SCORE);
		mComboAdapter = new HighscoreAdapter(getActivity(), mComboScores, HighscoreDatabaseHelper.Order.COMBO);
		mNumberAdapter = new HighscoreAdapter(getActivity(), mNumberScores, HighscoreDatabaseHelper.Order.NUMBER);
		
		// Only a real rank is passed on; the adapters already default to -1.
		if(mScorePosition != -1) mScoreAdapter.setmSentHighscorePosition(mScorePosition);
		if(mComboPosition != -1) mComboAdapter.setmSentHighscorePosition(mComboPosition);
		if(mNumberPosition != -1) mNumberAdapter.setmSentHighscorePosition(mNumberPosition);
		
		mListView.setAdapter(mScoreAdapter);
		
		mButtonOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each tab logs its click, disables itself, re-enables the other two and swaps the
				// list's adapter; the adapters are built once, so switching never downloads again.
				switch(v.getId()){
				
					case R.id.button1:
						
						mMainActivity.track(R.string.screen_global_scoreboard, R.string.category_global_scoreboard, R.string.action_click, R.string.label_combo);
						
						mScoreButton.setEnabled(true);
						mComboButton.setEnabled(false);
						mNumberButton.setEnabled(true);
						mListView.setAdapter(mComboAdapter);
					
						break;
						
					case R.id.button2:
						
						mMainActivity.track(R.string.screen_global_scoreboard, R.string.category_global_scoreboard, R.string.action_click, R.string.label_number);
						
						mScoreButton.setEnabled(true);
						mComboButton.setEnabled(true);
						mNumberButton.setEnabled(false);
						mListView.setAdapter(mNumberAdapter);
					
						break;
					
					case R.id.button:
						
						mMainActivity.track(R.string.screen_global_scoreboard, R.string.category_global_scoreboard, R.string.action_click, R.string.label_points);
						
						mScoreButton.setEnabled(false);
						mComboButton.setEnabled(true);
						mNumberButton.setEnabled(true);
						mListView.setAdapter(mScoreAdapter);
					
						break;
					
					default:
						
						break;
					
					}
			
			}
			
			};
			
			mScoreButton.setOnClickListener(mButtonOnClickListener);
			mComboButton.setOnClickListener(mButtonOnClickListener);
			mNumberButton.setOnClickListener(mButtonOnClickListener);
		
	}
	
	public ArrayList<ScoreObject> getHighscores(Order order) {
		
		String json = getHighscoresJSON(order);
		ArrayList<ScoreObject> scores = new ArrayList<ScoreObject>();
		
		JSONArray highscores = new JSONArray();
		
		try {
			
			// A failed download yields an empty string, which throws here and leaves the empty
			// array, so the result is an empty list.
			highscores = new JSONArray(json);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		for(int i = 0; i < highscores.length(); i++){
			
			JSONObject singleHighscore = new JSONObject();
			
			// A row missing any of the five fields is skipped on its own; the other rows are still
			// added.
			try {
				
				singleHighscore = highscores.getJSONObject(i);
				
				int id = singleHighscore.getInt("id");
				String name = singleHighscore.getString("name");
				int score = singleHighscore.getInt("score");
				int combo = singleHighscore.getInt("combo");
				int number = singleHighscore.getInt("number");
				
				// The constructor takes number before combo, the reverse of the order the fields
				// are read above.
				ScoreObject scoreObject = new ScoreObject(id, name, score, number, combo);
				
				scores.add(scoreObject);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
				
			}
			
		}
		
		return scores;
		
	}
	
	public String getHighscoresJSON(Order order){
		
		StringBuilder stringBuilder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		String orderByShort;
		
		// SCORE and COMBO map to their own keys; NUMBER and any other value fall to the default.
		switch(order){
		
			case SCORE:
				orderByShort = "score";
				break;
			case COMBO:
				orderByShort = "combo";
				break;
			default:
				orderByShort = "number";
				break;
			
		}
		
		// The key goes into the order query parameter, so each of the three rankings costs one
		// request.
		HttpGet httpGet = new HttpGet("http://highscores.example/plusone/getscores.php?order=" + orderByShort);
		// Stays 0 when no response arrives, which counts as a failed download below.
		int statusCode = 0;
		
		try {
			
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			statusCode = statusLine.getStatusCode();
			
			if (statusCode == 200){
				
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				
				// Lines are joined without separators, which leaves the meaning of JSON content
				// unchanged.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				
				String line;
				
				while((line = reader.readLine()) != null)
					
					stringBuilder.append(line);
				
				reader.close();
	
			}
			
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		// Releases the client's connections whether the request succeeded, returned another status
		// or threw.
		client.getConnectionManager().shutdown();
		
		// On any other status or an I/O error the body is ignored, a toast is shown and the
		// dialog is dismissed.
		if (statusCode != 200) {
			
			// Called from a background thread, so the toast and dismiss go to the UI thread
			final Activity activity = getActivity();
			// A detached fragment has no activity, so no toast or dismiss is posted.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						Toast.makeText(activity, R.string.error_downloading_scores, Toast.LENGTH_SHORT).show();
						
						// Several failed downloads may post this before the first dismiss
						// removes the dialog; a removed one has no fragment manager left.
						if (isAdded()) GlobalHighscoreDialog.this.dismiss();
						
					}
				});
			}
			
		}
		
		// Empty after an exception from execute or a status other than 200; getHighscores turns
		// that into an empty list.
		return stringBuilder.toString();
		
	}
	
	
	/**
	 * Runs the three downloads in sequence off the UI thread and touches views only in the pre and
	 * post steps.
	 */
	public class GetScoresTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			mListView.setVisibility(View.GONE);
			mProgressBody.setVisibility(View.VISIBLE);
			TextView message = (TextView) mProgressBody.findViewById(R.id.message);
			message.setText(R.string.please_wait_downloading_scores);
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Each call blocks on its own request; a failure in one does not stop the others, and
			// each failure posts its own toast.
			mScoreScores = getHighscores(Order.SCORE);
			mComboScores = getHighscores(Order.COMBO);
			mNumberScores = getHighscores(Order.NUMBER);
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// Builds the adapters on the UI thread, where setting the list's adapter is allowed.
			setAdapters();
			
			mProgressBody.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
		}
		
	}
	
}
