/*
 * Shows the state of push-message downloads in a bar. While the connection is running, it shows an
 * "updating" text with an animated GIF to the left of it. Otherwise it shows either the number of
 * messages downloaded or an "internet unavailable" text. After a configured timeout it slides down
 * and collapses to zero size. The field added carries the result between measure, layout and the
 * hide animation. The movie offsets tell draw whether the GIF was placed. While attached, a 100 ms
 * timer listener keeps forcing redraws.
 */
package com.ralnotor.reader.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.timer.TheTimer;
import com.ralnotor.reader.utils.timer.TheTimerInfo;
import com.ralnotor.reader.utils.timer.TheTimerListener;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class PushMessagingUpdatingBar  extends ViewGroup implements TheTimerListener, Animation.AnimationListener {

    private AlertDialog errorDialog;
    private TextView label;
    private Movie movie;
    /**
     * Uptime in milliseconds when the GIF was first drawn; 0 means no frame has been drawn yet.
     */
    private long movieStart;
    /**
     * Set by onLayout; a value of -1 in either offset stops draw from painting the GIF.
     */
    private int movieOffsetX;
    private int movieOffsetY;
    private TranslateAnimation scrollAnim;
    /**
     * -1 means there is no result to show, Integer.MAX_VALUE means the internet was unavailable,
     * and any other value is a message count. onAnimationEnd resets it to -1 once the bar has slid
     * away.
     */
    private int added = -1;

    public PushMessagingUpdatingBar(Context context) {
        super(context);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(false);
        // Replaces the white colour set above with the configured one.
        label.setTextColor(Utils.parseColor(Config.getString("reader", "push_messaging.update_indicator.text_color")));
        label.setPadding(5, 5, 5, 5);
        addView(label);
    
        setBackgroundColor(Utils.parseColor(Config.getString("reader", "push_messaging.update_indicator.background_color")));
        // If decoding fails, movie stays null, and the bar then shows text only and registers no
        // redraw timer.
        init();
      }


    public void init() {
        try {
            InputStream is = Manager.getInstance().getContext().getAssets().open("msgload.gif");
            movie = Movie.decodeStream(is);
        } catch (Exception e) {
            // Silently ignore
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        // The offsets are non-negative only after onLayout placed the GIF while the connection was
        // running.
        if (movie != null && movieOffsetX >= 0 && movieOffsetY >= 0) {
            long now = SystemClock.uptimeMillis();
            
            if (movieStart == 0) { // first time
               movieStart = now;
            }
            int duration = movie.duration();
            // A zero duration would make the modulo below divide by zero, so a 10 s cycle is used
            // instead.
            if (duration == 0) {
               duration = 10000;
            }
            
            // Example: movieStart 1000, now 3500, duration 1200 gives (2500 % 1200) = 100 ms into
            // the loop.
            int relTime = (int) ((now - movieStart) % duration);
            movie.setTime(relTime);
            movie.draw(canvas, movieOffsetX, movieOffsetY);
            // Asks for another frame at once, so the GIF keeps playing for as long as the
            // condition above holds.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,  final int heightMeasureSpec) {
        int height;

        // Runs on every measure pass, so each pass during an error posts another show of the
        // dialog.
        displayErrorDialog();

        // The label may take up to the view manager's width, not the width offered by the parent.
        int width = MeasureSpec.makeMeasureSpec(Manager.getInstance().getViewManager().getWidth(), MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        label.measure(width, heightMeasureSpec);

        height = label.getMeasuredHeight();
        
        // While running, the height is the larger of the updating text and the GIF height.
        if (PushMessageConnection.getInstance().isRunning()) {
            label.setText(Config.getString(Defines.LANG, "text.updating"));
            label.measure(width, heightMeasureSpec);
            height = label.getMeasuredHeight();
            if (movie != null) {
                if (movie.height()>height)
                    height = movie.height();
            }
        } else {
            
            int newAdded = PushMessageConnection.getInstance().getAdded();
            // With no stored or new result, the bar measures 0 by 0 and so vanishes from the
            // layout.
            if ((added < 0) && (newAdded < 0)) {
                this.setMeasuredDimension(0, 0);
                return;
            }
            
            // Each pass that sees a non-negative count stores it, sets the result text and
            // schedules a new CancelLabelTask.
            if (newAdded >= 0) {
                added = newAdded;
                startTimer();
                label.measure(width, heightMeasureSpec);
                height = label.getMeasuredHeight();
            }
        }
        
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
  

        /**
         * The dialog is built and shown on the UI thread through the handler. It is created once
         * and then reused on later errors.
         */
        private void displayErrorDialog() {
            if (PushMessageConnection.getInstance().isError()) {
                Manager.getInstance().getContext().handler.post(new Runnable() {

                @Override
                public void run() {

                    final String message = Config.getString(Defines.LANG, "error.push_updates");
                    
                    if (errorDialog == null) {
                        errorDialog = AlertFactory.getFactory(Manager.getInstance().getContext()).setMessage(message).setPositiveButton(Config.getString(Defines.LANG, "label.ok"), null).create();
                    }
                    errorDialog.show();
                        
                    }
                    
                });
                    
            }
        }


    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Same condition as the zero-size case in onMeasure, so the label gets an empty rectangle.
        if (((added < 0) && (!PushMessageConnection.getInstance().isRunning()))) {
            label.layout(0, 0, 0, 0);
        } else {
            int width = r - l;
            int height = b - t;
            
            int sizeX = label.getMeasuredWidth();
            int sizeY = label.getMeasuredHeight();
            // Centres the label, for example width 480 and label 200 give deltaX 140.
            int deltaX = (width - sizeX) >> 1;
            int deltaY = (height - sizeY) >> 1;
            
            if (movie != null && PushMessageConnection.getInstance().isRunning()) {
                // The GIF sits half its width left of the centred label, and the label shifts
                // right by the same half. With deltaX 140 and a 40-wide GIF, the GIF spans 120 to
                // 160 and the label starts at 160.
                movieOffsetX = deltaX - (movie.width() >> 1);
                movieOffsetY = ((height - movie.height()) >> 1);
                deltaX += (movie.width() >> 1); 
            } else {
                movieOffsetY = -1;
                movieOffsetX = -1;
            }
            
            label.layout(deltaX, deltaY, deltaX + sizeX, deltaY + sizeY);            
            
        }
    }
    
    /**
     * The title is parsed as HTML; null clears the label.
     */
    public void setTitle(final String title) {
        if (title != null) {
            Spanned span = Html.fromHtml(title);
            label.setText(span);
        } else {
            label.setText("");
        }
    }

            
    @Override
    protected void onAttachedToWindow() {
        if (movie != null) {
            // Registers for redraw ticks only when there is a GIF to animate.
            TheTimer.getInstance().registerListener(this, 100L);
        }
        if (PushMessageConnection.getInstance().isRunning()) {
            Manager.getInstance().getViewManager().layoutViews();
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelProgressBar();
        super.onDetachedFromWindow();
    }
    
    /**
     * postInvalidate can be called from any thread; the interval is set back to 100 ms on each
     * tick.
     */
    @Override
    public void theTimeHasCome(final TheTimerInfo theTimerInfo) {
        postInvalidate();
        theTimerInfo.setInterval(100L);
    }

    public void cancelProgressBar() {
        TheTimer.getInstance().unregisterListener(this);
        postInvalidate();
    }
    
    

    /**
     * Builds the result text by replacing NUM_MESSAGES, for example added = 3 gives "3 " followed
     * by the plural new-messages label. 1 uses the singular label.
     */
    private void startTimer() {
        if (added >= 0) {
            String label;
            if (added == Integer.MAX_VALUE) {
                label = Config.getString(Defines.LANG, "text.push_message_internet_unavailable");
            } else {
                label = Config.getString(Defines.LANG, "text.push_messages_downloaded");
                if (added ==0) {
                    label = label.replace("NUM_MESSAGES", "0 " + Config.getString(Defines.LANG, "label.new_messages"));            
                } else if (added == 1) {
                    label = label.replace("NUM_MESSAGES", "1 " + Config.getString(Defines.LANG, "label.new_message"));            
                } else {
                    label = label.replace("NUM_MESSAGES", "" +added+" " + Config.getString(Defines.LANG, "label.new_messages"));            
                }
            }
            this.label.setText(label);
        }
        // Each call creates its own Timer and task, so several hides can be pending at once.
        new CancelLabelTask().start();
      }

    /**
     * Stops the redraw ticks and re-lays out on the handler so the bar can switch from "updating"
     * to the result.
     */
    public void downloadFinished() {
        cancelProgressBar();
        Manager.getInstance().getContext().handler.post(new Runnable() {
            public void run() {
                Manager.getInstance().getViewManager().layoutViews();
            }
        });
    }
    
    
    public void downloadStarted() {
        // Triggers a re-layout only when the bar is currently visible on screen.
        if (isShown()) {
        
                Manager.getInstance().getContext().handler.post(new Runnable() {
                    public void run() {
                        Manager.getInstance().getViewManager().layoutViews();
                    }
                });
        
        }
    }

    /**
     * A one-shot task on its own java.util.Timer. It runs off the UI thread, so it posts the
     * animation to the handler. The timeout is configured in seconds, for example 3 gives 3000 ms.
     */
    private final class CancelLabelTask extends TimerTask {
        private Timer timer = new Timer();
        
        public void start() {
            timer.schedule(this, Config.getInt("reader", "push_messaging.indicator_timeout") *  1000); 
        }
        
        @Override
        public void run(){
            Manager.getInstance().getContext().handler.post(new Runnable() {
                public void run() {
                    // Slides the bar down by its own measured height over 250 ms; this object is
                    // notified when it ends.
                    scrollAnim = new TranslateAnimation(0, 0, 0, PushMessagingUpdatingBar.this.getMeasuredHeight()); 
                    scrollAnim.setDuration(250);
                    scrollAnim.setAnimationListener(PushMessagingUpdatingBar.this);
                    postInvalidate();
                    PushMessagingUpdatingBar.this.startAnimation(scrollAnim);
                }
            });
        }
    }

    public void onAnimationEnd(final Animation animation) {
        // With added at -1 and no new count, the next measure pass collapses the bar to zero size.
        added = -1;
        
        Manager.getInstance().getContext().handler.post(new Runnable() {
            public void run() {
                Manager.getInstance().getViewManager().layoutViews();
            }
        });
        scrollAnim = null;
    }

    public void onAnimationRepeat(final Animation animation) {
    }

    public void onAnimationStart(final Animation animation) {
    }

}
