/*
 * Builds a breadcrumb trail of ancestor titles for a vertex in the CGDB graph and serves it as a
 * list adapter. setParameters walks from the vertex up to the root and stores one ListItem and one
 * rendered Spanned per ancestor in two parallel vectors, outermost first. getCount, getElementAt
 * and getView then read those vectors. The text color is read from configuration once, in the
 * constructor.
 */
package com.ralnotor.reader.models;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Collections;
import java.util.Vector;

/**
 * The Class ContextBarModel.
 */
public class ContextBarModel extends BaseAdapter {
    
    private CGDB database;
    private Vector<ListItem> idList;
    private Vector<Spanned> spanneds;
    private Spanned empty = Html.fromHtml("");
    private int textColor;
    
    public ContextBarModel(CGDB db) {
        database = db;
        idList = new Vector<ListItem>();
        spanneds = new Vector<Spanned>();
        textColor = 0x000000;
        try {
            String s = Config.getString("content", "breadcrumb_trail.text_color");

            // The value is expected as one leading character followed by hex digits: "#336699"
            // parses to 0x336699, and adding 0xFF000000 makes it opaque, giving 0xFF336699. A
            // missing value or bad digits throws, and the catch keeps the default.
            textColor = 0xFF000000 + Integer.parseInt(s.substring(1, s.length()), 16);
        } catch (Exception e) {
            // keep the default color
        }
    }
    
    public void setParameters(int id) {
        initModel(id);
    }
    
    /**
     * builds the breadcrumb trail for the given id, fills spanneds with the titles
     * @param id
     */
    private void initModel(int id) {
        // Out-of-range ids return before the vectors are cleared, so the previous trail stays in
        // place.
        if (id < 0 || id >= database.getVertexCount())
            return;
        CGCursor pos = new CGCursor(database, id);
        idList.clear();
        spanneds.clear();
        // Hints are checked under the nearest "table" vertex above id. The vectors are already
        // cleared at this point, so a "no path" hint leaves an empty trail.
        pos.goUp("table");
        
        // we should not set the breadcrumb trail if there is a "no path" hint associated with this id
        if (pos.goToFirstChild("hint"))
        {
            do {
                if (pos.getVertex().toString().equals("no path"))
                {
                    return;
                }                
            } while (pos.goNext("hint"));
        }   
        
        CGCursor tempPos = new CGCursor(database, id);

        // For a field, one extra step up makes the loop start above the field's parent, so neither
        // the field nor its parent appears in the trail.
        if (tempPos.getVertex().getVertexType().equals("field")) {
        	tempPos.goUp();
        }
        
        // Each pass moves one level up and records that ancestor. Vertex 0 ends the walk and is
        // not added. For vertex V under P, under Q, under root 0, this adds P and then Q.
        while (true) {
            tempPos.goUp();
            if (tempPos.getVertex().id == 0) {
                break;
            }
            String s = tempPos.getVertex().toString();
            if (s != null) {
            	// Sub/superscript contents are wrapped in small, and whole anchor elements are
            	// removed together with their text.
            	s = s.replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>");
            	s = s.replaceAll("<(a|A).*?</(a|A)>", "");
            	spanneds.addElement(Html.fromHtml(s));
            } else {
                spanneds.addElement(empty);
            }
            ListItem li = new ListItem(tempPos.getVertex());
            idList.addElement(li);
        }
        // The last element is the topmost ancestor below the root. It is dropped when it is a
        // table whose first "table type" child is one of the listed types. The same position is
        // removed from both vectors so they stay aligned.
        if (idList.size() > 0) {
            CGCursor current = new CGCursor(database, idList.lastElement().getId());
            if (current.getVertex().getVertexType()
                    .equals("table")
                && current.goToFirstChild("table type")) {
                String tableType = current.getVertex().toString();
                Vector<String> prohibitedTableTypes = new Vector<String>();
                prohibitedTableTypes.add("questionnaire");
                prohibitedTableTypes.add("calculators");
                prohibitedTableTypes.add("figure");
                prohibitedTableTypes.add("extended calculators");

                if (prohibitedTableTypes.contains(tableType)) {                    
                    int location = idList.size() - 1;
                    idList.removeElementAt(location);
                    spanneds.removeElementAt(location);
                }
            }
        }
        // Reversing puts the outermost ancestor first, so the example above reads Q, P.
        Collections.reverse(idList);
        Collections.reverse(spanneds);
    }
    
    public ListItem getElementAt(int pos) {
        // Positions past the end give null, and negative positions give the first item.
        return pos >= idList.size() ? null : (pos < 0 ? idList.get(0) : idList.get(pos));
    }

    @Override
    public int getCount() {
        return idList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label;

        if (convertView == null)
        {
            label = new TextView(Manager.getInstance().getContext());
            label.setPadding(3, 3, 3, 3);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            label.setTextColor(textColor);            
            
        }
        else
        {
            label = (TextView)convertView;
        }
        
        // The width is set on every call, so recycled labels follow the view manager's current
        // width.
        int width = Manager.getInstance().getViewManager().getWidth();

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
        		width, AbsListView.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(lp);        
         
        if (position < spanneds.size())
        {
            label.setText(spanneds.get(position)); 
        }  
               
		return label;
	}
}
