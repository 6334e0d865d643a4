package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

/**
 * This is a simple class used to determine type of tables and so on.
 *
 */

public class TableInfo {

    /**
     * A single process-wide instance, so the index id cached by getIndexId is shared across every
     * database passed in.
     */
    private static TableInfo tableInfo;
    private int idIndex;
    public int CRT_TABLE_COMPARE_ALL = 1;


    public static TableInfo getTableInfo() {
        if (tableInfo == null) {
            tableInfo = new TableInfo();
        }
        return tableInfo;
    }

    /**
     * Recognize if vertex is a node of tree hierarchy type (ie. search hierarchy)
     *
     * @return true if vertex is part of tree
     */
    public boolean isTree(CGDB db, int id) {
        CGCursor cursor = new CGCursor(db, id);
        // Climbs through every hierarchy item ancestor to the top of the hierarchy before moving
        // to the owning table.
        while (cursor.goUp("hierarchy item")) {
        }
        cursor.goUp("table"); // head
        if (cursor.goToFirstChild("table type")) {
            // Compared ignoring case, unlike the exact match in isCRTTable.
            return cursor.getVertex().toString().equalsIgnoreCase("linked tight hierarchy");
        } else {
            return false;
        }
    }

    /**
     * Recognize if vertex belongs to content reference table
     *
     * @return true if vertex is part of CRT table
     */
    public boolean isCRTTable(CGDB db, int id) {
        CGCursor cursor = new CGCursor(db, id);
        while (cursor.goUp("hierarchy item")) {
        }
        cursor.goUp("table"); // head
        if (cursor.goToFirstChild("table type")) {
            return cursor.getVertex().toString().equals("tight crt");
        } else {
            return false;
        }
    }

    /**
     * Checks if node is last in CRT table.
     */
    public boolean isLastNodeInCRTTable(CGDB db, int id) {
        CGCursor cursor = new CGCursor(db, id);
        if (cursor.getVertex().getVertexType().equals("hierarchy item")) {
            // True when the vertex has no hierarchy item child, or when its first such child has
            // none.
            if (cursor.goToFirstChild("hierarchy item")) {
                return !cursor.goToFirstChild("hierarchy item");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Check if tree node is part of index.
     */
    public boolean isIndex(CGDB db, int id) {
        CGCursor cursor = new CGCursor(db, id);
        while (cursor.goUp("hierarchy item")) {
        }
        cursor.goUp("table"); // head
        return cursor.getVertex().id == getIndexId(db);
    }
    
    private int getIndexId(CGDB db) {
        // A non-positive value means the bookmark has not been looked up yet, so a non-positive
        // bookmark result is looked up again on every call.
        if (idIndex <= 0) {
            idIndex = db.getBookmark("INDEX");
        }
        return idIndex;
    }
}
