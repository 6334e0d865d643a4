/*
 * Shows a searchable list of the entries under a graph vertex, with the text of the selected entry
 * loaded into the view. lowLevelJump first runs checkLink, which also picks linear or binary
 * search. It then builds the list model with fill, puts the search bar on top with the list view
 * expanded below, and selects row 0. Typing in the search bar goes through onTextChanged, which
 * searches the model, scrolls to and loads the match, and highlights it. Views and model are built
 * lazily and dropped by contextReset, while idLastSelectIndex keeps a row from being reloaded when
 * it is already shown.
 */
package com.ralnotor.reader.mediators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.ralnotor.reader.models.IndexSearchResultModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.AbbreviationsView;
import com.ralnotor.reader.views.SearchBarView;

public class AbbreviationsMediator extends Mediator implements TextWatcher, AdapterView.OnItemClickListener {
	
	private CGDB database;
	private Manager manager;
	
	private AbbreviationsView abbreviationsView;
	private ViewPosition abbreviationViewPosition;
	private SearchBarView searchBar;
		
	private int searchMode;
	// Index of the last item selected in the list
    private int idLastSelectIndex;
	
    private IndexSearchResultModel indexSearchResultModel;

    public AbbreviationsMediator(Manager mngr, CGDB db) {
        this.manager = mngr;
        this.database = db;
    }
    
	@Override
	public void init() {
		// Starts with no search mode and drops any views or model left from an earlier context.
		idLastSelectIndex = 0;
		searchMode = 0;
		contextReset();
	}

	@Override
    public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
        if(!checkLink(link)) {
        	return false;
        }

        int id = link.getId();
        jumpState.handled = true;
        fill(id, true);
        manager.setView(new ViewPosition(getSearchBar(manager), ViewPosition.TOP, 1));
        manager.setView(getAbbreviationViewPosition());
        
        // Row 0 may be the row selected before this jump; clearing the index to -1 keeps the
        // onItemClick below from ignoring it.
        idLastSelectIndex = -1;
        CGCursor cursor = new CGCursor(database, id);
		// A jump that lands on a "field" vertex moves up to its parent, so the history shows the
		// entry's name and not the field's.
		if(cursor.getVertex().getVertexType().equals("field")) cursor.goUp();
		manager.setHistoryName(cursor.getVertex().toString());
        onItemClick(null, null, 0, -1);
        return true;
    }
	
	private boolean checkLink(JumpLink link) {
		int id = link.getId();
        // Valid ids run from 1 to the vertex count inclusive, so 0 and negative ids are rejected.
        if(id <= 0 || id > database.getVertexCount()) {
        	return false;
        }
        
        if(!link.getTableType().equals("definitions")) {
        	return false;
        }

        CGCursor cursor = new CGCursor(database, id);
        // Checking the link also sets searchMode as a side effect (default LINEAR_SEARCH, or
        // BINARY_SEARCH with a "binary search" hint). It must run before fill, which hands the mode
        // to the model.
        searchMode = IndexSearchResultModel.LINEAR_SEARCH;
        
        // A "binary search" hint switches the list to binary search mode
        if(cursor.goToFirstChild("hint")) {
        	// Walks the "hint" siblings and stops at the first one reading "binary search"; with
        	// no such hint the mode stays linear.
        	do {
        		if(cursor.getVertex().toString().equals("binary search")) {
        			searchMode = IndexSearchResultModel.BINARY_SEARCH;
        			break;
        		}
        	} while(cursor.goNext("hint"));
        }
		return true;
	}

	@Override
	public void postLowLevelJump() {}

	@Override
	public void contextReset() {
        abbreviationsView = null;
        indexSearchResultModel = null;
        searchBar = null;
	}
	
	private void fill(int id, boolean reset) {
        // A reset builds the model anew for this id, with the link's searchMode.
        if (indexSearchResultModel==null || reset) {
            indexSearchResultModel = new IndexSearchResultModel(database, id, "hierarchy item", manager.getContext());
            getAbbreviationsView().setListAdapter(indexSearchResultModel);
            // The view keeps its bounds, so its list lays out the new rows only when asked.
            getAbbreviationsView().list.layoutChildren();
            indexSearchResultModel.setSearchMode(searchMode);
        }
    }

	private AbbreviationsView getAbbreviationsView() {
		if(abbreviationsView==null) {
			abbreviationsView = new AbbreviationsView(manager.getContext());
			abbreviationsView.setOnItemClickListener(this);
		}
		return abbreviationsView;
	}
	
    private SearchBarView getSearchBar(Manager manager) {
        if (searchBar==null) {
            searchBar = new SearchBarView(manager.getContext(), this);
        }
        return searchBar;
    }

	@Override
	public void afterTextChanged(Editable arg0) {}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
	
	private ViewPosition getAbbreviationViewPosition() {
        // Built once and then reused on later jumps.
        if (abbreviationViewPosition == null) {  
            abbreviationViewPosition = new ViewPosition(getAbbreviationsView(), ViewPosition.EXPAND);
        }
        return abbreviationViewPosition;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Negative positions and the row already shown are ignored, so clicking the current row
		// again does not reload its text.
		if(position<0 || position == idLastSelectIndex)	return;
		idLastSelectIndex = position;
		
		ListItem li = indexSearchResultModel.getElementAt(position);
		CGCursor cursor = new CGCursor(database, li.getId());
		// The view shows the text of the item's first "field" child.
		cursor.goToFirstChild("field");
		
		String text = cursor.getVertex().toString();
		getAbbreviationsView().loadData(text);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        // A negative result means no match, and the list is then left where it is.
        final int id = indexSearchResultModel.search(s.toString());
        if(id>=0) {
        	 // The selection is posted so that it runs after the list has taken in pending
        	 // changes, then re-laid out to show it.
        	 getAbbreviationsView().list.post(new Runnable() {
        		@Override
        		public void run() {
        			getAbbreviationsView().list.setSelection(id);
        			getAbbreviationsView().list.layoutChildren();
        		}
        	});
        	 // Loads the matched row's text at once, without waiting for the posted scroll.
        	 onItemClick(null, null, id, 0);
        }
        
        // Empty text clears the highlight; otherwise the search result is highlighted, which is -1
        // when nothing matched.
        if(s==null || s.length()==0) indexSearchResultModel.setHighlightedIndex(-1);
        else indexSearchResultModel.setHighlightedIndex(id);
	}
}
