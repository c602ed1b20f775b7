/*
 * Wraps a reactive location provider to check the fine-location permission, log the last known
 * position, stream position updates to a caller's callback and log detected activity. The two
 * long-lived streams are kept as disposables so that cleanup() can end them and stop
 * LocationService in the same call. Location reads start only after checkLocationPermission()
 * returns true. Every stream sends its error to one shared logging consumer.
 */
package com.quanorex.Location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Database.PreferenceHelper;
import com.quanorex.Database.User;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;
import pl.charmas.android.reactivelocation2.ReactiveLocationProviderConfiguration;

public class LocationHelper {
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 9678;
    /**
     * Milliseconds between normal updates: 1000 * 60 * 4 = 240000, which is four minutes.
     */
    private static final int UPDATE_INTERVAL = 1000 * 60 * 4;

    private Context context;
    private ReactiveLocationProvider locationProvider;

    private DatabaseHelper databaseHelper;
    private PreferenceHelper preferenceHelper;

    private User authUser;

    /**
     * Holds the latest update subscription so that cleanup() can dispose it. It stays null until
     * subscribeLocationUpdates runs with permission granted.
     */
    private Disposable locationUpdatesDisposable;
    private Disposable activityUpdatesDisposable;

    // A stream that fails (permission revoked, Play services unavailable) ends with its error logged
    private final Consumer<Throwable> onStreamError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            Log.e("LOCATION", "Location stream failed", throwable);
        }
    };

    public LocationHelper(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(context);
        this.preferenceHelper = new PreferenceHelper(context);

        this.authUser = databaseHelper.getAuthUser();

        // The provider is configured to retry after a suspended connection to Play services.
        this.locationProvider = new ReactiveLocationProvider(context, ReactiveLocationProviderConfiguration.builder().setRetryOnConnectionSuspended(true).build());
    }

    /**
     * Stops LocationService and disposes whichever streams are still live. The null and isDisposed
     * checks cover streams that were never started or have already ended, so an early or repeated
     * call does no harm.
     */
    public void cleanup() {
        context.stopService(new Intent(context, LocationService.class));

        if (locationUpdatesDisposable != null && !locationUpdatesDisposable.isDisposed()) locationUpdatesDisposable.dispose();
        if (activityUpdatesDisposable != null && !activityUpdatesDisposable.isDisposed()) activityUpdatesDisposable.dispose();
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it starts a permission
     * request, when the context is an Activity, and returns false right away.
     */
    public boolean checkLocationPermission() {
        boolean valid = true;

        /**
         * Since reading location requires the ACCESS_FINE_LOCATION permission, which is a dangerous
         * permission, we need to check for permission here.
         */
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only an Activity can ask (a service holds the application context). The answer comes
            // to that Activity's permission callback with PERMISSION_LOCATION_REQUEST_CODE.
            if (context instanceof Activity)
                ActivityCompat.requestPermissions((Activity) context, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_LOCATION_REQUEST_CODE);
            valid = false;
        }

        return valid;
    }

    /**
     * Logs the latitude and longitude of the last known fix if permission is held. The returned
     * subscription is disposed straight after subscribing.
     */
    public void getLastKnownLocation() {
        if (!checkLocationPermission()) return;

        locationProvider
                .getLastKnownLocation()
                .subscribe(
                        new Consumer<Location>() {
                            @Override
                            public void accept(Location location) throws Exception {
                                Log.v("LOCATION", "Latitude: " + location.getLatitude() + " | Longitude: " + location.getLongitude());
                            }
                        }, onStreamError
                )
                .dispose();
    }

    public void subscribeLocationUpdates(final LocationUpdateCallback locationUpdateCallback) {
        if (!checkLocationPermission()) return;

        // Asks for high accuracy with updates at most every 5000 ms and normally every
        // UPDATE_INTERVAL, sent only after the device moves at least 5 metres. For example, a
        // device lying still gets no callbacks even after four minutes.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setSmallestDisplacement(5f)
                .setFastestInterval(5000)
                .setInterval(UPDATE_INTERVAL);

        // Each location is handed to the callback unchanged. An error ends the stream and is
        // logged by onStreamError.
        locationUpdatesDisposable = locationProvider
                .getUpdatedLocation(request)
                .subscribe(
                        new Consumer<Location>() {
                            @Override
                            public void accept(Location location) throws Exception {
                                locationUpdateCallback.onUpdate(location);
                            }
                        }, onStreamError
                );
    }

    public void subscribeActiveLocationUpdates() {
        // The argument is the detection interval in milliseconds. This stream is not gated by
        // checkLocationPermission().
        activityUpdatesDisposable = locationProvider
                .getDetectedActivity(0)
                .map(
                        new Function<ActivityRecognitionResult, DetectedActivity>() {
                            @Override
                            public DetectedActivity apply(ActivityRecognitionResult activity) {
                                // Only the most probable activity from each recognition result is
                                // passed on.
                                return activity.getMostProbableActivity();
                            }
                        }
                )
                .subscribe(
                        new Consumer<DetectedActivity>() {
                            @Override
                            public void accept(DetectedActivity activity) throws Exception {
                                switch (activity.getType()) {
                                    case DetectedActivity.RUNNING:
                                        break;
                                    default:
                                        break;
                                }
                                // Every detected activity is logged, whatever its type.
                                Log.v("DETECTED ACTIVITY", activity.toString());
                            }
                        }, onStreamError
                );
    }

}
