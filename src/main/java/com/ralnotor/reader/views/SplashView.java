/*
 * A black full-size layout showing the splash drawable centred. Whenever the size changes, the
 * image is cleared and set again so the ImageView reloads it for the new size instead of skipping
 * an unchanged resource id.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnotor.reader.R;

public class SplashView extends LinearLayout {
    
    private ImageView splash;
    
    public SplashView(final Context context) {
        super(context);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER;
        splash = new ImageView(context);
        splash.setImageResource(R.drawable.splash);
        addView(splash, params);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        splash.setImageResource(0);
        splash.setImageResource(R.drawable.splash);
    }
    
}
