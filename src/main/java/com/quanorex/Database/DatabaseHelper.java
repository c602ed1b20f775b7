package com.quanorex.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanorex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each public method opens the database itself and closes it before returning. The sqLiteDatabase
 * field is overwritten on every call.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Properties
    private static String DB_NAME = "com.quanorex.database";
    /**
     * Raising this triggers onUpgrade on existing installs. onCreate runs only on a fresh install.
     */
    private static int DB_VERSION = 5;

    // Instances
    SQLiteDatabase sqLiteDatabase;
    private Context context;
    private PreferenceHelper preferenceHelper;

    // Initialize
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;
        this.preferenceHelper = new PreferenceHelper(context);
    }

    // Methods
    @Override
    public void onCreate(SQLiteDatabase db) {
        User.createTable(db);
        Contact.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the users table is migrated. The contacts table keeps the schema it was created
        // with.
        User.upgradeTable(db, oldVersion);
    }

    /* Users */
    // Insert multiple users
    public void insertUsers(List<User> users) {
        // Start database transaction
        sqLiteDatabase = getWritableDatabase();
        // One transaction covers the whole list, so all rows are committed together. A row whose
        // key already exists is replaced.
        sqLiteDatabase.beginTransaction();

        // Iterate over all users
        for (int i=0; i<users.size(); ++i) {
            // Get the current user
            User user = users.get(i);

            // Insert the user
            sqLiteDatabase.insertWithOnConflict(User.TABLE_NAME, null, user.getValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Commit transaction and close database
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
    }

    public void insertUser(User user) {
        List<User> users = new ArrayList<>();
        users.add(user);

        insertUsers(users);
    }

    // Delete users
    public void deleteUsers() {
        // Open the database
        sqLiteDatabase = getWritableDatabase();

        // Delete the rows
        sqLiteDatabase.delete(User.TABLE_NAME, null, null);

        // Close the database
        sqLiteDatabase.close();
    }

    // Select users
    public ArrayList<User> getUsers(Cursor usersCursor) {
        // Create a list to store all the users
        ArrayList<User> users = new ArrayList<>();

        // Iterate over all users in the table
        if (usersCursor.moveToFirst()) {
            // Reads every row and then closes the cursor, so callers must not reuse it. An empty
            // cursor gives an empty list.
            do {
                // Create the user with the row
                User user = new User(usersCursor);

                // Add the user to the array
                users.add(user);
            } while (usersCursor.moveToNext());
        }

        // Close the cursor
        usersCursor.close();

        return users;
    }

    public ArrayList<User> getUsers() {
        // Open the database
        sqLiteDatabase = getReadableDatabase();

        // Get the users
        Cursor usersCursor = sqLiteDatabase.rawQuery("SELECT * FROM users", null);

        // Retrieve the users
        ArrayList<User> users = getUsers(usersCursor);

        // Close the database
        sqLiteDatabase.close();

        return users;
    }

    /**
     * Returns null when no user has this id. Called while another method reads the database (as
     * getContacts does for each row), it leaves the database open for that method to close.
     */
    public User getUserById(int id) {
        // Open the database
        boolean isNested = sqLiteDatabase != null && sqLiteDatabase.isOpen();
        sqLiteDatabase = getReadableDatabase();

        // Get the users
        Cursor usersCursor = sqLiteDatabase.rawQuery("SELECT * FROM users WHERE id='" + id + "'", null);

        // Retrieve the users
        ArrayList<User> users = getUsers(usersCursor);

        // Get if there are users
        User user = (users.size() != 0) ? users.get(0) : null;

        // Close the database
        if (!isNested) sqLiteDatabase.close();

        return user;
    }

    public User getAuthUser() {
        // A missing preference reads as 0, so this looks up user id 0.
        return getUserById(preferenceHelper.getInt(R.string.preference_auth_user_id_key));
    }

    /* Contacts */
    // Insert multiple contacts
    public void insertContacts(List<Contact> contacts) {
        // Start database transaction
        sqLiteDatabase = getWritableDatabase();
        // Same pattern as insertUsers. CONFLICT_REPLACE here acts on the contacts primary key,
        // which is id.
        sqLiteDatabase.beginTransaction();

        // Iterate over all contacts
        for (int i=0; i<contacts.size(); ++i) {
            // Get the current contact
            Contact contact = contacts.get(i);

            // Insert the contact
            sqLiteDatabase.insertWithOnConflict(Contact.TABLE_NAME, null, contact.getValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Commit transaction and close database
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
    }

    public void insertContact(Contact contact) {
        List<Contact> contacts = new ArrayList<>();
        contacts.add(contact);

        insertContacts(contacts);
    }

    // Delete contacts
    public void deleteContact(Contact contact) {
        // Open the database
        sqLiteDatabase = getWritableDatabase();

        // Delete the contact
        sqLiteDatabase.delete(Contact.TABLE_NAME,
                Contact.COLUMN_ID + "='" + contact.getId() + "' AND " + Contact.COLUMN_USER_ID + "='" + contact.getUserId() + "'",
                null);

        // Close the database
        sqLiteDatabase.close();
    }

    /**
     * A null user does nothing. Pending and existing rows are deleted one by one, and each delete
     * opens and closes the database.
     */
    public void deleteContactsForUser(User user) {
        // Check if the user exists
        if (user == null) return;

        // Get all the contacts for a user
        ArrayList<Contact> contacts = getExistingContactsForUser(user);

        // Get all the pending contacts
        ArrayList<Contact> pendingContacts = getPendingContactsForUser(user);

        // Append the pending contacts to contacts
        contacts.addAll(pendingContacts);

        // Iterate all the contacts and user contacts and delete them
        for (int i=0; i<contacts.size(); ++i) {
            Contact contact = contacts.get(i);

            deleteContact(contact);
        }
    }

    public void deleteContacts() {
        // Open the database
        sqLiteDatabase = getWritableDatabase();

        // Delete the rows
        sqLiteDatabase.delete(Contact.TABLE_NAME, null, null);

        // Close the database
        sqLiteDatabase.close();
    }

    // Get all the contacts
    public ArrayList<Contact> getContacts(Cursor contactsCursor) {
        // Create a list to store all the contacts
        ArrayList<Contact> contacts = new ArrayList<>();

        // Iterate over all contacts in the table
        if (contactsCursor.moveToFirst()) {
            // user_id is the owner, and the id column is the other user. Both are resolved through
            // getUserById.
            do {
                // Determine the different user ids
                int userId = contactsCursor.getInt(contactsCursor.getColumnIndex(Contact.COLUMN_USER_ID));
                int contactId = contactsCursor.getInt(contactsCursor.getColumnIndex(Contact.COLUMN_ID));

                // Get the different users
                User user = getUserById(userId);
                User contact = getUserById(contactId);

                // Check if a user was retrieved
                if (user == null || contact == null) continue;

                // Create the contact with the row
                Contact connection = new Contact(contactsCursor, user, contact);

                // Add the contact to the array
                contacts.add(connection);
            } while (contactsCursor.moveToNext());
        }

        // Close the cursor
        contactsCursor.close();

        return contacts;
    }

    public ArrayList<Contact> getContacts() {
        // Open the database
        sqLiteDatabase = getReadableDatabase();

        // Get the contacts
        Cursor contactsCursor = sqLiteDatabase.rawQuery("SELECT * FROM " + Contact.TABLE_NAME, null);

        // Retrieve the contacts
        ArrayList<Contact> contacts = getContacts(contactsCursor);

        // Close the database
        sqLiteDatabase.close();

        return contacts;
    }

    /**
     * Returns only rows with is_pending = 0, sorted ascending by the contact's name.
     */
    public ArrayList<Contact> getExistingContactsForUserId(int userId) {
        // Open the database
        sqLiteDatabase = getReadableDatabase();

        // Get all the contacts
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + Contact.TABLE_NAME +
                " WHERE " + Contact.COLUMN_USER_ID + "='" + userId + "' AND " +
                Contact.COLUMN_IS_PENDING + "=0", null);

        // Get all the contacts
        ArrayList<Contact> contacts = getContacts(cursor);

        // Sort by name and close the database
        Collections.sort(contacts, Contact.sortByName(true));
        sqLiteDatabase.close();

        return contacts;
    }

    public ArrayList<Contact> getExistingContactsForUser(User user) {
        // Check if the user exists
        if (user == null) return new ArrayList<>();

        return getExistingContactsForUserId(user.getId());
    }

    /**
     * Returns only rows with is_pending = 1, in query order without sorting.
     */
    public ArrayList<Contact> getPendingContactsForUserId(int userId) {
        // Open the database
        sqLiteDatabase = getReadableDatabase();

        // Get all the contacts
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + Contact.TABLE_NAME +
                " WHERE " + Contact.COLUMN_USER_ID + "='" + userId + "' AND " +
                Contact.COLUMN_IS_PENDING + "=1", null);

        // Get all the contacts
        ArrayList<Contact> contacts = getContacts(cursor);

        // Close the database
        sqLiteDatabase.close();

        return contacts;
    }

    public Contact getContactForUserWithId(int userId, int contactId) {
        // Open the database
        sqLiteDatabase = getReadableDatabase();

        // Get all the contacts
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + Contact.TABLE_NAME +
                " WHERE " + Contact.COLUMN_USER_ID + "='" + userId + "' AND " +
                Contact.COLUMN_ID + "='" + contactId + "'", null);

        // Get all the contacts
        ArrayList<Contact> contacts = getContacts(cursor);

        // Close the database
        sqLiteDatabase.close();

        // Returns null when nothing matches. With id as primary key, at most one row can match.
        return (contacts.size() > 0) ? contacts.get(0) : null;
    }

    public Contact getContactForUserWithId(User user, User contact) {
        // Both users must be non-null.
        return getContactForUserWithId(user.getId(), contact.getId());
    }

    public ArrayList<Contact> getPendingContactsForUser(User user) {
        // Check if the user exists
        if (user == null) return new ArrayList<>();

        return getPendingContactsForUserId(user.getId());
    }
}
