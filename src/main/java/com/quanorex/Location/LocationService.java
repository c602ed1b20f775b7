/*
 * Runs as a started, unbound foreground service that feeds LocationHelper's location stream into
 * the signed-in user's record. Each fix that changes the user's coordinates is saved to the local
 * database, announced by a local broadcast and sent to the server, in that order. Destroying the
 * service removes its notification and disposes the streams through LocationHelper.cleanup().
 */
package com.quanorex.Location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.quanorex.API.APIHelper;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.BaseActivity;
import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Database.PreferenceHelper;
import com.quanorex.Database.User;
import com.quanorex.Notifications.NotificationHelper;
import com.quanorex.R;

/**
 * Tracks location updates, stores them locally and sends them to the server.
 */
public class LocationService extends Service {
    private Context context;
    private DatabaseHelper databaseHelper;
    private PreferenceHelper preferenceHelper;
    private APIHelper apiHelper;
    private LocationHelper locationHelper;

    /**
     * Read once in onCreate. When nobody is signed in it stays null, and every update is then
     * dropped.
     */
    private User authUser;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means components can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With the application context, LocationHelper's permission check can never show a prompt.
        // If permission is missing, updates are simply not started.
        this.context = getApplicationContext();
        this.apiHelper = new APIHelper(context);
        this.databaseHelper = new DatabaseHelper(context);
        this.preferenceHelper = new PreferenceHelper(context);
        this.locationHelper = new LocationHelper(context);

        this.authUser = this.databaseHelper.getAuthUser();

        // Runs in the foreground, with the scanning notification and its Stop action
        new NotificationHelper(context).openLocationNotification(this);

        // Subscribes after the notification is up. onCreate runs once per service instance, so
        // repeated start requests do not add further subscriptions.
        updateLocation();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        locationHelper.cleanup();
        super.onDestroy();
    }

    public void updateLocation() {
        locationHelper.subscribeLocationUpdates(new LocationUpdateCallback() {
            @Override
            public void onUpdate(Location location) {
                if (authUser == null) return;
                // Uses exact double comparison. A fix at the stored coordinates is skipped with no
                // write, broadcast or request, while any tiny difference, such as 52.1 against
                // 52.10001, goes through.
                if (authUser.getLatitude() == location.getLatitude() && authUser.getLongitude() == location.getLongitude()) return;

                authUser.setLatitude(location.getLatitude());
                authUser.setLongitude(location.getLongitude());

                // Save location into local database
                databaseHelper.insertUser(authUser);

                // Broadcast intent to notify other components
                final Intent intent = new Intent(getString(R.string.intent_location_updated));
                // The intent carries no extras, so receivers learn only that the user's location
                // changed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Send update to server
                apiHelper.updateLocation(authUser, new NetworkRequestCallback() {
                    @Override
                    public void onErrorResponse(String title, String message) {
                        // Ignore
                    }

                    @Override
                    public void onResponse(String title, String message) {
                        // Ignore
                    }

                    @Override
                    public void onUnauthorizedResponse() {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).handleUnauthorizedResponse();
                        }
                    }
                });
            }
        });
    }
}
