/*
 * One row of a bookmark list: a title label on the left and jump, edit and delete buttons aligned
 * to the right. All three buttons share one click listener, and setBookmark tags each with its
 * action type and the bookmark uid so that listener can tell them apart. setEditable hides edit
 * and delete, and onLayout then moves jump to the right edge. A positive maxWidth replaces the
 * width both when measuring and when laying out.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotor.reader.objects.Bookmark;

public class BookmarkItemView extends ViewGroup
{
    public static final int TYPE_JUMP = 1;
    public static final int TYPE_EDIT = 2;
    public static final int TYPE_DELETE = 3;

    private TextView label;
    private Button jump;
    private Button edit;
    private Button delete;
    private Bookmark bookmark;
    private int maxWidth = -1;

    public BookmarkItemView(Context context, OnClickListener listener)
    {
        super(context);

        jump = new Button(context);
        jump.setText("jump");
        jump.setOnClickListener(listener);

        edit = new Button(context);
        edit.setText("edit");
        edit.setOnClickListener(listener);

        delete = new Button(context);
        delete.setText("delete");
        delete.setOnClickListener(listener);

        label = new TextView(context);

        this.addView(label);
        this.addView(jump);
        this.addView(edit);
        this.addView(delete);
    }

    public void setEditable(boolean editable)
    {
        // INVISIBLE rather than GONE, so onMeasure still counts their widths; the two are toggled
        // together, which onLayout expects, since it moves past delete's width only inside the
        // edit branch.
        edit.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
        delete.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBookmark(Bookmark bookmark)
    {
        this.bookmark = bookmark;
        label.setText(bookmark.title);
        // tag: action type in the high 32 bits, bookmark uid in the low bits
        long tag;
        // With uid 7 the edit tag is (2L << 32) + 7 = 8589934599; the type comes back as tag >> 32
        // and the uid as the low 32 bits.
        tag = (long) TYPE_JUMP << 32;
        tag += bookmark.uid;
        jump.setTag(Long.valueOf(tag));
        tag = (long) TYPE_EDIT << 32;
        tag += bookmark.uid;
        edit.setTag(Long.valueOf(tag));
        tag = (long) TYPE_DELETE << 32;
        tag += bookmark.uid;
        delete.setTag(Long.valueOf(tag));
    }

    public Bookmark getBookmark()
    {
        return bookmark;
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        label.measure(widthMeasureSpec, heightMeasureSpec);
        edit.measure(widthMeasureSpec, heightMeasureSpec);
        delete.measure(widthMeasureSpec, heightMeasureSpec);
        jump.measure(widthMeasureSpec, heightMeasureSpec);

        // Width is the sum of all four children's widths; height is the tallest of label, edit and
        // delete.
        int w = label.getMeasuredWidth() + edit.getMeasuredWidth() + delete.getMeasuredWidth() + jump.getMeasuredWidth();
        int h = label.getMeasuredHeight();
        if (edit.getMeasuredHeight() > h)
            h = edit.getMeasuredHeight();
        if (delete.getMeasuredHeight() > h)
            h = delete.getMeasuredHeight();

        if (maxWidth > 0)
        {
            w = maxWidth;
        }

        this.setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int w = r - l;

        if (maxWidth > 0)
        {
            w = maxWidth;
        }

        int h = b - t;
        // Buttons are placed right to left. With w = 480 and delete, edit and jump widths of 100,
        // 90 and 80, delete gets 380 to 480, edit 290 to 380 and jump 210 to 290, leaving the
        // label left of 210. With edit and delete hidden, jump sits at 400 to 480.
        int x = w;
        int deleteWidth = 0;
        if (delete.getVisibility() == View.VISIBLE)
        {
            deleteWidth = delete.getMeasuredWidth();
            delete.layout(w - deleteWidth, 0, w, h);
        }
        int editWidth = 0;
        if (edit.getVisibility() == View.VISIBLE)
        {
            editWidth = edit.getMeasuredWidth();
            x -= editWidth + deleteWidth;
            edit.layout(x, 0, w - deleteWidth, h);
        }
        int jumpWidth = jump.getMeasuredWidth();
        x -= jumpWidth;
        jump.layout(x, 0, x + jumpWidth, h);
        // Centers the label vertically; a 60 px row and a 40 px label give y = 10.
        int y = (b - t - label.getMeasuredHeight()) >> 1;
        label.layout(l, y, x, h);
    }
}
