/*
 * Checks the rules of the User model: a server user stored in and read back from the database, the
 * keys a user must have, the mapping between radius or snooze values and list preference values,
 * search, and distance. serverUser gives a fresh, full server-shaped user for each test, so a test
 * can remove a key without affecting the others.
 */
package com.quanorex;

import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Database.User;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user model's rules, which log in, the profile, the settings and the import rest on */
public class UserTest extends AppTest {
    /**
     * Builds a new object on each call, with every key the server sends.
     */
    private static JSONObject serverUser() throws Exception {
        return new JSONObject().put("id", 7).put("first_name", "Ada").put("last_name", "Lovelace")
                .put("email", "ada@example.com").put("phone", "5550100").put("photo_url", "http://photos/7")
                .put("company", "Engines").put("title", "Analyst").put("industry", "Computing").put("date_of_birth", "12/1815")
                .put("notes", "First program").put("latitude", 51.5).put("longitude", -0.12).put("radius", 1000).put("snooze", 15)
                .put("is_visible", 1).put("should_scan", 0).put("see_only_contacts", 1).put("should_get_notified", 1);
    }

    @Test
    public void aServerUserComesBackFromTheDatabaseWithEveryField() throws Exception {
        User user = new User(serverUser());
        new DatabaseHelper(app).insertUser(user);
        // Read back through a second DatabaseHelper, so the check goes through the database rather
        // than an object kept in memory.
        User stored = new DatabaseHelper(app).getUserById(7);

        assertEquals(user.getProperties(), stored.getProperties());
        // Compared as strings, because JSONObject does not override equals.
        assertEquals(user.getProfileProperties().toString(), stored.getProfileProperties().toString());
        assertEquals("http://photos/7", stored.getPhotoUrl());
        assertEquals("Ada Lovelace", stored.getName());
        // The job is the title, then a comma, then the company.
        assertEquals("Analyst, Engines", stored.getJob());
        assertEquals("1", stored.getProperties().get("see_only_contacts"));
        assertEquals("0", stored.getProperties().get("should_scan"));
        // Properties are strings; the radius sent as the integer 1000 comes back as "1000.0", so
        // it passes through a double on the way.
        assertEquals("1000.0", stored.getProperties().get("radius"));
    }

    @Test
    public void aUserWithoutARequiredKeyIsRefused() throws Exception {
        assertTrue(User.validateJSONObject(serverUser()));
        // Removes one required key at a time from a fresh copy; passing the key as the assertion
        // message names the key that failed.
        for (String key : new String[] {"id", "first_name", "last_name", "phone"}) {
            JSONObject user = serverUser();
            user.remove(key);
            assertFalse(key, User.validateJSONObject(user));
        }
    }

    @Test
    public void radiusAndSnoozeMapToListValuesAndFallBackToTheDefault() {
        assertEquals("1000", User.preferenceFromRadius(app, 1000));
        assertEquals(100, User.radiusFromPreference(app, "100"), 0);
        // A radius such as 42 that is not in the list falls back to the default option, and an
        // empty preference gives a radius of 500.
        assertEquals(string(R.string.preference_scan_radius_default_option), User.preferenceFromRadius(app, 42));
        assertEquals(500, User.radiusFromPreference(app, ""), 0);
        assertEquals("1440", User.preferenceFromSnooze(app, 1440));
        assertEquals(15, User.snoozeFromPreference(app, "15"), 0);
        // A snooze of 0 is not in the list either and maps to "60".
        assertEquals("60", User.preferenceFromSnooze(app, 0));
    }

    @Test
    public void searchMatchesNameEmailOrPhoneAndDistanceIsInMetres() throws Exception {
        User user = new User(serverUser());
        // Matching ignores case and accepts any substring of the name, the email or the phone
        // number.
        assertTrue(user.containsQuery("LOVE"));
        assertTrue(user.containsQuery("ada@EXAMPLE"));
        assertTrue(user.containsQuery("0100"));
        assertFalse(user.containsQuery("babbage"));

        User other = new User(serverUser());
        other.setLatitude(51.501);
        // Only the latitude differs, by 0.001 degrees: 0.001 × π/180 × 6,371,000 m ≈ 111.2 m, so a
        // tolerance of 1 is enough.
        assertEquals(111, user.distanceFromUser(other), 1);
    }
}
