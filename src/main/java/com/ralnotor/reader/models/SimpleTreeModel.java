/*
 * Shows the "hierarchy item" children of one database vertex as a list, one Node per child. The
 * constructor fills the list once by walking those children with a cursor, and the adapter methods
 * only read that list afterwards. Each row is a TextView with the child's HTML title. A right
 * arrow is added when that child has "hierarchy item" children of its own.
 */
package com.ralnotor.reader.models;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.R;
import com.ralnotor.reader.objects.Node;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.ArrayList;

public class SimpleTreeModel extends BaseAdapter {
	public String CRT_TABLE_COMPARE_ALL = "Compare All";
	
	private ArrayList<Node> items;
	private CGDB database;

    public SimpleTreeModel(CGDB _dataSource, int id) {		
    	database = _dataSource;
	    items = new ArrayList<Node>();
	    
	    this.fillList(id); //filltheitems
	}

	/**
	 * The cursor starts at vertex id and steps into its first child, then moves across siblings
	 * with goNext. If there is no such child, items stays empty and getCount returns 0.
	 */
	protected void fillList(int id){
	    CGCursor cursor = new CGCursor(database,id);
	    	    
	    boolean toCycle =  cursor.goToFirstChild("hierarchy item");
	    if (toCycle){
	    	do{        
	    		Node node = new Node(cursor.getVertex());
	    		items.add(node);
	    		
	    		// Steps down one level only to learn whether this child has children, which sets
	    		// the empty flag used for the arrow in getView.
	    		if (cursor.goToFirstChild("hierarchy item")){
	    			node.setEmpty(false);
	    			// Returns to the sibling level so the following goNext continues along this
	    			// node's siblings rather than the grandchild's.
	    			cursor.goUp();
	    		}
	    		else{
					node.setEmpty(true);
	    		} 		    		    			    	
	    	} while (cursor.goNext("hierarchy item"));
	    
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the node's own id, not its position.
		return items.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// Padding, line spacing and typeface are set only on new views, and recycled views keep
		// theirs.
		if ( convertView == null ){			
			view = new TextView(Manager.getInstance().getContext());
			view.setPadding(9,9,9,7);
			view.setLineSpacing(2f, 1f);
			Typeface tf = TypeFaceHelper.getTypeFace();
			if(tf != null)
			{
				view.setTypeface(tf);
			}
		} else {
			view = (TextView)convertView;
		}
		int aux = Manager.getInstance().getScreenWidth();
		
		AbsListView.LayoutParams par = new AbsListView.LayoutParams(aux, AbsListView.LayoutParams.WRAP_CONTENT);

		view.setLayoutParams(par);
		Node node = items.get(position);
		
		// The drawable is cleared explicitly because a recycled view may still carry the arrow
		// from an earlier row.
		if (node.isEmpty()){
			view.setCompoundDrawables(null, null, null, null);
		}
		else{
			Drawable img = Manager.getInstance().getContext().getResources().getDrawable(R.drawable.right);
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
		}		
		String str = node.getTitle();
		// A null title becomes an empty string before Html.fromHtml.
		if (str == null){
			str = "";
		}
		view.setText(Html.fromHtml(str));

		return view;
	} 

}
