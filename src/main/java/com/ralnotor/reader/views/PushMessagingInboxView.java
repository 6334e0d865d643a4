package com.ralnotor.reader.views;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.mediators.PushMessagingMediator;
import com.ralnotor.reader.messaging.PushMessageConnection;
import com.ralnotor.reader.messaging.PushMessagingInboxModel;
import com.ralnotor.reader.messaging.PushMessagingSQLiteHelper;
import com.ralnotor.reader.messaging.PushPreferencesActivity;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;

/**
 * The push message inbox: the PushMessagingInboxModel's pages in a web view whose links
 * HTMLMediator.HTMLController follows, with its top bar, a row that switches between all
 * messages and the categories, and the updating bar. It listens to the message downloads and to
 * the message store, so both refresh the bar and the list.
 */
public class PushMessagingInboxView implements View.OnClickListener,
        PushMessageConnection.PushMessageConnectionListener, PushMessagingSQLiteHelper.DataChangeListener {
    /** setMode: every message. */
    public static final int MODE_MESSAGES = 0;
    /** setMode: the categories. */
    public static final int MODE_CATEGORIES = 2;

    private final Reader context;
    private final PushMessagingTopBar topBar;
    private final RALNOTORWebView webView;
    private final PushMessagingUpdatingBar updatingBar;
    private final LinearLayout buttons;
    private final Button messagesButton;
    private final Button categoriesButton;
    private PushMessagingInboxModel model;
    /**
     * Kept after use, so every later load scrolls to the same place until it is set again.
     */
    private Integer scroll;

    public PushMessagingInboxView(Reader context, PushMessagingMediator mediator) {
        this.context = context;
        topBar = new PushMessagingTopBar(context, mediator);
        webView = new RALNOTORWebView(context);
        updatingBar = new PushMessagingUpdatingBar(context);

        buttons = new LinearLayout(context);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        messagesButton = new Button(context);
        messagesButton.setText(Config.getString(Defines.LANG, "label.inbox"));
        messagesButton.setOnClickListener(this);
        buttons.addView(messagesButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        categoriesButton = new Button(context);
        categoriesButton.setText(Config.getString(Defines.LANG, "label.push_categories"));
        categoriesButton.setOnClickListener(this);
        buttons.addView(categoriesButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        PushMessageConnection.getInstance().setPushMessageConnectionListener(this);
        PushMessagingSQLiteHelper.getInstance().setDataChangeListener(this);
    }

    public void setListModel(PushMessagingInboxModel model) {
        this.model = model;
    }

    public PushMessagingTopBar getTopBar() {
        return topBar;
    }

    public View getButtons() {
        return buttons;
    }

    public WebView getWebView() {
        return webView;
    }

    public PushMessagingUpdatingBar getUpdatingBar() {
        return updatingBar;
    }

    /** The scroll position the next page is shown at; null shows its top. */
    public void setScroll(Integer scroll) {
        this.scroll = scroll;
    }

    /** MODE_MESSAGES lists every message, MODE_CATEGORIES the categories. */
    public void setMode(int mode) {
        // Any mode other than MODE_CATEGORIES, such as 1, lists all messages.
        model.setViewMode(mode == MODE_CATEGORIES ? PushMessagingInboxModel.VIEW_MODE_CATEGORIES
                : PushMessagingInboxModel.VIEW_MODE_ALL);
        // The button for the current mode is disabled and the other one enabled.
        messagesButton.setEnabled(mode == MODE_CATEGORIES);
        categoriesButton.setEnabled(mode != MODE_CATEGORIES);
        refreshHtml();
    }

    public void refreshHtml() {
        load(model.getHtml());
    }

    public void refreshItemHtml() {
        load(model.getMessageHtml());
    }

    private void load(String html) {
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        if (scroll != null) {
            final int y = scroll;
            // Posted so that the scroll runs after the current message rather than at once, while
            // the new page is loading.
            webView.post(new Runnable() {
                public void run() {
                    webView.scrollTo(0, y);
                }
            });
        }
    }

    public void requestLayout() {
        topBar.requestLayout();
        buttons.requestLayout();
        webView.requestLayout();
        updatingBar.requestLayout();
    }

    /** Opens the push preferences, telling them whether they were shown before and are updated. */
    public void showSubscriptionDialog(boolean showed, boolean updated) {
        Intent intent = new Intent(context, PushPreferencesActivity.class);
        intent.putExtra(PushPreferencesActivity.UID_FOR_SHOWED, showed);
        intent.putExtra(PushPreferencesActivity.UID_FOR_UPDATED, updated);
        context.updatePauseTime();
        // The result returns to the Reader's onActivityResult under the request code
        // PRESENTATION_END.
        context.startActivityForResult(intent, PushPreferencesActivity.PRESENTATION_END);
    }

    @Override
    public void onClick(View v) {
        // Both buttons lead to the inbox link, and categories adds one more segment, so the mode
        // change goes through Manager.jump like any other link.
        String link = "reader://" + PushMessagingMediator.PUSH_MESSAGING + "/" + PushMessagingMediator.PUSH_PARAM_INBOX;
        if (v == categoriesButton) {
            link += "/" + PushMessagingMediator.PUSH_PARAM_CATEGORY;
        }
        Manager.getInstance().jump(HTMLMediator.HTMLController.getLink(link));
    }

    @Override
    public void downloadStarted() {
        updatingBar.downloadStarted();
    }

    @Override
    public void downloadFinished(int added, final boolean singleMessage) {
        // The bar is updated on the calling thread; the list work is posted to the Reader's
        // handler.
        updatingBar.downloadFinished();
        context.handler.post(new Runnable() {
            public void run() {
                // A single fetched message refreshes the open message only while a message is
                // shown; in every other case the list is refreshed.
                if (singleMessage && model.getViewMode() == PushMessagingInboxModel.VIEW_MODE_MESSAGE) {
                    // The fetched message joins the model's messages before it is shown.
                    model.refresh();
                    refreshItemHtml();
                } else {
                    // dataChanged posts again, so the list refresh runs one handler turn later.
                    dataChanged();
                }
            }
        });
    }

    @Override
    public void dataChanged() {
        context.handler.post(new Runnable() {
            public void run() {
                // While a single message is open, store changes leave it on screen instead of
                // replacing it with the list.
                if (model.getViewMode() != PushMessagingInboxModel.VIEW_MODE_MESSAGE) {
                    model.refresh();
                    refreshHtml();
                }
            }
        });
    }
}
