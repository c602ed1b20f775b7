/*
 * Hosts the settings screen and keeps the signed-in user's stored profile in step with the
 * preference values. onResume reloads the user and calls handleUnauthorizedResponse when none is
 * stored. updateUserPreferences copies radius, snooze and four boolean switches from
 * preferenceHelper into a freshly loaded copy of that user, saves it locally and then sends it to
 * the server.
 */
package com.quanorex;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.Database.User;
import com.quanorex.Settings.SettingsFragment;

/**
 * {@link android.app.Activity} to display settings.
 */

public class SettingsActivity extends BaseActivity {

    @Nullable public User authUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        setContentView(R.layout.activity_settings);
        View contentLayout = findViewById(R.id.container);
        if (contentLayout != null) {
            // On recreation the fragment manager restores the existing SettingsFragment, so adding
            // another here would stack a second copy.
            if (savedInstanceState != null) return;
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        authUser = databaseHelper.getAuthUser();
        if (authUser == null) handleUnauthorizedResponse();
    }

    /**
     * Updates the user preferences, stores the user and sends the profile to the server.
     */
    public void updateUserPreferences() {
        // Radius and snooze are stored as preference strings and are converted through User's
        // helpers before being applied.
        double radius = User.radiusFromPreference(this, preferenceHelper.getString(R.string.preference_scan_radius_key));
        double snooze = User.snoozeFromPreference(this, preferenceHelper.getString(R.string.preference_notify_frequency_key));

        // getAuthUser to ensure latest version
        authUser = databaseHelper.getAuthUser();
        if (authUser == null) return;

        // Update fields
        authUser.setRadius(radius);
        authUser.setSnooze(snooze);
        // Each switch defaults to false when its preference has never been saved.
        authUser.setVisible(preferenceHelper.getBoolean(getString(R.string.preference_share_location_key), false));
        authUser.setShouldScan(preferenceHelper.getBoolean(getString(R.string.preference_scan_toggle_key), false));
        authUser.setSeeOnlyContacts(preferenceHelper.getBoolean(getString(R.string.preference_see_only_contacts_key), false));
        authUser.setShouldGetNotified(preferenceHelper.getBoolean(getString(R.string.preference_scan_notify_key), false));

        // Insert into the database
        databaseHelper.insertUser(authUser);

        // Send the updated profile
        apiHelper.updateProfile(authUser, null, new NetworkRequestCallback() {
            // The profile is sent with a null second argument, and success and error replies are
            // ignored; only an unauthorized reply triggers handleUnauthorizedResponse.
            @Override public void onResponse(String title, String message) {}
            @Override public void onErrorResponse(String title, String message) {}
            @Override public void onUnauthorizedResponse() { handleUnauthorizedResponse(); }
        });
    }

}
