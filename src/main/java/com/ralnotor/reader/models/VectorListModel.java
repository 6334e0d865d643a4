/*
 * Shows the ListItem vector given to setParameters as a list. Each row is a TextView that holds
 * the element's toString text and is as wide as the screen.
 */
package com.ralnotor.reader.models;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;

import java.util.Vector;

public class VectorListModel extends BaseAdapter {
	Vector<ListItem> data=null;
	
    public int getCount()
    {
    	
       // Before setParameters is called, data is null and the list reports no rows.
       if (data == null)
			return 0;
		return data.size();
    }
    public ListItem getElementAt(int position){
    	return data.elementAt(position);
    }
    public void setParameters(Vector<ListItem> myvector){
    	// Keeps the caller's vector itself rather than a copy.
    	data= myvector;
    }
    public Object getItem(int i)
    {    	
       return null;
    }
    
    public long getItemId(int i)
    {
        // The row id is simply the position.
        return i;
    }


	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;
		
		// Padding is set only on new views, and recycled ones keep it.
		if(convertView == null){
			TextView tv = new TextView(Manager.getInstance().getContext());
			tv.setPadding(9,9,9,9);
			view = tv;
		}
		else{
			view = convertView;
		}
		int aux  = Manager.getInstance().getScreenWidth();
		
		AbsListView.LayoutParams par = new AbsListView.LayoutParams(aux, AbsListView.LayoutParams.WRAP_CONTENT);
		
		view.setLayoutParams(par);
		
        ((TextView) view).setText(data.get(position).toString());
        
		return view;
	} 

}
