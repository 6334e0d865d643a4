/*
 * Shows a database node as a list of items, with a search bar above it unless the node's view mode
 * is "list", and turns typing, item taps and scrolling into jumps and history entries.
 * lowLevelJump accepts a link only when checkLink approves it, builds or reuses the list and the
 * cached result model for that node id, then restores the search text; postLowLevelJump applies
 * the saved scroll afterwards. The list, search bar and current result model are shared by every
 * handler here and are dropped by contextReset. Two flags stop history edits and delayed jumps
 * while lowLevelJump sets the search text itself.
 */
package com.ralnotor.reader.mediators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.reader.models.IndexSearchResultModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.SearchBarView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class IndexMediator extends Mediator implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {
  
  private CGDB database;
  private int id;
  private int scroll;
  private String historyName;
  /**
   * Result models keyed by node id; a weak reference lets the model be collected, and
   * getResultModel then builds a new one.
   */
  private Hashtable <Integer,WeakReference<IndexSearchResultModel>> models;
  private IndexSearchResultModel resultModel;
  private ListView list;
  private SearchBarView sbv;
  private Manager manager; 
  private boolean blockLinkModify = false;
  private boolean blockTextJump = false;
  /**
   * Set by checkLink on every call and read by lowLevelJump right after it.
   */
  private boolean hasSearchField;
  
  public IndexMediator(Manager mngr, CGDB db){
    manager = mngr;
    database = db;
    models = new Hashtable <Integer,WeakReference<IndexSearchResultModel>>();
  }
  
  public void init(){
    id = 0;
    historyName = null;
    contextReset();
  }

  /**
   * Link parameters: 1 is the scroll position, 2 an optional "search=" string and 3 an optional
   * boolean that, when false, leaves the search text alone. For parameters [itemId, 5,
   * "search=ab"] the list selects the match for "ab", the bar shows "ab" and postLowLevelJump
   * scrolls to 5.
   */
  public boolean lowLevelJump(JumpLink link, JumpState jumpState){
    int id = link.getId();
    if (!checkLink(link)) return false;
    jumpState.handled = true;
    blockLinkModify = true;
    // The list is set up first because getList fills resultModel, which the search below uses.
    manager.setView(getCenterList(id));
    if (hasSearchField) {
      manager.setView(new ViewPosition(getSearchBar(manager), ViewPosition.TOP, 1));
      //now search
      Boolean allowTextUpdate = link.getBooleanAt(3);
      if (allowTextUpdate == null || allowTextUpdate) {
        // setText fires onTextChanged; both flags keep that callback from editing the last history
        // entry or scheduling another jump.
        blockTextJump = true;
        String searchString = link.getStringAt(2);
        if (searchString != null && searchString.startsWith("search=")) {
          searchString = searchString.substring("search=".length());
          int index = resultModel.search(searchString);
          resultModel.setHighlightedIndex(index);
          list.setSelection(index);
          getSearchBar(manager).getEditText().setText(searchString);
          getSearchBar(manager).getEditText().setSelection(searchString.length());
        } else {
          getSearchBar(manager).getEditText().setText("");
        }
      }
      // Cleared even when the text update was skipped.
      blockTextJump = false;
    }
    scroll = getScroll(link);
    historyName = (new CGCursor(database, id)).getVertex().toString();
    manager.setHistoryName(historyName);
    blockLinkModify = false;
    // Stored only after getList, so getList compares the new id with the previously shown one.
    this.id = id;
    return true;
  }
  
  public void postLowLevelJump() {
    // A scroll of 0 means none was given, so the list stays at the position set above.
    if (scroll > 0) list.setSelection(scroll);
  }
  
  public void contextReset() {
    models = new Hashtable <Integer,WeakReference<IndexSearchResultModel>>();
    list = null;
    resultModel = null;
    sbv = null;
  }

  /**
   * Accepts ids from 1 to the vertex count, rejects links whose first parameter is "node", then
   * accepts nodes whose "view mode" child is "list" or "index"; failing that it decides by the
   * "table type" child, or by checkViewMode when there is none.
   */
  private boolean checkLink(JumpLink link){
    int id = link.getId();
    if (id <=0 || id > database.getVertexCount()) return false;
    // Default before any early return; only a "list" view mode clears it.
    hasSearchField = true;
    if (link.hasParameters() && link.getStringAt(0) != null && link.getStringAt(0).equals("node")) return false;
    CGCursor cursor = new CGCursor(database, id);
    if (cursor.goToFirstChild("view mode")) {
      String viewMode = cursor.getVertex().toString();
      if (viewMode.equals("list")) {
        hasSearchField = false;
        return true;
      } else if (viewMode.equals("index")) {
        return true;
      }
    }
    cursor = new CGCursor(database, id);
    if (cursor.goToFirstChild("table type")) {
      String tableType = cursor.getVertex().toString();
      if (tableType.equals("configurable tight hierarchy") || tableType.equals("configurable loose hierarchy")) {
        cursor.goUp();
        if (cursor.goToFirstChild("view mode")) {
          String viewMode = cursor.getVertex().toString();
          if (viewMode.equals("list")) {
            hasSearchField = false;
            return true;
          } else if (viewMode.equals("index")) {
            return true;
          }
        }
      }
      // Any other table type is rejected.
      return tableType.equals("index with fields") ? true : tableType.equals("index");
    } else {
      return checkViewMode(cursor);
    }
  }
  
  private boolean checkViewMode(CGCursor cursor) {
    if (cursor.goToFirstChild("view mode")) {
      return cursor.getVertex().toString().equals("index");
    }
    return false;
  }
  
  private ViewPosition getCenterList(int id) {
    return new ViewPosition(getList(id), ViewPosition.EXPAND);
  }
  
  /**
   * The list is created once per context; later calls only swap the adapter when the requested id
   * differs from the last shown one. Each scroll state change records the current position in
   * history.
   */
  private ListView getList(int id) {
    if (list == null) {
      list = new ListView(manager.getContext());
      list.setAdapter(getResultModel(id));
      list.setOnItemClickListener(this);
      list.setFocusableInTouchMode(true);
      list.setOnScrollListener(new AbsListView.OnScrollListener(){
        
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        }

        public void onScrollStateChanged(AbsListView view, int scrollState){
          savePositionInHistory(); 
        }
        
      });
    } else if (this.id != id) {
      list.setAdapter(getResultModel(id));
    }
    return list;
  }
  
  /**
   * Also assigns the resultModel field, which the text, click and editor handlers read.
   */
  private IndexSearchResultModel getResultModel(int id) {
    WeakReference<IndexSearchResultModel> reference = models.get(id);
    resultModel = null;
    if(reference != null) resultModel = reference.get();
    if (reference == null || resultModel == null) {
      resultModel = new IndexSearchResultModel(database);
      resultModel.setParameters(id);
      reference = new WeakReference<IndexSearchResultModel>(resultModel);
      models.put(id, reference);
    }
    return resultModel;
  }
  
  /**
   * The GO key searches the bar's text and opens the match, or the first visible item when the
   * search returns a negative index. Returning false leaves further handling of the key to the
   * editor.
   */
  private SearchBarView getSearchBar(Manager manager) {
    if (sbv == null) { 
      sbv = new SearchBarView(manager.getContext(), this, this);
      sbv.getEditText().setImeOptions(EditorInfo.IME_ACTION_GO);
      sbv.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
        
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_GO) {
            int id = resultModel.search(v.getText().toString());
            if (id < 0) id = list.getFirstVisiblePosition();
            onItemClick(null, null, id, 0);
          }
          return false;
        }
      });
    }
    return sbv;
  }

  public void afterTextChanged(Editable s) {}
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  /**
   * Runs only when the text has a match. The link built here carries [itemId, index,
   * "search=text"]; empty text clears the highlight with -1 instead of highlighting the match.
   */
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    int index = resultModel.search(s.toString());
    if (index >= 0) {
      JumpLink link = new JumpLink(database);
      link.setId(id);
      int itemId = resultModel.getElementAt(index).getId();
      link.append(itemId);
      link.append(index);       
      link.append("search=" + s.toString());
      if (!blockLinkModify) {
        History.getInstance().modifyLastLink(link);
      }
      if (s != null && s.length() != 0) {
        resultModel.setHighlightedIndex(index);
     } else {
       resultModel.setHighlightedIndex(-1);
     }
      resultModel.notifyDataSetInvalidated();
      list.setSelection(index);
      if (!blockTextJump) {
        // Rebuilt from its serialized form so the appended false becomes parameter 3 of a separate
        // link, not of the one given to History. That false makes the delayed lowLevelJump skip
        // its text update, so no new onTextChanged cycle starts.
        final JumpLink jumpLink = new JumpLink(database, link.getSerialized());
        jumpLink.append(false);
        manager.getContext().handler.postDelayed(new Runnable(){
          public void run(){
            manager.jump(jumpLink, false, false, false);
          }
        }, 500);
      }
    }
  }
  
  public void onItemClick(AdapterView<?> parent, View v, int position, long id){
    makeJump(position);
  }
  
  /**
   * Does nothing while no item is highlighted (index -1).
   */
  public void onClick(View v) {
    int index = resultModel.getHighlightedIndex();
    if (index >= 0) makeJump(index);
  }
  
  /**
   * An item with a "link" child jumps to that stored link; otherwise it jumps to the item's own
   * node.
   */
  private void makeJump(int position) {
    ListItem item = resultModel.getElementAt(position);
    CGCursor cursor = new CGCursor(database, item.getId());
    if (cursor.goToFirstChild("link")) {
      JumpLink jump = cursor.getVertex().getLink();
      manager.jump(jump);
    } else {
      manager.jump(new JumpLink(database, item.getId()));
    }
  }
  
  /**
   * Needs a finished jump (historyName set); records the first visible item, its position and the
   * current search text. getSearchBar creates the bar here if it does not yet exist.
   */
  private JumpLink savePositionInHistory() {
    JumpLink link = null;
    if (database != null && list != null && historyName != null){
      link = new JumpLink(database, id);
      int position = list.getFirstVisiblePosition(); 
      ListItem item = resultModel.getElementAt(position);
      link.append(item.getId());
      link.append(position);
      link.append("search=" + getSearchBar(manager).getEditText().getText().toString());
      History.getInstance().jumped(link, historyName, true);
    }
    return link;
  }
  
  /**
   * Parameter 1 holds the scroll position; 0 when absent.
   */
  private int getScroll(JumpLink link) {
    if (link.hasParameters() && link.getIntegerAt(1) != null) {
      return link.getIntegerAt(1).intValue();
    }
    return 0;
  }
}
