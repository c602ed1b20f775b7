/*
 * Receives each location delivered by LocationHelper's update stream.
 */
package com.quanorex.Location;

import android.location.Location;

public interface LocationUpdateCallback {
    void onUpdate(Location location);
}
