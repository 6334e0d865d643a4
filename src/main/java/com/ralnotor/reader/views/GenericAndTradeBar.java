/*
 * Splits the screen width into two equal buttons that share one click listener. setLinks stores an
 * integer tag on each button, giving the listener a value per button through getTag.
 * setButtonLabels sets their text. Measuring forces each button to half of the Manager screen
 * width, and layout splits the bar's own bounds at the midpoint.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnotor.reader.ui.components.Manager;

public class GenericAndTradeBar extends ViewGroup 
{
	private Button firstButton;
	private Button secondButton;
	
	public GenericAndTradeBar(Context context, View.OnClickListener listener)
	{
		super(context);
		
		firstButton = new Button(context);
		firstButton.setOnClickListener(listener);
		firstButton.setGravity(Gravity.CENTER);
		addView(firstButton);
		
		secondButton = new Button(context);
		secondButton.setOnClickListener(listener);
		secondButton.setGravity(Gravity.CENTER);
		addView(secondButton);
		
		// An alpha of 0x00 makes this background fully transparent.
		setBackgroundColor(0x00FF0000);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Halving by shift rounds down, e.g. screen width 720 gives 360 per button and 721 gives
		// 360 too.
		int wMS = MeasureSpec.makeMeasureSpec(
				Manager.getInstance().getScreenWidth() >> 1,
				MeasureSpec.EXACTLY
			);
		
		firstButton.measure(wMS, heightMeasureSpec);
		int maxHeight = firstButton.getMeasuredHeight();
		
		secondButton.measure(wMS, heightMeasureSpec);
		if(secondButton.getMeasuredHeight() > maxHeight)
			maxHeight = secondButton.getMeasuredHeight();
		
		// The bar takes the full screen width and the taller button's height.
		setMeasuredDimension(Manager.getInstance().getScreenWidth(), maxHeight);
	}
	
	public void setLinks(int genericLink, int tradeLink)
	{
		firstButton.setTag(genericLink);
		secondButton.setTag(tradeLink);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int width = r - l;
		// The bottom is the full bar height, so bottom padding is not applied.
		firstButton.layout(getPaddingLeft(), getPaddingTop(), width >> 1, b - t);
		secondButton.layout( width >> 1, getPaddingTop(), width, b - t);
	}
	public void setButtonLabels(String firstString, String secondString) 
	{
		firstButton.setText(firstString);
		secondButton.setText(secondString);
	}

}
