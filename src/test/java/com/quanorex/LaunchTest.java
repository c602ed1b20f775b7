/*
 * Checks where the launcher sends the user: to sign-in without a token, to the main screen with a
 * token the server accepts, and, when the server no longer knows the token, to an alert that
 * clears the token and stored user before sign-in.
 */
package com.quanorex;

import android.content.DialogInterface;

import com.quanorex.Database.DatabaseHelper;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher screen */
public class LaunchTest extends AppTest {
    @Test
    public void withoutTokenOpensAuth() {
        LaunchActivity launch = open(LaunchActivity.class);
        assertOpens(launch, AuthActivity.class);
    }

    @Test
    public void withAValidTokenOpensMain() {
        signIn("Ada", "5550100");
        LaunchActivity launch = open(LaunchActivity.class);
        assertOpens(launch, MainActivity.class);
    }

    @Test
    public void aRefusedTokenAlertsResetsAndOpensAuth() {
        signIn("Ada", "5550100");
        // Resetting the server makes it refuse the saved token.
        server.reset();
        LaunchActivity launch = open(LaunchActivity.class);
        assertAlert("Session ended");
        assertTrue(preferences().getString(R.string.preference_api_token_key).isEmpty());
        assertNull(new DatabaseHelper(app).getAuthUser());
        press(DialogInterface.BUTTON_POSITIVE);
        assertOpens(launch, AuthActivity.class);
    }
}
