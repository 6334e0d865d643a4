/*
 * One callback carries the follow-up as a NextAction: doing nothing, or opening the bookmark or
 * jump-to view.
 */
package com.ralnotor.reader.listeners;

/**
 * Told when the breadcrumb trail has collapsed, with what to show next.
 */
public interface EndBreadCrumbTrailListener {

    enum NextAction {
        DO_NOTHING, SHOW_ADD_BOOKMARK, SHOW_JUMPTO_VIEW
    }

    void onEndBreadCrumbTrailListener(NextAction nextAction);
}
