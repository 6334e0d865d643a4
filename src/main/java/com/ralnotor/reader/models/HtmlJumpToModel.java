/*
 * Produces an HTML body with one link per anchor from Manager's current anchor list. Each link's
 * href is the anchor id and its text is the description. Anchors without a description are
 * skipped, and a null list yields an empty body. HtmlModel.getHTML caches the result until it is
 * cleared.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.ui.components.Manager;

import java.util.Iterator;
import java.util.Vector;

/**
 * The Class HtmlJumpToModel.
 */
public class HtmlJumpToModel extends HtmlModel {

    public HtmlJumpToModel() {
        
    }

    
    @Override
    protected String generateHTML()
    {
        String html = "<body style='background-color: transparent'>";
        Vector<AnchorTableModel.Anchor> anchors = Manager.getInstance().getHtmlAnchors();
        if (anchors != null)
        {
            Iterator<AnchorTableModel.Anchor> i = anchors.iterator();
            while (i.hasNext())
            {
                AnchorTableModel.Anchor anchor = i.next();
                if (anchor.desc != null)
                {
                    html += "<div class=\"field_head jumpto\"><a href=\"" + anchor.id + "\">" + anchor.desc + "</a></div>";
                }
                
            }
        }
        html += "</body>";

        return html;
    }
}
