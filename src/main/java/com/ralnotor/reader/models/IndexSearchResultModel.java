package com.ralnotor.reader.models;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.TypeFaceHelper;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

/**
 * The Class IndexSearchResultModel.
 */
public class IndexSearchResultModel extends BaseAdapter {
    
    public static final int LINEAR_SEARCH = 1;
    public static final int BINARY_SEARCH = 2;
    private CGDB database;
    private ListItem id_list[];
    private Spanned spanneds[];
    private int size;
    private int highlightIndex = -1;
    private String vertexType;
    private Spanned empty = Html.fromHtml("");

    
    private int searchMode = BINARY_SEARCH;
    
    private int idIndex;
    
    public IndexSearchResultModel(CGDB db) {
        database = db;
        vertexType = "hierarchy item";
        highlightIndex = -1;
    }
    
    public IndexSearchResultModel(CGDB db, int indexTabId, String vertexType, Context context) {
        database = db;
        this.vertexType = vertexType; 
        initModel(indexTabId);
    }
    
    public void setParameters(int IndexTabId) {
        initModel(IndexTabId);
    }
    
    
    /**
     * initializes id list.
     * @param indexTabId
     */
    private void initModel(int indexTabId) {
    	// This only sizes the arrays; entries are loaded lazily by getElementAt. The size is the
    	// first entry plus its successors_left, so entries must be consecutive siblings.
    	this.idIndex = indexTabId;
    	// get index size
        CGCursor pos = new CGCursor(database, indexTabId);
        pos.goToFirstChild(vertexType); //all characters index items must be children of Index
        size = pos.getVertex().successors_left + 1;
        //init arrays
        id_list = new ListItem[size];
		spanneds = new Spanned[size];
    }
    
    /**
     * Every read starts again at the first entry and moves forward pos times.
     */
    private ListItem readElementAt(int pos) {
    	//to read right screen get back to index entry
    	CGCursor pos2 = new CGCursor(database, idIndex);
    	pos2.goToFirstChild(vertexType);
    	//skip pos entries to read right screen
    	pos2.goForward(pos);    	
    	
        return new ListItem(pos2.getVertex());
    }
    
    /**
     * 
     * @return size
     */
    public int getSize() {
    	return size;
    }
    
    /**
     * returns the list item at the given position
     * @param pos position of the element
     * @return list item
     */
    public ListItem getElementAt(int pos) {
        // A negative pos returns slot 0 as stored, without loading it.
        if (pos < 0)
            return id_list[0];
        // id_list and spanneds are filled together, so spanneds[pos] is set whenever id_list[pos]
        // is.
        if (id_list[pos] == null) {
            ListItem li = readElementAt(pos);
        	// render sub/sup text in a smaller font
        	if (li.toString() != null) {
        		String s = li.toString();
                s = s.replaceAll("<(sub|SUB|sup|SUP)>(.+?)</(sub|SUB|sup|SUP)>", "<$1><small>$2</small></$3>");
        		spanneds[pos] = Html.fromHtml(s);
        	} else {
    			spanneds[pos] = empty;
    		}
        	id_list[pos] = li;
        }
        return id_list[pos];
    }
    
    /**
     * returns index of this id (0 for first),
     * return -1 if not found
     * 
     * @param id hierarchy item ID
     * @return
     */
    public int getIndexOfId(int id) {
        //simple binary search
        int min = 0;
        // This binary search by id requires entries sorted by ascending id. Each probed entry gets
        // loaded.
        int max = size-1;
        
        while (min <= max) {
            int mid = (min+max) / 2;
            if (id_list[mid] == null)
                getElementAt(mid);
            int cmp = id_list[mid].getId();
            if (cmp == id) {
                return mid;
            }
            else if (id < cmp) {
                max = mid - 1;
            }
            else {
                min = mid + 1;
            }
        }
        return -1;
    }
    
    @Override
    public int getCount() {
        return size;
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
            label.setPadding(9, 9, 9, 7);
            label.setLineSpacing(2f, 1f);
            Typeface tf = TypeFaceHelper.getTypeFace();
            if (tf != null) {
            	label.setTypeface(tf);
            }
        }
        else
        {
            label = (TextView)convertView;
        }
        
        int width = Manager.getInstance().getScreenWidth();
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT);        
        label.setLayoutParams(lp);

		// Calling getElementAt fills spanneds[position] as a side effect.
		if (spanneds[position] == null) {
			// loads the element and its spanned text
			String s = this.getElementAt(position).toString();
			// An entry without text is shown empty.
			if (s != null) s = s.trim();
		}
		label.setText(spanneds[position]);
        
        if (position == highlightIndex) {
        	label.setBackgroundColor(0xA0999999);
        }
        else {
        	label.setBackgroundColor(0x00000000);
        }
		return label;
	}
	
	public void setSearchMode(int m) {
		this.searchMode = m;
	}
	
	public void setHighlightedIndex(int m) {
		this.highlightIndex = m;
	}
	
	public int getHighlightedIndex() {
		return this.highlightIndex;
	}
	
	/**
	 * Strings should be in lower case.
	 * 
	 * @param s
	 * @return index of the element from the prefix
	 */
	public int search(String s) {
		// An empty prefix matches the first entry. Both modes compare s lowercased against
		// lowercased titles.
		if (s.length() == 0) return 0;
		int ret = -1;
		if (searchMode == BINARY_SEARCH) {
			String s_low = s.toLowerCase();
			ret = searchString(s_low);
			if (ret >= 0) {
				String elem = this.getElementAt(ret).toString().toLowerCase();
	            // findClosest runs only when the found title really starts with the prefix.
	            if (elem.startsWith(s_low)) {
	                ret = findClosest(ret, s_low);
				}
			}
		} else if (searchMode == LINEAR_SEARCH) {
			ret = linearSearch(s.toLowerCase());
		}
		
		return ret < 0 ? -1 : ret;
	}

	/**
	 * Apply simple linear search
	 * 
	 * @param s
	 * @return
	 */
	private int linearSearch(String s) {
		for (int i = 0; i < size; i++) {
			String elem = this.getElementAt(i).toString().toLowerCase();
			elem = elem.replaceAll("<.+?>", "");
			if (elem.startsWith(s)) {
				return i;
			}
		}
		return -1;
	}

	/**
     * skips the following elements that sort before the prefix
     * @param ret index
     * @param s prefix
     * @return index of the last element before the first one not sorting before the prefix
     */
    private int findClosest(int ret, String s) {
        //go right
        int i;
        // This moves right while the next title, markup included, sorts before the prefix, and
        // returns the last such index.
        for (i = ret + 1; i < size && this.getElementAt(i).toString().toLowerCase().compareTo(s) < 0; i++) {
        }
        return i - 1;
    }
	
	/**
	 * compares the prefix to the element at the given index
	 * 
	 * @param s prefix
	 * @param elemIndex index of element to compare
	 * @return
	 */
	private int compare(String s, int elemIndex) {
		String elem = this.getElementAt(elemIndex).toString();
		// Tags are removed and the title is cut to the prefix length, so "Abcd" against "ab"
		// compares equal.
		elem = elem.replaceAll("<.+?>", "");
		
		int i;
		/* We are inclusive, which means that if the search string is
		   a prefix of one of the stored strings, they are considered equal. */
		if (elem.length() > s.length())
			elem = elem.substring(0, s.length());
		i = elem.compareToIgnoreCase(s);

		return i;
	}

	/**
	 * Quick search of a string within sorted array of ListItems
	 * @param s prefix
	 * @return index of first element matching the prefix
	 */
	public int searchString(String s) {
		//simple binary search
	    int min = 0;
	    int max = size-1;
	    
	    // On equality mid stays the upper bound, which narrows toward the first matching entry.
	    while (min < max) {
	    	int mid = (min+max) >> 1;
	        int cmp = compare(s, mid);
	        if (cmp < 0) {
	            min = mid + 1;
	        } 
	        else if (cmp > 0) {
	            max = mid - 1;
	        } else {
	        	max = mid;
	        }
	    }
	    // max is -1 when the index is empty or the search ran off the left end.
	    if (max == -1)
	    	max = -1;
	    else {
		    String sf = getElementAt(max).toString().toLowerCase();
		    sf = sf.replaceAll("<.+?>", "");
		    if (!sf.startsWith(s)) {
	    		// retry with the last character of the prefix stepped back by one letter
	    		if (s.length() != 0) {
	    			char lastChar = s.charAt(s.length() - 1);
	    			// With no match, the search retries with the last letter stepped back, e.g.
	    			// "ac" becomes "ab". This applies only to 'b' to 'z', so the recursion is
	    			// bounded.
	    			if (lastChar > 'a' && lastChar <= 'z') {
		    			String nextStringCandidate = s.substring(0, s.length() - 1) + (char)(lastChar - 1);
		    			return searchString(nextStringCandidate);
	    			}
	    		}
		    	max = -1;
		    }
	    }
	    return max;		
	}

}
