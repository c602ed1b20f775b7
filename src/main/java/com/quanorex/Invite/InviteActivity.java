/*
 * Lets the user invite someone by typing a single email address or phone number. submit checks the
 * text against the platform's email and phone patterns and shows a bulleted error alert when it
 * matches neither. Otherwise it sends the invite through inviteContact, passing a Runnable that
 * finishes the activity.
 */
package com.quanorex.Invite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quanorex.BaseActivity;
import com.quanorex.Database.User;
import com.quanorex.R;

import java.util.ArrayList;

public class InviteActivity extends BaseActivity {

    private EditText fieldEmail;
    private Button buttonSubmit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_invite);
        setContentView(R.layout.alert_invite);
        container = findViewById(R.id.container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        fieldEmail = findViewById(R.id.field_email);
        buttonSubmit = findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void submit() {
        String emailOrPhone = fieldEmail.getText().toString();
        ArrayList<String> validationErrors = new ArrayList<>();
        // Relies on a new User returning non-null email and phone, since both are checked with
        // isEmpty below.
        User user = new User();
        // Input matching both patterns sets both fields. Input matching neither, empty input
        // included, is reported as invalid.
        if (Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches()) {
            user.setEmail(emailOrPhone);
        }
        if (Patterns.PHONE.matcher(emailOrPhone).matches()) {
            user.setPhone(emailOrPhone);
        }
        // Neither an email nor a phone number was given.
        if (user.getEmail().isEmpty() && user.getPhone().isEmpty()) {
            validationErrors.add(getString(R.string.alert_invalid_input_email_or_phone_required));
        }
        // Builds the alert text as the header string followed by one line per error, each starting
        // with a tab and a bullet; with one error that is the header plus a single bullet line.
        if (validationErrors.size() > 0) {
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.alert_invalid_input_message));
            for (int i=0;i<validationErrors.size();i++) {
                message.append("\n\t \u2022 ").append(validationErrors.get(i));
            }
            // The OK button has no action, so the activity stays open with the typed text for
            // correction.
            alert(getString(R.string.alert_invalid_input_title), message.toString(), getString(R.string.alert_button_ok), null, null, null);
        } else {
            inviteContact(user, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
