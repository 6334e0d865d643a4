/*
 * Shown after a failed login, with a bold error message above a vertical column of equally wide
 * buttons. The buttons are, from top to bottom, try again, an optional register button, reset
 * password and cancel. Try again and register switch the owning RegistrationView to its login or
 * register view, and cancel pops the screen. Reset password opens an external page whose address
 * comes from the reader config. The reset-password button is built first and measured on its own,
 * and its width is then used for every button.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;

public class LoginRetryView extends LinearLayout implements View.OnClickListener {

    private RegistrationView registrationView;
    private Button tryAgainButton;
    private Button registerButton;
    private Button cancelButton;
    private Button resetPasswordButton;
    /**
     * Kept so that onClick can start the browser activity.
     */
    Context context;

    public LoginRetryView(Context context, RegistrationView registrationView) {
        super(context);
        this.context = context;
        this.registrationView = registrationView;
        this.setOrientation(LinearLayout.VERTICAL);

        // The config text is wrapped in bold tags and parsed as HTML, so it is shown bold.
        TextView rte = new TextView(context);
        String html = "<b>" +
            Config.getString(Defines.LANG, "error.login") + "</b>";
        rte.setText(Html.fromHtml(html));
        rte.setTextColor(0xFFFFFFFF);
        this.addView(rte);

        resetPasswordButton = new Button(context);
        resetPasswordButton
            .setText(Config.getString(Defines.LANG, "label.reset_password"));

        // Measure the widest button so all buttons can share its width
        int wMS = MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.FILL_PARENT,
                MeasureSpec.UNSPECIFIED);
        int hMS = MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.FILL_PARENT,
                MeasureSpec.UNSPECIFIED);
        // An UNSPECIFIED measure spec lets the button report the width its label needs. That width
        // is taken as the width of the widest button.
        resetPasswordButton.measure(wMS, hMS);
        int maxWidth = resetPasswordButton.getMeasuredWidth();
        resetPasswordButton.getMeasuredHeight();

        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        // A single LayoutParams instance is shared by every button, which gives them all the
        // measured reset-password width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        tryAgainButton = new Button(context);
        tryAgainButton.setText(Config.getString(Defines.LANG, "label.try_again"));
        tryAgainButton.setOnClickListener(this);
        buttonContainer.addView(tryAgainButton, layoutParams);

        // The register button exists only when registration is enabled. Otherwise registerButton
        // stays null, and the register branch in onClick can never match a clicked view.
        if (Config.isRegistration()) {
            registerButton = new Button(context);
            registerButton.setText(Config.getString(Defines.LANG, "label.register"));
            registerButton.setOnClickListener(this);
            buttonContainer.addView(registerButton, layoutParams);
        }

        // The reset button was created earlier for measuring, but it is added here so that it sits
        // below try again and register.
        resetPasswordButton.setOnClickListener(this);
        buttonContainer.addView(resetPasswordButton, layoutParams);

        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        buttonContainer.addView(cancelButton, layoutParams);

        this.addView(buttonContainer);
    }
    
    @Override
    public void onClick(View v) {
        if (v == tryAgainButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        }
        else if (v == resetPasswordButton) {
            // Opens the configured reset address through an ACTION_VIEW intent, so whichever app
            // handles the URI shows the page.
            Uri uri = Uri.parse(Config.getString("reader", "account.password_reset_url"));
            Intent resetPasswordIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Records a pause time on the main reader context just before another activity comes
            // to the front.
            Manager.getInstance().getContext().updatePauseTime();
            context.startActivity(resetPasswordIntent);
        }
        else if (v == registerButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        }
        else if (v == cancelButton) {
            registrationView.popScreen(false);
        }
    }

}
