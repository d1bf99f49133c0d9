/*
 * A Button kept square: its measured height follows the width spec, and any width or height set
 * through its setters is applied to both sides.
 */
package pl.prirerel.plusone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SquareButton extends Button 
{
 
	public SquareButton(Context context) 
	{
		super(context, null);
	}
 
	public SquareButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs, android.R.attr.buttonStyle);
	}
 
	public SquareButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Passing the width spec for both dimensions makes the measured height equal the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
 
	@Override
	public void setWidth(int pixels) 
	{
		super.setWidth(pixels);
		super.setHeight(pixels);
	}
 
	@Override
	public void setHeight(int pixels) 
	{
		super.setHeight(pixels);
		super.setWidth(pixels);
	}
	
	public void setWidthAndHeight(int pixels) 
	{
		super.setHeight(pixels);
		super.setWidth(pixels);
	}
	
}
