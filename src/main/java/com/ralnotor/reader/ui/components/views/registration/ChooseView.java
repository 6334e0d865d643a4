/*
 * Builds the first registration screen, which shows a prompt above a centred row of login,
 * register and cancel buttons. Clicks are passed to the owning RegistrationView, which switches to
 * its login or register view or pops the screen. onMeasure measures the children once, widens all
 * three buttons to the widest one, then lets LinearLayout measure again so the row uses the equal
 * widths. addInfo can append two further explanatory texts below the buttons.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.ui.components.views.RegistrationView;
import com.ralnotor.reader.utils.Config;

public class ChooseView extends LinearLayout implements View.OnClickListener {

    /**
     * Owning container; every button click is forwarded to it.
     */
    private RegistrationView registrationView;
    private Button loginButton;
    private Button registerButton;
    private Button cancelButton;

    public ChooseView(Context context, RegistrationView registrationView) {
        super(context);
        this.registrationView = registrationView;
        this.setOrientation(LinearLayout.VERTICAL);

        TextView rte;
        rte = new TextView(context);
        String text = Config.getString(Defines.LANG,
                "text.login_or_register");
        rte.setText(text);
        rte.setTextColor(0xFFFFFFFF);
        this.addView(rte);

        // The buttons sit in a horizontal row nested inside this vertical layout, so they appear
        // under the prompt text.
        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        loginButton = new Button(context);
        loginButton.setText(Config.getString(Defines.LANG, "label.login"));
        loginButton.setOnClickListener(this);
        buttonContainer.addView(loginButton);

        registerButton = new Button(context);
        registerButton
                .setText(Config.getString(Defines.LANG, "label.register"));
        registerButton.setOnClickListener(this);
        buttonContainer.addView(registerButton);

        cancelButton = new Button(context);
        cancelButton.setText(Config.getString(Defines.LANG, "label.cancel"));
        cancelButton.setOnClickListener(this);
        buttonContainer.addView(cancelButton);
        buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);

        this.addView(buttonContainer);
    }

    /**
     * Appends two texts after the button row, so they appear below it: a heading wrapped in bold
     * tags, and a second text that is also parsed as HTML so markup in the config string is
     * rendered.
     */
    public void addInfo() {
        TextView rte = new TextView(getContext());
        String html = "<b>"
            + Config.getString(Defines.LANG, "text.account_why") + "</b>";
        rte.setText(Html.fromHtml(html));
        rte.setTextColor(0xFFFFFFFF);
        this.addView(rte);

        rte = new TextView(getContext());
        html = Config.getString(Defines.LANG, "text.account_why_update");
        rte.setText(Html.fromHtml(html));
        rte.setTextColor(0xFFFFFFFF);
        this.addView(rte);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children must be measured before setButtonWidth runs, because it reads getMeasuredWidth,
        // which has no value before the first measure pass.
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);

        // All the buttons should have the same width
        setButtonWidth();

        // The second measure pass picks up the widths just set on the buttons.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes the largest of the three measured widths and applies it to every button, so widths of
     * 120, 150 and 90 all become 150.
     */
    private void setButtonWidth() {
        loginButton.getMeasuredWidth();
        int maxWidth = loginButton.getMeasuredWidth();

        if (cancelButton.getMeasuredWidth() > maxWidth) {
            maxWidth = cancelButton.getMeasuredWidth();
        }

        if (registerButton.getMeasuredWidth() > maxWidth) {
            maxWidth = registerButton.getMeasuredWidth();
        }

        loginButton.setWidth(maxWidth);
        cancelButton.setWidth(maxWidth);
        registerButton.setWidth(maxWidth);
    }

    @Override
    public void onClick(View v) {
        // Compares references with the stored button fields to tell which button was tapped.
        if (v == loginButton) {
            registrationView.setView(RegistrationView.VIEW_LOGIN);
        }
        else if (v == registerButton) {
            registrationView.setView(RegistrationView.VIEW_REGISTER);
        }
        else if (v == cancelButton) {
            registrationView.popScreen(false);
        }
    }

}
