/*
 * Places each child at an absolute rectangle given by a top-left and a bottom-right point, kept in
 * tables keyed by the view, and can slide children in as they are laid out. Transitions and the
 * from-left direction are switched on before a layout and off again at the end of onLayout. Each
 * call to enableTransitionOnce or enableAnimFromLeftOnce therefore affects one layout pass.
 * animationStatus is raised when a view is added while transitions are on and cleared when an
 * animation ends, so callers can poll whether a slide is running. A popup view, when set, covers
 * the screen from the manager's expand top coordinate to the bottom and is kept in front.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.ViewManager;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AppScreen extends ViewGroup implements Animation.AnimationListener
{
    /**
     * tlViews, brViews and useTransition gain and lose keys together, which onLayout relies on
     * when it reads all three for each key of tlViews.
     */
    private Hashtable<View, Point> tlViews = new Hashtable<View, Point>();
    private Hashtable<View, Point> brViews = new Hashtable<View, Point>();
    private Hashtable<View, Boolean> useTransition = new Hashtable<View, Boolean>();

    private Animation animFromRight = null;
    private Animation animFromLeft = null;
    private ViewManager manager;
    private boolean animationStatus;
    private long animationStartTime;
    private boolean isTransitionEnabled;
    private boolean isAnimFromLeft = false;
    private View popup = null;

    public AppScreen(Context context, ViewManager manager)
    {
        super(context);
        this.manager = manager;
    }

    public synchronized void addView(View view, Point tl, Point br, boolean allowTransition)
    {
        tlViews.put(view, tl);
        brViews.put(view, br);
        useTransition.put(view, allowTransition);
        // OR-ing keeps the flag raised until onAnimationEnd clears it, even if a later view is
        // added without a transition.
        animationStatus |= isTransitionEnabled & allowTransition;
        if (isTransitionEnabled & allowTransition)
        {
            animationStartTime = System.currentTimeMillis();
            RALNOTORLogger.d("APPSCREEN", "ANIMATION START " + view.getClass().getName());
        }
        // A view that is already attached is not added again, so calling this for an existing
        // child only updates its rectangle and transition flag.
        if (view.getParent() == null)
            super.addView(view);
    }

    public synchronized void addView(View view, Point tl, Point br, int width, int height, boolean allowTransition)
    {
        tlViews.put(view, tl);
        brViews.put(view, br);
        useTransition.put(view, allowTransition);
        animationStatus |= isTransitionEnabled & allowTransition;
        if (isTransitionEnabled & allowTransition)
        {
            animationStartTime = System.currentTimeMillis();
            RALNOTORLogger.d("APPSCREEN", "ANIMATION START " + view.getClass().getName());
        }

        // The size is used only when children are measured; the position still comes from the two
        // points in onLayout.
        LayoutParams layoutParams = new LayoutParams(width, height);
        view.setLayoutParams(layoutParams);

        if (view.getParent() == null)
            addView(view);
    }

    private Animation getAnimFromRight()
    {
        if (animFromRight == null)
        {
            // Starts one of its own widths to the right of its final place and slides there in 250
            // ms; one animation object is created and shared by all children.
            animFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animFromRight.setDuration(250);
            animFromRight.setAnimationListener(this);
        }
        return animFromRight;
    }

    private Animation getAnimFromLeft()
    {
        if (animFromLeft == null)
        {
            animFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animFromLeft.setDuration(250);
            animFromLeft.setAnimationListener(this);
        }
        return animFromLeft;
    }

    private void transition(boolean use, View child)
    {
        RALNOTORLogger.d("APPSCREEN", "START ANIMATION " + use + "\t" + isTransitionEnabled + "\t" + child.getClass().getName());

        if (use && isTransitionEnabled)
        {
            if (isAnimFromLeft)
            {
                child.startAnimation(getAnimFromLeft());
            }
            else
            {
                child.startAnimation(getAnimFromRight());
            }
        }
    }

    public void enableTransitionOnce()
    {
        isTransitionEnabled = true;
    }

    public void enableAnimFromLeftOnce()
    {
        isAnimFromLeft = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The popup is then measured again with AT_MOST bounds taken from this view's size at the
        // last layout, not from the incoming specs.
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if ( popup != null )
        {
            if ( popup.getParent() != null )
                popup.measure( MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST) );
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The manager is told the new size and then lays out its views again.
        Manager.getInstance().sizeChanged( w, h );

        // Relayout manager views
        manager.layoutViews();
    }

    public void clear(Hashtable<View, ViewPosition> pendingViews)
    {
        // A null table removes every child and record; the popup field is kept, so the next
        // onLayout attaches the popup again.
        if (pendingViews == null)
        {
            tlViews.clear();
            brViews.clear();
            useTransition.clear();
            removeAllViews();
        }
        else
        {
            // Otherwise only views missing from pendingViews are removed; they are collected first
            // and removed after the enumeration ends, so the table is not changed while it is
            // walked.
            ArrayList<View> toRemove = new ArrayList<View>();

            Enumeration<View> enu = tlViews.keys();
            while (enu.hasMoreElements())
            {
                View view = enu.nextElement();
                if (pendingViews.get(view) == null)
                {
                    toRemove.add(view);
                }
            }

            int size = toRemove.size();
            for (int i = 0; i < size; i++)
            {
                View view = toRemove.get(i);
                tlViews.remove(view);
                brViews.remove(view);
                useTransition.remove(view);
                removeView(view);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        Enumeration<View> viewKeys = tlViews.keys();
        while (viewKeys.hasMoreElements())
        {

            View child = viewKeys.nextElement();
            Point tl = tlViews.get(child);
            Point br = brViews.get(child);
            int left = tl.x;
            int top = tl.y;

            int right = br.x;
            int bottom = br.y;

            // The transition starts before the layout, so the slide ends at the child's new place;
            // it does nothing unless the child allows it and transitions are on for this pass.
            boolean use = useTransition.get(child);
            transition(use, child);

            child.layout(left, top, right, bottom);
        }

        if ( popup != null )
        {
            if ( popup.getParent() == null )
                this.addView(popup);
            // The popup spans the full width from the manager's expand top coordinate to the
            // bottom and is raised above the placed children.
            popup.layout(0, manager.getExpandViewTopCoordinate(), this.getWidth(), this.getHeight());
            popup.bringToFront();
        }

        // Clearing both flags here makes each enable call last for a single layout pass.
        isTransitionEnabled = false;
        isAnimFromLeft = false;
    }

    public synchronized void onAnimationEnd(Animation animation)
    {
        RALNOTORLogger.d("APPSCREEN", "ANIMATION END");
        // Any animation that ends clears the flag, even when several children slide in together.
        animationStatus = false;
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }

    public boolean getAnimationStatus()
    {
        if (animationStatus)
            RALNOTORLogger.d("APPSCREEN", "ANIMATION IN PROGRESS: " + (System.currentTimeMillis() - animationStartTime));
        return animationStatus;
    }

    public void setEnableTransition(boolean enable)
    {
        this.isTransitionEnabled = enable;
    }

    public void setPopup( View v )
    {
        popup = v;
        if ( popup.getParent() == null )
            this.addView(popup);
    }

    public boolean removePopup()
    {
        boolean status = false;
        if ( popup != null )
        {
            removeView(popup);
            popup = null;
            status = true;
        }
        return status;
    }

    /**
     * True while a popup is set, whether or not it is attached.
     */
    public boolean isPopup()
    {
        boolean popupShown = false;
        if ( popup != null )
            popupShown = true;
        return popupShown;
    }
}
