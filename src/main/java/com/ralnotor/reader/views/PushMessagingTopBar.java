/*
 * Builds the push inbox's top bar in code: a horizontal strip on the top bar background, with a
 * title that takes all the width the buttons leave and is cut with an ellipsis, followed by the
 * up, down and mark-all-read buttons in that order. All three buttons share the one click listener
 * passed in, and the listener tells them apart by their tags. The owner switches between list and
 * message mode with setViewMode and, in message mode, dims the arrows with setUpEnabled and
 * setDownEnabled.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.R;

/**
 * Top bar of the push message inbox, styled as TopBarView: a title, and either the mark-all-read
 * button (the lists) or the up and down buttons (one message). The buttons are tagged as
 * PushMessagingMediator.onClick reads them: 0 down, 1 up, 2 mark all as read.
 */
public class PushMessagingTopBar extends LinearLayout {
    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_MESSAGE = 1;

    private TextView titleView;
    private ImageButton upButton;
    private ImageButton downButton;
    private ImageButton checkAllButton;

    public PushMessagingTopBar(Context context, View.OnClickListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar_background));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // A width of 0 with weight 1 makes the title take up the space the buttons leave over, so
        // a long title ellipsizes instead of pushing the buttons off the bar.
        addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        upButton = addButton(R.drawable.up, 1, listener);
        downButton = addButton(R.drawable.down, 0, listener);
        checkAllButton = addButton(R.drawable.check_all, 2, listener);
        // The bar starts in list mode, so only the mark-all-read button shows until the owner
        // switches modes.
        setViewMode(VIEW_MODE_LIST);
    }

    private ImageButton addButton(int drawable, int tag, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundDrawable(getResources().getDrawable(drawable));
        // The int tag is boxed to an Integer, which is what the shared listener gets back from
        // getTag.
        button.setTag(tag);
        button.setOnClickListener(listener);
        addView(button);
        return button;
    }

    public void setTitle(String title) {
        // The title is parsed as HTML, so tags are rendered and entities decoded; null clears the
        // text instead of failing.
        titleView.setText(title != null ? Html.fromHtml(title) : "");
    }

    /** VIEW_MODE_MESSAGE shows up and down, VIEW_MODE_LIST shows mark all as read. */
    public void setViewMode(int mode) {
        // Any mode other than VIEW_MODE_MESSAGE, unknown values included, gives the list layout.
        boolean message = mode == VIEW_MODE_MESSAGE;
        upButton.setVisibility(message ? VISIBLE : GONE);
        downButton.setVisibility(message ? VISIBLE : GONE);
        checkAllButton.setVisibility(message ? GONE : VISIBLE);
    }

    public void setUpEnabled(boolean enabled) {
        upButton.setEnabled(enabled);
        // Disabling also swaps in the _disabled drawable so the state can be seen; enabling puts
        // back the same drawable the constructor set.
        upButton.setBackgroundDrawable(getResources().getDrawable(enabled ? R.drawable.up : R.drawable.up_disabled));
    }

    public void setDownEnabled(boolean enabled) {
        downButton.setEnabled(enabled);
        downButton.setBackgroundDrawable(getResources().getDrawable(enabled ? R.drawable.down : R.drawable.down_disabled));
    }
}
