/*
 * Shows one ad image on a tiled background with a one-pixel black border, centered horizontally
 * across the full display width. setParameters decodes the bytes by the message's content type: a
 * GIF goes through the decoder, a JPEG or PNG straight to a bitmap. For a GIF, attaching to the
 * window registers this view with the shared timer at the first frame's delay. Each timer callback
 * then shows the next frame and sets the next delay, and detaching unregisters the view. Clicks go
 * to the listener kept here and fire on the touch's up event.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ralnotor.proto.messages.AdMessage;
import com.ralnotor.reader.R;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.GifDecoder;
import com.ralnotor.reader.utils.timer.TheTimer;
import com.ralnotor.reader.utils.timer.TheTimerInfo;
import com.ralnotor.reader.utils.timer.TheTimerListener;

import java.io.ByteArrayInputStream;

public class AdView extends View implements TheTimerListener
{

    private Bitmap image;
    private int imageOffsetX;
    private int imageOffsetY;
    private GifDecoder decoder;
    private int currentFrame = 0;
    private int width;
    private int height;
    private Paint paint;
    private AdMessage msg;
    private OnClickListener listener;

    public AdView(Context context, AdMessage msg, byte[] data)
    {
        super(context);

        BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.tile));
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        setBackgroundDrawable(drawable);

        paint = new Paint ();
        paint.setStyle (Paint.Style.STROKE);
        paint.setColor (Color.BLACK);

        setParameters(msg, data);
    }

    @Override
    public void draw(Canvas g)
    {
        super.draw(g);
        if (image != null)
        {
            g.drawBitmap(image, imageOffsetX, imageOffsetY, paint);
        }
        // Drawn after the image, so the border sits over it; the rectangle's right and bottom
        // edges are one pixel inside the view's size.
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        // The listener is kept in this class instead of being passed to View, so only onTouchEvent
        // delivers clicks.
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        WindowManager wm = (WindowManager)Manager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Width comes from the default display, not from the specs; a 480 px display and a 320 px
        // image give imageOffsetX = 80. Height is the image height plus two border pixels, and
        // imageOffsetY = 1 leaves the top pixel clear.
        int w = display.getWidth();
        imageOffsetX = (w - width) >> 1;
        imageOffsetY = 1;
        setMeasuredDimension(w, height);
    }

    public void setParameters(AdMessage msg, byte[] data)
    {
        this.msg = msg;
        switch (msg.getContent_type())
        {
            case AdMessage.CONTENT_TYPE_GIF:
                if (decoder == null)
                {
                    decoder = new GifDecoder();
                }
                int status = decoder.read(new ByteArrayInputStream(data));
                // On a failed read the decoder is dropped and image, width and height keep their
                // earlier values; with no decoder, the view is not registered with the timer and
                // does not animate.
                if (status != GifDecoder.STATUS_OK)
                {
                    decoder = null;
                }
                else
                {
                    currentFrame = 0;
                    image = decoder.getBitmap();
                    height = image.getHeight() + 2;
                    width = image.getWidth();
                }
                break;
            // JPEG and PNG share one path; any other content type matches no case and leaves image
            // and size unchanged.
            case AdMessage.CONTENT_TYPE_JPEG:
            case AdMessage.CONTENT_TYPE_PNG:
                image = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (image != null)
                {
                    height = image.getHeight() + 2;
                    width = image.getWidth();
                }
                break;
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Registered with no counter, so the timer keeps calling back until the view is
        // unregistered.
        if (msg.getContent_type() == AdMessage.CONTENT_TYPE_GIF && decoder != null)
            TheTimer.getInstance().registerListener(this, decoder.getDelay(0));
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (msg.getContent_type() == AdMessage.CONTENT_TYPE_GIF)
            TheTimer.getInstance().unregisterListener(this);
        super.onDetachedFromWindow();
    }

    public void theTimeHasCome(TheTimerInfo info)
    {
        if (msg.getContent_type() == AdMessage.CONTENT_TYPE_GIF && decoder != null)
        {
            // Runs on the timer's thread, so the redraw is requested with postInvalidate. With 3
            // frames, showing frame 2 wraps currentFrame to 0, and the next interval becomes frame
            // 0's delay.
            int frames = decoder.getFrameCount();
            image = decoder.getFrame(currentFrame);
            currentFrame++;
            if (currentFrame == frames) currentFrame = 0;
            this.postInvalidate();

            info.setInterval(decoder.getDelay(this.currentFrame));
        }
        else
        {
            // Unregistering from inside the callback works because the timer loops over a copy of
            // its listeners and the same thread may take its lock again.
            TheTimer.getInstance().unregisterListener(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A tap ends with one ACTION_UP, which alone calls the listener, once one is set. The touch
        // is always taken, so that its up comes here too.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null)
            listener.onClick(this);
        super.onTouchEvent(event);
        return true;
    }

    public AdMessage getAdMessage()
    {
        return msg;
    }
}
