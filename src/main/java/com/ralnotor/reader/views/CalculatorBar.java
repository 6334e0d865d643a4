/*
 * A horizontal bar of three buttons, Ref. range, Info and Calculate, all reporting clicks to one
 * listener supplied by the owner. Each button carries one of the BUTTON_ constants as its tag so
 * that the shared listener can tell them apart. The owner turns each button on or off through the
 * enabled setters. The bar takes its height from the Calculate button and splits its width into
 * equal thirds at layout.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Represents a calculator bar with Ref. range, Info and Calculate buttons.
 */
public class CalculatorBar extends ViewGroup {

    /**
     * Tag values set on the buttons; a shared click listener can compare view.getTag() with these
     * to learn which button fired.
     */
    public static final int BUTTON_CALCULATE = 1;
    public static final int BUTTON_INFO      = 2;
    public static final int BUTTON_RANGE     = 3;

    private Button calculate;
    private Button info;
    private Button range;

    /**
     * The order of the addView calls only sets child indexes; onLayout places each button by
     * explicit coordinates, range first, then info, then calculate.
     */
    public CalculatorBar(Context context, View.OnClickListener clickListener) {
        super(context);

        range = new Button(context);
        range.setText("Ref. range");
        range.setOnClickListener(clickListener);
        range.setTag(BUTTON_RANGE);
        addView(range);

        info = new Button(context);
        info.setText("Info");
        info.setOnClickListener(clickListener);
        info.setTag(BUTTON_INFO);
        addView(info);

        calculate = new Button(context);
        calculate.setText("Calculate");
        calculate.setOnClickListener(clickListener);
        calculate.setTag(BUTTON_CALCULATE);
        addView(calculate);

        this.setBackgroundColor(0xFF0000);
    }

    public void setCalculateEnabled(boolean value) {
        calculate.setEnabled(value);
    }

    public void setRangeEnabled(boolean value) {
        range.setEnabled(value);
    }

    public void setInfoEnabled(boolean value) {
        info.setEnabled(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each button is measured against the bar's full width spec rather than a third of it, so
        // measured widths are never used; onLayout assigns the widths directly.
        int buttonWidthSpec = widthMeasureSpec;
        calculate.measure(buttonWidthSpec, heightMeasureSpec);
        info.measure(buttonWidthSpec, heightMeasureSpec);
        range.measure(buttonWidthSpec, heightMeasureSpec);

        // The bar's height comes from the Calculate button alone, so a taller label on another
        // button is cut to this height.
        int height = calculate.getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        // Integer division: a 1000 px bar gives three 333 px buttons, and the last pixel stays
        // unused.
        int buttonWidth = parentWidth / 3;

        int left = getPaddingLeft();
        int right = buttonWidth;
        int top  = getPaddingTop();
        int bottom = getMeasuredHeight();

        // A GONE button is skipped but its third of the width stays reserved, so the buttons after
        // it do not move left.
        if (range.getVisibility() != View.GONE) {
            range.layout(left, top, right, bottom);
        }
        left = right;
        right = left + buttonWidth;

        if (info.getVisibility() != View.GONE) {
            info.layout(left, top, right, bottom);
        }
        left = right;
        right = left + buttonWidth;

        calculate.layout(left, top, right, bottom);
    }
}
