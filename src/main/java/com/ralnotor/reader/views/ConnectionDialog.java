/*
 * Builds and keeps a single dialog that tells the user a server connection failed and lets them
 * pick, from three radio options, when the next attempt is made. The choice is stored in the
 * private "options" shared preferences, and the stored value preselects the matching radio button
 * the next time the dialog is built. Pressing OK saves the choice, passes it to the one registered
 * ConnectionListener through connectionFailed, then dismisses the dialog. getInstance ties the
 * singleton to the Manager's current context, so a caller should register its listener on the
 * instance it is about to show.
 */
package com.ralnotor.reader.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnotor.reader.ui.components.Manager;

/*
 * This dialog is used to inform the user that the app has failed to
 * connect to the server. The user picks when the next attempt to access
 * the server will be made.
 * 
 */
public class ConnectionDialog {
    /**
     * Callback for the dialog's result; the code here only calls connectionFailed, passing one of
     * the CONNECTION_TIME_ constants.
     */
    public interface ConnectionListener {
        public void connectionSuccessful();
        public void connectionFailed(int connectionTime);
    }
    
    /**
     * Preference key under which the chosen CONNECTION_TIME_ value is stored between runs.
     */
    private static final String STATUS_OPTION_NAME = "connection_send_time";
    
    /**
     * These values are both stored in preferences and passed to the listener, so changing them
     * changes how earlier saved choices are read back.
     */
    public static final int CONNECTION_TIME_NOW        = 0;
    public static final int CONNECTION_TIME_HOUR       = 1;
    public static final int CONNECTION_TIME_ON_STARTUP = 2;
    
    private static ConnectionDialog instance;
    
    private Dialog             dialog;
    private ConnectionListener listener;
    /** The context the dialog was built for. */
    private Context            context;
    
    private ConnectionDialog() {
        // Captured so that getInstance can detect when the Manager's context has changed and
        // rebuild the dialog.
        context = Manager.getInstance().getContext();
        
        {
            // getDialog creates the Dialog on first use with the Manager's context, the same
            // context captured just above.
            Dialog dialog = getDialog();
            dialog.setTitle("Warning");
            
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            
            String message = "There was a problem connecting to the server. Please check your internet connection and select when the application should make another attempt to connect.";
            TextView text = new TextView(context);
            text.setText(message);
            layout.addView(text);
            
            // Preselects the saved option; when nothing has been stored yet, "in an hour" is
            // checked.
            int selected = getSelectedOption(CONNECTION_TIME_HOUR);
            final RadioGroup  group            = new RadioGroup (context);
            final RadioButton radioNow         = new RadioButton(context);
            group.addView(radioNow);
            radioNow        .setChecked(selected == CONNECTION_TIME_NOW);
            radioNow        .setText("now");
            final RadioButton radioHour        = new RadioButton(context);
            group.addView(radioHour);
            radioHour       .setChecked(selected == CONNECTION_TIME_HOUR);
            radioHour       .setText("in an hour");
            final RadioButton radioNextStart   = new RadioButton(context);
            group.addView(radioNextStart);
            radioNextStart  .setChecked(selected == CONNECTION_TIME_ON_STARTUP);
            radioNextStart  .setText("on next application startup");
            layout.addView(group);
            
            
            Button ok = new Button(context);
            ok.setText("OK");
            ok.setGravity(Gravity.CENTER_HORIZONTAL);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Starts from the hour option, so if the user leaves the default or none of
                    // the other two is checked, the hour choice is saved and reported.
                    int selected = CONNECTION_TIME_HOUR;
                    if (radioNow.isChecked()) {
                        selected = CONNECTION_TIME_NOW;
                    } else if (radioNextStart.isChecked()) {
                        selected = CONNECTION_TIME_ON_STARTUP;
                    }
                    
                    // Saving before notifying means a listener that reads the preference already
                    // sees the new value.
                    saveSelectedOption(selected);
                    fireConnectionTimeListeners(selected);
                    
                    ConnectionDialog.this.dismiss();
                }
            });
            layout.addView(ok);
            dialog.setContentView(layout);
        }
    }
    
    private int getSelectedOption(int defaultOption) {
        Context context = Manager.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        return preferences.getInt(STATUS_OPTION_NAME, defaultOption);
    }
    
    private void saveSelectedOption(int option) {
        Context context = Manager.getInstance().getContext();
        SharedPreferences preferences = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        // commit writes synchronously and blocks until the value is stored; its success result is
        // ignored here.
        preferences.edit().putInt(STATUS_OPTION_NAME, option).commit();
    }

    public static synchronized ConnectionDialog getInstance(){
        // A Dialog is bound to the context it was created with. The singleton is rebuilt whenever
        // the Manager's context differs from that one, and the new instance starts with no listener.
        if (instance == null || instance.dialog == null || instance.context != Manager.getInstance().getContext()) {
            instance = new ConnectionDialog();
        }
        return instance;
    }
    
    /**
     * Holds a single listener: a second call replaces the first, and passing null stops
     * notification.
     */
    public void addConnectionTimeListener(ConnectionListener listener) {
        this.listener = listener;
    }
    
    private void fireConnectionTimeListeners(int timeType) {
        if (listener != null) {
            listener.connectionFailed(timeType);
        }
    }
    
    /**
     * Get connection listener. Returns a currently used listener.
     * 
     * @return ConnectionListener
     */
    public ConnectionListener getConnectionListener() {
        // Returns whatever addConnectionTimeListener last set, or null after getInstance has
        // rebuilt the singleton.
        return listener;
    }
    
    public void show(){
        getDialog().show();
    }
    
    private void dismiss(){
        getDialog().dismiss();
    }
    
    private Dialog getDialog(){
        if (dialog == null) {
            dialog = new Dialog(Manager.getInstance().getContext());
        }
        return dialog;
    }
}
