/*
 * Builds its rows in code: a labelled email field, a labelled password field, then a row of
 * buttons that all go to this view's onClick. Each time it is attached to a window it reloads
 * RegistrationInfo into the fields, and after setPostDataOnDisplay it also presses login once by
 * itself. A login click checks the input and shows errors through the RegistrationView's
 * information box. Valid input is saved and then handed to the register view's startLogin.
 * Register switches RegistrationView to its register view, and cancel pops the screen.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;

import java.util.regex.Pattern;

/**
 * Asks for email and password, filled from the stored registration, and logs in through
 * login_ws the way RegisterView does after a registration: the licence is stored and the dialog
 * closes, or the retry or no-subscription view opens, or the error is shown. Below the fields
 * stand login, register (when registration is on) and cancel.
 */
public class LoginView extends LinearLayout implements View.OnClickListener {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private RegistrationInfo registrationInfo;
    private RegistrationView registrationView;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button registerButton;
    private Button cancelButton;
    /**
     * One-shot flag, cleared by the first attach that acts on it.
     */
    private boolean postDataOnDisplay;

    public LoginView(Context context, RegistrationInfo details, RegistrationView registrationView) {
        super(context);
        this.registrationInfo = details;
        this.registrationView = registrationView;
        setOrientation(LinearLayout.VERTICAL);

        emailField = addField(Config.getString(Defines.LANG, "label.email_address"));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = addField(Config.getString(Defines.LANG, "label.password"));
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        loginButton = addButton(buttons, "label.login");
        // As in LoginRetryView, registerButton stays null with registration off.
        if (Config.isRegistration()) {
            registerButton = addButton(buttons, "label.register");
        }
        cancelButton = addButton(buttons, "label.cancel");
        addView(buttons);
    }

    private EditText addField(String label) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        labelView.setTextColor(Color.WHITE);
        row.addView(labelView);
        EditText field = new EditText(getContext());
        // Weight 1 lets the field take whatever width the label leaves.
        field.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        field.setLines(1);
        row.addView(field);
        addView(row);
        return field;
    }

    private Button addButton(LinearLayout buttons, String label) {
        Button button = new Button(getContext());
        button.setText(Config.getString(Defines.LANG, label));
        button.setOnClickListener(this);
        buttons.addView(button);
        return button;
    }

    /** Whether the stored email and password are posted as soon as the view is shown. */
    public void setPostDataOnDisplay(boolean postDataOnDisplay) {
        this.postDataOnDisplay = postDataOnDisplay;
    }

    /** Each time the view is shown, it shows the stored registration. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads before filling the fields, so details saved since the last display show up.
        registrationInfo.load();
        emailField.setText(registrationInfo.email);
        passwordField.setText(registrationInfo.password);
        if (postDataOnDisplay) {
            // Cleared before onClick, so a later reattach does not log in again, even if this
            // login fails.
            postDataOnDisplay = false;
            // Goes through the same checks as a real click, so stored details that fail them show
            // an error instead of logging in.
            onClick(loginButton);
        }
    }

    public static boolean checkEmail(String email) {
        // A null email is simply invalid.
        return email != null && EMAIL.matcher(email).matches();
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            // Surrounding spaces are trimmed from the email only; the password is taken as typed.
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();
            if (!checkEmail(email)) {
                registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.invalid_email"));
                registrationView.getRegInformation().show();
            } else if (password.length() == 0) {
                registrationView.getRegInformation().setText(Config.getString(Defines.LANG, "error.login"));
                registrationView.getRegInformation().show();
            } else {
                registrationInfo.email = email;
                registrationInfo.password = password;
                // Saved before the request, so the entered details are kept even if the login
                // fails.
                registrationInfo.save();
                registrationView.getRegisterView().startLogin(email, password);
            }
        } else if (v == registerButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        } else if (v == cancelButton) {
            registrationView.popScreen(false);
        }
    }
}
