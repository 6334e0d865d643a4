package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.AlertFactory;

/**
 * Shows figure vertices, meaning those with a "data" child, as an image in a zoomable WebView.
 */
public class PictureMediator extends Mediator {

	private Manager manager;
	private CGDB database;
	private AlertDialog alertDialog;
	private ViewPosition viewPosition;
	private WebView html;
	private boolean supportImg;

	public PictureMediator(Manager context, CGDB db, boolean sImg)
	{
		manager = context;
		database = db;
		supportImg = sImg;
	}

	@Override
	public void init()
	{

		contextReset();
	}

	/**
	 * lowLevelJump()
	 * 
	 * This method handles generating the field used to display Jumps to figure
	 * nodes. If the linked vertex has a data child, then it generates the
	 * appropriate HTML for the figure.
	 */
	@Override
	public boolean lowLevelJump(JumpLink link, JumpState state)
	{
		int id = link.getId();

		// for error handling, results in no action if the JumpLink does not
		// point to a figure
		if (!checkLink(link))
			return false;

		// A new WebView is built on every figure jump.
		html = null;

		state.handled = true;

		if (!database.isImageDatabaseInstalled()) {
			// Both error paths mark the jump handled and exclusive and show an alert. They return
			// false and leave the current view unchanged.
			state.exclusive = true;

			AlertDialog alert = getAlertDialog();
			alert.setTitle("Error");
			alert.setMessage("Image Database Not Installed.");
			alert.show();
			return false;
		}

		if (!supportImg) {
			state.exclusive = true;

			AlertDialog alert = getAlertDialog();
			alert.setTitle("Error");
			alert.setMessage("This application does not contain images. If you believe this message is being displayed in error, please visit www.vendor.example/support");
			alert.show();
			return false;
		}

		// CGCursor positioned at figure vertex to modify cursor properties
		CGCursor figureCursor = new CGCursor(database, id);

		// go to data child of figure vertex so as to get the necessary offset
		figureCursor.goToFirstChild("data");

		// This is a ContentProvider URI for the image data of the reader
		String figureHTML = "<html><body><img src='content://"
				+ Reader.PACKAGE_NAME + "/"
				+ (figureCursor.getVertex().value + 1) + "' ></body></html>";

		getWebView().loadDataWithBaseURL("", figureHTML, "text/html", "utf-8",
				null);

		manager.setView(geViewPosition());
		manager.setHistoryName(new CGVertex(database, id).toString());

		return true;
	}

	@Override
	public void postLowLevelJump()
	{}

	@Override
	public void contextReset()
	{
		alertDialog = null;
		viewPosition = null;
		html = null;
	}

	/**
	 * Method checks if link is valid.
	 */
	private boolean checkLink(JumpLink link)
	{
		int id = link.getId();

		// Ids outside 1..vertexCount are rejected before a cursor is built.
		if (id <= 0 || id > database.getVertexCount())
			return false;

		// Links whose first string parameter is "node" are not handled here.
		if (link.hasParameters()
				&& link.getStringAt(0) != null
				&& link.getStringAt(0).equals("node")) {
			return false;
		}

		CGCursor cursor = new CGCursor(database, id);
		return cursor.goToFirstChild("data");

	}

	private AlertDialog getAlertDialog()
	{
		if (alertDialog == null) {
			alertDialog = AlertFactory.getFactory(manager.getContext())
					.create();
			alertDialog.setCanceledOnTouchOutside(true);
		}

		return alertDialog;
	}

	private ViewPosition geViewPosition()
	{
		if (viewPosition == null)
			viewPosition = new ViewPosition(getWebView(), ViewPosition.EXPAND);
		// viewPosition outlives the WebView that lowLevelJump discards, so it is re-pointed on
		// every call.
		viewPosition.setField(getWebView());
		return viewPosition;
	}

	private WebView getWebView()
	{
		if (html == null) {
			html = new WebView(manager.getContext());
			html.getSettings().setBuiltInZoomControls(true);
		}

		return html;
	}

}
