/*
 * Adapts the ordered children of one graph-database vertex to an Android list, rendering each
 * row's text as HTML and supporting prefix lookup. setParameters must run first to fix the parent,
 * the child type and the first child. getCount then stores the child count that every search
 * method uses as its bound, so a search before getCount sees zero rows. Rows are resolved on each
 * access by walking a cursor from the first child and following the stored id.
 */
package com.ralnotor.reader.models;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

public class ListLevelModel extends BaseAdapter {

    private CGDB database;
    private int id;
    private String vertexType;
    private int countVertex;
    private int firstChildId;
    public static final int BINARY_SEARCH = 2;
    public static final int LINEAR_SEARCH = 1;
    private int searchMode = BINARY_SEARCH;

    public ListLevelModel(CGDB base) {
        database = base;
    }

    /**
     * Steps position siblings forward from the first child. A vertex whose value is 0 is replaced
     * by its first 'sorted' child, and the resulting value is used as the id of the vertex holding
     * the text, with one more hop for reference values.
     */
    public ListItem getElementAt(int position) {
        CGCursor tmp = new CGCursor(database, firstChildId);

        tmp.goForward(position);

        if (tmp.getVertex().value == 0) {
            tmp.goToFirstChild("sorted");
        }

        CGCursor cursor = new CGCursor(database, tmp.getVertex().value);

        String elementText;

        if (cursor.getVertex().getValueType().equals("reference")) {
            CGCursor ref_cursor = new CGCursor(database, cursor.getVertex().value);
            elementText = ref_cursor.getVertex().toString();
        } else {
            elementText = cursor.getVertex().toString();
        }

        ListItem item = new ListItem(tmp.getVertex());
        item.setText(elementText);
        return item;
    }

    public int getCount() {
        CGCursor tmp = new CGCursor(database, id);
        countVertex = 0;
        if (tmp.goToFirstChild(vertexType)) {
            // Counts the first child plus the siblings after it; two siblings left gives three
            // rows.
            countVertex = tmp.getSiblingsLeft() + 1;
        }

        return countVertex;
    }

    public void setParameters(int id, String vertexType) {
        this.id = id;

        CGCursor tmp = new CGCursor(database, id);
        // A null type falls back to hierarchy items, the same type that getCount later counts.
        if (vertexType == null) {
            this.vertexType = "hierarchy item";
        } else {
            this.vertexType = vertexType;
        }
        tmp.goToFirstChild(this.vertexType);
        CGVertex firstChild = tmp.getVertex();
        firstChildId = firstChild.id;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;

        if (convertView == null) {
            view = new TextView(Manager.getInstance().getContext());
            view.setPadding(9, 9, 9, 9);
        } else {
            view = (TextView) convertView;
        }

        // Width is reset on every call, reused views included, so rows always span the current
        // screen width.
        int width = Manager.getInstance().getScreenWidth();
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        String name = getElementAt(position).toString().trim();

        view.setText(Html.fromHtml(name));

        return view;
    }

    /**
     * An empty prefix selects row 0, and every miss is normalised to -1. Only binary mode
     * lowercases the prefix before searching.
     */
    public int search(String prefix) {
        if (prefix.length() == 0) {
            return 0;
        }

        int ret = -1;
        if (searchMode == BINARY_SEARCH) {
            prefix = prefix.toLowerCase();

            ret = searchString(prefix);
            if ((ret >= 0) && (getElementAt(ret).toString().toLowerCase().startsWith(prefix))) {
                ret = findClosest(ret, prefix);
            }
        } else if (searchMode == LINEAR_SEARCH) {
            ret = linearSearch(prefix);
        }

        if (ret < 0) {
            ret = -1;
        }
        return ret;
    }

    private int linearSearch(String prefix) {
        for (int i = 0; i < countVertex; i++) {
            String item = getElementAt(i).toString().toLowerCase().replaceAll("<.+?>", "");
            if (item.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks forward from the row after ret while each row's lowercased text sorts before the
     * prefix, and returns the last row walked. If row ret+1 already sorts at or after the prefix,
     * ret itself comes back.
     */
    private int findClosest(int ret, String prefix) {
        int i;
        for (i = ret + 1; (i < countVertex) && (getElementAt(i).toString().toLowerCase().compareTo(prefix) < 0); i++) {
        }
        return i - 1;
    }

    /**
     * Compares only the tag-stripped row text, cut to the prefix length and ignoring case, so
     * 'Aspirin' against 'asp' gives 0.
     */
    private int compare(String prefix, int index) {
        String _elem = getElementAt(index).toString().replaceAll("<.+?>", "");
        int subIndex = prefix.length();
        if (_elem.length() > subIndex) {
            _elem = _elem.substring(0, subIndex);
        }
        return _elem.compareToIgnoreCase(prefix);
    }

    public int searchString(String prefix) {
        int begin = 0;
        int end = countVertex - 1;
        // On an equal comparison end stays on middle instead of returning, so the loop narrows
        // toward the leftmost matching row.
        while (begin < end) {
            int middle = begin + ((end - begin) >> 1);
            int comparation = compare(prefix, middle);
            if (comparation < 0) {
                begin = middle + 1;
            } else if (comparation > 0) {
                end = middle - 1;
            } else {
                end = middle;
            }
        }

        // end is -1 when there are no rows, or when a probe on the first row moved end below it.
        if (end == -1) {
            return -1;
        }

        String candidate = getElementAt(end).toString().toLowerCase().replaceAll("<.+?>", "");
        if (candidate.startsWith(prefix)) {
            return end;
        } else if (prefix.length() == 0) {
            return -1;
        }

        // No match: retry with the last letter of the prefix stepped back by one
        char last = prefix.charAt(prefix.length() - 1);
        // Only letters 'b' to 'z' are stepped back, so the recursion ends once the letter reaches
        // 'a' or is not lowercase. For example, 'abd' retries as 'abc', and a hit returns the row
        // for that nearby prefix.
        if (!(last > 'a') || !(last <= 'z')) {
            return -1;
        } else {
            last--;
        }
        return searchString(prefix.substring(0, prefix.length() - 1) + last);
    }
}
