package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

/**
 * This class is a simple implementation of list item, with connected id. Use
 * when you want to associate item ID with data used to display. Items are
 * compared by id, not by values, which are only to display.
 *
 */
public class ListItem {

    private String stringValue;
    private int id;
    private int uid;

    public ListItem(CGVertex vertex) {
        id = vertex.id;
        // stringValue is set only for string-valued vertices; otherwise toString falls back to the
        // uid.
        if (vertex.getValueType().equals("string")) {
            stringValue = vertex.toString();
        }
        uid = vertex.unique_id;
    }

    public ListItem(int id, int uid, String value) {
        this.id = id;
        this.uid = uid;
        this.stringValue = value;
    }

    /**
     * Gets internal string for display
     *
     * @return string to display
     */
    public String toString() {
        if (stringValue == null) {
            return Integer.toString(uid);
        }
        return stringValue;
    }

    /**
     * Sets text to display on list. If text is not null, it'll be displayed
     * insted of uid.
     *
     * @param text text to display
     */
    public void setText(String text) {
        stringValue = text;
    }

    /**
     * Equality uses the id only. The uid and the display text are ignored, so items with equal ids
     * but different text are equal.
     */
    public boolean equals(Object another) {
        if (super.equals(another)) {
            return true;
        }
        if (another instanceof ListItem) {
            ListItem item = (ListItem) another;
            if (item.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public int getId() {
        return id;
    }
}
