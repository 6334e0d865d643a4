/*
 * Drives calculator pages: a jump to a calculator vertex fills a JavaScript-enabled WebView with
 * the model's HTML. When the model offers calculation, info or a reference range, a top bar with
 * matching buttons is added. The page talks back through the calc bridge, whose calculate call
 * validates the gathered input and then calculates in place, shows an error dialog, or jumps to
 * the shared result link carrying a report. That result jump comes back into lowLevelJump, which
 * then shows the report HTML instead of a form. Views are built lazily and dropped by
 * contextReset, so they are recreated for a new context.
 */
package com.ralnotor.reader.mediators;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralnotor.reader.models.CalculatorModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.CalculatorBar;
import com.ralnotor.reader.views.Dialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorsMediator extends Mediator implements OnClickListener {

	/**
	 * Key into linksMap for the link id that shows a report; this mediator both sends jumps to
	 * that id and handles them.
	 */
	public static final String CALCULATORS_RESULT = "calculator_result";
	private Hashtable<String, Integer> linksMap;
	private CGDB database;
	private CalculatorModel calculator;

	private Manager manager;
	private CalculatorBar calculatorBar;
	private ViewPosition calculatorBarPosition;
	private WebView htmlView;
	private Dialog dialog;
	private TextView textView;
	private Handler handler;
	/**
	 * True while the current page is a report rather than a calculator form; set again on every
	 * jump.
	 */
	private boolean result;
	/**
	 * Last date picked for each date field id, in milliseconds, so a reopened picker starts there;
	 * cleared on each handled jump.
	 */
	private HashMap<Integer, Long> dates;
	/**
	 * loaded is set at 100% page progress and attached when the WebView joins a window; setFocus
	 * needs both, and whichever arrives second triggers it.
	 */
	private boolean loaded;
	private boolean attached;

	public CalculatorsMediator(Manager manager, CGDB database, Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		this.database = database;
		this.linksMap = linksMap;

		this.calculator = new CalculatorModel(database);
		this.dates = new HashMap<Integer, Long>();
	}

	@Override
	public void init() {
		// contextReset here drops every lazily built view, so the next jump rebuilds them.
		result = false;
		contextReset();
	}

	private void reset() {
		// contextReset nulls the handler, so it is recreated here on the thread running the jump
		// and handed to the model before each page.
		if (this.handler == null) {
			this.handler = new Handler();
		}
		calculator.setHandler(this.handler);
		// A new page must report 100% progress again before setFocus acts.
		loaded = false;
		dates.clear();
	}

	@Override
	public void postLowLevelJump() {
	}

	@Override
	public boolean lowLevelJump(JumpLink jumpLink, JumpState state) {
		boolean handled = false;
		int id = jumpLink.getId();
		result = false;
		// Only calculator vertices or the report link id are taken; anything else falls through to
		// other mediators with state untouched.
		if (!checkLink(jumpLink) && id != linksMap.get(CALCULATORS_RESULT)) {
			return handled;
		}
		reset();
		handled = true;
		state.handled = true;

		if (linksMap.get(CALCULATORS_RESULT) == id) {
			result = true;
		}

		// A report link carries its HTML as the first string parameter, appended by execute.
		if (result) {
			getHTMLView().loadDataWithBaseURL("", jumpLink.getStringAt(0), "text/html", "UTF-8", "");
			manager.setView(getHTMLView(), ViewPosition.EXPAND);
		} else {
			calculator.setParameters(id, getHTMLView());
			// The bar is shown only if at least one of its three buttons would be enabled; a form
			// with none gets the WebView alone.
			if (calculator.isCalculated() || calculator.getInfo() != null || calculator.getReferenceRange() != null) {
				getCalculatorBar().setCalculateEnabled(calculator.isCalculated());
				getCalculatorBar().setInfoEnabled(calculator.getInfo() != null);
				getCalculatorBar().setRangeEnabled(calculator.getReferenceRange() != null);
				manager.setView(getCalculatorBarPosition());
			}
			getHTMLView().loadDataWithBaseURL("", calculator.getHTML(), "text/html", "UTF-8", "");
			manager.setView(getHTMLView(), ViewPosition.EXPAND);
		}
		// On a report jump the model is not re-set, so the title is that of the calculator that
		// produced the report.
		manager.setHistoryName(calculator.getCalculatorTitle());
		return handled;
	}

	private boolean checkLink(JumpLink jumpLink) {
		boolean out = false;
		int id = jumpLink.getId();
		// Valid ids run from 1 to the vertex count; the vertex type is compared ignoring case.
		if (id > 0 && id <= database.getVertexCount()) {
			CGCursor cursor = new CGCursor(database, id);
			out = cursor.getVertex().getVertexType().equalsIgnoreCase("calculator");
		}
		return out;
	}

	private CalculatorBar getCalculatorBar() {
		if (calculatorBar == null) {
			calculatorBar = new CalculatorBar(manager.getContext(), this);
		}
		return calculatorBar;
	}

	private ViewPosition getCalculatorBarPosition() {
		if (calculatorBarPosition == null) {
			calculatorBarPosition = new ViewPosition(getCalculatorBar(), ViewPosition.TOP, 1);
		}
		return calculatorBarPosition;
	}

	@Override
	public void contextReset() {
		// These belong to the old context; nulling them makes each lazy getter build a fresh one
		// on next use.
		calculatorBar = null;
		calculatorBarPosition = null;
		htmlView = null;
		textView = null;
		dialog = null;
		handler = null;
	}

	private WebView getHTMLView() {
		if (htmlView == null) {
			// Both window hooks and the progress hook feed setFocus, so focus and the keyboard
			// come only once the page is loaded and on screen.
			htmlView = new WebView(manager.getContext()) {
				@Override
				protected void onAttachedToWindow() {
					super.onAttachedToWindow();
					attached = true;
					setFocus();
				};

				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					attached = false;
				};
			};

			htmlView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			htmlView.setFocusableInTouchMode(true);
			htmlView.requestFocusFromTouch();

			WebSettings settings = htmlView.getSettings();
			// JavaScript is needed for the calc bridge, the gather() call and the value injection
			// below.
			settings.setJavaScriptEnabled(true);

			htmlView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled = true;
					// The whole URL must match, so date_12 picks field 12, while date_12x falls to
					// the link handling below.
					Pattern pattern = Pattern.compile("date_(\\d+)");
					Matcher matcher = pattern.matcher(url);
					if (matcher.matches()) {
						final int id = Integer.parseInt(matcher.group(1));
						Calendar cal = Calendar.getInstance();
						// Without a saved date for the field the picker opens on the current day.
						if (dates.containsKey(id)) {
							Long date = dates.get(id);
							if (date != null) {
								cal.setTimeInMillis(date);
							}
						}
						DatePickerDialog datePicker = new DatePickerDialog(manager.getContext(),
								new DatePickerDialog.OnDateSetListener() {

									@Override
									public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
										saveDate(id, year, monthOfYear, dayOfMonth);
										// The page is updated through the handler; DatePicker
										// months are zero-based, so index 0 is written as 01,
										// followed by day and four-digit year, into the input_
										// element for this field.
										handler.post(new Runnable() {

											@Override
											public void run() {
												getHTMLView().loadUrl("javascript:document.getElementById('input_" + id + "').value='" + String.format("%02d.%02d.%04d", monthOfYear + 1, dayOfMonth, year) + "'");
											}
										});
										// A new date makes any shown result stale, so the model
										// hides it.
										calculator.hideResults();
									}
								}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
						datePicker.show();
					} else {
						// If building or making the jump throws, handled stays false and the
						// WebView loads the URL itself.
						handled = false;
						try {
							JumpLink jumpLink = new JumpLink(CGDB.getInstance());
							// Web URLs are converted to a jump by the HTML mediator's controller.
							if (url.matches("https?://.+")) {
								jumpLink = HTMLMediator.HTMLController.getLink(url);
								Manager.getInstance().jump(jumpLink);
								handled = true;
							} else {
								// Digits with an optional anchor, such as 42#dose, become a jump
								// to vertex 42 with anchor dose; any other URL is read as a
								// Base64-serialized link.
								pattern = Pattern.compile("(\\d+)#?(.+)?");
								matcher = pattern.matcher(url);
								if (matcher.matches()) {
									jumpLink.setId(Integer.parseInt(matcher.group(1)));
									String anchor = matcher.group(2);
									if (anchor != null) {
										jumpLink.append(anchor);
									}
								} else {
									jumpLink.setSerialized(Base64.decode(url));
								}
								Manager.getInstance().jump(jumpLink);
								handled = true;
							}
						} catch (Exception e) {
						}
					}
					return handled;
				}
			});
			htmlView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					if (newProgress == 100) {
						loaded = true;
						setFocus();
					}
				}
			});
			// Exposes CalculatorJavascriptInterface to page scripts under the name calc.
			htmlView.addJavascriptInterface(new CalculatorJavascriptInterface(), "calc");
		}
		return htmlView;
	}

	private void saveDate(int id, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Only year, month and day are set; the time of day stays the current one.
		cal.set(year, month, day);
		dates.put(id, cal.getTimeInMillis());
	}

	private synchronized void setFocus() {
		if (loaded && attached) {
			// Focus is requested 700 ms later; the script focuses the first element of the first
			// form, then the soft keyboard is asked for implicitly.
			htmlView.postDelayed(new Runnable() {

				public void run() {
					htmlView.requestFocus();
					htmlView.loadUrl("javascript:document.forms[0].elements[0].focus();");
					InputMethodManager inputManager = (InputMethodManager) manager.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(htmlView, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 700);
		}
	}

	private TextView getTextView() {
		if (textView == null) {
			textView = new TextView(manager.getContext());
			textView.setBackgroundColor(Color.WHITE);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(10, 10, 10, 10);
		}
		return textView;
	}

	private Dialog getDialog() {
		if (dialog == null) {
			dialog = new Dialog(manager.getContext());
			dialog.setContentView(getTextView());
			dialog.setCanceledOnTouchOutside(true);
		}
		return dialog;
	}

	/**
	 * Methods called from page script; WebView runs them off the UI thread, which is why execute
	 * posts its UI work.
	 */
	final class CalculatorJavascriptInterface {
		@JavascriptInterface
		public void calculate(String gatheredParams) {
			execute(gatheredParams);
		}

		@JavascriptInterface
		public void hideResults() {
			calculator.hideResults();
		}
	}

	/**
	 * A valid form with reports becomes a jump to the report link carrying report and calculator
	 * id, a valid form without reports is calculated in place, and an invalid one shows the
	 * model's error text in the shared dialog.
	 */
	private void execute(String gatheredParams) {
		calculator.setParameters(gatheredParams);
		if (calculator.isValid()) {
			if (calculator.hasReports()) {
				// The jump is posted to the WebView's queue; lowLevelJump then sees the report id
				// and shows getStringAt(0), the report.
				final JumpLink link = new JumpLink(database, linksMap.get(CalculatorsMediator.CALCULATORS_RESULT));
				link.append(calculator.getReport());
				link.append(calculator.getCalculatorId());
				htmlView.post(new Runnable() {

					@Override
					public void run() {
						manager.jump(link);
					}
				});
			} else {
				calculator.calculate();
			}
		} else {
			manager.getContext().handler.post(new Runnable() {

				@Override
				public void run() {
					Dialog d = getDialog();
					d.setTitle("Error");
					getTextView().setText(calculator.getErrorMessage());
					d.show();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		Integer tag = (Integer) v.getTag();
		if (tag != null) {
			// Untagged views are ignored; the tag picks calculate, info or reference range.
			switch (tag) {
				case CalculatorBar.BUTTON_CALCULATE:
					// Runs the page's own gather() script function.
					getHTMLView().loadUrl("javascript:gather()");
					break;
				case CalculatorBar.BUTTON_INFO:
					Dialog d = getDialog();
					d.setTitle("Info");
					// The info and range buttons are enabled only when these strings exist; both
					// reuse one dialog and text view, retitled per use.
					getTextView().setText(Html.fromHtml(calculator.getInfo()));
					d.show();
					break;
				case CalculatorBar.BUTTON_RANGE:
					d = getDialog();
					d.setTitle("Reference range");
					getTextView().setText(Html.fromHtml(calculator.getReferenceRange()));
					d.show();
					break;
			}
		}
	}
}
