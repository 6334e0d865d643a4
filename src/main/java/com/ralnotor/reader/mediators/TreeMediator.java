package com.ralnotor.reader.mediators;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.models.SimpleTreeModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.Node;
import com.ralnotor.reader.objects.TableInfo;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Hashtable;

public class TreeMediator extends Mediator implements AdapterView.OnItemClickListener {

	/** Current screen, where events come from */
	private Manager manager;

	/** Root of ContentGenealogy DB */
	private CGDB database;

	/** SimpleTree data */
	private SimpleTreeModel simpleTreeModel;

	/** SimpleTree widget */
	private ListView tree;

	private String title;

	private Hashtable<Integer, SimpleTreeModel> _thisAllTree;


	private int scroll;

	/**
	 * Stores data for screen
	 * @param mngr Current screen, where events come from
	 * @param db Root of ContentGenealogy DB
	 */
	public TreeMediator(Manager mngr, CGDB db) {
		manager = mngr;
		database = db;
		_thisAllTree = new Hashtable<Integer, SimpleTreeModel>();
	}

	/**
	 * Initializes screen when starts application.
	 * It can be used for loading some initial data to screen.
	 * Needed to carry out a procedure of resetting context for screens,
	 * available through application.
	 */
	public void init() {
		contextReset();
	}

	/**
	 * Checks JumpLink and sets up SimpleTree.
	 * @param link Requested JumpLink from Jump Stack
	 * @param jumpState Current state of jump
	 * @return true - is link should be processed, otherwise - false
	 */
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		int id = link.getId();
		if (!checkLink(link)) {
			return false;
		}
		// Read before the view is set, but applied in postLowLevelJump once the adapter is
		// attached. Position 0 is the default and is not applied.
		scroll = getScroll(link);
		jumpState.handled = true;
		setTitle(id);
		generateModel(id);
		manager.setView(getTreeView());
		manager.setHistoryName(getTitle());
		return true;
	}

	public void postLowLevelJump() {
		if (scroll > 0) {
			getTree().setSelection(scroll);
		}		
	}

	/**
	 * Resets SimpleTree's widget parameters to default values.
	 */
	public void contextReset() {
		_thisAllTree = new Hashtable<Integer, SimpleTreeModel>();
		simpleTreeModel = null;
		tree = null;
	}

	private String getTitle() {
		return title;
	}

	private void setTitle(int id) {
		CGCursor cursor = new CGCursor(database, id);
		title = cursor.getVertex().toString();
	}

	/**
	 * Checks JumpLink.
	 * @param link Requested JumpLink from Jump Stack
	 * @return true - if link is not processed yet, otherwise - false
	 */
	private boolean checkLink(JumpLink link){
		int id = link.getId();
		// Accepts ids 1..vertexCount inclusive. A first string parameter "node" forces the tree
		// view without inspecting the table.
		if ((id <= 0)||(id > database.getVertexCount())) {
			return false;
		} else {
			if (link.getStringAt(0)!=null && link.getStringAt(0).equals("node")) {
				return true;
			}
		}

		// Type of the enclosing table, or empty if it has none.
		String tableType = "";
		CGCursor cursor = new CGCursor(database, id);
		cursor.goUp("table");
		if (cursor.goToFirstChild("table type")) {
			tableType = cursor.getVertex().toString();
		}
		// In CRT tables the last node is shown as HTML and every other node as a tree.
		if (TableInfo.getTableInfo().isCRTTable(database, id)) {
			if (TableInfo.getTableInfo().isLastNodeInCRTTable(database, id)) {
				//pass to HTMLMediator
				return false;
			} else {
				setTitle(id);
				return true;
			}
		} else {
			// A "table type" child here means the link points at the table vertex itself.
			CGCursor cursor2 = new CGCursor(database, id);
			if (cursor2.goToFirstChild("table type")) {
				if (tableType.equals("linked tight hierarchy") ||
						tableType.equals("loose hierarchy") ||
						tableType.equals("configurable loose hierarchy")) {
					CGCursor cursor3 = new CGCursor(database, id);
					if (cursor3.goToFirstChild("view mode")) {
						String mode = cursor3.getVertex().toString();
						// Hierarchies with view mode "html list" or "index" are left to HTML
						// rendering. Any other or no view mode shows the tree.
						if (mode.equals("html list") || mode.equals("index")) {
							// pass to HTMLMediator
							return false;
						} else {
							return true;
						}
					} else {
						return true;
					}
				} else {
					String tableMode = cursor2.getVertex().toString();
					// For a configurable tight hierarchy, any "view mode" child of the parent
					// declines the tree.
					if (tableMode.equals("configurable tight hierarchy")) {
						cursor2.goUp();
						if (cursor2.goToFirstChild("view mode")) {
							//pass to HTMLMediator
							return false;
						}
						return true;
					}
				}
			} else {
				if (cursor2.goToFirstChild("view mode")) {
					// pass to HTMLMediator
					return false;
				} else {
					// A hierarchy item outside an index table is shown as a tree only if it has no
					// "field" children.
					if (cursor2.getVertex().getVertexType().equals(
					"hierarchy item") && !tableType.equals("index")) {
						return !cursor2.goToFirstChild("field");
					}
				}
			}
		}
		// Every other case is declined for other mediators.
		return false;
	}

	/**
	 * Creates SimpleTree data for concrete node from content database
	 * @param id Key of the data
	 */
	private void generateModel(int id) {
		CGCursor cursor = new CGCursor(database, id);
		CGVertex vertex = cursor.getVertex();
		// One model per vertex id is reused until contextReset.
		if (_thisAllTree.get(vertex.id) == null) {
			simpleTreeModel = new SimpleTreeModel(database, vertex.id);
			_thisAllTree.put(vertex.id, simpleTreeModel);
		} else {
			simpleTreeModel = _thisAllTree.get(vertex.id);
		}
		getTree().setAdapter(simpleTreeModel);
	}


	/**
	 * Creates and returns Tree View for the screen
	 * @return Tree View for the screen
	 */
	private ListView getTree() {
		if (tree == null) {
			tree = new ListView(manager.getContext());
			tree.setOnItemClickListener(this);
			tree.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Saves the position on every scroll state change, so returning via history
					// restores it.
					saveScrollInHistory();
				}
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {}
			});
		}
		return tree;
	}

	/**
	 * Returns element of the UI which should be on the screen.
	 * In this case SimpleTree is nested on the top of the main screen
	 * @return element of the UI
	 */
	private ViewPosition getTreeView() {
		return new ViewPosition(getTree(), ViewPosition.EXPAND);
	}

	public void onSelectionChange(Object source, Object element) {}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Node node = (Node)simpleTreeModel.getItem(position);
		saveScrollInHistory();
		if (node.isEmpty()) {
			CGCursor cursor = new CGCursor (database, node.getId());
			if (cursor.goToFirstChild("link")) {
				manager.jump(cursor.getVertex().getLink());
			} else {
				if (cursor.goToFirstChild("field")) {
					cursor.goUp("hierarchy item");
				}
				manager.jump(new JumpLink(database, node.getId()));
			}
		} else {
			manager.jump(new JumpLink(database, node.getId()));
		}
	}

	/**
	 * Save current state of SimpleTree in History
	 */
	private void saveScrollInHistory() {
		// Overwrites the current history entry with the first visible row in integer slot 0, where
		// getScroll reads it back. Relies on the tree already existing, which holds for its
		// listeners.
		JumpLink current = History.getInstance().peekCurrent();
		if (current == null) {
			return;
		}
		int index = tree.getFirstVisiblePosition();
		JumpLink link = new JumpLink(database,
				History.getInstance().peekCurrent().getId());
		if (link.hasParameters()) {
			link.setIntegerAt(0, index);
		} else {
			link.append(index);
		}
		History.getInstance().jumped(link, getTitle(), true);
	}

	/**
	 * Returns scroll position from JumpLink
	 * @param link Requested JumpLink from Jump Stack
	 * @return scroll position from JumpLink
	 */
	private int getScroll(JumpLink link) {
		// 0 when the link has no integer parameter; a link carrying 12 reopens with row 12
		// selected.
		return link.hasParameters() && link.getIntegerAt(0) != null? link.getIntegerAt(0) : 0;
	}
}
