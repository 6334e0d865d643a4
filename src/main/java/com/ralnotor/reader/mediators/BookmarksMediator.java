/*
 * Handles the three bookmark jumps: adding a bookmark for the page held in manager storage,
 * editing one by its uid, and showing all bookmarks as model-generated HTML in a WebView. Links
 * clicked inside that list are routed by URL pattern to jump, edit or delete, and edit re-enters
 * lowLevelJump through manager.jump with the edit link. The list view, its position, the model,
 * the dialog and the bookmark editor are built lazily by their getters and dropped by
 * contextReset, so the next getter call rebuilds them for the current context. The updateList and
 * updateDialog flags, set per jump, decide which views the size callbacks resize.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.models.BookmarksModel;
import com.ralnotor.reader.objects.Bookmark;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.BookmarkDialog;
import com.ralnotor.reader.views.Dialog;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarksMediator extends Mediator implements SizeChangeListener 
{
	/**
	 * Keys into linksMap; the integer ids they map to are compared with link ids in checkLink and
	 * lowLevelJump.
	 */
	public static final String EDIT_BOOKMARK = "edit_bookmark";
	public static final String ADD_BOOKMARK = "add_bookmark";
	public static final String BOOKMARKS = "bookmarks"; 

	private WebView bookmarkList;
	private ViewPosition position;
	private BookmarksModel model;
	private BookmarkDialog bookmarkDialog;
	private Dialog dialog;
	
	private Manager manager;
	private CGDB database;
	private Hashtable<String, Integer> linksMap;
	
	/**
	 * Set by the last handled jump; sizeChanged resizes only the views whose flag is true, and
	 * buttonSizeChanged checks updateList alone.
	 */
	private boolean updateList;
	private boolean updateDialog;
	
	public BookmarksMediator(Manager mngr, CGDB db, Hashtable<String, Integer> linksMap) 
	{
		manager = mngr;
		// Registers for size changes so the list and the dialog can be resized while shown.
		manager.addSizeChangeListener(this);
		database = db;
		this.linksMap = linksMap;
	}
	
	public void init() 
	{
		contextReset();
	}
	
	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) 
	{
		// Both flags are cleared first, so a jump this mediator rejects leaves no view marked for
		// resizing.
		updateList = false;
		updateDialog = false;
			
		if (!checkLink(link)) return false;
		jumpState.handled = true;
	
		int id = link.getId();
		// linksMap.get returns an Integer that is unboxed for this comparison, so a key missing
		// from the map throws NullPointerException.
		if (id == linksMap.get(ADD_BOOKMARK))
		{
			updateDialog = true;
			// The bookmark targets the link held in manager storage. If a bookmark already exists
			// for the same vertex unique_id, it is reopened rather than duplicated. After a jump not
			// saved in History (a dual list's other list) the storage is empty, and the page shown is
			// History's current entry.
			JumpLink storageLink = manager.getLinkFromStorage() != null ? manager.getLinkFromStorage() : History.getInstance().peekCurrent();
		
			CGVertex vertex = new CGVertex(database, storageLink.getId());
			Bookmark bookmark = getBookmarksModel().getBookmark(vertex.unique_id);
			
			if (bookmark == null)
			{
				bookmark = new Bookmark();
				bookmark.uid = vertex.unique_id;
				bookmark.title = getBookmarkDefaultTitle(storageLink);
				bookmark.data = storageLink.getSerialized();
			}
			
			Dialog dialogWindow = getDialog();
			BookmarkDialog bookmarkView = getBookmarkDialog(dialogWindow);
			
			bookmarkView.setBookmark(bookmark);

			dialogWindow.setTitle("Add bookmark");
			dialogWindow.setContentView(bookmarkView);
			dialogWindow.show();
			// The dialog is shown without calling manager.setView, so the current page stays
			// beneath it.
			jumpState.exclusive = true;
		}
		else if (id == linksMap.get(EDIT_BOOKMARK))
		{
			updateDialog = true;
			updateList = true;
			
			// The bookmark uid is the first integer parameter, appended by edit().
			int uid = link.getIntegerAt(0);
			Bookmark bookmark = getBookmarksModel().getBookmark(uid);
			
			Dialog dialogWindow = getDialog();
			BookmarkDialog bookmarkView = getBookmarkDialog(dialogWindow);
			
			bookmarkView.setBookmark(bookmark);

			dialogWindow.setTitle("Edit bookmark");
			dialogWindow.setContentView(bookmarkView);
			dialogWindow.show();
			jumpState.exclusive = true;
		}
		else if (getBookmarksModel().isEmpty())
		{
			// Any other accepted link is the bookmarks list; when the model holds none, an alert
			// is shown instead, and its OK button clears the manager's last jump.
			AlertDialog.Builder builder = AlertFactory.getFactory(manager.getContext());
			
			builder.setMessage("No bookmarks have been created yet.")
	       		.setCancelable(false)
	       		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	       		{
	       			public void onClick(DialogInterface dialog, int id) 
	       			{
	       				manager.setLastJump(null);
	       				return;
	       			}
				});
			
			AlertDialog alert = builder.create();
			alert.show();					
			jumpState.exclusive = true;
		}
		else
		{
			// Only this branch marks the list for resizing; the HTML is generated at the WebView's
			// current scale.
			updateList = true;
			
			getList().loadDataWithBaseURL("", 
				getBookmarksModel().getHTML(getList().getScale()), "text/html", "UTF-8", "");
			
			manager.setView(getViewPosition());	
			
			manager.setHistoryName("Bookmarks");
		}
		
		return true;
	}

	@Override
	public void postLowLevelJump() {}

	@Override
	public void contextReset() 
	{
		position = null;
		bookmarkList = null;
		model = null;
		bookmarkDialog = null; 
		dialog = null;
	}

	/**
	 * A string vertex gives its own text, a reference vertex gives the text of the vertex its
	 * value points to, and any other type leaves the title empty. Tags are then removed with a
	 * non-greedy match, so "<b>Intro</b>" becomes "Intro".
	 */
	private String getBookmarkDefaultTitle(JumpLink storageLink)
	{
		String title = "";

		CGVertex vertex = new CGVertex(database, storageLink.getId());
		if (vertex.getValueType().equals("string"))
		{
			title = vertex.toString();
		}
		else if (vertex.getValueType().equals("reference"))
		{
			CGVertex refVertex = new CGVertex(database, vertex.value);
			title = refVertex.toString();
		}	
	
		// strip HTML tags
		if (title != null)
			title = title.replaceAll("<.+?>", "");
		
		return title;
	}
	
	/**
	 * Accepts only the add, list and edit link ids.
	 */
	private boolean checkLink(JumpLink link) 
	{
		int id = link.getId();
	
		return 
			id == linksMap.get(ADD_BOOKMARK) ||
			id == linksMap.get(BOOKMARKS) || 
			id == linksMap.get(EDIT_BOOKMARK);
	}

	private ViewPosition getViewPosition() 
	{
		if (position == null)
			position = new ViewPosition(getList(), ViewPosition.EXPAND);
		return position;
	}

	/**
	 * JavaScript is enabled because sizeChanged and buttonSizeChanged drive the page through
	 * javascript: URLs.
	 */
	private WebView getList() 
	{	
		if (bookmarkList == null) 
		{
			bookmarkList = new WebView(manager.getContext());
			bookmarkList.getSettings().setJavaScriptEnabled(true);
			bookmarkList.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			bookmarkList.setWebViewClient(new WebViewClient() 
			{
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					try 
					{
						Pattern pattern;
						Matcher matcher;
						
						// The whole URL must match, so "jump_uid_42" calls jump(42), while a URL
						// with any prefix or suffix matches none of the three patterns; returning
						// true stops the WebView from loading the URL itself.
						pattern = Pattern.compile("jump_uid_(\\d+)");
						matcher = pattern.matcher(url);
						if (matcher.matches()) jump(Integer.valueOf(matcher.group(1)));
						
						matcher = Pattern.compile("edit_uid_(\\d+)").matcher(url);
						if (matcher.matches()) edit(Integer.valueOf(matcher.group(1)));
	
						matcher = Pattern.compile("delete_uid_(\\d+)").matcher(url);
						if (matcher.matches()) delete(Integer.valueOf(matcher.group(1)));
	
						return true;
	
					} 
					catch (Exception e) 
					{
						// If a handler throws, returning false lets the WebView load the URL
						// itself.
						return false;
					}
				}
			});
		}
		return bookmarkList;
	}

	private BookmarksModel getBookmarksModel()
	{
		// The model is built on first use and initialised with the HISTORY link id from
		// ToolbarMediator.
		if (model == null)
		{
			model = new BookmarksModel(linksMap);
			model.initModel(linksMap.get(ToolbarMediator.HISTORY));
		}
		return model;
	}
	
	private Dialog getDialog()
	{
		if (dialog == null)
		{
			dialog = new Dialog(manager.getContext());
		}
		
		return dialog;
	}
	
	private BookmarkDialog getBookmarkDialog(Dialog dialogWindow)
	{
		// The editor is created once per context around the given dialog and registers this
		// mediator as a change listener; later calls return the cached editor whatever dialog is
		// passed.
		if (bookmarkDialog == null)
		{
			bookmarkDialog = new BookmarkDialog(
				manager.getContext(), getBookmarksModel(), dialogWindow);
			bookmarkDialog.addChangeListener(this);
		}
		
		return bookmarkDialog;
	}
	
	/**
	 * Rebuilds the link from the bookmark's serialized data, then replaces its id with the vertex
	 * id the database maps the uid to.
	 */
	public void jump(int uid)
	{
		Bookmark bookmark = getBookmarksModel().getBookmark(uid);
		
		JumpLink link = new JumpLink(database, bookmark.data);
		link.setId(database.convertUidToId(uid));
		
		manager.jump(link);
	}
	
	public void edit(final int uid)
	{
		Bookmark original = getBookmarksModel().getBookmark(uid);
		
		JumpLink link = new JumpLink(database, original.data);
		// The jump targets the edit link with the uid as its first parameter, which lowLevelJump
		// reads back with getIntegerAt(0).
		link = new JumpLink(database, linksMap.get(EDIT_BOOKMARK));
		link.append(uid);

		manager.jump(link, false);
	}
	
	/**
	 * Asks for confirmation. On Yes the entry is deleted and the list reloaded, and if that was
	 * the last bookmark the same builder is reused, with its No button removed, to show the empty
	 * notice.
	 */
	public void delete(final int uid)
	{
		final AlertDialog.Builder builder = AlertFactory.getFactory(manager.getContext());
		
		builder.setMessage("Delete the bookmark?")
       		.setCancelable(false)
       		.setNegativeButton("No", new DialogInterface.OnClickListener() 
       		{
       			public void onClick(DialogInterface dialog, int id) 
       			{
       				return;
       			}
			})
       		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
       		{
       			public void onClick(DialogInterface dialog, int id) 
       			{
       				getBookmarksModel().delete(uid);
		            refresh();
		            
		            if (getBookmarksModel().isEmpty())
		        	{
		        		builder.setMessage("No bookmarks have been created yet.")
		   	       		.setCancelable(false)
		   	       		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		   	       		{
		   	       			public void onClick(DialogInterface dialog, int id) 
		   	       			{
		   	       				return;
		   	       			}
						})
						.setNegativeButton(null, null);
		        		
		        		AlertDialog alert = builder.create();
		        		alert.show();	
		        	}		            
       			}
			});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Regenerates the list HTML at the current scale; delete calls it so the page reflects the
	 * model.
	 */
	public void refresh()
	{
		getList().loadDataWithBaseURL(
			"", getBookmarksModel().getHTML(
				getList().getScale()), "text/html", "UTF-8", "");
	}
	
	public void sizeChanged(int newWidth, int newHeight) 
	{
		// Passes the div width computed at the list's scale to the page's changeSize script.
		if (updateList)
			getList().loadUrl("javascript:changeSize('ellipse'," + 
				getBookmarksModel().getDivWidth(getList().getScale()) + ")");
		
		if (updateDialog)
			getBookmarkDialog(getDialog()).refreshLayoutParams();
	}
	
	public void buttonSizeChanged(int newWidth) 
	{
		if (updateList)
		{
			// Divides the pixel width by the WebView scale to get a page width, e.g. 120 at scale
			// 1.5 gives 80.
			int buttonWidth = (int) (newWidth / getList().getScale());
			getList().loadUrl("javascript:changeSize('bookmar_image_button'," + buttonWidth + ")");
		}
	}
}
