package com.ralnotor.reader.mediators;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.models.ListLevelModel;
import com.ralnotor.reader.models.VectorListModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.InteractionsBarView;
import com.ralnotor.reader.views.InteractionsDrugsView;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Coordinates the drug interaction page: a list of chosen drugs, a bottom bar with Add, View
 * Interactions and Clear All, and a searchable dialog of drugs to add. The selection is kept
 * twice: selected holds ids and selectedElements holds list rows.
 */
public class InteractionsMediator extends Mediator implements
		View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	// main skeletal elements
	private Manager manager;
	private CGDB database;

	// view elements
	private ViewPosition positionSelElemList, positionBottomBar;
	private InteractionsBarView bottomBar;
	private InteractionsDrugsView drugView;
	private ListView selElemList;
	private Dialog drugsDialog;

	// other elements
	private Hashtable<String, Integer> linksMap;

	private ListLevelModel drugsModel;
	private VectorListModel selElemModel;
	/**
	 * Kept sorted ascending at all times, because onItemClick tests membership with
	 * Collections.binarySearch. While the instruction row is shown it holds the single id 0.
	 */
	private Vector<Integer> selected;
	/**
	 * Shown order of the list rows. After an add it keeps tap order while selected is re-sorted,
	 * so the two vectors are not index-aligned.
	 */
	private Vector<ListItem> selectedElements;
	private boolean showInstruction = true;

	private static final String INSTRUCTION = "\u25A0 Tap on the 'Add' button to search for a drug and add it to the list.\n"
			+ "\u25A0 Tap on a drug to remove it from the list.\n"
			+ "\u25A0 Tap on the 'View Interactions' button to view all interactions between the drugs in the list.";

	public static final String INTERACTIONS = "interactions";

	/**
	 * Constructs a Mediator which controls the behavior between the interactions
	 * content node, label, and page.
	 * 
	 * @param activity
	 *            in which to load view
	 * @param db
	 *            from which to pull data
	 * @param linksMap
	 *            ids of the known link targets by name
	 */
	public InteractionsMediator(Manager activity, CGDB db, Hashtable<String, Integer> linksMap)
	{
		manager = activity;
		database = db;
		this.linksMap = linksMap;
		init();
	}

	/**
	 * Initializes fields to null and sets the instruction items
	 */
	@Override
	public void init()
	{
		// selected must exist before setInstructionItem runs, because that method clears it.
		selected = new Vector<Integer>();
		selectedElements = new Vector<ListItem>();
		drugsModel = null;

		setInstructionItem();
	}

	private ListLevelModel getDrugsModel()
	{
		if (drugsModel == null)
			drugsModel = new ListLevelModel(database);
		return drugsModel;
	}

	private VectorListModel getSelectedElemModel()
	{
		if (selElemModel == null)
			selElemModel = new VectorListModel();
		return selElemModel;
	}

	/**
	 * Getters have been made to create singular instances of each object such
	 * that all future calls to these objects will be able to be controlled by
	 * the mediator.
	 * 
	 * The following method shows the interactions page for links that target
	 * the interactions node or an interactions table.
	 */
	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state)
	{
		boolean ret = false;

		// check type of link, determines what actions to take
		if (checkLink(link)) {
			manager.setView(getSelElemListPosition());
			manager.setView(getBottomBarPosition());
			// Without parameters the previous selection stays as it is.
			if (link.getParamCount() > 0)
				setSelected(link);
			enableButtons();
			manager.setHistoryName("Interactions");
			ret = true;
			state.handled = true;
		}

		return ret;
	}

	/*
	 * Method checks whether the link's id is the id of the "interactions" root
	 * node, or the tableType is interactions and the vertex is not below a
	 * table.
	 */
	private boolean checkLink(JumpLink link)
	{
		int id = link.getId();

		// linksMap must hold an "interactions" entry; the Integer is unboxed for this comparison.
		// Its drug list is the one of the INTERACTIONS table, which the interaction pages read too.
		if (id == linksMap.get(INTERACTIONS)) {
			getDrugsModel().setParameters(database.getBookmark("INTERACTIONS"), "sorted");
			return true;
		}

		if (link.getTableType().equals(INTERACTIONS)) {
			CGCursor cursor = new CGCursor(database, id);

			// Only interactions links that are not below a table vertex are accepted, and the drug
			// list is then built from the cursor's vertex.
			if (!cursor.goUp("table")) {
				getDrugsModel().setParameters(cursor.getVertex().id, "sorted");
				return true;
			}
		}

		return false;

	}

	/**
	 * Sets all mediator fields to null so when an interactions node link is
	 * initiated, it must have all of its attributes set initially.
	 */
	@Override
	public void contextReset()
	{
		selElemList = null;
		positionSelElemList = null;
		selElemModel = null;
		bottomBar = null;
		positionBottomBar = null;
		drugsDialog = null;
		drugView = null;
		// The views and models are dropped before init(), so setInstructionItem builds a fresh
		// list model. The next getSelElemList then attaches it.
		drugsModel = null;

		init();
	}

	protected void setSelected(JumpLink link)
	{
		// A null link, which Clear All passes, or a link without a first integer resets the list
		// to the instruction row.
		if (link == null || link.getIntegerAt(0) == null)
			setInstructionItem();
		else if (link.getIntVectorAt(0) != null) {
			Vector<Integer> oldSelected = link.getIntVectorAt(0);
			// The rows are rebuilt from the sorted ids, so here both vectors line up.
			selectedElements = new Vector<ListItem>(oldSelected.size());

			selected.clear();
			selected.addAll(oldSelected);
			Collections.sort(selected);

			int size = selected.size();
			for (int a = 0; a < size; a++) {
				ListItem item = new ListItem(new CGVertex(database, selected
						.elementAt(a)));
				selectedElements.addElement(item);
			}
			if (size == 0)
				setInstructionItem();
			else {
				showInstruction = false;
				getSelectedElemModel().setParameters(selectedElements);
				getSelectedElemModel().notifyDataSetInvalidated();
			}
		}
	}

	protected void setInstructionItem()
	{
		selectedElements = new Vector<ListItem>();
		selected.clear();

		ListItem item = new ListItem(0, 0, INSTRUCTION);
		selectedElements.addElement(item);
		selected.addElement(0);
		showInstruction = true;
		getSelectedElemModel().setParameters(selectedElements);
		getSelectedElemModel().notifyDataSetInvalidated();
	}

	// //////////////View Controls//////////////

	/**
	 * Handles all on click events for Interactions display
	 */
	@Override
	public void onClick(View v)
	{
		if (v == getBottomBar().getAddButton())
			getDrugsDialog().show();
		else if (v == getBottomBar().getInteractionButton()) {
			Vector<Integer> data = new Vector<Integer>();
			// This is a copy, so later adds and removes do not change the link being jumped to.
			data.addAll(selected);
			JumpLink link = new JumpLink(database);
			link.setId(linksMap.get(InteractionsHtmlMediator.INTERACTIONS_HTML));
			link.append(data);
			manager.jump(link);
		} else if (v == getBottomBar().getClearAllButton())
			setSelected(null);
		else if (v == getDrugsView().getButton())
			getDrugsDialog().dismiss();

		enableButtons();
	}

	/**
	 * Handles all onItemClick events for the listView in the drugsView as well
	 * as the listViews in the selectedElements view
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// if from the drug view then add to selected list
		if (parent == getDrugsView().getListView()) {
			ListItem item = getDrugsModel().getElementAt(position);
			int link = item.getId();
			// Picking a drug already in the list only closes the dialog.
			if (Collections.binarySearch(selected, link) >= 0) {
				getDrugsDialog().dismiss();
				return;
			}

			// erase instruction
			if (showInstruction) {
				selectedElements.clear();
				selected.clear();
				showInstruction = false;
			}

			selectedElements.addElement(item);
			selected.addElement(link);

			Collections.sort(selected);
			getSelectedElemModel().setParameters(selectedElements);
			getDrugsView().getEditText().setText("");
			getSelectedElemModel().notifyDataSetInvalidated();
			getDrugsDialog().dismiss();
		} else if (parent == getSelElemList()) { // else if from the
													// selectedElements list
													// then remove from list

			ListItem item = getSelectedElemModel().getElementAt(
					position);
			int link = item.getId();
			// Tapping the instruction row finds id 0 here, which empties both vectors and brings
			// the instruction back below.
			if (Collections.binarySearch(selected, link) < 0)
				return;

			selectedElements.removeElement(item);
			selected.removeElement(link);

			Collections.sort(selected);
			// Removing the last drug restores the instruction row.
			if (selectedElements.size() == 0 && selected.size() == 0)
				setInstructionItem();
			else {
				getSelectedElemModel().setParameters(selectedElements);
				getSelectedElemModel().notifyDataSetInvalidated();
			}
		}

		enableButtons();
	}

	private ViewPosition getSelElemListPosition()
	{
		if (positionSelElemList == null)
			positionSelElemList = new ViewPosition(getSelElemList(), ViewPosition.EXPAND);

		return positionSelElemList;
	}

	private ListView getSelElemList()
	{
		if (selElemList == null) {
			selElemList = new ListView(manager.getContext());
			selElemList.setAdapter(getSelectedElemModel());
			selElemList.setOnItemClickListener(this);
			selElemList.setFocusableInTouchMode(true);
		}

		return selElemList;
	}

	private ViewPosition getBottomBarPosition()
	{
		if (positionBottomBar == null)
			positionBottomBar = new ViewPosition(getBottomBar(), ViewPosition.BOTTOM, 2);
		return positionBottomBar;
	}

	private InteractionsBarView getBottomBar()
	{
		if (bottomBar == null)
			bottomBar = new InteractionsBarView(manager.getContext(), this);

		return bottomBar;
	}

	private Dialog getDrugsDialog()
	{
		if (drugsDialog == null) {
			drugsDialog = new Dialog(manager.getContext());
			drugsDialog.setCanceledOnTouchOutside(true);
			drugsDialog.setContentView(getDrugsView());
			drugsDialog.setTitle("Drug(s) Interactions");
		}

		return drugsDialog;
	}

	private InteractionsDrugsView getDrugsView()
	{
		if (drugView == null)
			drugView = new InteractionsDrugsView(manager, this, this, this,
					getDrugsModel());

		return drugView;
	}

	@Override
	public void afterTextChanged(Editable s)
	{}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{}

	/**
	 * Method handles scrolling of the listview in the addDrugsDialogBox based
	 * on what the user types into the editText.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		int index = getDrugsModel().search(s.toString());
		// A negative index means no match, and the list is not moved.
		if (index >= 0) {
			getDrugsModel().notifyDataSetInvalidated();
			getDrugsView().getListView().setSelection(index);
		}
	}

	/**
	 * Method checks if selected list contains more than the instruction item
	 * and enables/disables the 'view interactions' and 'clear all' buttons
	 * accordingly
	 */
	private void enableButtons()
	{
		if (!showInstruction) {
			getBottomBar().getClearAllButton().setEnabled(true);
			getBottomBar().getInteractionButton().setEnabled(true);
		} else {
			getBottomBar().getClearAllButton().setEnabled(false);
			getBottomBar().getInteractionButton().setEnabled(false);
		}
	}

}
