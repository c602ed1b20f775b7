/*
 * Drives ProfileActivity under Robolectric against the test server, one scenario per test: another
 * user's profile, editing one's own, resetting edits, a missing user id, and deleting one's own
 * account. Each test signs in, opens the activity with a user id through openProfile, and then
 * reads and taps widgets in the window's decor view by id. Tapping can start intents, open alerts
 * or send requests, so each step is checked on the started intent, on the alert text, or in the
 * server's stored state and request log.
 */
package com.quanorex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A contact's profile, editing one's own, deleting one's account */
public class ProfileTest extends AppTest {
    /**
     * Holds the signed-in user's id from signIn; JUnit makes a new instance for each test, so
     * these fields never carry over between tests.
     */
    private int me;
    private ProfileActivity profile;
    private View screen;

    /**
     * Puts the user id under the intent_user_id extra and keeps the whole decor view, so text and
     * shown can also find views outside the content area, such as the floating buttons. Call it
     * before text or shown.
     */
    private void openProfile(int userId) {
        profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra(string(R.string.intent_user_id), userId));
        screen = profile.getWindow().getDecorView();
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if no
     * view has the id.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so a view that is INVISIBLE or GONE both give false.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Walks the tree depth first and adds pickers in layout order, so the dialog's first picker is
     * found.get(0). A NumberPicker is matched before the ViewGroup branch, so the walk never goes
     * into a picker's own children.
     */
    private static void pickers(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) found.add((NumberPicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pickers(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void aContactsProfileCallsMailsAndDeletes() {
        me = signIn("Ada", "5550100");
        int bob = person("Bob", "5550101");
        connect(me, bob);
        refreshContacts();
        // Granted before the tap, since the assertion below expects a direct ACTION_CALL intent
        // rather than a dial screen.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        openProfile(bob);
        assertEquals("Bob Tester", text(R.id.label_name));
        // On another user's profile the edit button stays hidden.
        assertFalse(shown(R.id.fab_edit));

        click(screen, R.id.label_phone_number);
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent's data is "tel:" followed by the phone number exactly as it was
        // registered.
        assertEquals("tel:5550101", call.getDataString());
        click(screen, R.id.label_email);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());

        // Deleting asks first, with the contact's full name in the title. The second alert carries
        // the server's reply title, which is the one the contacts delete endpoint returns.
        click(screen, R.id.fab_delete);
        assertAlert(string(R.string.alert_delete_user_title, "Bob Tester"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertAlert("Removed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertFalse(server.isContact(me, bob));
    }

    @Test
    public void editOwnProfileWithTheMonthPickerAndSave() throws Exception {
        me = signIn("Ada", "5550100");
        openProfile(me);
        // Save is hidden until something has been edited.
        assertFalse(shown(R.id.fab_save));
        click(screen, R.id.fab_edit);
        assertTrue(shown(R.id.field_company));
        type(screen, R.id.field_company, "Acme");
        // Lets pending main-looper work run, so the buttons can react to the typed text before
        // they are checked.
        settle();
        assertTrue(shown(R.id.fab_save) && shown(R.id.fab_reset));

        click(screen, R.id.field_date_of_birth);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> found = new ArrayList<>();
        pickers(picker.getWindow().getDecorView(), found);
        // The month picker is zero-based, as the check below shows: a value of 2 together with the
        // year 1990 is written as "3/1990".
        found.get(0).setValue(2);
        found.get(1).setValue(1990);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("3/1990", text(R.id.field_date_of_birth));

        click(screen, R.id.fab_save);
        // A profile with no photo is warned about first. The negative button goes on with the save
        // without a photo, and the next alert is the server's "Profile saved" reply.
        assertAlert(string(R.string.alert_invalid_photo_title));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertAlert("Profile saved");
        JSONObject saved = server.getUser(me);
        assertEquals("Acme", saved.getString("company"));
        assertEquals("3/1990", saved.getString("date_of_birth"));
        // The value now shows in the read-only label, so the screen has left edit mode after the
        // save.
        assertEquals("Acme", text(R.id.label_company));
    }

    @Test
    public void resetDropsEditsAndAnEmptyNameIsRefused() {
        me = signIn("Ada", "5550100");
        openProfile(me);
        click(screen, R.id.fab_edit);
        type(screen, R.id.field_company, "Acme");
        settle();
        click(screen, R.id.fab_reset);
        // Reset brings the field back to the saved value, which is empty for a newly signed-in
        // user.
        assertEquals("", text(R.id.field_company));
        // Polled rather than asserted at once, because the save button may hide only after queued
        // work has run.
        idleUntil(() -> !shown(R.id.fab_save));

        type(screen, R.id.field_first_name, "");
        settle();
        click(screen, R.id.fab_save);
        press(DialogInterface.BUTTON_NEGATIVE);
        // After the photo warning is dismissed, an empty first name is reported in the alert, and
        // no POST profile request is logged, so nothing reached the server.
        assertTrue(alertText().contains(string(R.string.alert_invalid_input_first_name_required)));
        assertFalse(server.getRequests().contains("POST /api/v1/profile"));
    }

    @Test
    public void aProfileWithNoUserIdOnlyAlertsAndCloses() {
        signIn("Ada", "5550100");
        // Opened without the user id extra, so the activity has no one to show.
        profile = open(ProfileActivity.class);
        assertAlert(string(R.string.alert_invalid_user_title));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void deleteOwnAccountLogsOut() {
        me = signIn("Ada", "5550100");
        openProfile(me);
        click(screen, R.id.fab_delete);
        // Deleting one's own account uses a different confirmation title from removing a contact.
        assertAlert(string(R.string.alert_delete_account_title));
        press(DialogInterface.BUTTON_POSITIVE);
        assertAlert("Account deleted");
        press(DialogInterface.BUTTON_POSITIVE);
        assertOpens(profile, AuthActivity.class);
        assertNull(server.getUser(me));
        // Logging out afterwards also leaves the stored API token empty.
        assertTrue(preferences().getString(R.string.preference_api_token_key).isEmpty());
    }
}
