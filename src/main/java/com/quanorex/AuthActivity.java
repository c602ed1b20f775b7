/*
 * AuthActivity hosts the sign-in screens as fragments and, on every resume, tries to sign in with
 * a stored API token before the user does anything. Fragments call the navigate methods to move
 * between screens, and the submit, register and authenticate methods to reach apiHelper. Each
 * network call shows the loading indicator first and hides it in its callback. A successful
 * password reset or registration chains into authenticate through the alert's OK action, and a
 * successful authenticate opens MainActivity and finishes this activity.
 */
package com.quanorex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.Auth.ForgotFragment;
import com.quanorex.Auth.LoginFragment;
import com.quanorex.Auth.LoginOrRegisterFragment;
import com.quanorex.Auth.RegisterFragment;
import com.quanorex.Database.User;

public class AuthActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Looked up right after setContentView, since findViewById can only find views once the
        // layout has been inflated.
        container = findViewById(R.id.container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        // savedInstanceState is non-null when the activity is recreated, so the root fragment is
        // pushed only on the first creation.
        if (savedInstanceState == null) {
            pushRoot(new LoginOrRegisterFragment());
        }
    }

    /**
     * Called when activity resumed
     */
    @Override
    protected void onResume() {
        super.onResume();

        // An empty token means no stored session, so the token check runs on each resume,
        // including the return from another app.
        String apiToken = preferenceHelper.getString(R.string.preference_api_token_key);
        if (!apiToken.isEmpty()) {
            // A User carrying only the stored token is enough for authenticate here; no email or
            // password is set.
            User user = new User();
            user.setApiToken(apiToken);
            authenticate(user);
        } else {
            // Without a token, the same resetProperties path runs as when authentication fails.
            resetProperties();
        }
    }

    /**
     * Called when the user presses on the "BACK" button
     */
    @Override
    public void onBackPressed() {
        // Back pops the fragment stack instead of calling super, so this method does not finish
        // the activity directly.
        popFragment();
    }

    /**
     * Navigate to home
     */
    public void navigateToHome() {
        startActivity(new Intent(AuthActivity.this, MainActivity.class));
        // Finishing removes the auth screens from the back stack, so Back in MainActivity does not
        // return here.
        finish();
    }

    /**
     * Push the login fragment
     */
    public void navigateToLogin() {
        pushFragment(new LoginFragment());
    }

    /**
     * Push the forgot fragment
     */
    public void navigateToForgot() {
        pushFragment(new ForgotFragment());
    }

    /**
     * Push the register fragment
     */
    public void navigateToRegister() {
        pushFragment(new RegisterFragment());
    }

    /**
     * Send email with link to reset password
     *
     * @param user
     */
    public void submitForgotPassword(User user) {
        showLoadingIndicator();
        apiHelper.forgotPassword(user, new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                hideLoadingIndicator();

                // Success and error both show the server's title and message with a plain OK and
                // no follow-up action, so the user stays on the current fragment.
                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        null,
                        null,
                        null
                );
            }

            @Override
            public void onErrorResponse(String title, String message) {
                hideLoadingIndicator();

                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        null,
                        null,
                        null
                );
            }

            @Override
            public void onUnauthorizedResponse() {
            }
        });
    }

    /**
     * Reset user password
     *
     * @param user
     */
    public void submitResetPassword(final User user) {
        showLoadingIndicator();
        apiHelper.resetPassword(user, new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                hideLoadingIndicator();

                // The Runnable passed with the OK label signs the user in once they acknowledge
                // the reset.
                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The same User object given to submitResetPassword is reused, so
                                // whatever credentials it carries are sent to authenticate.
                                authenticate(user);
                            }
                        },
                        null,
                        null
                );
            }

            @Override
            public void onErrorResponse(String title, String message) {
                hideLoadingIndicator();

                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        null,
                        null,
                        null
                );
            }

            @Override
            public void onUnauthorizedResponse() {
            }
        });
    }

    /**
     * Register a new user
     *
     * @param user
     * @param profilePicture
     */
    public void register(final User user, Bitmap profilePicture) {
        showLoadingIndicator();
        apiHelper.register(user, profilePicture, new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                hideLoadingIndicator();

                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        new Runnable() {
                            @Override
                            public void run() {
                                // After registration, the submitted User is authenticated
                                // directly, so the user does not have to log in separately.
                                authenticate(user);
                            }
                        },
                        null,
                        null
                );
            }

            @Override
            public void onErrorResponse(String title, String message) {
                hideLoadingIndicator();

                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        null,
                        null,
                        null
                );
            }

            @Override
            public void onUnauthorizedResponse() {
            }
        });
    }

    /**
     * Authenticate the user
     *
     * @param user
     */
    public void authenticate(User user) {
        showLoadingIndicator();
        apiHelper.authenticate(user, new NetworkRequestCallback() {
            // The indicator is not hidden on success because navigateToHome finishes this
            // activity.
            @Override
            public void onResponse(String title, String message) {
                navigateToHome();
            }

            @Override
            public void onErrorResponse(String title, String message) {
                hideLoadingIndicator();
                // Stored properties are cleared before the alert, so a rejected token is not
                // retried on the next onResume. For example, an expired token fails once, is
                // reset, and the next resume takes the empty-token branch.
                resetProperties();

                alert(
                        title,
                        message,
                        getString(R.string.alert_button_ok),
                        null,
                        null,
                        null
                );
            }

            @Override
            public void onUnauthorizedResponse() {
            }
        });
    }
}
