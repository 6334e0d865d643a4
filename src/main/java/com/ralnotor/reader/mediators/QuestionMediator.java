/*
 * Shows questionnaires and reports in a WebView that is created on first use, driven by jumps that
 * arrive through lowLevelJump. checkLink accepts the id stored under EXECUTE_LINK, or any in-range
 * vertex whose table type is "questionnaire". For a questionnaire vertex, a cursor climbs to the
 * enclosing table, and that table's id and the question offset configure the QuestionnaireModel
 * that renders the HTML. The WebView client turns numeric URLs into jumps and passes every other
 * URL to the model as an answer. Page scripts can call reset through the "questionnaires"
 * JavaScript interface, and contextReset drops the view so it is rebuilt, while the model is kept.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.models.QuestionnaireModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.AlertFactory;

import java.util.Hashtable;

public class QuestionMediator extends Mediator {
	public static final String EXECUTE_LINK = "execute";

	private CGDB database;
	private Hashtable<String, Integer> linksMap;
	private Manager manager;

	private ViewPosition questionPos;
	private WebView webView;
	/**
	 * Id of the questionnaire table vertex currently shown; set on each questionnaire jump before
	 * the model is configured.
	 */
	private int link;
	private QuestionnaireModel questionnaireModel;

	public QuestionMediator(Manager manager, CGDB database,
			Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		this.database = database;
		this.linksMap = linksMap;
	}

	public void init() {
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink element, JumpState jumpState) {
		boolean result = false;
		if (checkLink(element)) {
			final int question = element.getId();
			int subQuestion = -1;
			// Marked handled before branching, so the redirect path below also reports the jump as
			// handled.
			jumpState.handled = true;
			String table = element.getTableType();
			String html;
			if (table.equals("questionnaire")) {
				final CGCursor cursor = new CGCursor(database, question);
				// climb up to the enclosing questionnaire table
				while (cursor.goUp("table")) {
				}
				manager.setHistoryName(cursor.getVertex().toString());
				// The loop leaves the cursor on the topmost "table" ancestor, whose id identifies
				// the whole questionnaire.
				link = cursor.getVertex().id;
				if (link != question) {
					cursor.goToFirstChild("question");
					// Offset of the requested question from the table's first question child, e.g.
					// first child 40 and jump to 43 gives subQuestion 3.
					subQuestion = question - cursor.getVertex().id;
				} else {
					// Reached only when the table itself was opened, so subQuestion is still -1
					// here.
					int actualQuestion = getQuestionnaireModel()
							.getActualQuestionID(link, subQuestion);
					// A positive id means the model has a question to resume; the jump to it is
					// posted so it runs after this call returns, and exclusive is set.
					if (actualQuestion > 0) {
						jumpState.exclusive = true;
						manager.getContext().handler.post(new Runnable() {
							public void run() {
								manager.jump(new JumpLink(database,
										actualQuestion));
							}
						});
						result = false;
						return result;
					}
				}
				// setParameters must come before getHTML so the page reflects this table and
				// offset.
				getQuestionnaireModel().setParameters(link, subQuestion);
				html = getQuestionnaireModel().getHTML();
			} else {
				// checkLink lets another table through only for the execute link id; its first
				// string, after the CSS path, is shown as a report.
				html = HTMLMediator.getCSSPath() + element.getStringAt(0);
				manager.setHistoryName("Report");
			}
			getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
			getWebView().scrollTo(0, 0);
			manager.setView(getQuestionViewPos());
			result = true;
		}
		return result;
	}

	@Override
	public void contextReset() {
		questionPos = null;
		webView = null;
	}

	private boolean checkLink(JumpLink element) {
		int value = element.getId();
		// The execute id is tested before the range check, so it is accepted even outside the
		// vertex range or table type.
		if (value == linksMap.get(EXECUTE_LINK)) {
			return true;
		} else if (value <= 0 || value > database.getVertexCount()) {
			return false;
		}
		return element.getTableType().equals("questionnaire");
	}

	private ViewPosition getQuestionViewPos() {
		if (questionPos == null) {
			questionPos = new ViewPosition(getWebView(), ViewPosition.EXPAND);
		}
		return questionPos;
	}

	private WebView getWebView() {
		if (webView == null) {
			webView = new WebView(manager.getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A digits-only URL is a vertex id to jump to; when nextQuestion returns
					// false, the model's current HTML is reloaded. True is always returned, so the
					// WebView never navigates by itself.
					if (url.matches("\\d+")) {
						int next = Integer.parseInt(url);
						JumpLink linkNext = new JumpLink(database, next);
						manager.jump(linkNext);
					} else if (!getQuestionnaireModel().nextQuestion(url)) {
						webView.loadDataWithBaseURL("",
								questionnaireModel.getHTML(), "text/html",
								"UTF-8", "");
					}
					return true;
				}
			});
			// Exposes this object's @JavascriptInterface methods, here reset, to page script as
			// "questionnaires".
			webView.addJavascriptInterface(this, "questionnaires");
		}
		return webView;
	}

	private QuestionnaireModel getQuestionnaireModel() {
		if (questionnaireModel == null) {
			questionnaireModel = new QuestionnaireModel(manager, database,
					linksMap);
		}
		return questionnaireModel;
	}

	@JavascriptInterface
	public void reset() {
		// Interface calls arrive off the UI thread, so the confirmation dialog is built through
		// the context's handler.
		manager.getContext().handler.post(new Runnable() {
			public void run() {
				AlertDialog dialog = AlertFactory.getFactory(manager.getContext()).create();
				dialog.setMessage(Config.getString(Defines.LANG,
						"text.questionnaire_reset_confirm"));
				dialog.setButton(Config.getString(Defines.LANG, "label.reset"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Clears the model's state, then reloads its HTML so the page
								// shows the reset questionnaire.
								getQuestionnaireModel().reset();
								getWebView()
										.loadDataWithBaseURL(
												"",
												getQuestionnaireModel()
														.getHTML(),
												"text/html", "UTF-8", "");
							}
						});
				dialog.setButton2(
						Config.getString(Defines.LANG, "label.cancel"),
						(DialogInterface.OnClickListener) null);
				dialog.show();
			}
		});
	}

}
