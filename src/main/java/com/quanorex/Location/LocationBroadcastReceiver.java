/*
 * Handles the quit-location broadcast. For that action alone it turns off the location-sharing and
 * scan preferences and stops LocationService, so tracking ends and the stored settings agree with
 * it. Any other action, or none, returns at once with nothing changed.
 */
package com.quanorex.Location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanorex.Database.PreferenceHelper;
import com.quanorex.R;

public class LocationBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String ACTION_QUIT_LOCATION_UPDATE = "QUIT_LOCATION_UPDATE";

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // getAction() can be null, so it is tested before equals() to avoid a
        // NullPointerException.
        if (intent.getAction() == null || !intent.getAction().equals(ACTION_QUIT_LOCATION_UPDATE)) return;

        // Adjust preference values
        final PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        preferenceHelper.putBoolean(R.string.preference_share_location_key, false);
        preferenceHelper.putBoolean(R.string.preference_scan_toggle_key, false);

        // Stop foreground service
        context.stopService(new Intent(context, LocationService.class));
    }
}
