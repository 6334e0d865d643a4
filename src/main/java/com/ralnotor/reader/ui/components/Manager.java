/*
 * Coordinates navigation for the whole app. It owns the ViewManager that places views, the
 * Mediators that build content for a link, and the listeners told about screen and button size
 * changes. A jump first backs up or clears the current views, then asks each mediator, from the
 * last subscribed to the first, to handle the link. After that it either lays out the new views
 * and lets the handling mediators finish, or restores the old views; when nobody handled the link,
 * it shows an error and jumps to the default link. setContext must run before any jump or view
 * call, because it creates the ViewManager.
 */
package com.ralnotor.reader.ui.components;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.models.AnchorTableModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.ArrayList;
import java.util.Vector;

public class Manager {
    private static Manager _manager;
    private Vector<Mediator> _mediators;
    private ViewManager _viewManager = null;
    private String _historyName;
    private Object _storage;
    /**
     * The link saved by the last successful jump that was allowed into history; any successful
     * jump that was not allowed resets it to null.
     */
    private JumpLink storageLink;
    private Reader context;
    /**
     * Set by every jump that gets past the enable and animation check, and by setLastJump; reJump
     * replays it.
     */
    private JumpLink lastJump = null;
    private ArrayList<SizeChangeListener> sizeListeners;
    /**
     * When false, jump does nothing and History records nothing.
     */
    private boolean enableJump = true;

    private int buttonSize;
    private int screenWidth;
    private int screenHeight;
    private Vector<AnchorTableModel.Anchor> htmlAnchors;

    private Manager() {
        super();
        _mediators = new Vector<Mediator>();
        sizeListeners = new ArrayList<SizeChangeListener>();
    }

    /**
     * Each new context discards the previous screen's views, builds a fresh ViewManager with its
     * own screen, and then calls contextReset on every mediator so it can rebuild against that
     * screen.
     */
    public void setContext(Reader ctx) {
        this.context = ctx;
        if (this._viewManager != null) {
            _viewManager.getControlledScreen().clear(null);
        }
        this._viewManager = new ViewManager(context);

        int size = _mediators.size();

        for (int i = 0; i < size; i++) {
            Mediator m1 = _mediators.elementAt(i);
            m1.contextReset();
        }
    }

    public Reader getContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public synchronized static Manager getInstance() {
        if (_manager == null) {
            _manager = new Manager();
        }
        return _manager;
    }

    public void subscribeMediator(Mediator m) {
        _mediators.addElement(m);
    }

    //----------------- delegations to viewmanager --------------------   
    public void setView(ViewPosition vp) {
        _viewManager.setView(vp);
    }

    public void setModal(View v) {
        _viewManager.setModal(v);
    }

    public boolean hasSpecials() {
        return _viewManager.hasSpecials();
    }

    //-----------------------------------------------------------------
    public void setHistoryName(String name) {
        _historyName = name;
    }

    public String getHistoryName() {
        return _historyName;
    }

    public void setStorage(Object obj) {
        _storage = obj;
    }

    public Object getStorage() {
        return _storage;
    }

    //-----------------------------------------------------------------
    public void reJump(boolean menusHide) {
        // Replays the current history entry first, then lastJump when it differs from that entry;
        // both replays use saveInHistory true. With an empty history, only lastJump is replayed.
        JumpLink jl1 = History.getInstance().peekCurrent();
        JumpLink jl2 = lastJump;

        if (jl1 != null) {
            jump(jl1, true, menusHide);
        }

        if (jl2 != null) {
            if (jl1 == null || !jl1.equals(jl2)) {
                jump(jl2, true, menusHide);
            }
        }
    }

    public void setLastJump(JumpLink jumpTo) {
        lastJump = jumpTo;
    }

    //-----------------------------------------------------------------
    public void jump(JumpLink jumpTo, boolean saveInHistory) {
        jump(jumpTo, saveInHistory, true);
    }

    public synchronized void jump(JumpLink jumpTo, boolean saveInHistory,
            boolean menusHide) {
        jump(jumpTo, saveInHistory, menusHide, true);
    }

    public void jump(JumpLink jumpTo, boolean saveInHistory,
            boolean menusHide, boolean enableTransition) {
        synchronized (this) {
            RALNOTORLogger.d("MNGR", "JUMP: " + enableJump);
            jumpTo.dump();

            // The whole jump is skipped while jumping is disabled or the screen is still
            // animating.
            if (enableJump && (!_viewManager.getControlledScreen().getAnimationStatus()))
            {
                boolean viewsBackedUp;
                Vector<Mediator> jumpedMediators;
                lastJump = jumpTo;

                // Closes the soft keyboard on the screen's window before the new content appears.
                if (menusHide) {
                    InputMethodManager mgr = (InputMethodManager) context.
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(_viewManager.
                            getControlledScreen().getWindowToken(), InputMethodManager.
                            HIDE_NOT_ALWAYS);
                }
                synchronized (this) {

                    // If the backup flag is set, the current views are moved aside and this
                    // returns true. Otherwise only the special views are dropped and it returns
                    // false.
                    viewsBackedUp = _viewManager.backupViews();

                    if (jumpTo != null) {
                        jumpTo.dump();                      
                    }
                    
                    jumpedMediators = new Vector<Mediator>();

                    // Shared by all mediators in this jump: handled marks that some mediator
                    // produced content, and exclusive stops the loop.
                    JumpState jumpState = new JumpState();

                    synchronized (_mediators) {
                        // Mediators are asked newest first. One that sets exclusive ends the loop
                        // and clears the special views, and an exception from one mediator is
                        // logged so the remaining ones still run.
                        for (int i = _mediators.size() - 1; i > -1; i--) {
                            try {
                                Mediator _mediator = _mediators.
                                        elementAt(i);
                                boolean bJumped = _mediator.lowLevelJump(jumpTo,
                                        jumpState);
                                if (jumpState.exclusive) {
                                    _viewManager.clearSpecials();
                                    break;
                                }
                                if (bJumped) {
                                    jumpedMediators.addElement(_mediator);
                                }
                            } catch (Throwable e) {
                                RALNOTORLogger.e("JUMP", "ERROR", e);
                                e.printStackTrace();
                            }
                        }
                    }
                    // Sets the backup flag again so the next jump backs up views, unless
                    // secureBackupList clears it first.
                    _viewManager.unsecureBackupList();

                    // Failure path: either no mediator handled the link, or one claimed it
                    // exclusively. Views that were backed up are restored; if none were, the
                    // backup flag is cleared.
                    if (jumpState.exclusive || (!jumpState.handled)) {

                        if (!viewsBackedUp) {
                            _viewManager.secureBackupList();
                        } else {
                            _viewManager.rollbackBackupViews();
                        }

                        // Only an unhandled, non-exclusive jump shows the error toast. It then
                        // posts a jump to the default link, which runs after this call returns
                        // instead of nesting inside it.
                        if (!jumpState.exclusive) {

                            Toast.makeText(context, Config.getString(
                                    Defines.LANG, "error.content"),
                                    Toast.LENGTH_LONG).show();

                            context.handler.post(new Runnable() {
                                public void run() {
                                    Manager.getInstance().jump(
                                            Config.getDefaultLink());
                                }
                            });
                        }

                    } else {

                        // Success path: the new views are laid out, with a transition when
                        // requested.
                        if (enableTransition) {
                            _viewManager.enableTransitionOnce();
                        }

                        this._viewManager.layoutViews();

                        // A link marked no-save, or a jump with saveInHistory false, clears the
                        // stored link instead of saving it.
                        if (saveInHistory && !jumpTo.isNoSave()) {
                            this.saveLink(jumpTo);
                        } else {
                            saveLink(null); //clearing storage
                        }

                        // Only mediators that reported a jump get postLowLevelJump, and only after
                        // layout. Reading jumpedMediators backwards calls them from the oldest
                        // subscribed to the newest.
                        for (int i = jumpedMediators.size() - 1; i > -1; i--) {
                            try {
                                Mediator _mediator = jumpedMediators.
                                        elementAt(i);
                                _mediator.postLowLevelJump();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs on both the success and the failure path.
                    _viewManager.showModals();
                }
            }
            try {
                return;
            } catch (Throwable e) {
                throw new IllegalMonitorStateException();
            }
        }


    }

    private void saveLink(JumpLink link) {
        this.storageLink = link;
    }

    public JumpLink getLinkFromStorage() {
        return this.storageLink;
    }

    //-----------------------------------------------------------------
    public void jump(JumpLink jumpTo) {
        jump(jumpTo, true);
    }

    // service
    public ViewManager getViewManager() {
        return _viewManager;
    }

    // main version
    public void setSpecial(ViewPosition vp) {
        _viewManager.setSpecial(vp);
    }

    /**
     * Clearing the specials also sets the ViewManager's backup flag; the views are then laid out
     * again without them.
     */
    public void clearSpecials() {
        _viewManager.clearSpecials();
        _viewManager.layoutViews();
    }

    public void secureBackupList() {
        _viewManager.secureBackupList();
    }

    // packed versions
    public void setView(View v, int position) {
        // Order defaults to 0.
        setView(v, position, 0);
    }

    public void setView(View v, int position, int order) {
        setView(new ViewPosition(v, position, order));
    }

    public void setSpecial(View v, int position) {
        setSpecial(new ViewPosition(v, position));
    }

    public void setSpecial(View v, int position, int order) {
        setSpecial(new ViewPosition(v, position, order));
    }

    public void unSubscribeMediator(Mediator m) {
        this._mediators.removeElement(m);
    }

    public void enableAnimFromLeftOnce() {
        _viewManager.enableAnimFromLeftOnce();
    }

    /**
     * Width and height are stored before listeners run, so a listener that calls getScreenWidth
     * sees the new value.
     */
    public void sizeChanged(int w, int h) {
        int size = sizeListeners.size();
        screenWidth = w;
        screenHeight = h;

        for (int i = 0; i < size; i++) {
            SizeChangeListener l = sizeListeners.get(i);
            l.sizeChanged(w, h);
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setButtonSize(int o) {
        // Listeners are told only when the size actually changes. The value is stored after they
        // run, so getButtonWidth still returns the old size inside their callbacks.
        if (o != buttonSize) {
            int sz = sizeListeners.size();
            
            for (int i = 0; i < sz; i++) {
                SizeChangeListener l = sizeListeners.get(i);
                l.buttonSizeChanged(o);
            }
        }

        buttonSize = o;
    }

    public int getButtonWidth() {
        return buttonSize;
    }

    public void addSizeChangeListener(SizeChangeListener l) {
        sizeListeners.add(l);
    }

    public void removeSizeChangeListener(SizeChangeListener l) {
        sizeListeners.remove(l);
    }

    /**
     * Calls init on each mediator in subscription order, then resets the Reader itself.
     */
    public void reset() {
        synchronized (_mediators) {
            int num = this._mediators.size();
            for (int i = 0; i < num; i++) {
                Mediator _mediator = _mediators.elementAt(i);
                _mediator.init();
            }
        }
        context.reset();
    }

    public void enableJump(boolean b) {
        this.enableJump = b;
    }

    public boolean isJumpEnabled() {
        return this.enableJump;
    }

    public void showPopup(View v) {
        _viewManager.showPopup(v);
    }

    public void hidePopup() {
        _viewManager.hidePopup();
    }

    public boolean isPopup() {
        return _viewManager.isPopup();
    }

    public void scrollCurrentHtmlViewToAnchor(String anchor) {
        getViewManager().scrollCurrentHtmlViewToAnchor(anchor);
    }

    public void setHtmlAnchors(Vector<AnchorTableModel.Anchor> anchors) {
        this.htmlAnchors = anchors;
    }

    public Vector<AnchorTableModel.Anchor> getHtmlAnchors() {
        return htmlAnchors;
    }
}
