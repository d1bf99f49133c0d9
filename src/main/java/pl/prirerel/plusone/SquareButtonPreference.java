/*
 * A preference row that previews a number button. When bound, it hides the row's standard views
 * and adds a square SquareButton labelled 100, sized to a quarter of the screen width minus the
 * NumberButton margin. Its colours come from the app's default shared preferences, where the
 * settings colour pickers store their values, so the preview shows the current choices.
 */
package pl.prirerel.plusone;

import android.annotation.SuppressLint;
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

@SuppressWarnings("deprecation")
public class SquareButtonPreference extends Preference {

	Context mContext;
	
	/**
	 * Android's default SharedPreferences file name for package pl.prirerel.plusone, so reads here
	 * see the values saved by the settings screen.
	 */
	public static final String Settings = "pl.prirerel.plusone_preferences";
	public static final String NumbersFontColor = "numbersFontColor";
	public static final String EnabledButtonColor = "enabledButtonColor";
	public static final String DisabledButtonColor = "disabledButtonColor";

	public SquareButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SquareButtonPreference(Context context) {
		super(context);
		mContext = context;
	}

	public SquareButtonPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// The cast requires the bound row view to be a LinearLayout.
		LinearLayout linearLayout = (LinearLayout) view;

		for (int i = 0; i < linearLayout.getChildCount(); ++i) {
			linearLayout.getChildAt(i).setVisibility(View.GONE);
		}

		linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

		SquareButton button = new SquareButton(mContext);

		button.setText("100");
		button.setGravity(Gravity.CENTER);
		// For example, on a screen 1080 px wide with a margin of 8, each side is 1080 / 4 - 8 =
		// 262 px.
		button.setWidthAndHeight(getDeviceWidth() / 4 - getButtonMargin());

		setColors(button);

		linearLayout.addView(button);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setColors(SquareButton button) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings, Context.MODE_PRIVATE);

		StateListDrawable list = new StateListDrawable();
		// mutate gives each drawable its own state, so colouring one does not recolour other
		// drawables loaded from R.drawable.corners.
		GradientDrawable enabledState = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.corners).mutate();
		enabledState.setColor(prefs.getInt(EnabledButtonColor, Color.WHITE));
		GradientDrawable pressedState = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.corners).mutate();
		pressedState.setColor(prefs.getInt(DisabledButtonColor, Color.RED));

		// States are matched in the order they were added. Enabled and not pressed gets the
		// enabled colour; the empty set, added last, matches everything else, pressed or disabled.
		// Added first, it would shadow the enabled state.
		list.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, enabledState);
		list.addState(new int[]{}, pressedState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackgroundDrawable(list);
		} else {
			button.setBackground(list);
		}

		button.setTextColor(prefs.getInt(NumbersFontColor, Color.BLACK));
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getDeviceWidth() {
		// The context must be an Activity, or this cast throws.
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		int width = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}

		return width;
	}

	private int getButtonMargin() {
		TypedArray numberButton = mContext.obtainStyledAttributes(
				R.style.NumberButton,
				new int[] { android.R.attr.layout_margin });

		// The margin is read as text and cut at the first '.', so a value such as "8.0dip" gives
		// 8. The string must contain a '.', or substring throws.
		String s = numberButton.getString(0);
		numberButton.recycle();
		return Integer.parseInt(s.substring(0, s.indexOf(".", 0)));
	}
}
