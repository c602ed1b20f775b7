/*
 * Collects credentials on the login screen and hands them to AuthActivity. submit checks that both
 * fields are filled, builds a User whose email or phone is chosen by matching the entered text
 * against Android's patterns, and calls authenticate. The forgot button only asks the activity to
 * navigate to the reset screen. All view and activity references are set in onCreateView, which
 * must run before submit or validateForm.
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

/**
 * Fragment to handle logging in.
 */

public class LoginFragment extends BaseFragment {

    // Views
    EditText fieldEmail;
    EditText fieldPassword;

    AuthActivity authActivity;

    /* View Functions */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The host must be AuthActivity; the click handlers and the validation alert all go
        // through this reference.
        authActivity = (AuthActivity) getActivity();

        // Bind the field views to local fields
        fieldEmail = view.findViewById(R.id.field_email);
        fieldPassword = view.findViewById(R.id.field_password);

        // Setup tap outside of keyboard
        View containerView = view.findViewById(R.id.container);
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authActivity.hideKeyboard();
            }
        });

        // Setup forgot button
        Button buttonForgot = view.findViewById(R.id.button_forgot);
        buttonForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authActivity.navigateToForgot();
            }
        });

        // Setup submit button
        Button buttonSubmit = view.findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return view;
    }

    /* Validation functions */

    /**
     * Validates the email or phone and password fields, alerting on failure.
     * @return (boolean) - True if validated, False if failed validation.
     */
    public boolean validateForm() {
        String email = fieldEmail.getText().toString();
        String password = fieldPassword.getText().toString();

        ArrayList<String> invalidMessages = new ArrayList<>();

        // Email or Phone is required
        if (email.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_email_or_phone_required));
        }

        // Password is required
        if (password.isEmpty()) {
            invalidMessages.add(getString(R.string.alert_invalid_input_password_required));
        }

        // Rules are checked in order. With both fields empty, the alert lists the email-or-phone
        // message first and the password message second, each on its own bullet line.
        if (invalidMessages.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.alert_invalid_input_message));
            for (int i = 0; i < invalidMessages.size(); i++) {
                sb.append("\n\t \u2022 ").append(invalidMessages.get(i));
            }
            String message = sb.toString();
            // Both button actions are null, so closing the alert does not resubmit; the user
            // corrects the form and taps submit again.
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
        User newUser = new User();
        newUser.setPassword(password);
        // The same text is tried as an email and as a phone number. Input matching neither reaches
        // authenticate with only the password set.
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { newUser.setEmail(email); }
        if (android.util.Patterns.PHONE.matcher(email).matches()) { newUser.setPhone(email); }
        // The field is cleared only after the password has been copied into newUser, so the
        // request still carries it while the screen no longer shows it.
        fieldPassword.setText("");

        authActivity.authenticate(newUser);
    }

}
