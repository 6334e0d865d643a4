/*
 * Shows a dual list table as two switchable indexes, labelled from the table's first two list
 * vertices, with a search bar above a list and a two-button bar. A jump to any vertex inside such
 * a table climbs to the table, builds or reuses its cached GATInfo, picks the trade list when the
 * jump's first integer equals the trade list id, and loads row 0's text. Typing searches the
 * selected list and moves to the hit; tapping a row loads its linked text, and a bar button
 * rejumps to the same vertex with its tag as the selecting parameter.
 */
package com.ralnotor.reader.mediators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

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
import com.ralnotor.reader.views.GenericAndTradeBar;
import com.ralnotor.reader.views.SearchBarView;

import java.util.Hashtable;

public class GenericAndTradeMediator extends Mediator implements OnItemClickListener, TextWatcher, OnClickListener {

	/**
	 * Cache of both lists per table, keyed by table vertex id; replaced with an empty one by
	 * contextReset.
	 */
	private Hashtable<Integer, GATInfo> model;
	private Manager manager;
	private CGDB database;

	private SearchBarView searchBar;
	private ViewPosition searchBarPosition;
	private AbbreviationsView abbreviationsView;
	private ViewPosition abbreviationViewPosition;
	private GenericAndTradeBar genericAndTradeBar;
	private ViewPosition genericAndTradePosition;

	/**
	 * Row last loaded into the text view; -1 means none, so any row passes the repeat guard in
	 * onItemClick.
	 */
	private int idLastSelectIndex = -1;
	private IndexSearchResultModel selectedIndexModel;
	/**
	 * Vertex id of the last handled jump, reused by onClick to rejump to the same place.
	 */
	private int id;

	/**
	 * The table's first list child is taken as generic and the next as trade; ids, list models and
	 * labels are kept for each.
	 */
	private class GATInfo {
		int genericId;
		IndexSearchResultModel genericName;
		public String genericLabel;
		int tradeId;
		IndexSearchResultModel tradeName;
		public String tradeLabel;
	}

	public GenericAndTradeMediator(Manager mngr, CGDB db) {
		manager = mngr;
		database = db;
		model = new Hashtable<Integer, GATInfo>();
	}

	@Override
	public void init() {
		// contextReset also discards cached tables and views, so the next jump rebuilds them.
		idLastSelectIndex = -1;
		id = 0;
		selectedIndexModel = null;
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink jumpLink, JumpState state) {
		boolean handled = false;
		if (checkLink(jumpLink)) {
			state.handled = true;
			handled = true;
			String title = init(jumpLink);
			manager.setView(getSearchBarPosition());
			manager.setView(getAbbreviationViewPosition());
			manager.setView(getGenericAndTradePosition());
			manager.setHistoryName(title);
		}
		return handled;
	}

	private String init(JumpLink jumpLink) {
		String title;
		// This local id shadows the field, which is only updated at the end.
		int id = jumpLink.getId();
		CGCursor cursor = new CGCursor(database, id);

		cursor.goUp("table");
		title = cursor.getVertex().toString();
		int tableId = cursor.getVertex().id;

		GATInfo info = model.get(tableId);
		if (info == null) {
			info = new GATInfo();
			// The table needs at least two list children; the cursor moves from the first to its
			// next list sibling.
			cursor.goToFirstChild("list");
			info.genericId = cursor.getVertex().id;
			info.genericName = new IndexSearchResultModel(database, cursor.getVertex().id, "item", manager.getContext());
			info.genericLabel = cursor.getVertex().toString();
			cursor.goNext("list");
			info.tradeId = cursor.getVertex().id;
			info.tradeName = new IndexSearchResultModel(database, cursor.getVertex().id, "item", manager.getContext());
			info.tradeLabel = cursor.getVertex().toString();
			model.put(tableId, info);
		}
		getGenericAndTradeBar().setButtonLabels(info.genericLabel, info.tradeLabel);
		int selectIndex = 0;
		// Only a parameter equal to the trade list id selects trade; no parameter or any other
		// value selects generic.
		if (jumpLink.hasParameters()) {
			selectIndex = jumpLink.getIntegerAt(0);
		}
		if (selectIndex == info.tradeId) {
			selectedIndexModel = info.tradeName;
		} else {
			selectedIndexModel = info.genericName;
		}
		getGenericAndTradeBar().setLinks(info.genericId, info.tradeId);

		// The adapter swap is queued on the list's own message queue rather than done at once.
		getAbbreviationsView().list.post(new Runnable() {

			@Override
			public void run() {
				getAbbreviationsView().setListAdapter(selectedIndexModel);
				getAbbreviationsView().list.layoutChildren();
			}
		});
		// Reset to -1 so the onItemClick call below is not dropped by its repeat guard when row 0
		// was the last one loaded; it loads row 0's text.
		idLastSelectIndex = -1;
		onItemClick(null, null, 0, 0);
		this.id = id;
		return title;
	}

	private boolean checkLink(JumpLink jumpLink) {
		boolean out = false;
		int id = jumpLink.getId();
		// Ids outside 1 to the vertex count are rejected before the table type is read; the type
		// must equal dual list exactly, case included.
		if (id > 0 && id <= database.getVertexCount()) {
			out = jumpLink.getTableType().equals("dual list");
		}
		return out;
	}

	@Override
	public void postLowLevelJump() {

	}

	@Override
	public void contextReset() {
		model = new Hashtable<Integer, GenericAndTradeMediator.GATInfo>();
		abbreviationViewPosition = null;
		abbreviationsView = null;
		searchBarPosition = null;
		searchBar = null;
		genericAndTradePosition = null;
		genericAndTradeBar = null;
	}

	private AbbreviationsView getAbbreviationsView() {
		if (abbreviationsView == null) {
			abbreviationsView = new AbbreviationsView(manager.getContext());
			abbreviationsView.setOnItemClickListener(this);
		}
		return abbreviationsView;
	}

	private SearchBarView getSearchBar() {
		if (searchBar == null) {
			searchBar = new SearchBarView(manager.getContext(), this);
		}
		return searchBar;
	}

	private ViewPosition getSearchBarPosition() {
		if (searchBarPosition == null) {
			searchBarPosition = new ViewPosition(getSearchBar(), ViewPosition.TOP, 1);
		}
		return searchBarPosition;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// search gives a row index, or a negative value when nothing fits, in which case list and
		// text stay as they are.
		final int id = selectedIndexModel.search(s.toString());
		if (id >= 0) {
			getAbbreviationsView().list.post(new Runnable() {

				@Override
				public void run() {
					getAbbreviationsView().list.setSelection(id);
					getAbbreviationsView().list.layoutChildren();
				}
			});
			// Loads the hit's text at once while the scroll waits on the list's queue; the repeat
			// guard skips it when that row is already shown.
			onItemClick(null, null, id, 0);
		}
	}

	private ViewPosition getAbbreviationViewPosition() {
		if (abbreviationViewPosition == null) {
			abbreviationViewPosition = new ViewPosition(getAbbreviationsView(), ViewPosition.EXPAND);
		}
		return abbreviationViewPosition;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Called from code with null parent and view as well as by taps, so only position is used;
		// the row last loaded is ignored.
		if (position >= 0 && position != idLastSelectIndex) {
			idLastSelectIndex = position;
			ListItem obj = selectedIndexModel.getElementAt(position);
			CGCursor cursor = new CGCursor(database, obj.getId());
			// The row's first link child holds in value the id of the vertex shown, e.g. a link
			// value 57 loads vertex 57's text.
			cursor.goToFirstChild("link");
			CGCursor valueCursor = new CGCursor(database, cursor.getVertex().value);
			getAbbreviationsView().loadData(valueCursor.getVertex().toString());
		}
	}

	private GenericAndTradeBar getGenericAndTradeBar() {
		if (genericAndTradeBar == null) {
			genericAndTradeBar = new GenericAndTradeBar(manager.getContext(), this);
		}
		return genericAndTradeBar;
	}

	private ViewPosition getGenericAndTradePosition() {
		if (genericAndTradePosition == null) {
			genericAndTradePosition = new ViewPosition(getGenericAndTradeBar(), ViewPosition.TOP);
		}
		return genericAndTradePosition;
	}

	@Override
	public void onClick(View v) {
		// The button's Integer tag becomes the jump's first parameter, which init compares with
		// the trade list id to pick the list; the jump goes to the stored vertex id.
		JumpLink link = new JumpLink(database, id);
		Integer tag = (Integer) v.getTag();
		link.append(tag.intValue());
		manager.jump(link, false);
	}
}
