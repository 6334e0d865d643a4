/*
 * Places the app's views on one AppScreen by position class. Callers add views with a position and
 * an order; layoutViews sorts them and places them one by one while the free rectangle shrinks,
 * and the expanding view takes whatever is left. The _doBackup flag links backupViews,
 * unsecureBackupList, secureBackupList and rollbackBackupViews so that Manager can put back the
 * previous views after a failed jump. The object also tracks special views, modals and the popup,
 * and remembers the last top, expand and HTML views for scrolling and animation.
 */
package com.ralnotor.reader.ui.components;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.ralnotor.reader.views.AppScreen;
import com.ralnotor.reader.views.SearchBarView;

import java.util.Hashtable;
import java.util.Vector;

public class ViewManager {

    private AppScreen _screen;
    private Vector<ViewPosition> _viewList;
    private Vector<ViewPosition> _specialList;
    private Vector<View> _modals;
    /**
     * Maps each view to its ViewPosition. layoutViews reads the positions from here, so every view
     * in _viewList must also be a key in this map.
     */
    private Hashtable<View, ViewPosition> _positions;
    private Hashtable<View, ViewPosition> _specialPositions;

    private View topView;
    private View expandView;
    private WebView currentHtmlView;
    /**
     * When true, the next backupViews moves the view list aside; when false, it only empties the
     * specials.
     */
    private boolean _doBackup;
    private Vector<ViewPosition> _backupList;
    private Hashtable<View, ViewPosition> _backupPositions;

    private int expandTop;
    private int expandHeight;

    public ViewManager(Context context) {

        _viewList = new Vector<ViewPosition>();
        _specialList = new Vector<ViewPosition>();
        _modals = new Vector<View>();

        _positions = new Hashtable<View, ViewPosition>();
        _specialPositions = new Hashtable<View, ViewPosition>();

        _screen = new AppScreen(context, this);
        _screen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
            
        _doBackup = false;
    }

    public void setView(ViewPosition viewPosition) {
        _viewList.addElement(viewPosition);
        _positions.put(viewPosition.getView(), viewPosition);
    }

    public void setModal(View v) {
        _modals.addElement(v);
    }

    public void setSpecial(ViewPosition vp) {
        _specialList.addElement(vp);
        _specialPositions.put(vp.getView(), vp);
    }

    /**
     * Replaces the special collections with new empty ones and sets the backup flag for the next
     * jump.
     */
    public void clearSpecials() {
        this._doBackup = true;
        _specialList = new Vector<ViewPosition>();
        _specialPositions = new Hashtable<View, ViewPosition>();
    }

    public void showModals() {
        int size = _modals.size();
        int i;

        if (size > 0) {
            for (i = 0; i < size; i++) {
            }
            _modals.removeAllElements();
        }
    }

    public boolean hasSpecials() {
        return (_specialList.size() > 0);
    }

    private void copyTo(Vector<ViewPosition> to, Vector<ViewPosition> from) {
        int iSize = from.size();

        for (int i = 0; i < iSize; i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /**
     * Keeps lst in ascending order. A new entry goes before the first entry whose order is equal
     * or higher, so among equal orders the newest comes first. Example: orders 1, 3 plus a new 3
     * give 1, new 3, old 3.
     */
    private void insertToList(Vector<ViewPosition> lst, ViewPosition p) {
        ViewPosition topush;
        for (int i = 0; i < lst.size(); i++) {
            topush = lst.elementAt(i);
            if (topush.getOrder() >= p.getOrder()) {
                lst.insertElementAt(p, i);
                return;
            }
        }
        lst.addElement(p);
    }

    /**
     * Groups views by position class, creating the group on first use.
     */
    private void addToHash(Hashtable<Integer, Vector<ViewPosition>> h, ViewPosition p) {
        int key = p.getPosition();

        if (!h.containsKey(key)) {
            h.put(key, new Vector<ViewPosition>());
        }

        Vector<ViewPosition> lst = h.get(key);
        insertToList(lst, p);
    }

    private void consolidate(Vector<ViewPosition> result, Hashtable<Integer, Vector<ViewPosition>> h, int pos) {
        if (h.containsKey(pos)) {
            Vector<ViewPosition> lst = h.get(pos);
            copyTo(result, lst);
        }
    }

    /**
     * Rebuilds the list by position class in a fixed sequence: top, bottom, left, right, and
     * expanding views last. Edge views therefore take their space before the expand view fills the
     * rest. Only views in these seven classes remain in the list.
     */
    private void sortLists(Vector<ViewPosition> list) {
        int iViews = list.size();
        Hashtable<Integer, Vector<ViewPosition>> classes = new Hashtable<Integer, Vector<ViewPosition>>();

        for (int i = 0; i < iViews; i++) {
            ViewPosition _position = list.elementAt(i);
            this.addToHash(classes, _position);
        }

        // layout order by position class
        list.removeAllElements();
        this.consolidate(list, classes, ViewPosition.TOP_NO_TRANSITION);
        this.consolidate(list, classes, ViewPosition.TOP);
        this.consolidate(list, classes, ViewPosition.BOTTOM_NO_TRANSITION);
        this.consolidate(list, classes, ViewPosition.BOTTOM);
        this.consolidate(list, classes, ViewPosition.LEFT);
        this.consolidate(list, classes, ViewPosition.RIGHT);
        this.consolidate(list, classes, ViewPosition.EXPAND);
    }

    public int getWidth() {
        return _screen.getWidth();
    }

    public int getHeight() {
        return _screen.getHeight();
    }

    /**
     * Places views from the screen's full size inward; left, top, right and bottom bound the free
     * rectangle, and remainWidth and remainHeight give its size.
     */
    public synchronized void layoutViews() {
        int remainWidth = _screen.getWidth();
        int remainHeight = _screen.getHeight();
        int left = 0;
        int top = 0;
        int right = remainWidth;
        int bottom = remainHeight;

        Vector<ViewPosition> _list = _viewList;
        Hashtable<View, ViewPosition> _viewPositions = _positions;

        sortLists(_list);

        // These are rebuilt by each layout; a view not placed this time is no longer tracked.
        expandView = null;
        topView = null;
        currentHtmlView = null;

        _screen.clear(_positions);

        int iViews = _list.size();

        // move to sorted
        boolean end = false;
        for (int i = 0; i < iViews; ++i) {

            ViewPosition _position = _list.elementAt(i);
            View view = _position.getView();

            // A search bar takes input focus each time it is laid out.
            if(view instanceof SearchBarView) {
                view.requestFocus();
            }

            _position = _viewPositions.get(view);

            int pos = _position.getPosition();

            if (pos == ViewPosition.EXPAND) {
                // remaining size packed as (height << 32) + width
                long height = remainHeight;
                long width = remainWidth;
                // Packs the free size into one long. Example: 480 wide and 700 high give (700 <<
                // 32) + 480, so the height sits in the high 32 bits and the width in the low 32
                // bits.
                long tag = (height << 32) + width;
                view.setTag(tag);
                
                // An expanding WebView takes the whole free rectangle and becomes the view used
                // for anchor scrolling. Layout ends at once, so any views sorted after it are not
                // placed.
                if (view instanceof WebView) {
                    expandView = view;
                    currentHtmlView = (WebView) view;
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(remainWidth, remainHeight);
                    view.setLayoutParams(params);
                    expandTop = top;
                    expandHeight = remainHeight;
                    _screen.addView(view, new Point(left, top), new Point(left + remainWidth,
                        top + remainHeight), remainWidth, remainHeight, true);
                    return;
                }
            }

            // Other views are measured with the free space as an upper limit, and the result is
            // then clamped to that space.
            view.measure(View.MeasureSpec.makeMeasureSpec(remainWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(remainHeight, View.MeasureSpec.AT_MOST));

            int viewprefh = view.getMeasuredHeight();
            int viewprefw = view.getMeasuredWidth();

            int prefheight = Math.min(viewprefh,remainHeight);
            int prefwidth = Math.min(viewprefw,remainWidth);

            switch (pos) {
                // A left view uses its own width and the full free height, starting at the current
                // left edge.
                case ViewPosition.LEFT: {
                    _screen.addView(view, new Point(left, top), new Point(left + prefwidth,
                        top + remainHeight), true);
                    left += prefwidth;
                    remainWidth -= prefwidth;
                    break;
                }
                // A right view takes its width from the right edge and runs down to the current
                // bottom.
                case ViewPosition.RIGHT: {
                    right -= prefwidth;
                    _screen.addView(view, new Point(right, top), new Point(right + prefwidth,
                        bottom), true);
                    remainWidth -= prefwidth;
                    break;
                }
                // Only the last top view placed is kept as topView for animations.
                case ViewPosition.TOP: {
                    topView = view;

                    _screen.addView(view, new Point(left, top), new Point(right,
                        top + prefheight), true);
                    top += prefheight;
                    remainHeight -= prefheight;

                    break;
                }
                // Placed like a top view but with transition false, and not recorded as topView.
                case ViewPosition.TOP_NO_TRANSITION: { // top special
                    _screen.addView(view, new Point(left, top), new Point(right,
                        top + prefheight), false);
                    top += prefheight;
                    remainHeight -= prefheight;
                    break;
                }
                case ViewPosition.BOTTOM: {
                    _screen.addView(view, new Point(left, bottom - prefheight),
                        new Point(right, bottom), true);
                    bottom -= prefheight;
                    remainHeight -= prefheight;
                    break;
                }
                // Placed like a bottom view but with transition false, and the view is made
                // visible.
                case ViewPosition.BOTTOM_NO_TRANSITION: { // bottom special
                    _screen.addView(view, new Point(left, bottom - prefheight),
                        new Point(right, bottom), false);
                    bottom -= prefheight;
                    view.setVisibility(View.VISIBLE);

                    remainHeight -= prefheight;
                    break;

                }
                // A non-WebView expand view fills the remaining space, inset by an optional
                // Integer tag stored under PADDING. Layout stops after it.
                case ViewPosition.EXPAND: {
                    expandView = view;
                    expandTop = top;
                    expandHeight = remainHeight;
                    int padding = 0;

                    Object tag = view.getTag(ViewPosition.PADDING);
                    if (tag != null) {
                        padding = (Integer) tag;
                    }

                    _screen.addView(view, new Point(left + padding, top + padding),
                        new Point(left - 2 * padding + remainWidth, top -2 * padding +
                        remainHeight), true);
                    end = true;
                }
            }
            
            if (end) {
                return;
            }
        }
    }

    public AppScreen getControlledScreen() {
        return _screen;
    }

    /**
     * With the flag set, the current list and map are saved as the backup and replaced by empty
     * ones, so mediators fill new ones. Without it, only the specials are emptied and the views
     * stay. The flag is returned so the caller knows whether a rollback is possible.
     */
    boolean backupViews() {
        boolean s = this._doBackup;
        if (s) {
            this._backupList = _viewList;
            _viewList = new Vector<ViewPosition>();
            this._backupPositions = _positions;
            _positions = new Hashtable<View, ViewPosition>();
        } else {
            _specialList = new Vector<ViewPosition>();
            _specialPositions = new Hashtable<View, ViewPosition>();
        }
        return s;
    }

    public void secureBackupList() {
        _doBackup = false;
    }

    public void unsecureBackupList() {
        _doBackup = true;
    }

    /**
     * Restores what the last backupViews saved; this only makes sense after a backupViews call
     * that returned true.
     */
    public void rollbackBackupViews() {
        _viewList = this._backupList;
        _positions = this._backupPositions;
    }

    public void enableTransitionOnce() {
        _screen.enableTransitionOnce();
    }

    public void enableAnimFromLeftOnce() {
        _screen.enableAnimFromLeftOnce();
    }

    public void startAnimationExpandView(Animation anim) {
        if(expandView != null) {
            expandView.startAnimation(anim);
        }
    }

    public void startAnimationTopView(Animation anim) {
        if (topView != null) {
            topView.startAnimation(anim);
        }
    }

    public View getTopView() {
        return topView;
    }

    /**
     * The popup is shown by laying the views out again.
     */
    public void showPopup(View v) {
        _screen.setPopup(v);
        layoutViews();
    }

    public void hidePopup() {
        // Views are laid out again only when a popup was actually removed.
        if (_screen.removePopup()) {
            layoutViews();
        }
    }

    public boolean isPopup() {
        return _screen.isPopup();
    }

    /**
     * Both values come from the last layout that placed an expand view.
     */
    public int getExpandViewTopCoordinate() {
        return expandTop;
    }

    public int getExpandViewHeight() {
        return expandHeight;
    }

    public void scrollCurrentHtmlViewToAnchor(String anchor) {
        if (currentHtmlView != null) {
            // Scrolls the page by setting its location hash through a javascript: URL.
            currentHtmlView.loadUrl("javascript:window.location.hash=" + anchor);
        }
    }

    public boolean isScrollInCurrentHtml() {
        // True when the HTML content is taller than the view, so the page can scroll.
        return (currentHtmlView != null) && (currentHtmlView.getContentHeight() > currentHtmlView.getHeight());
    }
}
