/*
 * Search bar with a single-line text field and a "Go" button on the right. When the text field is
 * attached, a zero-size focusable view takes focus first. The field then takes focus back and asks
 * for the soft keyboard. Text changes go to the given TextWatcher and button clicks go to the
 * given click listener.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class SearchBarView extends ViewGroup {

    private EditText editText;
    private FocusableView focusableView;
    private Button btn;
    private Context context;

    /**
     * With this constructor the button gets a null click listener.
     */
    public SearchBarView(final Context ctx, final TextWatcher listener) {
        this(ctx, listener, null);
    }

    public SearchBarView(final Context ctx, final TextWatcher listener, final OnClickListener clickListener) {
        super(ctx);
        context = ctx;
        focusableView = new FocusableView(ctx);
        editText = new EditText(ctx) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Runs once the editText is attached; posted so it runs
                // after the view has been set up on the UI thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Give focus to focusableView first, then to the editText
                        focusableView.requestFocus();
                        requestFocus();
                        // Cause opening the soft keyboard
                        InputMethodManager inputManager = (InputMethodManager) SearchBarView.this.context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request.
                        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }

            @Override
            protected void onAnimationEnd() {
                super.onAnimationEnd();
            }
        };
        editText.setSingleLine();
        // Drops the right padding so the text can run right up to the button.
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), 0, editText.getPaddingBottom());
        editText.addTextChangedListener(listener);
        addView(editText);

        btn = new Button(ctx);
        btn.setText(" Go ");
        btn.setOnClickListener(clickListener);
        addView(btn);

        // Only this view is never measured or laid out by onMeasure and onLayout.
        addView(focusableView);

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int height, width;
        width = MeasureSpec.getSize(widthMeasureSpec);

        // Both children get the parent's specs, and the bar's height is the taller of the two.
        editText.measure(widthMeasureSpec, heightMeasureSpec);
        btn.measure(widthMeasureSpec, heightMeasureSpec);

        height = editText.getMeasuredHeight();

        if (btn.getMeasuredHeight() > height) {
            height = btn.getMeasuredHeight();
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int entryX = l;
        // The field gets the full width minus the button width, for example 480 - 100 = 380.
        int entryWidth = r - l - btn.getMeasuredWidth();
        
        int entryY = 0; 
        int entryHeight = getMeasuredHeight();
        
        editText.layout(entryX, entryY, entryWidth, entryHeight);
                
        // The button is pinned to the right edge at the bar's full height.
        btn.layout(r - l - btn.getMeasuredWidth(), 0, r - l, getMeasuredHeight());

    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Static inner class, declare as static to avoid unwanted reference to outer class.
     */
    private static class FocusableView extends View {
        public FocusableView(final Context context) {
            super(context);
            // Being focusable in touch mode lets it hold focus even with no size.
            setFocusableInTouchMode(true);
        }

        /**
         * Since this view serves only for catching focus, it should take no space.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            setMeasuredDimension(0, 0);
        }
    }

}
