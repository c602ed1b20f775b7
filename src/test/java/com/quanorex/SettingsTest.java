/*
 * Drives SettingsActivity's preference list by clicking rows found by their title text, and checks
 * that each change reaches both the local preferences and the server. It also covers a refused
 * location permission, logging out, and a session the server no longer knows. openSettings signs
 * in and keeps the fragment's list; row and switchOn rely on that list.
 */
package com.quanorex;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Checkable;
import android.widget.TextView;

import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Location.LocationHelper;
import com.quanorex.Location.LocationService;
import com.quanorex.Settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, logging out, and a refused session */
public class SettingsTest extends AppTest {
    private int me;
    private SettingsActivity settings;
    private RecyclerView list;

    /**
     * Must run first in every test here, because row and switchOn search the list it stores.
     */
    private void openSettings() {
        me = signIn("Ada", "5550100");
        settings = open(SettingsActivity.class);
        list = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    @Test
    public void eachChangeSavesTheUserAndReachesTheServer() throws Exception {
        openSettings();
        row(list, string(R.string.preference_see_only_contacts_title)).performClick();
        // The switch turns see_only_contacts on, which the server stores as 1 and the preferences
        // as true.
        idleUntil(() -> server.getUser(me).getInt("see_only_contacts") == 1);
        assertTrue(preferences().getBoolean(R.string.preference_see_only_contacts_key));

        row(list, string(R.string.preference_scan_radius_title)).performClick();
        settle();
        AlertDialog radius = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is the third radius option, which maps to 1000 metres.
        radius.getListView().performItemClick(null, 2, 2);
        idleUntil(() -> server.getUser(me).getDouble("radius") == 1000);
        // The preference keeps the radius as the string "1000", while the server stores it as a
        // number.
        assertEquals("1000", preferences().getString(R.string.preference_scan_radius_key));
        // The row's summary shows the third range text and the description on separate lines.
        idleUntil(() -> contains(list, string(R.string.preference_scan_radius_range_3_text) + "\n" +
                string(R.string.preference_scan_radius_description)));

        row(list, string(R.string.preference_share_location_title)).performClick();
        row(list, string(R.string.preference_scan_toggle_title)).performClick();
        settle();
        // Switching off both sharing and scanning stops LocationService, and the server stores
        // both flags as 0.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        idleUntil(() -> server.getUser(me).getInt("is_visible") == 0 && server.getUser(me).getInt("should_scan") == 0);

        // The row titled with the user's full name opens the user's own profile.
        row(list, "Ada Tester").performClick();
        Intent profile = nextActivity(settings);
        assertEquals(me, profile.getIntExtra(string(R.string.intent_user_id), -1));
    }

    @Test
    public void aRefusedLocationPermissionShowsBothSwitchesOff() {
        openSettings();
        settings.onRequestPermissionsResult(LocationHelper.PERMISSION_LOCATION_REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission shows both switches unchecked. It is polled, because the list
        // redraws after the preferences change.
        idleUntil(() -> !switchOn(R.string.preference_share_location_title) && !switchOn(R.string.preference_scan_toggle_title));
    }

    /**
     * Looks up the support library's switch widget inside the row with the given title; it needs
     * openSettings to have run first.
     */
    private boolean switchOn(int title) {
        return ((Checkable) row(list, string(title)).findViewById(android.support.v7.preference.R.id.switchWidget)).isChecked();
    }

    @Test
    public void logOutClearsEverythingAndOpensAuth() {
        openSettings();
        // Set to false first, so the check below shows that logging out sets it back to true.
        preferences().putBoolean(R.string.preference_share_location_key, false);
        row(list, string(R.string.preference_log_out_title)).performClick();
        assertOpens(settings, AuthActivity.class);
        assertFalse(server.hasSession(me));
        assertTrue(preferences().getString(R.string.preference_api_token_key).isEmpty());
        assertTrue(preferences().getBoolean(R.string.preference_share_location_key));
        // Logging out also removes the signed-in user from the local database.
        assertNull(new DatabaseHelper(app).getAuthUser());
    }

    @Test
    public void aRefusedSessionAnywhereAlertsThenLogsOut() {
        signIn("Ada", "5550100");
        // Clears every server token, so the stored token is unknown and each authenticated request
        // gets HTTP 401.
        server.reset();
        MainActivity main = open(MainActivity.class);
        assertAlert(string(R.string.alert_unauthenticated_title));
        press(DialogInterface.BUTTON_POSITIVE);
        assertOpens(main, AuthActivity.class);
        assertTrue(preferences().getString(R.string.preference_api_token_key).isEmpty());
    }
}
