/*
 * Stores a User with two invitation flags and an integer distance, exactly as given. Only
 * sortByName does any work, ordering by the User's name. Unlike NearbyContact, this holds no
 * Contact, and the flags are read through isInviteSent and isInviteReceived.
 */
package com.quanorex.Database;

import java.util.Comparator;

public class NearbyUser {
    // JSON properties
    public static final String JSON_USERS = "users";

    public static final String JSON_USER = "user";
    public static final String JSON_INVITE_SENT = "invite_sent";
    public static final String JSON_INVITE_RECEIVED = "invite_received";
    public static final String JSON_DISTANCE = "distance";

    // Properties
    private User user;
    private boolean inviteSent;
    private boolean inviteReceived;
    /**
     * Set only by the constructor or setDistance; nothing here derives it.
     */
    private int distance;

    // Initialize
    public NearbyUser(User user, boolean inviteSent, boolean inviteReceived, int distance) {
        this.user = user;
        this.inviteSent = inviteSent;
        this.inviteReceived = inviteReceived;
        this.distance = distance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isInviteSent() {
        return inviteSent;
    }

    public void setInviteSent(boolean inviteSent) {
        this.inviteSent = inviteSent;
    }

    public boolean isInviteReceived() {
        return inviteReceived;
    }

    public void setInviteReceived(boolean inviteReceived) {
        this.inviteReceived = inviteReceived;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    // By name
    public static Comparator<NearbyUser> sortByName(final boolean sortAscending) {
        return new Comparator<NearbyUser>() {
            @Override
            public int compare(NearbyUser nearbyUser1, NearbyUser nearbyUser2) {
                User user1 = nearbyUser1.getUser();
                User user2 = nearbyUser2.getUser();

                String name1 = user1.getName();
                String name2 = user2.getName();

                // String.compareTo compares character codes, so "Bob" precedes "alice" when
                // ascending. Descending calls name2.compareTo(name1) instead of negating. A null
                // User or name throws NullPointerException.
                return sortAscending ? name1.compareTo(name2) : name2.compareTo(name1);
            }
        };
    }
}
