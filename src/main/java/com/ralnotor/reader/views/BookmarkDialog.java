/*
 * Builds the content of a dialog that edits a bookmark's title: a single-line text field three
 * quarters as wide as the view manager, above a centered row of save and cancel buttons.
 * setBookmark must run before a save, since saving writes the typed title into that bookmark, adds
 * it to the model and refreshes the mediator if one was given. An empty title shows an alert and
 * keeps the dialog open; every other click dismisses it. Each click also clears the manager's last
 * jump.
 */
package com.ralnotor.reader.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.BookmarksMediator;
import com.ralnotor.reader.models.BookmarksModel;
import com.ralnotor.reader.objects.Bookmark;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

public class BookmarkDialog extends LinearLayout implements android.view.View.OnClickListener
{
    private BookmarksModel model;
    private EditText textView;
    private Bookmark bookmark;
    private Dialog dialog;
    private BookmarksMediator mediator;
    private Button done;
    private Button cancel;

    public BookmarkDialog(Context context, BookmarksModel model, Dialog dialog)
    {
        super(context);

        this.setOrientation(VERTICAL);
        this.model = model;
        this.dialog = dialog;

        done = new Button(context);
        done.setText(Config.getString(Defines.LANG, "label.save"));
        done.setOnClickListener(this);
        cancel = new Button(context);
        cancel.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancel.setOnClickListener(this);

        textView = new EditText(context)
        {
            @Override
            protected void onAttachedToWindow()
            {
                super.onAttachedToWindow();
                // Posting puts off the cursor, focus and keyboard request until the field is in a
                // window; the keyboard is hidden on detach, so it goes away with the dialog.
                post(new Runnable()
                {
                    public void run()
                    {
                        textView.setSelection(textView.getText().length()); // place the cursor at the end
                        textView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }

            @Override
            protected void onDetachedFromWindow()
            {
                super.onDetachedFromWindow();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 2);
            }
        };
        textView.setSingleLine();
        // A 480 px wide view manager gives a 360 px field; refreshLayoutParams repeats this after
        // that width changes.
        textView.setLayoutParams(new LayoutParams((int) (Manager.getInstance().getViewManager().getWidth() * 0.75f), LayoutParams.WRAP_CONTENT));
        addView(textView);

        // Second part: buttons
        LinearLayout hor = new LinearLayout(context);
        hor.setOrientation(HORIZONTAL);
        hor.setGravity(Gravity.CENTER_HORIZONTAL);
        hor.addView(done);
        hor.addView(cancel);
        hor.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        this.setPadding(10, 10, 10, 10);
        addView(hor);
    }

    public void setBookmark(Bookmark bookmark)
    {
        this.bookmark = bookmark;
        String title = bookmark.title;
        if (title == null) title = "";
        // The title is HTML-decoded here, which matches the save path, where characters escaped by
        // Html.toHtml stay as entities.
        textView.setText(Html.fromHtml(title));
    }

    public void addChangeListener(BookmarksMediator mediator)
    {
        this.mediator = mediator;
    }

    public void onClick(View view)
    {
        boolean post = true;
        if (view == done)
        {
            Spanned spanned = textView.getText();
            if (spanned.toString().length() == 0)
            {
                android.app.AlertDialog.Builder builder = AlertFactory.getFactory(getContext());
                // The alert can't be cancelled, so only OK closes it; its handler does nothing,
                // and the bookmark dialog stays open because post is set false.
                builder.setMessage("Title cannot be empty.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                post = false;
            }
            else
            {
                String title = Html.toHtml(spanned);
                // "<p>Chapter 2</p>" becomes "Chapter 2", while an ampersand stays as "&amp;" for
                // setBookmark to decode.
                title = title.replaceAll("<.+?>", "");// strip the tags added by toHtml()

                bookmark.title = title;
                // The mediator is optional; without addChangeListener no refresh happens.
                model.addBookmark(bookmark);
                if (mediator != null)
                    mediator.refresh();
            }
        }
        // Runs on every click, including the empty-title case that leaves the dialog open.
        Manager.getInstance().setLastJump(null);
        if (post)
            dialog.dismiss();
    }

    public void refreshLayoutParams()
    {
        textView.setLayoutParams(new LayoutParams((int) (Manager.getInstance().getViewManager().getWidth() * 0.75f), LayoutParams.WRAP_CONTENT));
    }
}
