/*
 * Shown when a login finds no subscription: a centred error message above a row of try-again and
 * cancel buttons. Try again sends the owning RegistrationView back to its login view, and cancel
 * pops the screen.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;

public class NoSubscriptionView  extends LinearLayout implements View.OnClickListener {

    private RegistrationView registrationView;
    private Button tryAgainButton;
    private Button cancelButton;

    public NoSubscriptionView(Context context, RegistrationView registrationView) {
        super(context);
        this.registrationView = registrationView;

        this.setOrientation(LinearLayout.VERTICAL);

        TextView rte = new TextView(context);
        String text = Config.getString(Defines.LANG,
                "error.subscription_not_found");
        rte.setText(text);
        rte.setTextColor(0xFFFFFFFF);
        rte.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.addView(rte);

        // No orientation is set, so LinearLayout's default horizontal orientation places the two
        // buttons side by side.
        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        tryAgainButton = new Button(context);
        tryAgainButton.setText(Config.getString(Defines.LANG, "label.try_again"));
        tryAgainButton.setOnClickListener(this);
        buttonContainer.addView(tryAgainButton);

        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        buttonContainer.addView(cancelButton);

        this.addView(buttonContainer);
    }

    @Override
    public void onClick(View v) {
        // Retrying simply returns the user to the login view to enter their details again.
        if (v == tryAgainButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        }
        else if (v == cancelButton) {
            registrationView.popScreen(false);
        }
    }

}
