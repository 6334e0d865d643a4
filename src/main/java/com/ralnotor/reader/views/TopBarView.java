/*
 * Top bar with a logo button on the left, a centred single-line title cut off with an ellipsis,
 * and an optional footnotes button on the right. Measuring reports the footnotes button width to
 * the Manager and sizes the title from the width the buttons leave. Layout then centres the title
 * without letting it run under either button. Tapping the logo jumps to the configured default
 * link.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnotor.reader.R;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.TypeFaceHelper;

public class TopBarView extends ViewGroup implements View.OnClickListener {

    private ImageButton logoView;
    private TextView titleView;
    private ImageButton footnotesButton;

    public TopBarView(final Context context) {
        super(context);
        NinePatchDrawable background = (NinePatchDrawable) getResources().getDrawable(R.drawable.topbar_background);
        setBackgroundDrawable(background);

        logoView = new ImageButton(context);
        logoView.setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar_icon));
        // Only the logo uses this view's onClick; the footnotes button gets its own listener.
        logoView.setOnClickListener(this);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        Typeface tf = TypeFaceHelper.getTypeFace();
        // The custom typeface is applied only when the helper returns one.
        if (tf != null) {
            titleView.setTypeface(tf);
        }

        footnotesButton = new ImageButton(context);
        footnotesButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.topbar_footnotes));

        addView(logoView);
        addView(titleView);
        addView(footnotesButton);

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size set here is replaced by setMeasuredDimension at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = 0;
        int width;

        logoView.measure(widthMeasureSpec, heightMeasureSpec);
        footnotesButton.measure(widthMeasureSpec, heightMeasureSpec);

        // The bar height is the taller of the logo and the visible footnotes button; the title's
        // height is not counted.
        if (logoView.getMeasuredHeight() > height) {
            height = logoView.getMeasuredHeight();
        }

        // Reported whether or not the footnotes button is visible.
        Manager.getInstance().setButtonSize(footnotesButton.getMeasuredWidth());

        // Title room is the view manager width minus the logo and the footnotes button when
        // visible, for example 480 - 60 - 60 = 360, given as AT_MOST.
        width = Manager.getInstance().getViewManager().getWidth() - logoView.getMeasuredWidth();
        if (footnotesButton.getVisibility() == View.VISIBLE) {
            width -= footnotesButton.getMeasuredWidth();
            if (footnotesButton.getMeasuredHeight() > height) {
                height = footnotesButton.getMeasuredHeight();
            }
        }

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        titleView.measure(widthSpec, heightMeasureSpec);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int height;
        int width = r - l;
        int h = b - t;

        int iconWidth = logoView.getMeasuredWidth();
        int buttonSize = footnotesButton.getMeasuredWidth();
        int textWidth = width - iconWidth;

        if (footnotesButton.getVisibility() == View.VISIBLE) {
            textWidth = textWidth - buttonSize;

        }

        height = logoView.getMeasuredHeight();
        int bottom = h;
        // The logo is vertically centred at the top edge and stretches down to the bar's bottom.
        logoView.layout(l, (h - height) >> 1, iconWidth, bottom);

        if (footnotesButton.getVisibility() == View.VISIBLE) {
            height = footnotesButton.getMeasuredHeight();
            // The footnotes button is aligned to the right edge inside the right padding.
            int right = r - getPaddingRight();
            int top = (h - height) >> 1;
            bottom = top + height;
            footnotesButton.layout(right - buttonSize, top, right, bottom);
        } else {
            footnotesButton.layout(0, 0, 0, 0);
        }

        // Centres the title, for example (480 - 200) / 2 = 140, but never starts it left of the
        // logo's right edge.
        int l1 = ((r - l) - titleView.getMeasuredWidth()) >> 1;
        if (l1 < iconWidth) {
            l1 = iconWidth;
        }

        int r1 = l1 + titleView.getMeasuredWidth();

        int maxR1 = width;
        if (footnotesButton.getVisibility() == View.VISIBLE) {
            maxR1 -= footnotesButton.getMeasuredWidth();
        }

        // Keeps the title's right edge clear of the footnotes button when it is shown.
        if (r1 >= maxR1) {
            r1 = maxR1;
        }

        height = titleView.getMeasuredHeight();
        // The bottom comes from the footnotes button when it is visible, or else from the bar
        // height.
        titleView.layout(l1, (h - height) >> 1, r1, bottom);

    }

    public void setTitle(final String title) {
        if (title != null) {
            Spanned span = Html.fromHtml(title);
            titleView.setText(span);
        } else {
            titleView.setText("");
        }
    }

    /**
     * Sets the footnotes button to visible or invisible.
     *
     * @param enabled  true shows the button, false hides it
     */
    public void setFootnotesButtonEnabled(final boolean enabled) {
        // Only VISIBLE counts in measure and layout, so when INVISIBLE the title gets the button's
        // space.
        footnotesButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Add a click listener for the footnotes button.
     *
     * @param listener    the listener to be invoked when the button is clicked
     */
    public void setFootnotesButtonListener(final OnClickListener listener) {
        footnotesButton.setOnClickListener(listener);
    }

    public void onClick(final View v) {
        Manager.getInstance().jump(Config.getDefaultLink());
    }
}
