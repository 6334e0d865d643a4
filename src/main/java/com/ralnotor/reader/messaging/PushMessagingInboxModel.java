/*
 * Renders the push-message inbox as HTML from data read through PushMessagingSQLiteHelper, either
 * as a message list or as a category list, and tracks which message is open so up and down can
 * step through it. The constructor and refresh load categories before messages so that categoryMap
 * can resolve labels when the list is rendered. setViewMode and setCategory change which list the
 * messages field holds and then rebuild the page. The messageId index and the messageStringId id
 * are set by setParameters and getMessageHtml, and up and down then move through the messages
 * list. Marking messages read clears html and allHTML, so the next getHtml call rebuilds the page.
 */
package com.ralnotor.reader.messaging;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.utils.Config;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class PushMessagingInboxModel {
	private String html;
	private ArrayList<PushMessage> messages;
	private ArrayList<PushCategory> categories;
	private ArrayList<PushMessage> allMessages = new ArrayList<PushMessage>();
	private int viewMode;
	public static final int VIEW_MODE_ALL = 0;
	public static final int VIEW_MODE_CATEGORIES = 1;
	public static final int VIEW_MODE_CATEGORY_MESSAGES = 2;
	public static final int VIEW_MODE_MESSAGE = 4;
	private HashMap<String, PushCategory> categoryMap = new HashMap<String, PushCategory>();
	private int messageId;
	private String messageStringId;
	private String title;
	private String category;
	
	public PushMessagingInboxModel() {
		initCategories();
		initMessages();
		generateHtml();
	}
	
	public void refresh() {
		initCategories();
		initMessages();
		// Clearing the cache first makes VIEW_MODE_ALL rebuild its list from the reloaded
		// messages.
		allHTML = null;
		generateHtml();
	}
	
	/**
	 * Holds the built message-list markup for VIEW_MODE_ALL only, so switching back to that mode
	 * can reuse it.
	 */
	private String allHTML = null;
	
	private synchronized void generateHtml() {
		html = null;
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>" + HTMLMediator.getCSSPath() + "</head><body>");
		// VIEW_MODE_MESSAGE matches no case here, so in that mode the page gets only the head and
		// an empty body.
		switch (this.viewMode) {
			case VIEW_MODE_ALL:
				if (allHTML != null) {
					html = allHTML;
					return;
				}
				// no cached list yet: falls through to build the message list
			case VIEW_MODE_CATEGORY_MESSAGES:
				sb.append("<ul class='inbox_messages'>");
				for (PushMessage m : messages) {
					boolean read = m.read;
					sb.append("<li class='inbox_message_" + (read ? "read" : "unread") + "'>");
					// Encoding the id keeps the link path valid; for example, "a b" becomes "a+b".
					sb.append("<a class='inbox_message_link' href='reader://push/messages/" + URLEncoder.encode(m.id) + "'>");
					// htmlText passes the value through String.valueOf, so a null title renders as
					// the text "null".
					sb.append("<div class='inbox_message_title'>" + htmlText(m.title) + "</div>");
					sb.append("<div class='inbox_message_date'>" + m.getPublishedAt()  + "</div>");
					sb.append("<div class='inbox_message_category'>" + htmlText(getCategory(m)) + "</div>");
					sb.append("</a>");
					sb.append("</li>");
				}
				sb.append("</ul>");
				if (this.viewMode == VIEW_MODE_ALL) {
					allHTML = sb.toString();
				}
				break;
			case VIEW_MODE_CATEGORIES:
				sb.append("<ul class='inbox_categories'>");
				for (PushCategory c : categories) {
					int unread = c.unread;
					// The suffix is appended with no space, so the class becomes
					// "inbox_category_itemempty" when unread is zero.
					sb.append("<li class='inbox_category_item" + (unread == 0 ? "empty" : "") + "'>");
					sb.append("<a class='inbox_category_link' href='reader://push/category/" + URLEncoder.encode(c.id) + "/exclusive'>");
					sb.append("<div class='inbox_category_title'>" + htmlText(c.label) + "</div>");
					if (unread > 0) {
						sb.append("<div class='inbox_category_count'>" + unread + "</div>");
					}
					sb.append("</a>");
					sb.append("</li>");
				}
				sb.append("</ul>");
				break;
		}
		sb.append("</body></html>");
		this.html = sb.toString();
	}
	/**
	 * Return current message list count.
	 * @return message list size
	 */
	public int getCount() {
		int listSize = 0;
		// The category-messages and single-message modes match no case and report 0.
		switch (this.viewMode) {
		case VIEW_MODE_ALL:
			listSize = messages == null ? 0 : messages.size();
			break;
		case VIEW_MODE_CATEGORIES:
			listSize = categories == null ? 0 : categories.size();
			break;
		}
		return listSize;
	}
	
	public void setViewMode(int mode) {
		// Passing the current mode does nothing, which is why setCategory rebuilds the page
		// itself.
		if (mode != this.viewMode) {
			this.viewMode = mode;
			if (mode == VIEW_MODE_ALL) {
				initMessages();
			} else if (mode == VIEW_MODE_CATEGORIES) {
				initCategories();
			}
			generateHtml();
		}
	}
	
	private void initCategories() {
		// Entries in categoryMap are only added or overwritten here and are never removed.
		if (categories != null) {
			categories.clear();
			categories = null;
		}
		categories = PushMessagingSQLiteHelper.getInstance().getAllCategories();
		for (PushCategory cat : categories) {
			categoryMap.put(cat.id, cat);
		}		
	}
	
	private void initMessages() {
		allMessages = PushMessagingSQLiteHelper.getInstance().getAllMessages();
		// In VIEW_MODE_CATEGORY_MESSAGES with no category set, messages keeps its previous list,
		// although allMessages is still reloaded.
		if (getViewMode() == VIEW_MODE_ALL || getViewMode() == VIEW_MODE_MESSAGE) {
			messages = allMessages;			
		} else if (getViewMode() == VIEW_MODE_CATEGORY_MESSAGES) {
			if (category != null) {
				messages = PushMessagingSQLiteHelper.getInstance().getCategoryMessages(category);
			}
		}
	}
	
	private static String htmlText(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	private String getCategory(PushMessage msg) {
		if (msg.mainCategoryId == null) {
			return "";
		}
		PushCategory cat = categoryMap.get(msg.mainCategoryId);
		if (cat == null || cat.label == null) {
			return "";
		}
		return cat.label;
	}
	
	public int getUnreadMessagesCount() {
		return PushMessagingSQLiteHelper.getInstance().getUnreadMessageCount(); 
	}

	public String getHtml() {
		if (html == null) {
			generateHtml();
		}
		return html;
	}

	/**
	 * Stores the id for getMessageHtml and returns that message's title, or the localized inbox
	 * label when no message in the current list has that id.
	 */
	public String setParameters(String messageId) {
		this.messageStringId = messageId;
		int size = messages.size();
		for (int i = 0; i < size; i++) {
			PushMessage message = messages.get(i);
			if (message.id.equals(messageStringId)) {
				title = message.title;
				return title;
			}
		}
		title = Config.getString(Defines.LANG, "label.inbox");
		return title;
	}

	public void setCategory(String categoryId) {
		// This load is what the category view shows, because setViewMode does not reload messages
		// for VIEW_MODE_CATEGORY_MESSAGES.
		messages = PushMessagingSQLiteHelper.getInstance().getCategoryMessages(categoryId);
		this.category = categoryId;
		// Another category in the same mode needs its list rebuilt too.
		if (viewMode == VIEW_MODE_CATEGORY_MESSAGES) {
			generateHtml();
		} else {
			setViewMode(VIEW_MODE_CATEGORY_MESSAGES);
		}
	}
	
	public boolean down() {
		// With 3 messages the last index is 2, so when messageId is 2 this returns false and
		// nothing changes.
		if (messageId >= messages.size() - 1) {
			return false;
		}
		messageId ++;
		messageStringId = messages.get(messageId).id;
		JumpLink link = HTMLMediator.HTMLController.getLink("reader://push/messages/" + URLEncoder.encode(messageStringId));
		History.getInstance().jumped(link, messages.get(messageId).title, true);
		return true;
	}
	
	public boolean isDownEnabled() {
		return (messageId < messages.size() - 1);
	}

	public boolean up() {
		if (messageId <= 0) {
			return false;
		}
		messageId --;
		messageStringId = messages.get(messageId).id;
		JumpLink link = HTMLMediator.HTMLController.getLink("reader://push/messages/" + URLEncoder.encode(messageStringId));
		History.getInstance().jumped(link, messages.get(messageId).title, true);
		return true;
	}

	public boolean isUpEnabled() {
		return messageId > 0;
	}

	public String getMessageHtml() {
		// Sets messageId to the matching index so that up and down start from the opened message.
		setViewMode(VIEW_MODE_MESSAGE);
		PushMessage pm = null;
		int messageCount = messages.size();
		for (int i = 0; i < messageCount; i++) {
			pm = messages.get(i);
			if (pm.id.equals(messageStringId)) {
				messageId = i;
				break;
			} else {
				pm = null;
			}
		}
		// When the id is not in the current list, the message is requested through
		// PushMessageConnection and an empty string is returned for now.
		if (pm == null) {
			PushMessageConnection.getInstance().getMessage(messageStringId);
			return "";
		} else {
			// The first view marks the message read in the database and drops both caches, so the
			// lists re-render it with the read class.
			if (!pm.read) {
				pm.read = true;
				PushMessagingSQLiteHelper.getInstance().readMessage(pm.id);
				html = null;
				allHTML = null;
			}
			return pm.getHtml();
		}
	}

	public void checkAll() {
		// The helper returns how many messages changed, and only a positive count invalidates the
		// cached pages.
		int changes = PushMessagingSQLiteHelper.getInstance().checkAll(messages);
		if (changes > 0) {
			html = null;
			allHTML = null;
		}
	}
	
	public String getTitle() {
		return title;
	}

	public String getCategoryName(String categoryId) {
		PushCategory pc = categoryMap.get(categoryId);
		if (pc != null) {
			return pc.label;
		}
		return "";
	}

	public int getViewMode() {
		return viewMode;
	}


}
