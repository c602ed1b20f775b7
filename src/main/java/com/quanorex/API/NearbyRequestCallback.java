package com.quanorex.API;

import com.quanorex.Database.NearbyContact;
import com.quanorex.Database.NearbyUser;

import java.util.ArrayList;

/**
 * Provides a callback interface to nearby contacts and users.
 */

public interface NearbyRequestCallback extends NetworkRequestCallback {
    /**
     * Success delivers nearby contacts and nearby users as two separate lists.
     */
    void onResponse(ArrayList<NearbyContact> contacts, ArrayList<NearbyUser> nearby);
}
