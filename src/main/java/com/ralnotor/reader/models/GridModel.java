/*
 * Renders a grid vertex of the CGDB graph as an HTML page holding one table. getAsHTML reads the
 * column and row counts first. It then writes a header row from the "column name" children,
 * followed by one row per "row" child with its "field" children as cells. Short rows are padded
 * with empty cells. The style block is built on first use and cached in css.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

/**
 * The Class GridModel.
 */
public class GridModel {
    
    private CGDB database;
    private String css;
    
    public GridModel(CGDB db) {
        database = db;
    }
    
    public String getAsHTML(int gridid) {
        // The column count is the value of the first "column count" child. The row count is the
        // first "row" child plus the siblings after it (successors_left + 1).
        int columnCount = getColumnCount(gridid);
        int rowCount = getRowCount(gridid);
        StringBuilder html = new StringBuilder("<html><head>"+getCSS()+"</head><body><table colspan='4' class='sofT' cellspacing='0'>");
        //append column names
        CGCursor cursor = new CGCursor(database, gridid);
        cursor.goToFirstChild("column name");
        html.append("<tr>");
        // Exactly columnCount header cells are written, stepping from the first "column name"
        // child through its following siblings.
        for (int i=0; i<columnCount; i++) {
            html.append("<td class='header'>");
            String cName = cursor.getVertex().toString();
            if (cName != null)
                html.append(cName);
            html.append("</td>");
            cursor.goNext();
        }
        html.append("</tr>");
        
        // fill the grid
        cursor = new CGCursor(database, gridid);
        cursor.goToFirstChild("row");
        for (int i=0; i<rowCount; i++) {
            html.append("<tr>");
            int j = 0;
            // At most columnCount fields are written per row, and extra fields are ignored. When
            // the fields run out, j is moved past the cell just written before the break, so the
            // padding loop fills the rest. With 4 columns and 2 fields, cells 0 and 1 are written,
            // goNext fails at j=1, j becomes 2, and 2 empty cells follow. A row with no fields
            // gets 4 empty cells.
            if (cursor.goToFirstChild("field")) {
                for (j=0; j<columnCount; j++) {
                    html.append("<td class='cell'>");
                    String cell = cursor.getVertex().toString();
                    if (cell != null)
                        html.append(cell);
                    html.append("</td>");
                    if (!cursor.goNext("field")) { // no more fields in this row
                        j++;
                        break;
                    }
                }
                // goUp returns from the field level to the row, so goNext then moves to the next
                // row sibling.
                cursor.goUp();
            }
            for (; j< columnCount; j++) {
                html.append("<td></td>");
            }
            cursor.goNext();
            html.append("</tr>");
        }
        html.append("</table></body></html>");
        return html.toString();
    }
    
    /**
     * return number of columns
     */
    private int getColumnCount(int nodeID) {
        CGCursor cur = new CGCursor(database, nodeID);
        cur.goToFirstChild("column count");
        return cur.getVertex().value;
    }
    
    /**
     * return number of rows
     */
    private int getRowCount(int gridid) {
        CGCursor cur = new CGCursor(database, gridid);
        cur.goToFirstChild("row");
        return cur.getVertex().successors_left + 1;
    }
    
    private String getCSS() {
        // Built once. The output of HTMLMediator.getCSSPath() is appended after the inline style.
        if (css == null)
            css = "<style type=\"text/css\">" +
            		"td.header{ border-bottom: 1px solid #000000;" +
            		"background-color: #BEC8D1;" +
            		"border-right: 1px solid #000000;" +
            		"text-align: left;" +
            		"text-indent: 5px;" +
            		"font-family: Verdana;" +
            		"font-weight: bold;" +
            		"font-size: 11px;" +
            		"color: #404040; }" +
            		"td.cell{ text-align: center;" +
            		"font-family: Verdana;" +
            		"font-weight: normal;" +
            		"font-size: 11px;" +
            		"color: #404040;" +
            		"width: 580px;" +
            		"background-color: #fafafa;"+
            		"border-bottom: 1px solid #000000;" +
            		"border-right: 1px solid #000000;}" +
            		"table.sofT{ text-align: center;" +
            		"font-family: Verdana;" +
            		"font-weight: normal;" +
            		"font-size: 11px;" +
            		"color: #404040;" +
            		"width: 580px;" +
            		"background-color: #fafafa;"+
            		"border-left: 1px solid #000000;" +
            		"border-top: 1px solid #000000;" +
            		"}</style>" + HTMLMediator.getCSSPath();
        return css;
    }
}
