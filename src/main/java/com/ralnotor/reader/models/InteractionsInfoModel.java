/*
 * Builds an HTML block of interaction entries from graph-database vertices and returns it through
 * generateHTML. setParameters reads the 'field name' children of one vertex as headings and the
 * 'field' children of another as values. It groups the values in threes and writes one content div
 * per group, each headed by the description chosen through setClass. The result is kept in a
 * field, so each setParameters call replaces the previous output.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Vector;

public class InteractionsInfoModel extends HtmlModel {

    /**
     * Selects the class description; values other than 1 to 4 also leave the description div
     * empty.
     */
    private int interactionClass = -1;
    private Vector<String> field_names;
    private CGDB database;
    private String text;
    private static final int FIELD_COUNT = 3;

    protected String generateTitle() {
        return null;
    }

    public InteractionsInfoModel(CGDB db) {
        database = db;
        text = "";
    }

    public void setParameters(int fields_parent, int id) {
        text = "";
        htmlBuffer = null;
        int i, j;
        CGCursor cursor = new CGCursor(database, fields_parent);
        Vector<CGVertex> vertices = new Vector<CGVertex>();
        cursor.getVertices(vertices, "field name");
        field_names = new Vector<String>();
        for (i = 0; i < vertices.size(); i++) {
            field_names.addElement(vertices.elementAt(i).toString());
        }
        CGCursor cursor1 = new CGCursor(database, id);
        Vector<CGVertex> vertices1 = new Vector<CGVertex>();
        cursor1.getVertices(vertices1, "field");
        // Integer division drops trailing fields that do not fill a group: seven field vertices
        // give two interactions, and the seventh is never shown.
        int interactions_count = vertices1.size() / FIELD_COUNT;
        int field_seeker = 0;
        for (i = 0; i < interactions_count; i++) {
            text += "<div id='content'><div class='inx_class_description'>";
            // interactionClass is read while the text is built, so setClass must come before
            // setParameters. With the default -1, the description div is empty.
            switch (interactionClass) {
                case 1:
                    text += "Class 1: Almost always contraindicated";
                    break;
                case 2:
                    text += "Class 2: Use together possible under special circumstances, eg, careful monitoring, dosage adjustment";
                    break;
                case 3:
                    text += "Class 3: Risk of interaction appears small relative to typical benefits of concomitant use";
                    break;
                case 4:
                    text += "Class 4: Although an interaction has been hypothesized, the full weight of the evidence suggests that it either does not exist or is clinically unimportant";
                    break;
            }
            text += "</div>";
            for (j = 0; j < FIELD_COUNT; j++) {
                // The heading cycles through the first three field names, so field 4 uses name 1.
                // With fewer than three names, elementAt throws.
                text += "<div class='inx_detail'><b>" + field_names.elementAt(field_seeker % FIELD_COUNT).toString() + ":</b> ";
                String field_text = vertices1.elementAt(field_seeker).toString();
                text += field_text;
                text += "<br><br></div>";
                field_seeker++;
            }
            text += "</div>";
        }
    }

    public void setClass(int c) {
        interactionClass = c;
    }

    protected String generateHTML() {
        return text;
    }
}
