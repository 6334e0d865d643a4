package com.ralnotor.reader.mediators;

import android.content.DialogInterface;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.views.RegistrationView;

import java.util.Hashtable;

public class UpdateMediator extends Mediator implements
	DialogInterface.OnDismissListener, RegistrationView.RegistrationListener {

	/**
	 * CheckForUpdates bookmark unique id
	 */
	public static final String CHECK_FOR_UPDATES_BOOKMARK = "check_for_updates";

	/**
	 * Current screen, where events come from
	 */
	private Manager manager;

	/** Hashtable contains special vertexes for links as unique_id -> vertex.id */
	private Hashtable<String, Integer> linksMap;

	/**
	 * Stores data for screen
	 * @param mngr Current screen, where events come from
	 * @param linksMap Hashtable contains special vertexes for links as unique_id -> vertex.id
	 */
	public UpdateMediator(Manager mngr, Hashtable<String, Integer> linksMap) {
		manager = mngr;
		this.linksMap = linksMap;
	}

	/**
	 * Initializes screen when starts application.
	 */
	public void init() {
	}

	/**
	 * Checks if JumpLink is special and call for updates
	 * @param link Requested JumpLink from Jump Stack
	 * @param state Current state of jump
	 * @return true - if JumpLink was handled, otherwise - false
	 */
	public boolean lowLevelJump(JumpLink link, JumpState state) {
		if (!checkLink(link)) {
			return false;
		}
		// Set before the busy check, so no other mediator takes this link even while an update is
		// running.
		state.exclusive = true;
		if (CDS.getInstance().isUpdating()) {
			return true;
		}
		
		// Option 1 requests check-and-update. Any other value, or none, runs only the optional
		// check below.
		if (link.hasParameters() && link.getIntegerAt(0) != null) {
			int option = link.getIntegerAt(0);
			if (option == 1) {
				// Registration runs first when required and not already failed. Both of its
				// outcomes start the update from the listener methods.
				if (!RegistrationView.isRegistrationError() && RegistrationView.isRegistrationRequired()) {
					//run registration and check for updates after that
					manager.getContext().optionalRegistration(this, this, true);
					return false;
				} else {
					//check for updates and run update after that
					CDS.getInstance().setUpdating(true);
					new Thread(new Runnable(){
						public void run() {
							CDS.getInstance().update(true);
						}
					}).start();
				}
				return true;
			}
		}
		
		state.handled = true;
		manager.getContext().checkOptionalUpdate(false);
		return true;
	}

	/**
	 * Resets context to default value
	 * It can be used to reset some object and widgets to empty state.
	 * Needed to carry out a procedure of resetting context for screens,
	 * available through application.
	 */
	public void contextReset() {
	}

	/**
	 * Checks if JumpLink is special and call for updates
	 * @param link Requested JumpLink from Jump Stack
	 * @return true - if JumpLink is special and call for updates, otherwise - false
	 */
	private boolean checkLink(JumpLink link) {
		int id = link.getId();
		// linksMap must contain the key; unboxing a missing entry throws NullPointerException.
		return (id == linksMap.get(CHECK_FOR_UPDATES_BOOKMARK));
	}

	public void onDismiss( DialogInterface dialog) {
		
	}

	/**
	 * The update runs after registration whether it succeeds or fails.
	 */
	public void onRegistrationSuccessful() {
		new Thread(new Runnable(){
			public void run() {
				CDS.getInstance().update(true);
			}
		}).start();
	}

	public void onRegistrationFailed() {
		new Thread(new Runnable(){
			public void run() {
				CDS.getInstance().update(true);
			}
		}).start();
	}
}
