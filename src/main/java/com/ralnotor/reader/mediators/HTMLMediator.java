/*
 * Renders HTML-type vertices in a WebView and turns clicks inside it into jumps. lowLevelJump
 * first saves the scroll of the page being left into history. checkLink then decides whether to
 * accept the vertex and sets skipCombo and hierarchyType, and createHTML uses both to build the
 * full page into data. createHTML takes either anchored HTML from AnchorTableModel or the raw html
 * vertex or HTMLItem, rewrites image sources, wraps the result in id-tagged divs and prepends the
 * CSS header. The WebView's chrome client restores the saved scroll offset or anchor once loading
 * finishes. The nested HTMLController maps http, cgdb, reader, numeric and Base64 URLs onto
 * JumpLinks for the Manager.
 */
package com.ralnotor.reader.mediators;

import android.app.Dialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.models.AnchorTableModel;
import com.ralnotor.reader.objects.HTMLItem;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.RALNOTORWebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLMediator extends Mediator {

    /**
     * Key in the links map whose id receives external http and https URLs, with the URL passed as
     * a parameter.
     */
    public final static String INTERNAL_URL = "internal_url";

    private Manager manager;
    private CGDB database;
    private WebView html;
    /**
     * The complete document built by createHTML; it is reloaded unchanged when the same id is
     * jumped to again.
     */
    private String data = null;
    /**
     * Vertical offset to restore after loading, taken from the link's first integer parameter; 0
     * means none.
     */
    private int scroll;
    private AnchorTableModel anchorTable;
    /**
     * Id of the page currently shown; 0 when none. createHTML compares against it to skip
     * rebuilding.
     */
    private int id;
    /**
     * When true, createHTML bypasses the anchor table and uses raw HTML from the database.
     */
    private boolean skipCombo;
    private String anchor;
    /**
     * Static, so the CSS header is built once and shared by every page; init clears it to force a
     * rebuild.
     */
    private static String cssLink;
    /**
     * 1 for "extended html", 2 for either loose hierarchy, 3 for any other field-bearing vertex;
     * passed to AnchorTableModel.setParameters.
     */
    private int hierarchyType;
    private Hashtable<String, Integer> linksMap;
    private String historyName;

    public HTMLMediator(Manager manager, CGDB database, Hashtable<String, Integer> linksMap) {
        this.manager = manager;
        this.database = database;
        this.linksMap = linksMap;
    }

    @Override
    public void init() {
        cssLink = null;
        id = 0;
        skipCombo = false;
        html = null;
        contextReset();
    }

    @Override
    public boolean lowLevelJump(JumpLink link, JumpState state) {
        // Must run before this.id is replaced, so the offset of the page being left is stored
        // under that page's own id.
        saveScrollInHistory();
        int id = link.getId();
        // checkLink changes skipCombo as a side effect; the old value is put back if the link is
        // rejected.
        boolean comboState = skipCombo;
        if (checkLink(link)) {
            state.handled = true;
            getHTML().scrollTo(1, 1);
            getHTML().clearView();
            // Relies on the skipCombo and hierarchyType values that checkLink has just set.
            createHTML(id);

            getHTML().loadDataWithBaseURL("", data, "text/html", "UTF-8", null);

            anchor = null;
            if (link.hasParameters()) {
                // The same first parameter is read both as an anchor string and, in getScroll, as
                // an integer offset; the progress callback prefers a positive offset over the
                // anchor.
                anchor = link.getStringAt(0);
            }
            scroll = getScroll(link);

            manager.setView(getHTMLPos());
            CGCursor cursor = new CGCursor(database, id);
            // A field vertex is named after its parent in history.
            if (cursor.getVertex().getVertexType().equals("field")) {
                cursor.goUp();
            }
            historyName = cursor.getVertex().toString();
            manager.setHistoryName(historyName);
            // Assigned only after createHTML, so its same-id check compares the new id with the
            // previous page.
            this.id = id;
            return true;
        }
        skipCombo = comboState;
        manager.setHtmlAnchors(null);
        return false;
    }

    @Override
    public void contextReset() {
        html = null;
    }

    private boolean checkLink(JumpLink link) {
        int id = link.getId();
        if ((id <= 0) || (id >= database.getVertexCount())) {
            return false;
        }
        // Unlike GridMediator, this reads the first parameter without checking hasParameters
        // first.
        if (link.getStringAt(0) != null && link.getStringAt(0).equals("node")) {
            return false;
        }
        // Default to raw HTML; only the field-bearing branch below switches to the anchor table.
        this.skipCombo = true;
        CGCursor cursor = new CGCursor(database, id);
        String tableType = link.getTableType();

        if (isTarasconHtml(id, tableType)) {
            return false;
        }
        // Questionnaire and calculator tables are declined here, as are interaction content and
        // "tarascon hierarchy" tables via isTarasconHtml.
        if (tableType.equals("questionnaire") || tableType.equals("calculators")) {
            return false;
        }

        // A non-calculator vertex with a field child is always accepted, and its hierarchy type
        // follows the table type; "configurable loose hierarchy" gives 2, and an unrecognised or
        // null type gives 3.
        if (!cursor.getVertex().getVertexType().equals("calculator") && cursor.goToFirstChild("field")) {
            if (link.getTableType() != null) {
                if (link.getTableType().equals("extended html")) {
                    this.skipCombo = false;
                    hierarchyType = 1;
                    return true;
                }
                if (link.getTableType().equals("loose hierarchy")) {
                    skipCombo = false;
                    hierarchyType = 2;
                    return true;
                }
                if (link.getTableType().equals("configurable loose hierarchy")) {
                    skipCombo = false;
                    hierarchyType = 2;
                    return true;
                }
            }
            hierarchyType = 3;
            skipCombo = false;
            return true;
        }
        if (cursor.goToFirstChild("table type") && cursor.getVertex().toString().equals("html")) {
            return true;
        }
        // Each remaining test starts from a fresh cursor at id, because the earlier goToFirstChild
        // calls move the cursor.
        cursor = new CGCursor(database, id);
        // For an "html" vertex, the table type of its parent is checked instead.
        if (cursor.getVertex().getVertexType().equals("html")) {
            cursor.goUp();
            if (cursor.goToFirstChild("table type") && cursor.getVertex().toString().equals("html")) {
                return true;
            }
        }
        cursor = new CGCursor(database, id);
        if (cursor.getVertex().getVertexType().equals("hierarchy item") && link.getTableType().equals("index")) {
            return true;
        }
        // When a "view mode" child exists it must read "html list", and only configurable loose or
        // tight hierarchy tables are then accepted.
        if (cursor.goToFirstChild("view mode")) {
            if (!cursor.getVertex().toString().equals("html list")) {
                return false;
            }
            if (link.getTableType().equals("configurable loose hierarchy")
                    || link.getTableType().equals("configurable tight hierarchy")) {
                return true;
            }
            cursor.goUp();
        }
        return false;
    }

    /**
     * Returns true for "interactions" and "tarascon hierarchy" table types, for the vertex
     * bookmarked as INTERACTIONS, and for any vertex whose enclosing "table" ancestor is that
     * vertex.
     */
    private boolean isTarasconHtml(int id, String tableType) {
        if (tableType.equals("interactions")) {
            return true;
        }
        // -1 marks a missing bookmark; it cannot equal an id that checkLink has already accepted
        // as positive.
        int interactionsId = -1;
        if (database.containsBookmark("INTERACTIONS")) {
            interactionsId = database.getBookmark("INTERACTIONS");
        }
        if (tableType.equals("tarascon hierarchy")) {
            return true;
        }
        if (id == interactionsId) {
            return true;
        }
        // When no positive bookmark id is available, the id stored in the links map under
        // INTERACTIONS_HTML is used instead.
        if (interactionsId > 0 && id < database.getVertexCount()) {
            CGCursor cursor = new CGCursor(database, id);
            cursor.goUp("table");
            if (cursor.getVertex().id == interactionsId) {
                return true;
            }
        } else if (linksMap.containsKey(InteractionsHtmlMediator.INTERACTIONS_HTML)
                && id == linksMap.get(InteractionsHtmlMediator.INTERACTIONS_HTML)) {
            return true;
        }
        return false;
    }

    private void createHTML(int id) {

        // Relies on this.id still holding the previous page id, because lowLevelJump assigns it
        // only after this call.
        if (id == this.id) {
            // Same id: the page data is already built.
            return;
        }

        manager.setHtmlAnchors(null);
        String html = null;
        // The anchor table can set skipCombo itself; hierarchy type 2 still takes the anchored
        // HTML even then.
        if (!skipCombo) {
            AnchorTableModel anchor = getAnchor(id);
            skipCombo = anchor.isSkipCombo();

            if (!skipCombo || hierarchyType == 2) {
                html = anchor.getAnchoredHTML();
            }
        }

        CGCursor cursor = new CGCursor(database, id);
        int html_uid = cursor.getVertex().unique_id;
        // html_uid comes from the vertex itself and table_uid from its enclosing "table" ancestor;
        // both become wrapper element ids.
        cursor.goUp("table");
        int table_uid = cursor.getVertex().unique_id;

        if (skipCombo) {
            // For an html table, the cursor steps from the "table type" child through
            // goPrev("html") and uses that vertex's text. If nothing is found, HTMLItem builds the
            // markup.
            if (cursor.goToFirstChild("table type")
                    && cursor.getVertex().toString().equals("html")) {
                cursor.goPrev("html");
                html = cursor.getVertex().toString();
            }
            if (html == null) {
                HTMLItem item = new HTMLItem(database, id);
                html = item.getHTML();
            }
        }

        html = html.replaceAll("[sS][rR][cC]=.(\\d+).", "src='content://"
                + Reader.PACKAGE_NAME + "/$1'");
        // Expand self-closing anchor tags into open/close pairs.
        html = html.replaceAll("<[aA]([^>].+?)/>", "<A$1></A>");

        // Wraps the page as table_<table uid>, content, _<vertex uid>, so that page elements carry
        // those ids; skipped when table_uid is not positive.
        if (table_uid > 0) {
            html = "<div id='table_" + table_uid + "'>"
                    + "<div id=\"content\">"
                    + "<div id='_" + html_uid + "'>"
                    + html
                    + "</div></div></div>";
        }


        if (Config.isDebugEnabled()) {
            // Debug builds put a newline after every '>' so the markup can be read line by line.
            html = html.replaceAll(">", ">\n");
        }
        data = "<html><head>" + getCSSPath() + "</head>"
                + "<body>" + html + "</body></html>";
    }

    private AnchorTableModel getAnchor(int id) {
        if (anchorTable == null) {
            anchorTable = new AnchorTableModel();
        }
        if (this.id != id) {
            anchorTable.setParameters(id, hierarchyType);
            // The manager receives the anchors only when the id changes, so repeated jumps to the
            // same page keep the anchors already set.
            Manager.getInstance().setHtmlAnchors(anchorTable.getAnchors());
        }
        return anchorTable;
    }

    private WebView getHTML() {
        if (html == null) {

            html = new RALNOTORWebView(manager.getContext());
            html.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At 100 percent progress it waits 50 ms, then scrolls to the saved offset or
                    // sets location.hash; JSONObject.quote turns the anchor into a JavaScript
                    // string literal.
                    if (newProgress == 100 && (scroll > 0 || anchor != null)) {
                        html.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (scroll > 0) {
                                    html.scrollTo(0, scroll);
                                } else {
                                    html.loadUrl("javascript:window.location.hash=" + JSONObject.quote(anchor));
                                }
                            }
                        }, 50);
                    }
                }
            });
        }
        return html;
    }

    private ViewPosition getHTMLPos() {
        // Unlike GridMediator, a new ViewPosition is created on every call.
        return new ViewPosition(getHTML(), ViewPosition.EXPAND);
    }

    // /////////////////// Controller ////////////
    public static class HTMLController extends WebViewClient {
        /**
         * Dismissed before any link is processed, so a dialog holding the WebView closes when a
         * link is followed.
         */
        private Dialog toDismiss;

        private static Pattern cgdbPattern = Pattern
                .compile("cgdb://(uid)?(bookmark)?(id)?/(.+?)(#(.*))?");
        private static Pattern readerPattern = Pattern
                .compile("reader://(.+?)(/(.*))?");

        public void setDialog(Dialog dialog) {
            toDismiss = dialog;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Object tag = view.getTag();
            // The decoded copy is used for protocol matching, while the Base64 fallback below
            // decodes the raw url.
            String url_ = URLDecoder.decode(url);
            // A WebView tagged with an Integer below 100 is left to load URLs itself.
            if ((tag != null) && (tag instanceof Integer) && ((Integer) tag).intValue() < 100) {
                return false;
            }
            try {
                if (toDismiss != null) {
                    toDismiss.dismiss();
                }
                JumpLink link = new JumpLink(CGDB.getInstance());
                // Protocols are tried in the order http, cgdb, reader, and the first match fills
                // the link.
                if (checkHTTPProtocol(link, url_) || checkCGDBProtocol(link, url_)
                        || checkReaderProtocol(link, url_)) {
                    Manager.getInstance().jump(link);
                    return true;
                }

                // A bare number with an optional '#' part, such as "57#intro", gives id 57 and
                // parameter "intro"; anything else is taken as a Base64-serialised link.
                Pattern pattern = Pattern.compile("(\\d+)#?(.+)?");
                Matcher matcher = pattern.matcher(url_);
                if (matcher.matches()) {
                    link.setId(Integer.parseInt(matcher.group(1)));
                    String param = matcher.group(2);
                    if (param != null) {
                        link.append(param);
                    }
                } else {
                    link.setSerialized(Base64.decode(url));
                }
                Manager.getInstance().jump(link);
                return true;
            } catch (Exception e) {
            }
            // Reached only when an exception was swallowed, for example a bad number or bad
            // Base64, so the WebView handles the URL itself.
            return false;
        }

        private static boolean checkCGDBProtocol(JumpLink link, String url) {
            Matcher matcher = cgdbPattern.matcher(url);
            if (!matcher.matches()) {
                return false;
            }

            if (matcher.group(1) != null) {
                // uid
                try {
                    int uid = Integer.parseInt(matcher.group(4));
                    link.setId(CGDB.getInstance().convertUidToId(uid));
                } catch (Exception e) {
                    // A uid that does not parse or convert leaves id -1, which checkLink in these
                    // mediators rejects as non-positive.
                    link.setId(-1);
                }
            } else {
                if (matcher.group(2) != null) {
                    // Bookmark
                    link.setId(CGDB.getInstance().getBookmark(matcher.group(4)));
                } else {
                    if (matcher.group(3) != null) {
                        // id
                        int id = Integer.parseInt(matcher.group(4));
                        link.setId(id);
                        String anchor = matcher.group(6);
                        if (anchor != null) {
                            link.append(anchor);
                        }
                    } else {
                        link.setId(-1);
                    }
                }
            }

            // Returns true whenever the pattern matches, so even unresolved cgdb URLs are consumed
            // as jumps.
            return true;
        }

        private static boolean checkReaderProtocol(JumpLink link, String url) {
            Matcher matcher = readerPattern.matcher(url);
            if (!matcher.matches()) {
                return false;
            }
            if (matcher.group(1) != null) {
                try {
                    // Any exception from the links-map lookup falls through to the catch and gives
                    // id -1.
                    link.setId(Manager.getInstance().getContext().getLinksMap()
                            .get(matcher.group(1)));
                    String rest = matcher.group(3);
                    if (rest != null) {
                        String[] params = rest.split("/");
                        for (String param : params) {
                            link.append(param);
                        }
                    }
                } catch (Exception e) {
                    link.setId(-1);
                }
            } else {
                link.setId(-1);
            }
            return true;
        }

        private static boolean checkHTTPProtocol(JumpLink link, String url) {
            if (url.matches("https?://.+")) {
                // Every http or https URL is sent to the id registered under INTERNAL_URL, with
                // the URL appended as its parameter.
                link.setId(Manager.getInstance().getContext().getLinksMap().get(INTERNAL_URL));
                link.append(url);
                return true;
            }
            return false;
        }

        // ///////////// Utils //////////////
        public static JumpLink getLink(String url) {
            // Same protocol chain as shouldOverrideUrlLoading but without the numeric and Base64
            // fallbacks; returns null for other URLs.
            JumpLink link = new JumpLink(CGDB.getInstance());
            if (checkHTTPProtocol(link, url) || checkCGDBProtocol(link, url)
                    || checkReaderProtocol(link, url)) {
                return link;
            }
            return null;
        }
    }

    /**
     * The header is built only on the first call after init. It holds a font-face rule for the
     * TypeFaceHelper font followed by stylesheet links.
     */
    public static String getCSSPath() {
        if (cssLink == null) {
            cssLink = "<style type='text/css'>@font-face {   font-family: 'ralnotor';   \nsrc: url('file://" + TypeFaceHelper.getFontPath() + "');}\n</style>";
            if (Config.isDebugEnabled()) {
                // In debug mode only the configured stylesheet URL is linked, and the update
                // directory is not scanned.
                cssLink += "<link rel='stylesheet' href='"
                        + Config.getString("reader", "debug.css_url") + "' />";
                return cssLink;
            }

            StringBuilder sb = new StringBuilder();
            String path = IOUtil.getDirPath(CDS.UPDATE_DIR);
            File folder = new File(path);
            if (folder.exists()) {
                // Every file ending in .css, in any letter case, is linked; the random query makes
                // each link URL different from earlier ones.
                File[] files = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase().endsWith(".css");
                    }
                });
                if (files != null) {
                    for (File f : files) {
                        sb.append("<link rel='stylesheet' href='file:///"
                                + f.getAbsolutePath() + "?"
                                + (new Random().nextLong()) + "' />");
                    }
                }
            }
            if (sb.length() == 0) {
                // The bundled asset style.css is used when the update directory is missing or
                // holds no CSS files.
                cssLink += "<link rel='stylesheet' href='file:///android_asset/"
                        + "style.css'/>";
            } else {
                cssLink += sb.toString();
            }

        }
        return cssLink;
    }

    private void saveScrollInHistory() {
        JumpLink currentLink = History.getInstance().peekCurrent();
        // When the current history entry is the shown page, its scroll offset is stored as a new
        // entry for the same id. Otherwise id is cleared so the next createHTML always rebuilds.
        if (currentLink != null && (id > 0) && (id == currentLink.getId())) {
            JumpLink link = new JumpLink(database, id);
            link.append(getHTML().getScrollY());
            History.getInstance().jumped(link, historyName, true);
            return;
        }
        id = 0;
    }

    private int getScroll(JumpLink link) {
        link.dump();
        // The first integer parameter, when present, is the offset; otherwise 0, which means no
        // scroll restore.
        if (link.hasParameters() && link.getIntegerAt(0) != null) {
            return link.getIntegerAt(0);
        }
        return 0;
    }
}
