/*
 * Holds one item of a hierarchy: its title, optional id and parent id taken from a vertex, and an
 * ordered list of child nodes. Titles are normalized on every set, and child counts go through the
 * empty flag rather than the list alone.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Vector;

/**
 * This class is used as a universal item for hierarchy item, which can contain
 * other such items.
 *
 */
public class Node {

    /**
     * Starts true and turns false on the first addChild; setEmpty can change it either way
     * independently of the list.
     */
    private boolean empty = true;

    private Vector<Node> _children;
    private String _title;
    private int id;
    private int parentID;

    public Node(CGVertex vertex) {
        this.id = vertex.id;
        this.parentID = vertex.parent_id;
        // The id is assigned first so that the log line for a null title reports it.
        setTitle(vertex.toString());
    }

    public Node(String _title) {
        setTitle(_title);
    }

    public String toString() {
        return _title;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Sets a title and automatically wraps the content of sup and sub tags in a
     * small tag.
     *
     * @param title title
     */
    public void setTitle(String title) {
        if (title == null) {
            _title = "";
            RALNOTORLogger.d("NODE", "Node with id=" + id + " has empty title");
            return;
        }

        // For example, "x<sup>2</sup>" becomes "x<sup><small>2</small></sup>"; the lazy match
        // wraps each pair separately, and empty tags are left alone.
        _title = title.toString().replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>");
    }

    public void addChild(Node n) {
        if (_children == null) {
            _children = new Vector<>();
        }
        _children.addElement(n);
        empty = false;
    }

    public Node getChild(int number) {
        return _children.elementAt(number);
    }

    public int getNumberOfChilds() {
        // After setEmpty(true) this reports 0 even when children exist.
        if (empty) {
            return 0;
        }

        if (_children == null) {
            _children = new Vector<>();
        }
        return _children.size();
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean equals(Object obj) {
        // Uses Object identity, so two nodes with the same id and title are not equal.
        return super.equals(obj);
    }

    public int getId() {
        return this.id;
    }

    public int getParentId() {
        return this.parentID;
    }
}
