package com.ralnotor.reader.mediators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.ralnotor.reader.listeners.EndBreadCrumbTrailListener;
import com.ralnotor.reader.models.ContextBarModel;
import com.ralnotor.reader.models.HtmlJumpToModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.ListItem;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.ContextBarView;
import com.ralnotor.reader.views.Dialog;
import com.ralnotor.reader.views.JumpToView;
import com.ralnotor.reader.views.TopBarView;

import java.util.Hashtable;

public class ToolbarMediator extends Mediator implements
AdapterView.OnItemClickListener, View.OnClickListener, EndBreadCrumbTrailListener, Animation.AnimationListener {

	public static final String HISTORY = "history";

	/** Root of ContentGenealogy DB */
	private CGDB database;

	/** Current screen, where events come from */
	private Manager manager;

	/** Bread Crumb Trail Data */
	private ContextBarModel model;

	/** Jump to Data */
	private HtmlJumpToModel jumpToModel;

	/** Hashtable contains special vertexes for links as unique_id -> vertex.id */
	private Hashtable<String, Integer> linksMap;

	private boolean displayContextBar;

	private ContextBarView contextBarView;

	private TopBarView topBarView;

	private ViewPosition topBarPosition;

	private ViewPosition contextBarPosition;

	private int footnoteId;

	private JumpLink currentLink;

	private JumpToView jumpToView;

	private Dialog dialog;

	private WebView _thisWebView;

	private String footnotes;

	private ScrollView scrollView;

	private boolean runBreadCrumbTrailAnim = false;

	private NextAction nextAction;

	/**
	 * Stores data for screen
	 * @param mngr Current screen, where events come from
	 * @param db Root of ContentGenealogy DB
	 * @param linksMap Hashtable contains special vertexes for links as unique_id -> vertex.id
	 */
	public ToolbarMediator(Manager mngr, CGDB db, Hashtable<String, Integer> linksMap) {
		manager = mngr;
		database = db;
		model = new ContextBarModel(db);
		jumpToModel = new HtmlJumpToModel();
		this.linksMap = linksMap;
	}

	/**
	 * Initializes screen when starts application.
	 */
	public void init() {
		contextReset();
	}

	/**
	 * Checks JumpLink and sets up ContextBar.
	 * @param link Requested JumpLink from Jump Stack
	 * @param jumpState Current state of jump
	 * @return true - is link should be processed, otherwise - false
	 */
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		currentLink = link;
		model.notifyDataSetInvalidated();
		//reset jumpTo when doing jump
		manager.hidePopup();
		
		boolean process = false;

		// checkLink runs before skipTop, so footnote state and the footnotes button are refreshed
		// even for "push" links.
		if (!checkLink(link)) {
			process = false;
		} else { //process link
			// For the "push" link the bars and displayContextBar keep their previous state.
			if (skipTop(link)) {
				process = true;
			} else {
				//set topBar into View
				manager.setView(getTopPosition());
				//check if contextBar is needed
				displayContextBar = shouldDisplayContextBar(link);
				if (displayContextBar) {
					model.setParameters(link.getId());
					model.notifyDataSetInvalidated();
					//set contextBar into View
					manager.setView(getContextBarPosition());
				}
				process = true;
			}
		}
		return process;
	}


	/**
	 * Depends on currentLink set by lowLevelJump, so it must run after it.
	 */
	public void postLowLevelJump() {
		getContextBarView().setTitle(manager.getHistoryName());
		
		String name = manager.getHistoryName();
		JumpLink storage = manager.getLinkFromStorage();
		if (storage != null && !storage.isNoSave()) {
			History.getInstance().jumped(storage, name);
		}
		
		if ((currentLink.getId() > 0) && (currentLink.getId() < database.getVertexCount())) {
			CGCursor cursor = new CGCursor (database, currentLink.getId());
			cursor.goUp("table");
			String tableName = cursor.getVertex().toString();
			// Figure tables are titled "Figures" instead of the table vertex text.
			if (currentLink.getTableType().equals("figure")) {
				tableName = "Figures";
			}
			getTopBarView().setTitle(clearHrefs(tableName));
		} else {
			getTopBarView().setTitle(clearHrefs(manager.getHistoryName()));
		}
	}

	/**
	 * Removes whole anchor elements including their text, matched non-greedily per pair. For
	 * example, "Drugs <a href='x'>1</a>" gives "Drugs ". "." does not match line breaks, so an
	 * anchor spanning lines is kept.
	 */
	private String clearHrefs(String str) {
		return str.replaceAll("<(a|A).*?</(a|A)>", "");
	}

	/**
	 * Resets BreadCrumb Trail's widgets parameters to default values.
	 */
	public void contextReset() {
		topBarPosition = null;
		topBarView = null;
		contextBarPosition = null;
		contextBarView = null;
		model = new ContextBarModel(database);
		jumpToModel = new HtmlJumpToModel();
		footnoteId = -1;
		currentLink = null;
		displayContextBar = false;
		jumpToView = null;
		_thisWebView = null;
		dialog = null;
		scrollView = null;
	}

	/**
	 * Checks if ContextBar should be displayed.
	 * @param link Requested JumpLink from Jump Stack
	 * @return true - if ContextBar should be displayed, otherwise - false
	 */
	public boolean shouldDisplayContextBar(JumpLink link) {
		//the table vertex of an interactions table shows no ContextBar
		if ((link.getTableType().equals("interactions"))&&(new CGVertex(database, link.getId()).getVertexType().equals("table"))) {
			return false;
		}


		// get table data
		int id = link.getId();
		String type = link.getTableType();
		boolean isHierarchy = type.contains("hierarchy");

		boolean displayContextBar = true;

		CGCursor cursor = new CGCursor(database, id);
		// An id equal to the vertex count passes this test, but gets the bookmark button disabled
		// below, because that check excludes it.
		if (
				(id == 0)
				|| (id > database.getVertexCount())
				|| (type.equals("index"))
				|| (type.equals("html"))
				|| ((isHierarchy)&&(cursor.getVertex().getVertexType().equals("table")))
		) {
			displayContextBar = false;
		}

		if (displayContextBar) {
			if ((id>0)&&(id < database.getVertexCount())) {
				// Bookmarking needs a vertex with a positive unique_id.
				getContextBarView().setBookmarkButtonEnabled((cursor.getVertex().unique_id > 0));
			} else {
				getContextBarView().setBookmarkButtonEnabled(false);
			}
			if (manager.getHtmlAnchors()!=null) {
				// Jump-to is enabled only with at least two anchors on the page.
				getContextBarView().setJumpToButtonEnabled((manager.getHtmlAnchors().size() > 1));
			} else {
				getContextBarView().setJumpToButtonEnabled(false);
			}
			// The trail always starts collapsed after a jump.
			getContextBarView().setExpandBreadCrumbTrail(false);
		}

		return displayContextBar;
	}

	/**
	 * Checks JumpLink.
	 * @param link Requested JumpLink from Jump Stack
	 * @return true - if link is not processed yet, otherwise - false
	 */
	public boolean checkLink(JumpLink link) {
		int id = link.getId();
		// linksMap must hold an "add_bookmark" entry: the Integer is unboxed for this comparison,
		// so a missing key throws NullPointerException. The add-bookmark link is the only one this
		// mediator declines, leaving the bars untouched for it.
		if (id == linksMap.get(BookmarksMediator.ADD_BOOKMARK)) {
			return false;
		}

		//save footnote id
		int tmpFootnotesId = footnoteId;
		footnoteId = -1;
		if ((id > 0)&&(id < database.getVertexCount())) {
			CGCursor cursor = new CGCursor(database, id);
			cursor.goUp("table");
			if (cursor.goToFirstChild("footnotes")) {
				footnoteId = cursor.getVertex().id;
				//if footnotes were changed
				if (tmpFootnotesId != footnoteId) {
					footnotes = null;
				}
			}
		}
		getTopBarView().setFootnotesButtonEnabled(footnoteId > 0);

		return true;
	}

	/**
	 * Checks if setting up the bars should be skipped for the link.
	 * @param link Requested JumpLink from Jump Stack
	 * @return true if setting up the bars should be skipped, otherwise - false
	 */
	public boolean skipTop(JumpLink link) {
		int id = link.getId();
		return id == linksMap.get(PushMessagingMediator.PUSH_MESSAGING);
	}

	/**
	 * Returns element of the UI which should be top on the screen.
	 * In this case Top Bar View is nested on the top of the main screen
	 * @return element of the UI
	 */
	private ViewPosition getTopPosition() {
		// Cached so the same view is placed on every jump; contextReset clears it.
		if (topBarPosition == null) {
			topBarPosition = new ViewPosition(getTopBarView(), ViewPosition.TOP_NO_TRANSITION);
		}
		return topBarPosition;
	}

	/**
	 * Creates and returns Top Bar View for the screen
	 * @return Top Bar View for the screen
	 * @see TopBarView
	 */
	private TopBarView getTopBarView() {
		if (topBarView == null) {
			topBarView = new TopBarView(manager.getContext());
			topBarView.setFootnotesButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The footnotes dialog opens only when no popup is open; otherwise this click
					// just closes the popup.
					if (collapseJumpToView()) {
						makeFootnotes();
						getDialog().show();
					}
				}
			});
			topBarView.setOnClickListener(this);
		}
		return topBarView;
	}

	/**
	 * Returns element of the UI which should be nested right under Top Bar View on the screen.
	 * In this case ContextBar View is placed there
	 * @return element of the UI
	 */
	private ViewPosition getContextBarPosition() {
		if (contextBarPosition == null) {
			contextBarPosition = new ViewPosition(getContextBarView(), ViewPosition.TOP);
		}
		return contextBarPosition;
	}

	/**
	 * Creates and returns ContextBar View for the screen
	 * @return ContextBar View for the screen
	 * @see ContextBarView
	 */
	private ContextBarView getContextBarView() {
		if (contextBarView == null) {
			contextBarView = new ContextBarView(manager.getContext());
			// Kept because inside the anonymous listeners "this" is the listener, and animate
			// needs the mediator as its callback.
			ToolbarMediator mediator = this;
			contextBarView.setParameters(
					model,
					this, //OnItemClickListener
					this); //OnClickListener
			contextBarView.getBar().setOnClickListener(this);
			contextBarView.getBar().getTitleView().setOnClickListener(this);

			contextBarView.setBookmarkButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks are ignored while the bar, the controlled screen or the jump-to view
					// is animating.
					if (!getContextBarView().isAnimate()&&
						  !Manager.getInstance().getViewManager().getControlledScreen().getAnimationStatus() &&
							!getJumpToView().isAnimating()) {
						// The bookmark jump is parked in nextAction and performed by
						// onAnimationEnd after the popup collapses.
						if (manager.isPopup()) {
							nextAction = NextAction.SHOW_ADD_BOOKMARK;
							collapseJumpToView();
						} else {
							// An expanded trail is collapsed first; its animation calls
							// onEndBreadCrumbTrailListener with the action when done.
							if (contextBarView.isExpand()) {
								contextBarView.animate(mediator, NextAction.SHOW_ADD_BOOKMARK);									
							} else {
								onEndBreadCrumbTrailListener(NextAction.SHOW_ADD_BOOKMARK);
							}
						}
					}
				}});

			contextBarView.setJumpToButtonListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!getContextBarView().isAnimate() && 
							!Manager.getInstance().getViewManager().getControlledScreen().getAnimationStatus()) {
						// Acts as a toggle: an open or animating popup is closed.
						if (manager.isPopup() || getJumpToView().isAnimating()) {
							collapseJumpToView();
						} else {
							if (collapseJumpToView()) {
								if (contextBarView.isExpand()) {
									contextBarView.animate(mediator, NextAction.SHOW_JUMPTO_VIEW);									
								} else {
									onEndBreadCrumbTrailListener(NextAction.SHOW_JUMPTO_VIEW);
								}
							}
						}
					}
				}
			});
		}
		return contextBarView;
	}

	/**
	 * Returns true only when no jump-to popup is open and none is animating, so callers may go
	 * ahead. With a popup open it starts the collapse, hides the popup and returns false; deferred
	 * work then runs from onAnimationEnd.
	 */
	private synchronized boolean collapseJumpToView() {
		if (getJumpToView().isAnimating()) {
			return false;
		}
		if (manager.isPopup()) {
			// Scales height from 1 to 0 over 200 ms, collapsing the popup.
			ScaleAnimation scaleAnim =
				new ScaleAnimation(
						1f, 1f,
						1f, 0f);
			scaleAnim.setDuration(200);
			scaleAnim.setAnimationListener(this);
			getJumpToView().startAnimation(scaleAnim);
			manager.hidePopup();
		} else {
			return true;
		}
		return false;
	}

	private JumpToView getJumpToView() {
		if (jumpToView == null) {
			jumpToView = new JumpToView(Manager.getInstance().getContext());
			jumpToView.getWebView().setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						if (!getJumpToView().isAnimating()) {
							manager.scrollCurrentHtmlViewToAnchor(url);
						}
						collapseJumpToView();
						return true;
					} catch (Exception e) {}
					return false;
				}});
		}
		return jumpToView;
	}

	private WebView getFootnoteView() {
		if (_thisWebView == null) {
			Context c = Manager.getInstance().getContext();
			_thisWebView = new WebView(c) {
				@Override
				protected void onSizeChanged(int w, int h, int ow, int oh) {
					super.onSizeChanged(w, h, ow, oh);
					// Relayout the dialog's ScrollView when the footnote page changes height after
					// loading, so its scroll range follows the content.
					if (ToolbarMediator.this.scrollView != null) {
						ToolbarMediator.this.scrollView.requestLayout();
					}
				}
			};
			// Wrap-content height lets the enclosing ScrollView do the scrolling.
			_thisWebView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return _thisWebView;
	}

	private Dialog getDialog() {
		if (dialog == null) {
			dialog = new Dialog(Manager.getInstance().getContext());
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle("Footnotes");
			scrollView = new ScrollView(Manager.getInstance().getContext());
			scrollView.addView(getFootnoteView());
			dialog.setContentView(scrollView);
			HTMLMediator.HTMLController controller =
				new HTMLMediator.HTMLController();
			controller.setDialog(dialog);
			_thisWebView.setWebViewClient(controller);
		}
		return dialog;
	}

	private void makeFootnotes() {
		// Built once per footnotes vertex. Each footnote is followed by "<br>", so footnotes "A"
		// and "B" give "A<br>B<br>". A footnotes vertex without footnote children loads an empty
		// page. Without a footnotes vertex nothing is loaded and the cache stays null.
		if (footnotes == null) {
			CGCursor cursor = new CGCursor(database, footnoteId);
			cursor.goUp("table");
			if (cursor.goToFirstChild("footnotes")) {
				StringBuffer sb = new StringBuffer();
				if (cursor.goToFirstChild("footnote")) {
					do {
						String footnote = cursor.getVertex().toString();
						sb.append(footnote);
						sb.append("<br>");
					} while (cursor.goNext("footnote"));
				}
				footnotes = sb.toString();
				getFootnoteView().loadDataWithBaseURL("", footnotes, "text/html", "UTF-8", null);
			}
		}
	}

	public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long _id) {
		ListItem listItem = model.getElementAt(position);
		if (listItem != null) {
			manager.jump(new JumpLink(database, listItem.getId()));
		}
	}

	public synchronized void onClick(View v) {
		if (displayContextBar &&
				!Manager.getInstance().getViewManager().getControlledScreen().getAnimationStatus()&&
				(v==getContextBarView().getBar() ||
						v==getContextBarView().getBar().getTitleView() ||
						v==getTopBarView())) {
			
			if (collapseJumpToView() && !getContextBarView().isAnimate()) {
					// An empty trail model is expanded directly, without animation.
					if (model==null || (model!=null && model.getCount()<1)) {
						getContextBarView().expandContextBar();
					} else {
						if (this.manager.isPopup()) {
							if (collapseJumpToView()) {
								runBreadCrumbTrailAnim = true;
							}
						} else {
							getContextBarView().animateWithoutListener();
						}
					}
			}
		}
	}

	/**
	 * Only the collapse animation has this listener attached, so deferred trail animations and
	 * nextAction run only once a popup has finished closing.
	 */
	public synchronized void onAnimationEnd(Animation animation) {
		if (runBreadCrumbTrailAnim) {
			runBreadCrumbTrailAnim = false;
			getContextBarView().animateWithoutListener();
		}
		// Cleared after running so the action fires once per collapse.
		if (nextAction!=null) {
			onEndBreadCrumbTrailListener(nextAction);
			nextAction = null;
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public synchronized void onEndBreadCrumbTrailListener(NextAction flag) {
		if (flag==NextAction.SHOW_ADD_BOOKMARK) {
			// This jump comes back through lowLevelJump, where checkLink declines it.
			JumpLink link = new JumpLink(database,	linksMap.get(BookmarksMediator.ADD_BOOKMARK));
			manager.jump(link);
		} else if (flag==NextAction.SHOW_JUMPTO_VIEW) {
			// Cleared on each show so the anchor list is rebuilt for the current page.
			jumpToModel.clearHTML();
			getJumpToView().setParameters(jumpToModel);

			// Scales height from 0 to 1 over 200 ms. No listener is attached, so its end triggers
			// nothing.
			ScaleAnimation scaleAnim =
				new ScaleAnimation(
						1f, 1f,
						0f, 1f);
			scaleAnim.setDuration(200);
			getJumpToView().startAnimation(scaleAnim);
			
			manager.showPopup(getJumpToView());
		}
	}
}
