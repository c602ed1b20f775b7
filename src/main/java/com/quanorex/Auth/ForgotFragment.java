/*
 * Drives the two-step password reset screen from one form. sendCode asks AuthActivity to send a
 * reset code for the entered email or phone, and submit sends that address together with the new
 * password and the received code. Both steps first run validateForm, which only requires the
 * email-or-phone field. They then hide the keyboard and build a User whose email or phone is set
 * according to which Android pattern the text matches. Views and the AuthActivity reference are
 * bound in onCreateView, so the other methods assume it has run.
 */
package com.quanorex.Auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quanorex.AuthActivity;
import com.quanorex.BaseFragment;
import com.quanorex.Database.User;
import com.quanorex.R;

import java.util.ArrayList;

public class ForgotFragment extends BaseFragment {

    // Views
    EditText fieldEmail;
    EditText fieldPassword;
    Button buttonSubmit;
    Button buttonSendCode;
    EditText fieldResetCode;

    AuthActivity authActivity;

    /* View Functions */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot, container, false);
        // Cast without a check: the fragment expects to be hosted by AuthActivity, and every
        // handler below calls into it.
        authActivity = (AuthActivity) getActivity();
        // Bind the field views to local fields
        fieldEmail = view.findViewById(R.id.field_email);
        fieldPassword = view.findViewById(R.id.field_password);
        fieldResetCode = view.findViewById(R.id.field_reset_code);

        // Setup tap outside of keyboard
        View containerView = view.findViewById(R.id.container);
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authActivity.hideKeyboard();
            }
        });

        // Setup submit button
        buttonSubmit = view.findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        buttonSendCode = view.findViewById(R.id.button_send_code);
        buttonSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });

        return view;
    }

    /* Validation functions */

    public boolean validateForm() {
        String email = fieldEmail.getText().toString();

        ArrayList<String> invalidMessages = new ArrayList<>();

        // Email or Phone is required
        if (email.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_email_or_phone_required));
        }

        // Each failed rule adds one bullet. With the field empty, the alert shows the intro text
        // followed by a newline, tab, bullet and the required-field message.
        if (invalidMessages.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.alert_invalid_input_message));
            for (int i = 0; i < invalidMessages.size(); i++) {
                sb.append("\n\t \u2022 ").append(invalidMessages.get(i));
            }
            String message = sb.toString();
            authActivity.alert(getString(R.string.alert_invalid_input_title), message, getString(R.string.alert_button_ok),
                    null, "", null);
            return false;
        }

        return true;
    }

    public void submit() {
        if (!validateForm()) return;

        authActivity.hideKeyboard();
        String email = fieldEmail.getText().toString();
        String password = fieldPassword.getText().toString();
        String resetCode = fieldResetCode.getText().toString();

        User user = new User();
        user.setPassword(password);
        // The reset code travels in the User's token field. validateForm does not check the
        // password or the code, so both are sent as typed, possibly empty.
        user.setToken(resetCode);
        // Text that matches neither pattern, such as a misspelt address, passes validation but
        // leaves both email and phone unset on the User.
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { user.setEmail(email); }
        if (android.util.Patterns.PHONE.matcher(email).matches()) { user.setPhone(email); }

        authActivity.submitResetPassword(user);
    }

    public void sendCode() {
        if (!validateForm()) return;

        authActivity.hideKeyboard();
        String email = fieldEmail.getText().toString();

        User user = new User();
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { user.setEmail(email); }
        if (android.util.Patterns.PHONE.matcher(email).matches()) { user.setPhone(email); }

        authActivity.submitForgotPassword(user);
    }

}
