package com.quanorex.API;

import com.quanorex.Database.InviteUser;

import java.util.ArrayList;

/**
 * Provides a callback interface to people who are users of the app and people who are not.
 */

public interface CheckUsersRequestCallback extends NetworkRequestCallback {
    /**
     * Success delivers two lists: the people who are already users, and the others.
     */
    void onResponse(ArrayList<InviteUser> existingUsers, ArrayList<InviteUser> nonUsers);
}
