/*
 * Shows a database vertex whose "table type" child reads "table" as HTML in a WebView that is
 * created on first use. lowLevelJump accepts a link through checkLink, gets the page from getHTML,
 * loads it, hands the view position to the manager and names the history entry after the vertex.
 * getHTML keeps generated pages per id behind weak references and rebuilds them with GridModel
 * when they are missing or collected. contextReset drops the WebView and position so both are
 * rebuilt on the next jump, and init also empties the page cache.
 */
package com.ralnotor.reader.mediators;

import android.webkit.WebView;

import com.ralnotor.reader.models.GridModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class GridMediator extends Mediator {

    private Manager manager;
    private WebView webView;
    private CGDB database;
    private GridModel gridModel;
    /**
     * Generated HTML per vertex id, held weakly so large pages can be reclaimed by the garbage
     * collector and regenerated on demand.
     */
    private Hashtable<Integer, WeakReference<String>> tables;
    private ViewPosition position;

    public GridMediator(Manager manager, CGDB database) {
        this.manager = manager;
        this.database = database;
        tables = new Hashtable<Integer, WeakReference<String>>();
    }

    @Override
    public void init() {
        tables = new Hashtable<Integer, WeakReference<String>>();
        contextReset();
    }

    @Override
    public boolean lowLevelJump(JumpLink link, JumpState state) {
        int id = link.getId();
        if (checkLink(link)) {
            state.handled = true;
            // The page is loaded as a data string with an empty base URL, so any relative
            // references in it have no base to resolve against.
            getWebView().loadDataWithBaseURL("", getHTML(id), "text/html", "UTF-8", "");
            manager.setView(getViewPosition());
            CGCursor cursor = new CGCursor(database, id);
            manager.setHistoryName(cursor.getVertex().toString());
            return true;
        }
        return false;
    }

    @Override
    public void postLowLevelJump() {
        // NOOP
    }

    @Override
    public void contextReset() {
        position = null;
        webView = null;
    }

    private boolean checkLink(JumpLink link) {
        int id = link.getId();
        // Valid ids run from 1 to getVertexCount() - 1; with 500 vertices, ids 0 and 500 are both
        // rejected.
        if ((id <= 0) || (id >= database.getVertexCount())) {
            return false;
        }
        // A first parameter equal to "node" makes this mediator decline the jump.
        if (link.hasParameters() && link.getStringAt(0) != null
                && link.getStringAt(0).equals("node")) {
            return false;
        }
        CGCursor cursor = new CGCursor(database, id);
        // goToFirstChild moves the cursor onto the "table type" child, whose text must then be
        // exactly "table".
        return cursor.goToFirstChild("table type") && cursor.getVertex().toString().equals("table");
    }

    private ViewPosition getViewPosition() {
        // Built once per context and reused until contextReset clears it.
        if (position == null) {
            position = new ViewPosition(getWebView(), ViewPosition.EXPAND);
        }
        return position;
    }

    private WebView getWebView() {
        if (webView == null) {
            webView = new WebView(manager.getContext());
            // Clicks inside the grid go through HTMLMediator.HTMLController, which turns URLs into
            // manager jumps.
            webView.setWebViewClient(new HTMLMediator.HTMLController());
        }
        return webView;
    }

    private String getHTML(int id) {
        if (gridModel == null) {
            gridModel = new GridModel(database);
        }
        WeakReference<String> ref = tables.get(id);
        String html;
        // There are two miss cases: no entry for the id, or an entry whose string has been
        // collected. Both regenerate the page and store a fresh reference, and the local html
        // variable keeps the string reachable until it is returned.
        if (ref == null) {
            html = gridModel.getAsHTML(id);
            ref = new WeakReference<String>(html);
            tables.put(id, ref);
        } else {
            html = ref.get();
            if (html == null) {
                html = gridModel.getAsHTML(id);
                ref = new WeakReference<String>(html);
                tables.put(id, ref);
            }
        }
        return html;
    }
}
