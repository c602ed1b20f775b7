/*
 * Shows the app's settings screen, backed by a named shared-preferences file, and connects it to
 * its host SettingsActivity. Clicking the current-user entry opens that user's profile, and
 * clicking log out asks the host to log out. While the screen is resumed it listens for preference
 * changes. Each change refreshes list summaries and sends user preferences to the host. Changes to
 * the location-sharing or scan switches either stop LocationService or ask the host to update the
 * location.
 */
package com.quanorex.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanorex.Database.User;
import com.quanorex.Location.LocationService;
import com.quanorex.ProfileActivity;
import com.quanorex.R;
import com.quanorex.SettingsActivity;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Preference preferenceUser;
    /**
     * Set in onCreateView. The click listeners, onResume and onSharedPreferenceChanged all rely on
     * it.
     */
    SettingsActivity settingsActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a SettingsActivity; any other host throws
        // ClassCastException here.
        settingsActivity = (SettingsActivity) getActivity();

        // The preferences are already inflated by onCreatePreferences, which runs before
        // onCreateView, so findPreference can resolve these keys.
        updatePreferenceSummary(getString(R.string.preference_scan_radius_key));
        updatePreferenceSummary(getString(R.string.preference_notify_frequency_key));

        preferenceUser = findPreference(getString(R.string.preference_current_user_key));
        preferenceUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The user is read at click time, not captured once, so it reflects the host's
                // current login state.
                User authUser = settingsActivity.authUser;
                if (authUser == null) {
                    settingsActivity.handleUnauthorizedResponse();
                    return true;
                }

                Intent intent = new Intent(settingsActivity, ProfileActivity.class);
                intent.putExtra(getString(R.string.intent_user_id), authUser.getId());
                startActivity(intent);
                return true;
            }
        });

        Preference preferenceLogOut = findPreference(getString(R.string.preference_log_out_key));
        preferenceLogOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                settingsActivity.attemptLogOut();
                return true;
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no user, the fragment hands control to the host and returns early, so the title is
        // not set and the change listener is not registered.
        User authUser = settingsActivity.authUser;
        if (authUser == null) {
            settingsActivity.handleUnauthorizedResponse();
            return;
        }
        preferenceUser.setTitle(authUser.getName());

        // Registering here and unregistering in onPause means changes are handled only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void updatePreferenceSummary(String key) {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // The summary becomes the chosen entry, a newline, then the key's description string.
            // Keys other than the two list keys leave the summary unchanged.
            if (listPreference.getEntry().length() > 0) {
                if (key.equals(getString(R.string.preference_scan_radius_key)))
                    preference.setSummary(listPreference.getEntry() + "\n" + getString(R.string.preference_scan_radius_description));
                if (key.equals(getString(R.string.preference_notify_frequency_key)))
                    preference.setSummary(listPreference.getEntry() + "\n" + getString(R.string.preference_notify_frequency_description));
            }
        }
    }

    public void updatePreferenceSwitch(String key, boolean status) {
        Preference preference = findPreference(key);
        // Keys that are not switches are ignored, so callers can pass any key.
        if (preference instanceof SwitchPreferenceCompat) {
            ((SwitchPreferenceCompat) preference).setChecked(status);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePreferenceSummary(key);

        // The token and user-id keys are skipped, so storing login data does not trigger a
        // user-preferences update.
        if (!key.equalsIgnoreCase(getString(R.string.preference_api_token_key)) &&
                !key.equalsIgnoreCase(getString(R.string.preference_auth_user_id_key))) {
            settingsActivity.updateUserPreferences();
        }

        String shareLocationKey = getString(R.string.preference_share_location_key);
        String scanToggleKey = getString(R.string.preference_scan_toggle_key);

        // A missing value counts as off for both switches.
        boolean isLocationOn = sharedPreferences.getBoolean(shareLocationKey, false);
        boolean isScanOn = sharedPreferences.getBoolean(scanToggleKey, false);

        // The switch shows the stored value. The service is stopped only when both switches are
        // off; if either is on, updateLocation runs instead. Changes to other keys skip this block.
        if (key.equals(shareLocationKey) || key.equals(scanToggleKey)) {
            updatePreferenceSwitch(key, sharedPreferences.getBoolean(key, false));
            if (!isLocationOn && !isScanOn) {
                //stop service
                Intent stopServiceIntent = new Intent(settingsActivity, LocationService.class);
                settingsActivity.stopService(stopServiceIntent);
            }
            if (isLocationOn || isScanOn) {
                settingsActivity.updateLocation();
            }
        }

    }

    /**
     * Packs the given number into the fragment's arguments under a fixed key before returning the
     * new instance.
     */
    public static SettingsFragment newInstance(int instance) {
        Bundle arguments = new Bundle();
        arguments.putInt("com.quanorex.argsInstance", instance);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The file name must be set before inflating the XML; otherwise the preferences would read
        // and write the default shared-preferences file instead.
        getPreferenceManager().setSharedPreferencesName(this.getString(R.string.preference_file_key));
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
