/*
 * A title bar with a jump-to image button at the left edge, a bookmark image button at the right
 * edge and a bold title between them. The background colour is read from configuration as a hex
 * string, and the title accepts simple HTML with subscript and superscript shrunk. Measuring sizes
 * both buttons first and gives the title the width left after them. Layout then centres the title
 * but keeps it between the two buttons. The constructor calls the lazy getters, so all three child
 * fields are set before any measure or layout runs.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Typeface;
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

public class ContextBar extends ViewGroup{
   
    /**
     * Floor in pixels for the bar's height, applied after the buttons are measured.
     */
    private static final int MIN_HEIGHT = 33;

    private static final int MARGIN = 5;
    private ImageButton     bookmarkButton;
    private ImageButton     jumpToButton;
    private TextView        titleView;
    
    public ContextBar(Context context) {
        super(context);
        int backgroundColor = 0;
        // The configured value is expected to hold one leading marker character followed by hex
        // RGB; for "#336699" the substring is "336699" and adding 0xFF000000 makes it the opaque
        // colour 0xFF336699. Any failure, including a missing value, leaves the colour at 0.
        try {
            String colorValue = Config.getString("content", "context_bar.background_color");
            backgroundColor = 0xFF000000 + Integer.parseInt(colorValue.substring(1, colorValue.length()), 16);
        } catch (Exception e) {
        }
        setBackgroundColor(backgroundColor);
        // Children are added in this order, but onLayout places each one by explicit coordinates.
        addView(getBookmarkButton());
        addView(getTitleView());
        addView(getJumpToButton());
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width  = 0;
        int height = 0;
        
        jumpToButton .measure(widthMeasureSpec, heightMeasureSpec);
        bookmarkButton.measure(widthMeasureSpec, heightMeasureSpec);

        if (jumpToButton.getMeasuredHeight() > height) {
            height = jumpToButton.getMeasuredHeight();
        }
        
        // The width available to the title comes from the view manager rather than from the
        // measure spec, so the title's room depends on the manager's width.
        width = Manager.getInstance().getViewManager().getWidth();

        
        width -= jumpToButton.getMeasuredWidth();
        
        if (jumpToButton.getMeasuredHeight() > height) {
            height = jumpToButton.getMeasuredHeight();
        }
        
        width -= bookmarkButton.getMeasuredWidth();
        if (bookmarkButton.getMeasuredHeight() > height) {
            height = bookmarkButton.getMeasuredHeight();
        }

        // Guarantees at least MIN_HEIGHT px even if both buttons measure shorter; a taller title
        // can still raise the height past this.
        height = Math.max(height, MIN_HEIGHT);

        // Leaves MARGIN on both sides: with a 480 px width and two 40 px buttons the title may
        // take at most 480 - 80 - 10 = 390 px.
        int delta = 2 * MARGIN;
        int widthSpec = MeasureSpec.makeMeasureSpec(width - delta, MeasureSpec.AT_MOST);
        titleView.measure(widthSpec, heightMeasureSpec);

        if (titleView.getMeasuredHeight() > height) {
            height = titleView.getMeasuredHeight();
        }
        
        // The reported width is the size the parent offered, while the height is the largest of
        // the buttons, the title and the minimum.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left   = 0;
        int top    = 0;
        int right  = 0;
        int bottom = 0;
        
        left   = l;
        top    = t;
        right  = r;
        bottom = b;
        
        // Widths and heights are taken relative to the bar itself; l and t are its position within
        // the parent.
        int availabelWidth  = right - left;
        int availabelHeight = bottom - top;
       
        int jumpTosButtonWidth  = jumpToButton .getMeasuredWidth();
        int bookmarkButtonWidth = bookmarkButton.getMeasuredWidth();
        
       
        int min = 0;
        int max = 0;
        int requiredJumpToHeight = jumpToButton.getMeasuredHeight();
        left   = l + MARGIN;
        // Vertically centres the jump-to button: a 40 px bar and a 30 px button give top = 5.
        top    = (availabelHeight - requiredJumpToHeight) >> 1;
        right  = l + MARGIN + jumpTosButtonWidth;
        bottom = top + requiredJumpToHeight;
        jumpToButton.layout(left, top, right, bottom);
        
        int requiredBookmarkHeight = bookmarkButton.getMeasuredHeight();
        // The bookmark button is right-aligned, MARGIN px in from the right edge and centred the
        // same way.
        left   = availabelWidth - (bookmarkButtonWidth + MARGIN);
        right  = left + bookmarkButtonWidth;
        top    = (availabelHeight - requiredBookmarkHeight) >> 1;
        bottom = top + requiredBookmarkHeight;
        bookmarkButton.layout(left, top, right, bottom);

        
        
        int requiredTitleViewWidth = titleView.getMeasuredWidth();
        
        // First tries to centre the title across the whole bar, then pushes it right if it would
        // overlap the jump-to button. Example: a 480 px bar, a 300 px title and a 40 px button
        // give a centred left of 90, which is above the minimum of 45, so the title stays at 90.
        left  = (r - l - requiredTitleViewWidth) >> 1;
        
        min   = MARGIN + jumpTosButtonWidth;
        max   = left;
        if (max < min) {
            max = min;
        }
        
        left  = max;
        right = left + titleView.getMeasuredWidth();
        
        // keep the title clear of the bookmark button
        min = availabelWidth - (bookmarkButtonWidth + MARGIN);
        if (right > min) {
            right = min;
        }

        // The title is centred on its own measured height, which can exceed the buttons' height
        // when it wraps onto several lines.
        int requiredHeight = titleView.getMeasuredHeight();
        
        top    = (availabelHeight - requiredHeight) >> 1;
        bottom = top + requiredHeight;

        titleView.layout(left, top, right, bottom);
    }

    public void setTitle(String value) {
        // Null clears the title. Otherwise the content of each sub or sup element is wrapped in
        // small tags before HTML parsing, so <sub>2</sub> becomes <sub><small>2</small></sub>.
        if (value != null) {
            // render sub/superscript text in a smaller size
            value = value.replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>");
            Spanned text = Html.fromHtml(value);
            titleView.setText(text);
        } else {
            titleView.setText("");
        }
    }

    public void setJumpToButtonEnabled(boolean value) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the title does not
        // shift when the button is hidden.
        jumpToButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBookmarkButtonEnabled(boolean value) {
        bookmarkButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Returns the bookmark button for this bar.
     */
    public ImageButton getBookmarkButton() {
        // Created on first call with the Manager's context; the drawable is loaded through this
        // view's own resources.
        if (bookmarkButton == null) {
            Context context = Manager.getInstance().getContext();
            bookmarkButton = new ImageButton(context);
            bookmarkButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.contextbar_bookmark));
        }
        return bookmarkButton;
    }
    
    /**
     * Returns the title view for this bar.
     */
    public TextView getTitleView() {
        if (titleView == null) {
            Context context = Manager.getInstance().getContext();
            titleView = new TextView(context);
            titleView.setTextColor(0xFFFFFFFF);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(18);
            // A single line with an end ellipsis is the collapsed look; ContextBarView turns both
            // off while its list is expanded.
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            titleView.setPadding(0, 5, 0, 3);
            titleView.setLineSpacing(2, 1);
            
            // A typeface from TypeFaceHelper, when one is available, replaces the bold default set
            // above.
            Typeface tf = TypeFaceHelper.getTypeFace();
            if (tf != null) {
                titleView.setTypeface(tf);
            }
        }
        return titleView;
    }
    
    /**
     * Returns jump to button for this bar.
     */
    public ImageButton getJumpToButton() {
        if (jumpToButton == null) {
            Context context = Manager.getInstance().getContext();
            jumpToButton = new ImageButton(context);
            // Unlike the bookmark button, the drawable here is loaded through the Manager
            // context's resources.
            jumpToButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.contextbar_jumpto));
        }
        return jumpToButton;
    }
}
