/*
 * Combines a ContextBar with a ListView of contexts. When expanded, the list sits above the bar;
 * when collapsed, it is parked off screen. animate slides three views by the list's measured
 * height: this view, the view manager's expand view and, when this is not the top view, the top
 * view. onAnimationEnd waits for both this view's slide and the expand view's slide to finish. It
 * then flips expandList, switches the title between one line and several, and asks the view
 * manager to lay out again. While an animation runs, isAnimate blocks new animations and jumping
 * is disabled through Manager. After a collapse, the stored EndBreadCrumbTrailListener is told
 * which NextAction to run.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.listeners.EndBreadCrumbTrailListener;
import com.ralnotor.reader.models.ContextBarModel;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

public class ContextBarView extends ViewGroup implements Animation.AnimationListener{

    /**
     * Length in milliseconds of each expand, collapse and fade animation.
     */
    public static final int ANIMATION_DURATION = 200;
    
    private ContextBar contextBar;

    private ListView list;

    /**
     * Fresh instances are made on each animate call that starts an animation; onAnimationEnd
     * compares by identity against these fields to know which view finished.
     */
    private TranslateAnimation expandAnim1;
    private TranslateAnimation expandAnim2;
    private TranslateAnimation expandAnim3;

    private TranslateAnimation collapseAnim1;
    private TranslateAnimation collapseAnim2;
    private TranslateAnimation collapseAnim3;

    /**
     * Completion flags: an expand or collapse is final only when both the slide of this view (1)
     * and the slide of the expand view (2) have ended; the top view's slide (3) is not waited on.
     */
    private boolean expandStatus1 = false;
    private boolean expandStatus2 = false;
    private boolean collapseStatus1 = false;
    private boolean collapseStatus2 = false;
    /**
     * True from the start of an animation until both tracked slides end; it blocks another start,
     * and measure and layout treat the list as hidden meanwhile.
     */
    private boolean isAnimate = false;
    /**
     * Whether the list is currently shown above the bar.
     */
    private boolean expandList = false;

    private EndBreadCrumbTrailListener.NextAction actionAfterCollapse;

    private EndBreadCrumbTrailListener endCollapseListener;

    public ContextBarView(Context context) {
        super(context);

        // The list is added before the bar, so the bar draws on top of it.
        addView(getListView());
        addView(getBar());
    }
    
    /**
     * Returns the context bar.
     */
    public ContextBar getBar(){
        if (contextBar == null){
            contextBar = new ContextBar(Manager.getInstance().getContext());
        }
        return contextBar;
    }
    
    /**
     * Returns the list of contexts.
     */
    public ListView getListView(){
        if (list == null){
            list = new ListView(Manager.getInstance().getContext());
            list.setFocusableInTouchMode(true);
            // Same colour parsing as ContextBar: a marker character then hex RGB, made opaque; any
            // failure leaves the colour at 0.
            int backgroundColor = 0;
            try {
                String colorValue = Config.getString("content", "breadcrumb_trail.background_color");
                backgroundColor = 0xFF000000 + Integer.parseInt(colorValue.substring(1, colorValue.length()), 16);
            } catch (Exception e) {
            }
            list.setBackgroundColor(backgroundColor);
            // A transparent cache colour hint keeps the list from painting a solid colour behind
            // rows while scrolling.
            list.setCacheColorHint(Color.TRANSPARENT);
        }
        return list;
    }

    
    /**
     * Returns height of the list of contexts.
     */
    private int getListHeight(){
        return getListView().getMeasuredHeight();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width  = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        
        // The list may measure up to the full screen height. Its measured height, taken even while
        // collapsed, is the distance animate slides by.
        int h = MeasureSpec.makeMeasureSpec(Manager.getInstance().getScreenHeight(), MeasureSpec.AT_MOST);
        getListView().measure(widthMeasureSpec, h);
        getBar().measure(widthMeasureSpec, heightMeasureSpec);

        // While animating or collapsed, the view reports only the bar's height.
        if (!isAnimate && expandList){
            height = getListHeight();
        }
        
        setMeasuredDimension(width, getBar().getMeasuredHeight() + height);
    }


    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableWidth   = r - l;
        int availableHeight  = b - t;

        int left    = 0;
        int top     = 0;
        int right   = left + availableWidth;
        int bottom  = 0;

        int h = 0;
        int requiredWidth   = availableWidth;
        int requiredHeight  = 0;
       
        
        // Expanded and idle: the list fills the top h px and the bar is placed below it.
        if (!isAnimate && (expandList)){
            h = getListHeight();
            requiredHeight = h;

            bottom = top + requiredHeight;
            availableHeight = availableHeight - requiredHeight;
            getListView().layout(left, top, right, bottom);
        }else{
            // park the collapsed list off screen to the right
            getListView().layout(left + requiredWidth, top, right + requiredWidth, top + availableHeight);
        }
        
        // The bar is centred in the height left over after the list, then moved down by h, which
        // is 0 when collapsed.
        requiredHeight  = getBar().getMeasuredHeight();
        top     = (availableHeight - requiredHeight) >> 1;
        top     += h;
        bottom  = top + requiredHeight;
        getBar().layout(left, top, right, bottom);
    }
    

    /**
     * Brings up or hides the jump button depending on the provided value.
     */
    public void setJumpToButtonEnabled(boolean value) {
        getBar().getJumpToButton().setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Brings up or hides the bookmark button depending on the provided value.
     */
    public void setBookmarkButtonEnabled(boolean value) {
        getBar().getBookmarkButton().setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    
    /**
     * Sets the listener for bookmark button.
     */
    public void setBookmarkButtonListener(OnClickListener listener) {
        getBar().getBookmarkButton().setOnClickListener(listener);
    }

    /**
     * Sets the listener for jump button.
     */
    public void setJumpToButtonListener(OnClickListener listener) {
        getBar().getJumpToButton().setOnClickListener(listener);
    }

    /**
     * Sets the title for the bar.
     */
    public void setTitle(String title) {
        getBar().setTitle(title);
    }

    /**
     * Indicates if animation is in progress or not.
     */
    public synchronized boolean isAnimate() {
        return isAnimate;
    }

    /**
     * Animates changes in bar.
     */
    public synchronized void animateWithoutListener() {
        // Runs the same expand or collapse toggle with no listener, so nothing is called after the
        // collapse.
        animate(null, EndBreadCrumbTrailListener.NextAction.DO_NOTHING);
    }

    /**
     * Animates changes for this view.
     */
    public synchronized void animate(EndBreadCrumbTrailListener endCollapseListener,
            EndBreadCrumbTrailListener.NextAction actionAfterCollapse) {
        // These are stored even when an animation is already running, so a request made
        // mid-animation replaces what runs after the current collapse.
        this.endCollapseListener = endCollapseListener;
        this.actionAfterCollapse = actionAfterCollapse;
        
        // onAnimationEnd identifies animations by identity, so the running ones keep their fields.
        if (isAnimate) return;
        
        // h is the list's last measured height; because onMeasure measures the list in both
        // states, it is known before the list is first shown.
        int h = getListHeight();

        expandAnim1 = new TranslateAnimation(0, 0, 0, h);
        expandAnim1.setDuration(ANIMATION_DURATION);
        expandAnim1.setAnimationListener(this); 
        
        expandAnim2 = new TranslateAnimation(0, 0, 0, h);
        expandAnim2.setDuration(ANIMATION_DURATION);
        expandAnim2.setAnimationListener(this);
        
        expandAnim3 = new TranslateAnimation(0, 0, 0, h);
        expandAnim3.setDuration(ANIMATION_DURATION);
        expandAnim3.setAnimationListener(this);
        
        
        collapseAnim1 = new TranslateAnimation(0, 0, 0, -h);
        collapseAnim1.setDuration(ANIMATION_DURATION);
        collapseAnim1.setAnimationListener(this); 

        collapseAnim2 = new TranslateAnimation(0, 0, 0, -h);
        collapseAnim2.setDuration(ANIMATION_DURATION);
        collapseAnim2.setAnimationListener(this);
        
        collapseAnim3 = new TranslateAnimation(0, 0, 0, -h);
        collapseAnim3.setDuration(ANIMATION_DURATION);
        collapseAnim3.setAnimationListener(this); 
        

        // Expand branch: the views slide down by h and the collapse listener is cleared, so no
        // callback follows an expand.
        if (!isAnimate && !expandList){
            Manager.getInstance().enableJump(false);
            isAnimate = true;
            expandStatus1 = false;
            expandStatus2 = false;
            
            this.endCollapseListener = null;
            this.actionAfterCollapse = actionAfterCollapse;
            
            startAnimation(expandAnim1);

            Manager.getInstance().getViewManager().startAnimationExpandView(expandAnim2);
            if (Manager.getInstance().getViewManager().getTopView() != this){
                Manager.getInstance().getViewManager().startAnimationTopView(expandAnim3);
            }
        }else if (!isAnimate && expandList){
            Manager.getInstance().enableJump(false);
            isAnimate = true;
            collapseStatus1 = false;
            collapseStatus2 = false;
            this.actionAfterCollapse = actionAfterCollapse;
            
            AnimationSet set = new AnimationSet(true);
            ScaleAnimation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, h);  
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            set.addAnimation(scale); 
            set.addAnimation(animation);
            set.setDuration(ANIMATION_DURATION);
            getListView().startAnimation(set);
            
            startAnimation(collapseAnim1);
            Manager.getInstance().getViewManager().startAnimationExpandView(collapseAnim2);
            
            if (Manager.getInstance().getViewManager().getTopView() != this){
                Manager.getInstance().getViewManager().startAnimationTopView(collapseAnim3);
            }
        }
    }
    
    public synchronized void onAnimationEnd(Animation animation) {
        // A 1 ms animation with zero movement is started on whichever view finished, replacing its
        // ended slide.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
        anim.setDuration(1);
        // Once this view has slid down, the list fades in over ANIMATION_DURATION.
        if (animation == expandAnim1){
            expandStatus1 = true;
            startAnimation(anim);
            
            AnimationSet set = new AnimationSet(true);
            AlphaAnimation animation_2 = new AlphaAnimation(0, 1);
            set.addAnimation(animation_2);
            set.setDuration(ANIMATION_DURATION);
            getListView().startAnimation(set);
            
        }else if (animation == expandAnim2){
            expandStatus2 = true;
            Manager.getInstance().getViewManager().startAnimationExpandView(anim);
        }else if (animation == collapseAnim1){
            collapseStatus1 = true;
            startAnimation(anim);
        }else if (animation == collapseAnim2){
            collapseStatus2 = true;
            Manager.getInstance().getViewManager().startAnimationExpandView(anim);
        }else if (animation == expandAnim3 || animation == collapseAnim3){
            Manager.getInstance().getViewManager().startAnimationTopView(anim);
        }
        
        // Both expand slides are done: the state becomes expanded and the title may wrap.
        // Transitions of the controlled screen are turned off, and the view manager lays
        // everything out again.
        if (expandStatus1 && expandStatus2){
            expandStatus1 = false;
            expandStatus2 = false;
            expandList = true;
            isAnimate = false;
            Manager.getInstance().enableJump(true);
            getBar().getTitleView().setSingleLine(false);
            getBar().getTitleView().setEllipsize(null);
            Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
            Manager.getInstance().getViewManager().layoutViews();
        }else if (collapseStatus1 && collapseStatus2){
            collapseStatus1 = false;
            collapseStatus2 = false;
            expandList = false;
            isAnimate = false;
            Manager.getInstance().enableJump(true);
            
            getBar().getTitleView().setSingleLine(true);
            getBar().getTitleView().setEllipsize(TextUtils.TruncateAt.END);
            Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
            Manager.getInstance().getViewManager().layoutViews();
            if (endCollapseListener != null) {
                endCollapseListener.onEndBreadCrumbTrailListener(actionAfterCollapse);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
    
    /**
     * Sets the adapter with the currently displayed contexts and provides a listener
     * for row and bread crumb trail selection. 
     */
    public void setParameters(ContextBarModel adapter, AdapterView.OnItemClickListener listener, EndBreadCrumbTrailListener listener1){
        // This becomes the collapse listener, but any later animate call overwrites it, and
        // animateWithoutListener sets it to null.
        endCollapseListener = listener1;
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(listener);
    }

    /**
     * Expands or collapses the list of bread crumbs trail.
     */
    public void expandContextBar(){
        // Toggles without animation, then lays out the whole view manager again with transitions
        // disabled.
        setExpandBreadCrumbTrail(!expandList);
        Manager.getInstance().getViewManager().getControlledScreen().setEnableTransition(false);
        Manager.getInstance().getViewManager().layoutViews();
    }

    /**
     * Expands or collapses the list of bread crumbs trail.
     */
    public void setExpandBreadCrumbTrail(boolean expand){
        // Sets the state directly without touching isAnimate; the title's line mode follows the
        // same rule as at the end of an animation, and requestLayout applies the new list
        // position.
        expandList = expand;
        
        if (expandList){
            getBar().getTitleView().setSingleLine(false);
            getBar().getTitleView().setEllipsize(null);
        }else{
            getBar().getTitleView().setSingleLine(true);
            getBar().getTitleView().setEllipsize(TextUtils.TruncateAt.END);
        }
        requestLayout();
    }
    
    public boolean isExpand(){
        return expandList;
    }
}
