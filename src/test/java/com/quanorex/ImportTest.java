/*
 * Checks the contact import screen against a fake device contacts provider and the test server.
 * openImport signs in as Ada, sets up one user for each relation to her, registers DeviceContacts
 * under the contacts authority and grants READ_CONTACTS, all before the screen opens. The tests
 * then read each row's button label, send an invite and filter with the search view.
 */
package com.quanorex;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quanorex.Invite.ImportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Importing the device's contacts */
public class ImportTest extends AppTest {
    /**
     * The host's part: the phone's contacts provider, holding these people (id, first, last,
     * phone), each as a name row and a phone row, whose type code and label sit in the name columns
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Ada's row has the signed-in user's phone number, and Zed is the only person given no
         * account on the test server.
         */
        static final String[][] PEOPLE = {
                {"1", "Bob", "Tester", "5550101"}, {"2", "Carol", "Tester", "5550102"}, {"3", "Dan", "Tester", "5550103"},
                {"4", "Eve", "Tester", "5550104"}, {"5", "Zed", "Outsider", "5550999"}, {"6", "Ada", "Tester", "5550100"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Rows carry only the requested columns in the requested order; a column not named in
            // the switch stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] person : PEOPLE) {
                // Each person gives a name row, with first and last name in data2 and data3, and a
                // phone row, with the number in data1 and type code 2 in data2.
                String[][] rows = {{"vnd.android.cursor.item/name", null, person[1], person[2]},
                        {"vnd.android.cursor.item/phone_v2", person[3], "2", null}};
                for (String[] data : rows) {
                    // A uri ending in phones gets only rows with data1 set, which are the phone
                    // rows; one ending in emails gets none; any other gets the rows whose mimetype
                    // is among the selection arguments, or every row when there are none. A query
                    // whose only selection argument is the name mimetype returns six name rows.
                    boolean selected = uri.getPath().endsWith("phones") ? data[1] != null
                            : !uri.getPath().endsWith("emails") && (selectionArgs == null || Arrays.asList(selectionArgs).contains(data[0]));
                    if (!selected) continue;
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        switch (projection[i]) {
                            case "contact_id": row[i] = person[0]; break;
                            case "mimetype": row[i] = data[0]; break;
                            case "data1": row[i] = data[1]; break;
                            case "data2": row[i] = data[2]; break;
                            case "data3": row[i] = data[3]; break;
                        }
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        /**
         * The provider only answers queries; the write methods change nothing and return null or
         * 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private ImportActivity openImport() {
        int me = signIn("Ada", "5550100");
        person("Bob", "5550101");
        int carol = person("Carol", "5550102");
        int dan = person("Dan", "5550103");
        int eve = person("Eve", "5550104");
        // Carol invited Ada, Ada invited Dan, Eve is connected and Bob has no relation, giving one
        // row for each button label.
        server.invite(carol, me);
        server.invite(me, dan);
        connect(me, eve);
        // Registered under the contacts authority so the app's contacts queries reach
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        return open(ImportActivity.class);
    }

    private String button(RecyclerView list, String name) {
        // The text of the connect label in the named row.
        return ((TextView) row(list, name).findViewById(R.id.label_connect)).getText().toString();
    }

    @Test
    public void existingUsersAndInvitesThenInviteAnOutsider() {
        ImportActivity activity = openImport();
        RecyclerView list = activity.findViewById(R.id.rv_contact_list);
        // The return is unused; the call locates the existing contacts header.
        row(list, string(R.string.title_existing_contacts));
        // Zed has no account, so his button sends an address invite, recorded on the server with
        // his phone number.
        row(list, "Zed Outsider").findViewById(R.id.button_connect).performClick();
        assertAlert("Invite sent");
        assertEquals("5550999", server.getAddressInvites().get(0));
        press(DialogInterface.BUTTON_POSITIVE);
        // The signed-in user's own device contact is not listed.
        assertFalse(contains(list, "Ada Tester"));
    }

    @Test
    public void buttonsSayAddAcceptSentOrConnectedAndSearchFilters() {
        ImportActivity activity = openImport();
        RecyclerView list = activity.findViewById(R.id.rv_contact_list);
        assertEquals(string(R.string.button_add), button(list, "Bob Tester"));
        assertEquals(string(R.string.button_accept), button(list, "Carol Tester"));
        assertEquals(string(R.string.title_invite_sent), button(list, "Dan Tester"));
        assertEquals(string(R.string.title_invite_connected), button(list, "Eve Tester"));
        assertEquals(string(R.string.button_invite), button(list, "Zed Outsider"));

        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("zed", false);
        // settle lets the filter run before the rows are checked.
        settle();
        assertTrue(contains(list, "Zed Outsider"));
        assertFalse(contains(list, "Bob Tester") || contains(list, string(R.string.title_existing_contacts)));
    }
}
