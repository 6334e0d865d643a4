package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralnotor.reader.ui.components.Manager;

/**
 * ViewGroup responsible for laying out the interactions mode buttons.
 */
public class InteractionsBarView extends ViewGroup implements
		View.OnClickListener {

	private View.OnClickListener listener;
	private Button interaction;
	private Button clearAll;
	private Button add;

	/**
	 * Instantiate the InteractionsBarView.
	 * 
	 * @param context The Context in which we are instantiating.
	 * @param listener The View.OnClickListener responsible for handling
	 *          touches on this ViewGroup's buttons.
	 */

	public InteractionsBarView(Context context,
			View.OnClickListener listener) {
		super(context);
		this.listener = listener;

		// since we are extending a view group, we have to create each piece of
		// the view and add it ourselves

		getClearAllButton().setOnClickListener(this.listener);
		getInteractionButton().setOnClickListener(this.listener);
		getAddButton().setOnClickListener(this.listener);
		addView(getClearAllButton());
		addView(getInteractionButton());
		addView(getAddButton());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		getClearAllButton().measure(widthMeasureSpec, heightMeasureSpec);
		getInteractionButton().measure(widthMeasureSpec, heightMeasureSpec);
		getAddButton().measure(widthMeasureSpec, heightMeasureSpec);
		// The bar is as tall as its tallest button.
		int measuredHeight = getClearAllButton().getMeasuredHeight();

		if (getClearAllButton().getMeasuredHeight() > measuredHeight)
			measuredHeight = getClearAllButton().getMeasuredHeight();
		if (getInteractionButton().getMeasuredHeight() > measuredHeight)
			measuredHeight = getInteractionButton().getMeasuredHeight();
		if (getAddButton().getMeasuredHeight() > measuredHeight)
			measuredHeight = getAddButton().getMeasuredHeight();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int height = bottom - top;
		int clearAllWidth = getClearAllButton().getMeasuredWidth();
		int interactionWidth = getInteractionButton().getMeasuredWidth();
		int addWidth = getAddButton().getMeasuredWidth();

		// The top offset is half the spare height. For example, a bar 60 high with a 48-high
		// button gives 6.
		int hBuffer = (height - getClearAllButton().getMeasuredHeight()) >> 1;
		// "Clear All" sits at the left, "View Interactions" directly after it, and "Add" flush
		// against the right edge. Children are placed in the bar's own coordinates.
		getClearAllButton().layout(0, hBuffer, clearAllWidth,
				height);

		hBuffer = (height - getInteractionButton().getMeasuredHeight()) >> 1;
		getInteractionButton().layout(clearAllWidth, hBuffer,
				clearAllWidth + interactionWidth, height);
		hBuffer = (height - getAddButton().getMeasuredHeight()) >> 1;
		getAddButton().layout(right - left - addWidth, hBuffer, right - left,
				height);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Returns the "clear all" button for interactions mode. This method is
	 * responsible for lazy loading
	 * 
	 * @return Button - the "clear all" button
	 */
	public Button getClearAllButton() {
		if (clearAll == null) {
			// Buttons are built with the Manager's context, not the one passed to the constructor.
			clearAll = new Button(Manager.getInstance().getContext());
			clearAll.setText("Clear All");
		}
		return clearAll;
	}

	/**
	 * Returns the "interactions" button for interactions mode. This method is
	 * responsible for lazy loading
	 * 
	 * @return Button - the "interactions" button
	 */
	public Button getInteractionButton() {
		if (interaction == null) {
			interaction = new Button(Manager.getInstance().getContext());
			interaction.setText("View Interactions");
		}
		return interaction;
	}

	/**
	 * Returns the "add" button for interactions mode. This method is responsible
	 * for lazy loading
	 * 
	 * @return Button - the "add" button
	 */

	public Button getAddButton() {
		if (add == null) {
			add = new Button(Manager.getInstance().getContext());
			add.setText("Add");
			Drawable d = add.getBackground();
			// SRC_ATOP paints gray only over the background's non-transparent pixels, so the
			// button keeps its shape.
			PorterDuffColorFilter filter = new PorterDuffColorFilter(
					0xFFAAAAAA, PorterDuff.Mode.SRC_ATOP);
			d.setColorFilter(filter);
		}
		return add;
	}
}
