/*
 * Drives the sign-in screens end to end against the test server, checking which fragment fills the
 * container, which alert appears and what is left in preferences, the local database and the
 * server afterwards. Each test opens AuthActivity, fills fields and presses buttons through the
 * shared helpers, then answers the alerts in the order the screens raise them. The auth field
 * holds the activity that openLogin and current read, so a test must open it before calling
 * either.
 */
package com.quanorex;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.quanorex.Auth.ForgotFragment;
import com.quanorex.Auth.LoginFragment;
import com.quanorex.Auth.LoginOrRegisterFragment;
import com.quanorex.Auth.RegisterFragment;
import com.quanorex.Database.DatabaseHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing, logging in, registering, resetting a password */
public class AuthTest extends AppTest {
    /**
     * Set by each test or by openLogin; current and the screen lookups read it, so it must hold
     * the open AuthActivity first.
     */
    private AuthActivity auth;

    /**
     * Opens the sign-in activity and taps login on the first choice screen, leaving the login
     * fragment in the container.
     */
    private void openLogin() {
        auth = open(AuthActivity.class);
        click(screen(auth), R.id.button_login);
    }

    @Test
    public void chooseLogInOrRegisterAndGoBack() {
        auth = open(AuthActivity.class);
        assertTrue(current() instanceof LoginOrRegisterFragment);
        click(screen(auth), R.id.button_login);
        assertTrue(current() instanceof LoginFragment);
        // settle lets the back press pop the fragment before the container is checked; without it
        // the login fragment could still be found there.
        auth.onBackPressed();
        settle();
        assertTrue(current() instanceof LoginOrRegisterFragment);
        click(screen(auth), R.id.button_register);
        assertTrue(current() instanceof RegisterFragment);
    }

    /**
     * The fragment now in the container, returned as an Object since callers only test its type.
     */
    private Object current() {
        return auth.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void logInWithEmailStoresTokenUserAndSettings() {
        // The id the server returns is the one the app must store as the signed-in user.
        int id = server.createUser("Ada", "Lovelace", "ada@example.com", "5550100", "secret");
        openLogin();
        type(screen(auth), R.id.field_email, "ada@example.com");
        type(screen(auth), R.id.field_password, "secret");
        click(screen(auth), R.id.button_submit);

        assertOpens(auth, MainActivity.class);
        // A successful login leaves a token, the user id, location sharing on and a scan radius of
        // "500" in preferences, the user's first and last name joined in the database, and a
        // device token on the server.
        assertFalse(preferences().getString(R.string.preference_api_token_key).isEmpty());
        assertEquals(id, preferences().getInt(R.string.preference_auth_user_id_key));
        assertTrue(preferences().getBoolean(R.string.preference_share_location_key));
        assertEquals("500", preferences().getString(R.string.preference_scan_radius_key));
        assertEquals("Ada Lovelace", new DatabaseHelper(app).getAuthUser().getName());
        assertFalse(server.getDeviceToken(id).isEmpty());
    }

    @Test
    public void emptyLogInListsEachMissingField() {
        openLogin();
        click(screen(auth), R.id.button_submit);
        String text = alertText();
        assertTrue(text.contains(string(R.string.alert_invalid_input_email_or_phone_required)));
        assertTrue(text.contains(string(R.string.alert_invalid_input_password_required)));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        server.createUser("Ada", "Lovelace", "ada@example.com", "5550100", "secret");
        openLogin();
        // The phone number goes into the email field, so this also covers logging in by phone; the
        // server refuses the password and its message is shown in the alert.
        type(screen(auth), R.id.field_email, "5550100");
        type(screen(auth), R.id.field_password, "wrong");
        click(screen(auth), R.id.button_submit);
        assertAlert("Login failed");
        // After a refused login no token is saved.
        assertTrue(preferences().getString(R.string.preference_api_token_key).isEmpty());
    }

    @Test
    public void aServerErrorAndAMalformedReplyEachHaveTheirAlert() throws Exception {
        openLogin();
        type(screen(auth), R.id.field_email, "ada@example.com");
        type(screen(auth), R.id.field_password, "secret");
        // A 500 reply must give the server error alert; BUTTON_POSITIVE dismisses it before the
        // next try.
        serverAnswers(500, "{}");
        click(screen(auth), R.id.button_submit);
        assertAlert(string(R.string.alert_server_error_title));
        press(DialogInterface.BUTTON_POSITIVE);

        // The server is restored and then told to answer 200 with an empty data object, which the
        // app must treat as a malformed reply with its own alert.
        restoreServer();
        serverAnswers(200, "{\"data\":{}}");
        type(screen(auth), R.id.field_password, "secret");
        click(screen(auth), R.id.button_submit);
        assertAlert(string(R.string.alert_response_error_title));
    }

    @Test
    public void everyRequestGoesThroughOneQueueAndItsFourDispatchers() {
        signIn("Ada", "5550100");
        refreshContacts();
        refreshContacts();
        int dispatchers = 0;
        // Volley starts its network dispatcher threads per request queue, so exactly four after a
        // sign-in and two contact refreshes means all those requests shared one queue; a second
        // queue would raise the count.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof NetworkDispatcher) dispatchers++;
        assertEquals(4, dispatchers);
    }

    @Test
    public void registerWithoutPhotoAfterContinue() {
        auth = open(AuthActivity.class);
        click(screen(auth), R.id.button_register);
        View form = screen(auth);
        // With no photo chosen the app first asks about the photo; the negative button continues
        // without one, then the Welcome alert leads to the main screen.
        submitRegistration(form);

        assertAlert(string(R.string.alert_invalid_photo_title));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertAlert("Welcome");
        press(DialogInterface.BUTTON_POSITIVE);
        assertOpens(auth, MainActivity.class);
        assertEquals("Grace Hopper", new DatabaseHelper(app).getAuthUser().getName());
    }

    /**
     * Fills every required field and ticks the agree box before submitting, so only the photo
     * question can stand in the way.
     */
    private void submitRegistration(View form) {
        type(form, R.id.field_first_name, "Grace");
        type(form, R.id.field_last_name, "Hopper");
        type(form, R.id.field_phone_number, "5550199");
        type(form, R.id.field_password, "cobol");
        click(form, R.id.check_box_agree);
        click(form, R.id.button_submit);
    }

    @Test
    public void registerWithAPhotoFromTheGallery() throws Exception {
        // The permission is granted first so picking a photo is not held up by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        auth = open(AuthActivity.class);
        click(screen(auth), R.id.button_register);
        View form = screen(auth);
        click(form, R.id.button_photo);
        // On the photo source dialog the negative button picks the gallery, which the started
        // intent below confirms as ACTION_GET_CONTENT.
        press(DialogInterface.BUTTON_NEGATIVE);

        // The host's part: the gallery returns a picture
        File picture = new File(app.getCacheDir(), "picked.png");
        // An 8 by 8 PNG is written to the cache so the returned uri points at a real, decodable
        // image.
        try (FileOutputStream stream = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Intent gallery = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Hands the file uri back to the activity as the gallery's RESULT_OK answer, after which
        // the registration carries the photo and the stored user has a photo URL.
        shadowOf(auth).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        submitRegistration(form);
        assertAlert("Welcome");
        press(DialogInterface.BUTTON_POSITIVE);
        assertOpens(auth, MainActivity.class);
        assertFalse(new DatabaseHelper(app).getAuthUser().getPhotoUrl().isEmpty());
    }

    @Test
    public void emptyRegistrationListsEachMissingField() {
        auth = open(AuthActivity.class);
        click(screen(auth), R.id.button_register);
        click(screen(auth), R.id.button_submit);
        // Submitting an empty form first raises the photo question; the negative button continues,
        // as in registerWithoutPhotoAfterContinue, so the next alert is the field check.
        press(DialogInterface.BUTTON_NEGATIVE);
        String text = alertText();
        // One alert lists all five missing fields at once, and no request reaches the server.
        for (int missing : new int[] {R.string.alert_invalid_input_phone_required, R.string.alert_invalid_input_password_required,
                R.string.alert_invalid_input_first_name_required, R.string.alert_invalid_input_last_name_required,
                R.string.alert_invalid_input_agree_to_terms_required}) {
            assertTrue(text.contains(string(missing)));
        }
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void resetPasswordWithTheCodeThenLogIn() {
        int id = server.createUser("Ada", "Lovelace", "ada@example.com", "5550100", "secret");
        openLogin();
        click(screen(auth), R.id.button_forgot);
        assertTrue(auth.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ForgotFragment);
        View form = screen(auth);
        type(form, R.id.field_email, "ada@example.com");
        click(form, R.id.button_send_code);
        assertAlert("Code sent");
        press(DialogInterface.BUTTON_POSITIVE);

        // The server hands out the code it issued for this user, so the test types exactly the
        // code the user would receive.
        type(form, R.id.field_reset_code, server.getResetCode(id));
        type(form, R.id.field_password, "new secret");
        click(form, R.id.button_submit);
        assertAlert("Password changed");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the password change the app goes straight to the main screen, so resetting also
        // signs the user in.
        assertOpens(auth, MainActivity.class);
    }

    @Test
    public void resetWithNoAddressOrAWrongCodeIsRefused() {
        server.createUser("Ada", "Lovelace", "ada@example.com", "5550100", "secret");
        openLogin();
        click(screen(auth), R.id.button_forgot);
        View form = screen(auth);
        // Asking for a code with the address empty is refused before any code is sent.
        click(form, R.id.button_send_code);
        assertTrue(alertText().contains(string(R.string.alert_invalid_input_email_or_phone_required)));
        press(DialogInterface.BUTTON_POSITIVE);

        type(form, R.id.field_email, "ada@example.com");
        // A code the server never issued makes the reset fail.
        type(form, R.id.field_reset_code, "000000");
        type(form, R.id.field_password, "new secret");
        click(form, R.id.button_submit);
        assertAlert("Reset failed");
    }
}
