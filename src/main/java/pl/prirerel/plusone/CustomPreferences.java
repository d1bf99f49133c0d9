/*
 * Provides a preference row whose stock content is swapped for one square sample button showing
 * 100 in the user's chosen colours. On each bind, onBindView hides the row's default children and
 * sizes the button to a quarter of the display width minus a margin read from the NumberButton
 * style. It then has setColors paint the button from the preferences file named by Settings. The
 * context given to a constructor must be an Activity, since the width is read through its window
 * manager.
 */
package pl.prirerel.plusone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class CustomPreferences {

	/**
	 * Button that reflects current styling settings. Basically displays 100 in whatever
	 * colours are set in SharedPreferences.
	 * 
	 */
	public class SquareButtonPreference extends Preference {
		
		/**
		 * Kept from whichever constructor ran; the helpers need it for resources, preferences and,
		 * cast to Activity, the display.
		 */
		Context mContext;
		
		/**
		 * Keys inside the preferences file, plus the file name itself; the colour keys hold ARGB
		 * ints.
		 */
		public final static String 
						EnabledButtonColor = "enabledButtonColor",
						DisabledButtonColor = "disabledButtonColor",
						NumbersFontColor = "numbersFontColor",
						Settings = "pl.prirerel.plusone_preferences";

		public SquareButtonPreference(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
		}

		public SquareButtonPreference(Context context) {
			super(context);
			mContext = context;
		}

		public SquareButtonPreference(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			mContext = context;
		}
		
		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			
			// The cast assumes the bound row view is a LinearLayout; the stock children are
			// hidden, not removed.
			LinearLayout layout = (LinearLayout) view;
			for(int i = 0; i < layout.getChildCount(); i++){
		        View child = layout.getChildAt(i);
		        child.setVisibility(View.GONE);
		    }
			layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			
			SquareButton button = new SquareButton(mContext);
			button.setText("100");
			button.setGravity(Gravity.CENTER);
			// Example: a 1080 px wide display with a margin of 8 gives 1080 / 4 - 8 = 262 for both
			// sides.
			button.setWidthAndHeight(getDeviceWidth() / 4 - getButtonMargin());
			
			setColors(button);
			
			layout.addView(button);
			
		}
		
		@SuppressWarnings("deprecation")
		private void setColors(SquareButton button){
			
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(Settings, Context.MODE_PRIVATE);
			
			StateListDrawable states = new StateListDrawable();
			
			GradientDrawable enabledDrawable = (GradientDrawable)mContext.getResources().getDrawable(R.drawable.corners);
			enabledDrawable.setColor(sharedPreferences.getInt(EnabledButtonColor, Color.WHITE));
			
		    GradientDrawable pressedDrawable = (GradientDrawable)mContext.getResources().getDrawable(R.drawable.corners);
		    pressedDrawable.setColor(sharedPreferences.getInt(DisabledButtonColor, Color.RED));
			
			// StateListDrawable uses the first matching entry, so enabled-and-not-pressed must
			// precede the empty catch-all, which then covers pressed or disabled.
			states.addState(new int[] 
					{ android.R.attr.state_enabled, -android.R.attr.state_pressed }, enabledDrawable);
			
			states.addState(new int[] {}, pressedDrawable);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				button.setBackgroundDrawable(states);
			else
				button.setBackground(states);
			
			button.setTextColor(sharedPreferences.getInt(NumbersFontColor, Color.BLACK));
			
		}
		
		@SuppressWarnings("deprecation")
		private int getDeviceWidth(){
			
			Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			int width;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){

				width = display.getWidth();
				
			}else{
				
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				
			}
			return width;
		}
		
		private int getButtonMargin(){
			
			int[] marginAttr = {android.R.attr.layout_margin}; 
			TypedArray a = mContext.obtainStyledAttributes(R.style.NumberButton, marginAttr);
			String margin = a.getString(0);
			a.recycle();
			// Keeps only the digits before the first dot of the attribute's text, so a value such
			// as 8.0dip yields 8.
			return Integer.parseInt(margin.substring(0, margin.indexOf(".", 0)));
			
		}
		
		
	}
	
}
