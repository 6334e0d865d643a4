/*
 * Lays out up to three optional children on one row: the public fields text, label and spinner,
 * which nothing in this class adds as children, so the caller sets them and adds them. The row
 * width is read from a Long tag on the grandparent view in both passes, so that view must exist
 * and carry a Long tag, or the cast fails. Measuring goes text, label, spinner, each capped at the
 * width still unused. Layout then goes right to left: label at the right edge, spinner beside it,
 * and the text filling what is left from x = 0.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class FieldContainer extends ViewGroup
{
	public TextView label;
	public Spinner spinner;
	public EditText text;
	
	public FieldContainer(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// the available width is stored as a Long tag on the grandparent view
		View parent = (View) getParent().getParent();
		// The Long is truncated to an int and is used as the row width regardless of the incoming
		// spec.
		int width = ((Long) parent.getTag()).intValue();
		
		int nextMaxWidth = 0;
		int maxHeight = 0;
		// Remaining width budget, e.g. width 480 and text measuring 300 gives the label AT_MOST
		// 180; at zero or below the last spec built is reused unchanged.
		int tempMaxWidth = width;
		
		if(this.text != null)
		{
			if(tempMaxWidth > 0)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(tempMaxWidth, MeasureSpec.AT_MOST);
			this.text.measure(widthMeasureSpec, heightMeasureSpec);
			maxHeight = this.text.getMeasuredHeight();
			nextMaxWidth = this.text.getMeasuredHeight();
			if(tempMaxWidth > 0) tempMaxWidth -= this.text.getMeasuredWidth(); 
		}
		
		if(this.label != null)
		{
			if(tempMaxWidth > 0)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(tempMaxWidth, MeasureSpec.AT_MOST);
			this.label.measure(widthMeasureSpec, heightMeasureSpec);
			if(this.label.getMeasuredHeight() > maxHeight)
				maxHeight = this.label.getMeasuredHeight();
			if(tempMaxWidth > 0) tempMaxWidth -= this.label.getMeasuredWidth(); 
			nextMaxWidth += this.label.getMeasuredHeight();
		}
		
		if(this.spinner != null)
		{
			int mws = widthMeasureSpec;;			
			if(tempMaxWidth > 0)
				mws = MeasureSpec.makeMeasureSpec(tempMaxWidth, MeasureSpec.AT_MOST);
			
			this.spinner.measure(mws, heightMeasureSpec);
			if(this.spinner.getMeasuredHeight() > maxHeight)
				maxHeight = this.spinner.getMeasuredHeight();
			nextMaxWidth += this.spinner.getMeasuredWidth();
		}
		
		// Width is always the tag width; height is the tallest measured child, or 0 with no
		// children.
		setMeasuredDimension(width, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		View parent = (View) getParent().getParent();
		int width = ((Long) parent.getTag()).intValue();
		// All children are top-aligned at y = 0 with their own measured heights.
		int nextDisplacementRight = width;
		
		if(this.label != null)
		{
			this.label.layout(nextDisplacementRight - this.label.getMeasuredWidth(), 0,
					nextDisplacementRight, this.label.getMeasuredHeight());
			nextDisplacementRight -= this.label.getMeasuredWidth();
		}
		
		if(this.spinner != null)
		{
			this.spinner.layout(nextDisplacementRight - this.spinner.getMeasuredWidth(), 0, 
					 nextDisplacementRight, spinner.getMeasuredHeight());
			nextDisplacementRight -= this.spinner.getMeasuredWidth();
		}

		if(this.text != null)
		{
			// The text gets exactly the space left of the spinner and label, which may differ from
			// its measured width.
			this.text.layout(0, 0, nextDisplacementRight, this.text.getMeasuredHeight());
		}
	}
}
