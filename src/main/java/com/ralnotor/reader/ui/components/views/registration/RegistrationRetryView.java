/*
 * Builds a screen with a message and four buttons, shown when registration fails because the email
 * is already in use. The message and button labels come from the language settings in Config. Try
 * again and login tell the RegistrationView that owns this screen to switch to its register or
 * login view. Reset password opens the configured reset page in another activity, and cancel pops
 * the registration screen.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;

/**
 * Handles clicks from its own buttons by comparing the clicked view with each stored button.
 */
public class RegistrationRetryView extends LinearLayout implements View.OnClickListener
{
    private Button tryAgainButton;
    private Button loginButton;
    private Button resetPasswordButton;
    private Button cancelButton;
    private Context context;
    private RegistrationView registrationView;

    public RegistrationRetryView(final Context context, final RegistrationView registrationView)
    {
        super(context);

        this.context = context;
        this.registrationView = registrationView;

        setOrientation(LinearLayout.VERTICAL);

        TextView richTextField = new TextView(context);
        richTextField.setText(Config.getString(Defines.LANG, "error.register_email_exists"));
        richTextField.setTextColor(Color.WHITE);
        richTextField.setGravity(Gravity.CENTER);
        addView(richTextField);

        // The first row holds try again, login and reset password; cancel gets its own centered
        // row below.
        LinearLayout layout = new LinearLayout(context);

        layout.setGravity(Gravity.CENTER);

        tryAgainButton = new Button(context);
        tryAgainButton.setText(Config.getString(Defines.LANG, "label.try_again"));
        tryAgainButton.setOnClickListener(this);
        layout.addView(tryAgainButton);

        loginButton = new Button(context);
        loginButton.setText(Config.getString(Defines.LANG, "label.login"));
        loginButton.setOnClickListener(this);
        layout.addView(loginButton);

        resetPasswordButton = new Button(context);
        resetPasswordButton.setText(Config.getString(Defines.LANG, "label.reset_password"));
        resetPasswordButton.setOnClickListener(this);
        layout.addView(resetPasswordButton);

        addView(layout);

        layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);

        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        layout.addView(cancelButton);

        addView(layout);
    }

    public void onClick(View view)
    {
        if (view == tryAgainButton)
        {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        }
        else if (view == loginButton)
        {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        }
        else if (view == resetPasswordButton)
        {
            // The reset page URL comes from the reader configuration, not from the language
            // strings.
            Uri url = Uri.parse(Config.getString("reader", "account.password_reset_url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // The pause time is updated before the external activity starts, so the app records
            // when it went to the background.
            Manager.getInstance().getContext().updatePauseTime();
            context.startActivity(intent);
        }
        else if (view == cancelButton)
        {
            // false is passed through to the owning RegistrationView unchanged.
            registrationView.popScreen(false);
        }
    }
}
