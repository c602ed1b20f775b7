package com.quanorex.API;

import com.quanorex.Database.InviteUser;

import java.util.ArrayList;

/**
 * Provides a callback interface to invited users and users on the site.
 */

public interface CheckUsersRequestCallback extends NetworkRequestCallback {
    /**
     * Success delivers two lists: invited users and phone numbers found on the site.
     */
    void onResponse(ArrayList<InviteUser> invitedUsers, ArrayList<InviteUser> sitePhoneNumbers);
}
