/*
 * Shows the shared History adapter as a list in a dialog when a link targets the links-map entry
 * for ToolbarMediator.HISTORY. The dialog and list are built on first use and reused. Choosing a
 * row moves history to that index, jumps to the returned link and dismisses the dialog. Every
 * dismissal clears the manager's last jump. contextReset drops both views so they are rebuilt with
 * the next context.
 */
package com.ralnotor.reader.mediators;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.History;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.views.Dialog;

import java.util.Hashtable;

public class HistoryMediator extends Mediator implements AdapterView.OnItemClickListener {

    private Manager manager;
    private Dialog dialog;
    private ListView historyList;
    private Hashtable<String, Integer> linksMap;

    public HistoryMediator(Manager manager, Hashtable<String, Integer> linksMap) {
        this.manager = manager;
        this.linksMap = linksMap;
    }

    @Override
    public void init() {
        contextReset();
    }

    @Override
    public boolean lowLevelJump(JumpLink link, JumpState state) {

        // Only the id registered under the HISTORY key is handled; all other links are declined.
        if (link.getId() != linksMap.get(ToolbarMediator.HISTORY)) {
            return false;
        }
        getDialog().show();
        state.exclusive = true;
        // Refreshes the list so entries recorded since the last show appear.
        History.getInstance().notifyDataSetChanged();
        return true;
    }

    private Dialog getDialog() {
        if (dialog == null) {
            dialog = new Dialog(manager.getContext()) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    // Runs on every dismissal, including taps outside the dialog and the dismiss
                    // after a row is chosen.
                    manager.setLastJump(null);
                }
            };
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(getHistoryList());
            dialog.setTitle("History");
        }
        return dialog;
    }

    private ListView getHistoryList() {
        if (historyList == null) {
            historyList = new ListView(manager.getContext());
            historyList.setBackgroundColor(Color.WHITE);
            historyList.setAdapter(History.getInstance());
            historyList.setOnItemClickListener(this);
            historyList.setPadding(10, 10, 10, 10);
        }
        return historyList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // moveToIndex repositions history and returns the link for that row, which is then jumped
        // to.
        manager.jump(History.getInstance().moveToIndex(position), false);
        getDialog().dismiss();
    }

    @Override
    public void contextReset() {
        dialog = null;
        historyList = null;
    }
}
