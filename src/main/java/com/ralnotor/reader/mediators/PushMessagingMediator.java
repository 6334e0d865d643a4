/*
 * Shows the push-messaging inbox when a jump link targets the push node, whose id comes from the
 * links map at construction. lowLevelJump first runs checkLink, which sets the view's scroll,
 * mode, top-bar title and model state from the link parameters. It then either diverts to
 * registration, opens a dialog for the "mark" or "settings" categories, or lays out the top bar,
 * buttons, web view and updating bar. The model outlives contextReset, which drops only the inbox
 * view, and the view reuses that model when it is rebuilt. Button clicks step the model through
 * messages or mark everything read after a confirmation.
 */
package com.ralnotor.reader.mediators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.messaging.PushMessagingInboxModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.AlertFactory;
import com.ralnotor.reader.views.PushMessagingInboxView;
import com.ralnotor.reader.views.PushMessagingTopBar;

import java.util.Hashtable;

/**
 * Registers itself with the manager for size changes, serves as the click handler for the view's
 * buttons, and is the listener passed to the registration prompt.
 */
public class PushMessagingMediator extends Mediator implements
		SizeChangeListener, View.OnClickListener, DialogInterface.OnDismissListener,
		RegistrationView.RegistrationListener {
	private PushMessagingInboxView pushMessagingInboxView;
	private Manager manager;
	private static final String PUSH_PARAM_MARK_ALL = "mark";
	private static final String PUSH_PARAM_SETTINGS = "settings";

	public static final String PUSH_MESSAGING = "push";
	public static final String PUSH_PARAM_INBOX = "inbox";
	public static final String PUSH_PARAM_CATEGORY = "category";
	public static final String PUSH_PARAM_MESSAGE = "messages";
	public static final String PUSH_PARAM_EXCLUSIVE = "exclusive";
	private PushMessagingInboxModel model;
	private int pushMessagingId;

	public PushMessagingMediator(Manager context,
			Hashtable<String, Integer> linksMap) {
		manager = context;
		manager.addSizeChangeListener(this);
		pushMessagingId = linksMap.get(PUSH_MESSAGING);
	}

	public static boolean isEnabled() {
		return Config.getBoolean("reader", "push_messaging.enabled");
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState linkState) {
		if (!checkLink(link))
			return false;

		// checkLink has already run, so the view and model are configured even when registration
		// interrupts the jump; the prompt takes the jump exclusively and reports it unhandled.
		if (RegistrationView.isRegistrationRequired()) {
			manager.getContext().optionalRegistration(this, this, false);
			linkState.exclusive = true;
			return false;
		}

		String category = link.getStringAt(0);
		if (category.equals(PUSH_PARAM_MARK_ALL)) {
			linkState.exclusive = true;
			checkAll();
		} else if (category.equals(PUSH_PARAM_SETTINGS)) {
			linkState.exclusive = true;
			getView().showSubscriptionDialog(true, false);
		} else {
			// For example, params "inbox", "category" give list mode with the button row and the
			// inbox label as history name, while "messages" shows only the top bar, web view and
			// updating bar.
			linkState.handled = true;
			// The message mode is used for a single message and the list mode for everything else.
			getTopBar().setViewMode(
					category.equals(PUSH_PARAM_MESSAGE) ? PushMessagingTopBar.VIEW_MODE_MESSAGE
							: PushMessagingTopBar.VIEW_MODE_LIST);

			manager.setView(getTopBar(), ViewPosition.TOP, 0);

			if (!category.equals(PUSH_PARAM_MESSAGE)) {
				manager.setView(getView().getButtons(), ViewPosition.TOP, 1);
				manager.setHistoryName(Config.getString(Defines.LANG,
						"label.inbox"));
			}
			manager.setView(getView().getWebView(), ViewPosition.EXPAND);
			manager.setView(getView().getUpdatingBar(), ViewPosition.BOTTOM);

			// A category link whose third parameter is "exclusive" is marked not to be saved and
			// is passed to History under "PushMessages".
			if (category.equals(PUSH_PARAM_CATEGORY)) {
				String exclusive = link.getStringAt(2);
				if (exclusive != null && exclusive.equals(PUSH_PARAM_EXCLUSIVE)) {
					link.setNoSave();
					History.getInstance().jumped(link, "PushMessages", true);
				}
			}
		}

		return true;
	}

	/**
	 * Returns false only when the id differs from the push node; any other link here returns true
	 * after the view, top bar and model have been updated as a side effect.
	 */
	private boolean checkLink(JumpLink link) {
		if (link.getId() != pushMessagingId)
			return false;
		int paramCount = link.getParamCount();

		// The scroll offset is read from the last parameter, whatever the category, so a link of
		// three parameters takes it from index 2.
		Integer scroll = link.getIntegerAt(paramCount - 1);
		getView().setScroll(scroll);

		String category = link.getStringAt(0);
		if (category.equals(PUSH_PARAM_INBOX)) {
			String param2 = link.getStringAt(1);

			int mode = PushMessagingInboxView.MODE_MESSAGES;

			if (param2 != null && param2.equals(PUSH_PARAM_CATEGORY))
				mode = PushMessagingInboxView.MODE_CATEGORIES;

			getView().setMode(mode);
			getTopBar().setTitle(
					Config.getString(Defines.LANG, "label.inbox"));
		}

		if (category.equals(PUSH_PARAM_MESSAGE)) {
			getModel().setViewMode(PushMessagingInboxModel.VIEW_MODE_MESSAGE);
			getTopBar().setTitle("");
			// setParameters returns the message title, which becomes the history name while the
			// top-bar title is blanked.
			String title = getModel().setParameters(link.getStringAt(1));
			manager.setHistoryName(title);
			getView().refreshItemHtml();
			refreshUpDownButtons();
		} else if (category.equals(PUSH_PARAM_CATEGORY)) {

			String id = link.getStringAt(1);							
			getTopBar().setTitle(
					getModel().getCategoryName(id));
			getModel().setCategory(id);
			getView().refreshHtml();
			
		} 
		return true;
	}

	/**
	 * Reads the model field directly, so getModel must have run first; every caller here calls
	 * getModel or getView beforehand.
	 */
	private void refreshUpDownButtons() {
		getTopBar().setDownEnabled(model.isDownEnabled());
		getTopBar().setUpEnabled(model.isUpEnabled());
	}

	@Override
	public void init() {

	}

	@Override
	public void contextReset() {
		// Only the view is dropped; the model keeps its category and current message, and getView
		// attaches it again to the new view.
		pushMessagingInboxView = null;
	}


	private PushMessagingInboxView getView() {
		if (pushMessagingInboxView == null) {
			pushMessagingInboxView = new PushMessagingInboxView(
					manager.getContext(), this);
			pushMessagingInboxView.setListModel(getModel());
		}

		return pushMessagingInboxView;
	}


	@Override
	public void buttonSizeChanged(int size) {
	}

	@Override
	public void sizeChanged(int width, int height) {
		getView().requestLayout();
	}

	public PushMessagingInboxModel getModel() {
		if (model == null) {
			model = new PushMessagingInboxModel();
		}
		return model;
	}

	public PushMessagingTopBar getTopBar() {

		return getView().getTopBar();
	}

	@Override
	public void onClick(View v) {
		int button = (Integer) v.getTag();

		// tag 0: down, 1: up, 2: mark all as read
		switch (button) {
		case 0:
			// down and up report whether the model moved, and the HTML and arrow states are
			// redrawn only then.
			if (getModel().down()) {
				refreshUpDownButtons();
				getView().refreshItemHtml();
			}
			break;
		case 1:
			if (getModel().up()) {
				refreshUpDownButtons();
				getView().refreshItemHtml();
			}
			break;
		case 2:
			checkAll();
			break;
		}
	}

	/**
	 * Marking everything read happens only through the Yes button, after which the list HTML is
	 * rebuilt; No has no listener and just closes the dialog.
	 */
	private void checkAll() {

		AlertDialog.Builder builder = AlertFactory.getFactory(Manager
				.getInstance().getContext());
		builder.setMessage(
				Config.getString(Defines.LANG, "text.confirm_mark_all_read"))
				.setCancelable(true).setPositiveButton(
						Config.getString(Defines.LANG, "label.yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getModel().checkAll();
								getView().refreshHtml();
							}
						}).setNegativeButton(
						Config.getString(Defines.LANG, "label.no"), null);
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onRegistrationSuccessful() {
		// The jump to the inbox is posted to the context's handler, so it runs later from that
		// handler's queue rather than inside the registration callback.
		manager.getContext().handler.post(new Runnable() {

			public void run() {
				JumpLink link = new JumpLink(CGDB.getInstance(), pushMessagingId);
				link.append(PUSH_PARAM_INBOX);
				manager.jump(link);
			}
		});

	}

	@Override
	public void onRegistrationFailed() {
	}
}
