/*
 * Pairs a User with a Contact and an integer distance, all stored as given and replaceable through
 * the setters. sortByName orders a list of these by the User's name.
 */
package com.quanorex.Database;

import java.util.Comparator;

public class NearbyContact {
    // JSON properties
    public static final String JSON_CONTACTS = "contacts";

    public static final String JSON_USER = "user";
    public static final String JSON_CONNECTION = "connection";
    public static final String JSON_DISTANCE = "distance";

    // Properties
    private User user;
    private Contact connection;
    /**
     * Kept as the int it was given; this class never computes or converts it.
     */
    private int distance;

    public NearbyContact(User user, Contact connection, int distance) {
        this.user = user;
        this.connection = connection;
        this.distance = distance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Contact getConnection() {
        return connection;
    }

    public void setConnection(Contact connection) {
        this.connection = connection;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    // By name
    public static Comparator<NearbyContact> sortByName(final boolean sortAscending) {
        return new Comparator<NearbyContact>() {
            @Override
            public int compare(NearbyContact nearbyContact1, NearbyContact nearbyContact2) {
                User user1 = nearbyContact1.getUser();
                User user2 = nearbyContact2.getUser();

                String name1 = user1.getName();
                String name2 = user2.getName();

                // Case-sensitive order by character code, so uppercase initials come before
                // lowercase ones; descending swaps the operands. A null user or name throws.
                return sortAscending ? name1.compareTo(name2) : name2.compareTo(name1);
            }
        };
    }
}
