package com.ralnotor.reader.mediators;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.Dialog;

/**
 * Shows "footnote" and "popup" vertices as HTML in a dialog over the current page.
 */
public class PopupMediator extends Mediator {

	private WebView webView;

	private Dialog dialog;

	private ScrollView scrollView;

	private CGDB database;

	public PopupMediator(CGDB db)
	{
		database = db;
	}

	@Override
	public void contextReset()
	{
		webView = null;
		dialog = null;
		scrollView = null;
	}

	@Override
	public void init()
	{
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState linkState)
	{
		// First, check to see if link meets criteria for jumping
		if (checkLink(link.getId())) {
			// If link is valid, get footnote and show it in the footnotes
			// dialog
			linkState.exclusive = true;
			makeFootnotes(link.getId());
			getDialog().show();
		}

		// false is returned in every case. When the dialog is shown, only exclusive is set on the
		// state.
		return false;
	}

	private boolean checkLink(int id)
	{
		// Ids outside 1..vertexCount are rejected before the vertex type is read.
		if (id <= 0 || id > database.getVertexCount())
			return false;

		String type = new CGVertex(database, id).getVertexType();

		return type.equals("footnote")
				|| type.equals("popup");
	}

	/**
	 * Creates/returns a WebView in which to display footnotes
	 */
	private WebView getFootnoteView()
	{
		if (webView == null) {
			Context context = Manager.getInstance().getContext();
			webView = new WebView(context) {

				@Override
				protected void onSizeChanged(int w, int h, int ow, int oh)
				{
					super.onSizeChanged(w, h, ow, oh);
					// The WebView wraps its content height, so the scroll view is laid out again
					// whenever the loaded HTML resizes it. scrollView stays null until getDialog
					// has run.
					if (scrollView != null)
						scrollView.requestLayout();
				}

			};
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			webView.setLayoutParams(params);
		}
		return webView;
	}

	/**
	 * Creates a Dialog displaying the footnotes that have been tapped
	 */
	private Dialog getDialog()
	{
		if (dialog == null) {
			dialog = new Dialog(Manager.getInstance().getContext());
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle("Footnotes");

			// The ScrollView is necessary so as make the dialog not
			// overflow the
			// activity view
			scrollView = new ScrollView(Manager.getInstance().getContext());
			scrollView.addView(getFootnoteView());

			dialog.setContentView(scrollView);

			// Sets the WebViewClient for content modifications before
			// displaying
			// them in the footnoteView
			HTMLMediator.HTMLController footnoteController = new HTMLMediator.HTMLController();
			footnoteController.setDialog(dialog);
			// The webView field is non-null here because getFootnoteView ran above.
			webView.setWebViewClient(footnoteController);
		}
		return dialog;
	}

	/**
	 * Fetches the footnote's text content and places it into a WebView so it
	 * can be rendered as HTML
	 */
	private void makeFootnotes(int id)
	{
		CGVertex vertex = new CGVertex(database, id);
		// The vertex text is loaded directly as HTML.
		String text = vertex.toString();

		getFootnoteView().loadDataWithBaseURL("", text, "text/html", "UTF-8",
				null);
	}
}
