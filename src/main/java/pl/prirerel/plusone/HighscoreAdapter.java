/*
 * Feeds a ListView with one row per ScoreObject, showing a 1-based rank, the player name and one
 * value picked by mOrder: score, combo or number. Rows are recycled, so getView restores each
 * row's background unless it is the highlighted sent-highscore row.
 */
package pl.prirerel.plusone;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.prirerel.plusone.HighscoreDatabaseHelper.Order;

public class HighscoreAdapter extends BaseAdapter {
	
	Context mContext;
	ArrayList<ScoreObject> mScores;
	Order mOrder;
	/**
	 * 1-based rank to highlight; the default -1 matches no row, since position is never -2.
	 */
	int mSentHighscorePosition = -1;
	
	/**
	 * The first row's original background, captured once and reapplied to rows that are not
	 * highlighted, so a recycled grey row loses its colour.
	 */
	Drawable mBackgroundDrawable;
	boolean mSetBackgroundDrawable = false;
	
	HighscoreAdapter(Context context, ArrayList<ScoreObject> scores, Order order){
		
		mScores = scores;
		mContext = context;
		mOrder = order;
		
	}

	@Override
	public int getCount() {
		
		return mScores.size();
		
	}

	@Override
	public ScoreObject getItem(int position) {
		
		return mScores.get(position);
		
	}

	@Override
	public long getItemId(int position) {
		
		return position;
		
	}
	
	public int getmSentHighscorePosition() {
		
		return mSentHighscorePosition;
		
	}

	public void setmSentHighscorePosition(int mSentHighscorePosition) {
		
		this.mSentHighscorePosition = mSentHighscorePosition;
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ScoreObject scoreObject = mScores.get(position);
		View v = convertView;
		
		// Inflates only when no recycled row is offered.
		if (v == null) {
			
		    LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.highscore_item, null);
		    
		}
		
		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.highscoreItemRelativeLayout);
		
		if(!mSetBackgroundDrawable){
			
			mBackgroundDrawable = rl.getBackground();
			mSetBackgroundDrawable = true;
			
		}
		
		// Example: a sent rank of 3 greys the row at index 2, which also shows the label 3.
		if(position == mSentHighscorePosition-1)
			
			rl.setBackgroundColor(Color.GRAY);
		
		else

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				
				rl.setBackgroundDrawable(mBackgroundDrawable);
			
			else
				
				rl.setBackground(mBackgroundDrawable);
			
		TextView 
					positionTV = (TextView) v.findViewById(R.id.textView),
					nicknameTV = (TextView) v.findViewById(R.id.textView2),
					scoreTV = (TextView) v.findViewById(R.id.textView3);
		
		positionTV.setText(Integer.toString(position+1)+".");
		nicknameTV.setText(scoreObject.getmPlayerName());
		
		// NUMBER and any other order fall to the default and show the number.
		switch(mOrder){
		
		case SCORE:
			scoreTV.setText(Integer.toString(scoreObject.getmScore()));
			break;
		
		case COMBO:
			scoreTV.setText(Integer.toString(scoreObject.getmCombo()));
			break;
		
		default:
			scoreTV.setText(Integer.toString(scoreObject.getmNumber()));
			break;
			
		}
		
		return v;
		
	}

}
