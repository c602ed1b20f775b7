package pl.charmas.android.reactivelocation2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.LocationRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Stand-in for ReactiveLocation (RxJava 2 observables over Play services' location API). The real
 * library needs Google Play services' location service on a phone, which no machine here has, so
 * this one gives the same observables from Android's own LocationManager (GPS provider): the host
 * (Robolectric's location shadow) feeds its fixes. Activity recognition has no Android
 * counterpart: its observable emits nothing.
 */
@SuppressLint("MissingPermission")
public class ReactiveLocationProvider {
    private final LocationManager locationManager;

    public ReactiveLocationProvider(Context context, ReactiveLocationProviderConfiguration configuration) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The last fix, if there is one, then completes
    public Observable<Location> getLastKnownLocation() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? Observable.just(location) : Observable.<Location>empty();
    }

    // Every fix at least the request's interval and smallest displacement apart, until disposed
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(final ObservableEmitter<Location> emitter) {
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        emitter.onNext(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                        request.getSmallestDisplacement(), listener, Looper.getMainLooper());
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        locationManager.removeUpdates(listener);
                    }
                });
            }
        });
    }

    public Observable<ActivityRecognitionResult> getDetectedActivity(int detectionIntervalMillis) {
        return Observable.never();
    }
}
