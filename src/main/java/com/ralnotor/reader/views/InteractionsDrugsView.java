/*
 * Builds a vertical panel with a search row, made of a single-line edit field and a Cancel button,
 * above a list whose adapter is the supplied model. Each getter creates its child once and then
 * returns the cached one. The constructor stores every listener and the model before calling the
 * getters, because the getters read those fields when the children are first built. Typing goes to
 * the supplied TextWatcher. The keyboard Go action searches the model and passes the result to the
 * item listener as a list tap. Cancel hides the keyboard and then forwards the click with the
 * button as its view.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.reader.models.ListLevelModel;
import com.ralnotor.reader.ui.components.Manager;

public class InteractionsDrugsView extends LinearLayout {
	private EditText editText;
	private ListView list;
	private Button btn;
	private Context context;
	private TextWatcher listener;
	private AdapterView.OnItemClickListener itemListener;
	private ListLevelModel model;
	private OnClickListener clickListener;

	public InteractionsDrugsView(Manager manager,
			TextWatcher watchListener,
			AdapterView.OnItemClickListener itemListener, OnClickListener clickListener, ListLevelModel model) {
		super(manager.getContext());
		context = manager.getContext();
		listener = watchListener;
		this.itemListener = itemListener;
		this.clickListener = clickListener;
		this.model = model;

		// The search row is added first so it sits above the list.
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout myLL = new LinearLayout(context);
		myLL.setOrientation(LinearLayout.HORIZONTAL);
		myLL.setPadding(5, 5, 5, 5);
		myLL.addView(getEditText());
		myLL.addView(getButton());
		addView(myLL);
		addView(getListView());
	}

	public Button getButton() {
		if (btn == null) {
			btn = new Button(context);
			btn.setText(" Cancel ");

			// Captures the listener as it is when the button is built.
			final OnClickListener finalListener = this.clickListener;
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Relies on the edit field already existing, which holds because the
					// constructor builds it before the button.
					imm.hideSoftInputFromWindow(editText.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// A null click listener is allowed; only the keyboard is hidden then.
					if (finalListener != null)
						finalListener.onClick(btn);
				}
			});
		}
		return btn;
	}

	public EditText getEditText() {
		if (editText == null) {
			editText = new EditText(context) {
				@Override
				protected void onAttachedToWindow() {
					super.onAttachedToWindow();
					// Posted so it runs after attaching completes; focus moves to the button and
					// then back to this field before the soft keyboard is requested.
					post(new Runnable() {
						public void run() {
							getButton().requestFocus();
							requestFocus();
							// show soft keyboard

							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(editText,
									InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}

				@Override
				protected void onAnimationEnd() {
					super.onAnimationEnd();
				}

			};
			// Weight 1 lets the field take the row width that the Cancel button leaves.
			editText
					.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
			editText.setSingleLine();
			editText.addTextChangedListener(this.listener);
			editText.setImeOptions(EditorInfo.IME_ACTION_GO);

			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_GO) {
						// A negative search result means no match, so the top visible row is used,
						// e.g. -1 with row 4 at the top passes 4.
						int selectedItem = model.search(v.getText().toString());
						if (selectedItem < 0) {
							selectedItem = getListView().getFirstVisiblePosition();
						}
						// Handed on as a tap on the list, which the item listener tells apart by
						// its parent; the view is null.
						itemListener.onItemClick(getListView(), null, selectedItem, 0L);
					}
					// Returning false leaves the action unconsumed, so default handling still
					// runs.
					return false;
				}
			});
		}

		return editText;
	}

	public ListView getListView() {
		if (list == null) {
			list = new ListView(context);
			// The same model backs the list and the search, so search indices are list positions.
			list.setAdapter(model);
			list.setOnItemClickListener(itemListener);
			list.setFocusableInTouchMode(true);
			list.setBackgroundColor(Color.WHITE);
		}
		return list;
	}
}
