/*
 * Maps one row of the contacts table to a Java object and back. Rows come in through the Cursor
 * constructor and server data through the JSON constructor, and getValues turns the object into a
 * row that DatabaseHelper writes with CONFLICT_REPLACE. As DatabaseHelper.getContacts reads a row,
 * user_id holds the owning user's id and id holds the other user's id, and both are resolved to
 * User objects that only the Cursor constructor keeps. The comparators need those User objects, so
 * they work only on contacts loaded from the database.
 */
package com.quanorex.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    // Table name
    static final String TABLE_NAME = "contacts";

    // Keys
    static final String COLUMN_ID = "id";
    static final String COLUMN_USER_ID = "user_id";
    static final String COLUMN_NOTES = "notes";
    static final String COLUMN_SHOULD_NOTIFY_USER = "should_notify_user";
    static final String COLUMN_BLOCK_NOTIFY_CONTACT = "block_notify_contact";
    static final String COLUMN_LAST_SEEN = "last_seen";
    static final String COLUMN_LAST_INTERACTED = "last_interacted";
    static final String COLUMN_CREATED_AT = "created_at";
    /**
     * Absent from the JSON keys below: the caller of the JSON constructor supplies it, and
     * DatabaseHelper splits existing contacts (0) from pending ones (1) on this column.
     */
    static final String COLUMN_IS_PENDING = "is_pending";

    // JSON
    public static final String JSON_CONTACTS = "contacts";

    /**
     * Unlike the other keys, this one differs from its column name (contact_id versus id); the
     * five editable keys equal their column names, which lets getJSONProperties use column names
     * as JSON keys.
     */
    public static final String JSON_ID = "contact_id";
    public static final String JSON_USER_ID = "user_id";
    public static final String JSON_NOTES = "notes";
    public static final String JSON_SHOULD_NOTIFY_USER = "should_notify_user";
    public static final String JSON_BLOCK_NOTIFY_CONTACT = "block_notify_contact";
    public static final String JSON_LAST_SEEN = "last_seen";
    public static final String JSON_LAST_INTERACTED = "last_interacted";
    public static final String JSON_CREATED_AT = "created_at";

    // Associated users
    public static final String JSON_USER = "user";
    public static final String JSON_CONNECTION = "connection";
    public static final String JSON_PENDING = "pending";

    // Properties
    private int id = 0;
    /**
     * Ids start at 0 and strings at empty, but the Cursor constructor can overwrite the strings
     * with null when a column holds SQL NULL.
     */
    private int userId = 0;

    private String notes = "";
    private boolean shouldNotifyUser = false;
    private boolean blockNotifyContact = false;
    private String lastSeen = "";
    private String lastInteracted = "";
    private String createdAt = "";

    private boolean isPending = false;

    // Connected users
    private User user = null;
    /**
     * The other user of the pair, resolved from COLUMN_ID; it stays null for contacts built from
     * JSON.
     */
    private User contact = null;

    // Initialize
    public Contact(Cursor cursor, User user, User contact) {
        // The cursor must already sit on a row and must come from a query selecting every column,
        // such as SELECT * in DatabaseHelper: getColumnIndex returns -1 for a missing column, and
        // reading at -1 throws.
        super();

        // Pull the values from the row
        id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));
        notes = cursor.getString(cursor.getColumnIndex(COLUMN_NOTES));
        // Only a stored 1 counts as true; 0, any other number and NULL (read as 0) give false.
        shouldNotifyUser = (cursor.getInt(cursor.getColumnIndex(COLUMN_SHOULD_NOTIFY_USER)) == 1);
        blockNotifyContact = (cursor.getInt(cursor.getColumnIndex(COLUMN_BLOCK_NOTIFY_CONTACT)) == 1);
        lastSeen = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_SEEN));
        lastInteracted = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_INTERACTED));
        createdAt = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_AT));
        isPending = (cursor.getInt(cursor.getColumnIndex(COLUMN_IS_PENDING)) == 1);

        // Join with the users
        this.user = user;
        this.contact = contact;
    }

    /**
     * Each get call throws JSONException when its key is missing or cannot be converted. Only 1
     * means true for the two flags. user and contact stay null here, so both comparators throw on
     * such objects.
     */
    public Contact(JSONObject jsonContact, boolean isPending) throws JSONException {
        super();

        // Retrieve the JSON properties
        id = jsonContact.getInt(JSON_ID);
        userId = jsonContact.getInt(JSON_USER_ID);
        notes = jsonContact.getString(JSON_NOTES);
        shouldNotifyUser = jsonContact.getInt(JSON_SHOULD_NOTIFY_USER) == 1;
        blockNotifyContact = jsonContact.getInt(JSON_BLOCK_NOTIFY_CONTACT) == 1;
        lastSeen = jsonContact.getString(JSON_LAST_SEEN);
        lastInteracted = jsonContact.getString(JSON_LAST_INTERACTED);
        createdAt = jsonContact.getString(JSON_CREATED_AT);

        // Set if the contact is pending
        this.isPending = isPending;
    }

    // Get a map of properties
    public Map<String, String> getProperties() {
        // Holds only the five editable fields; id, user_id, created_at and is_pending are left
        // out. Booleans become the strings "1" and "0", not numbers.
        Map<String, String> properties = new HashMap<>();

        properties.put(COLUMN_LAST_SEEN, lastSeen);
        properties.put(COLUMN_LAST_INTERACTED, lastInteracted);
        properties.put(COLUMN_NOTES, notes);
        properties.put(COLUMN_SHOULD_NOTIFY_USER, shouldNotifyUser ? "1" : "0");
        properties.put(COLUMN_BLOCK_NOTIFY_CONTACT, blockNotifyContact ? "1" : "0");

        return properties;
    }

    // Get a JSON object
    public JSONObject getJSONProperties() {
        // The JSON values are therefore all strings, e.g. should_notify_user maps to "1" rather
        // than 1.
        return new JSONObject(getProperties());
    }

    // Validate JSON object properties
    public static boolean validateJSONObject(JSONObject jsonContact) {
        // Tests only that every key the JSON constructor reads is present, not its type, so that
        // constructor can still throw on, say, a non-numeric should_notify_user.
        return jsonContact.has(JSON_ID) && jsonContact.has(JSON_USER_ID) && jsonContact.has(JSON_NOTES) &&
                jsonContact.has(JSON_SHOULD_NOTIFY_USER) && jsonContact.has(JSON_BLOCK_NOTIFY_CONTACT) &&
                jsonContact.has(JSON_LAST_SEEN) && jsonContact.has(JSON_LAST_INTERACTED) &&
                jsonContact.has(JSON_CREATED_AT);
    }

    // Create the contacts table
    static void createTable(SQLiteDatabase database) {
        // id alone is the primary key, so under CONFLICT_REPLACE a row with an existing id
        // replaces that row whatever its user_id. This runs only from DatabaseHelper.onCreate,
        // when the database is first created; DatabaseHelper.onUpgrade calls only
        // User.upgradeTable.
        String execString = "CREATE TABLE " + TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY," +
                COLUMN_USER_ID + " INTEGER," +
                COLUMN_NOTES + " TEXT," +
                COLUMN_SHOULD_NOTIFY_USER + " INTEGER," +
                COLUMN_BLOCK_NOTIFY_CONTACT + " INTEGER," +
                COLUMN_LAST_SEEN + " TEXT," +
                COLUMN_LAST_INTERACTED + " TEXT," +
                COLUMN_CREATED_AT + " TEXT," +
                COLUMN_IS_PENDING + " INTEGER" +
        ");";

        database.execSQL(execString);
    }

    // Get the contact as content values
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        // id is written explicitly, so SQLite never assigns one and an insert replaces on the
        // given id.
        values.put(COLUMN_ID, id);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_NOTES, notes);
        // ContentValues keeps the Boolean, which SQLite binds as 1 or 0; the Cursor constructor
        // reads it back with == 1.
        values.put(COLUMN_SHOULD_NOTIFY_USER, shouldNotifyUser);
        values.put(COLUMN_BLOCK_NOTIFY_CONTACT, blockNotifyContact);
        values.put(COLUMN_LAST_SEEN, lastSeen);
        values.put(COLUMN_LAST_INTERACTED, lastInteracted);
        values.put(COLUMN_CREATED_AT, createdAt);
        values.put(COLUMN_IS_PENDING, isPending);

        return values;
    }

    // Getters and setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isShouldNotifyUser() {
        return shouldNotifyUser;
    }

    public void setShouldNotifyUser(boolean shouldNotifyUser) {
        this.shouldNotifyUser = shouldNotifyUser;
    }

    public boolean isBlockNotifyContact() {
        return blockNotifyContact;
    }

    public void setBlockNotifyContact(boolean blockNotifyContact) {
        this.blockNotifyContact = blockNotifyContact;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastInteracted() {
        return lastInteracted;
    }

    public void setLastInteracted(String lastInteracted) {
        this.lastInteracted = lastInteracted;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public User getUser() {
        return user;
    }

    public User getContact() {
        return contact;
    }

    // To string properly
    @Override
    public String toString() {
        return "Contact {\n" +
                "\tid: " + id + ",\n" +
                "\tuserId: " + userId + ",\n" +
                "\tnotes: '" + notes + "',\n" +
                "\tshouldNotifyUser: " + shouldNotifyUser + ",\n" +
                "\tblockNotifyContact: " + blockNotifyContact + ",\n" +
                "\tlastSeen: '" + lastSeen + "',\n" +
                "\tlastInteracted: '" + lastInteracted + "',\n" +
                "\tcreatedAt: '" + createdAt + "',\n" +
                "\tisPending: " + isPending + "\n" +
                '}';
    }

    // By distance
    public static Comparator<Contact> sortByDistance(final User user, final boolean sortAscending) {
        // Both contacts need a non-null contact user. With distances 2.5 and 4.0, ascending
        // returns -1, so contact1 sorts first, and descending returns 1. Equal distances give 0,
        // as does a NaN on either side, since both comparisons are then false.
        return new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                User user1 = contact1.getContact();
                User user2 = contact2.getContact();

                double distance1 = user.distanceFromUser(user1);
                double distance2 = user.distanceFromUser(user2);

                if (distance1 < distance2) {
                    return sortAscending ? -1 : 1;
                } else if (distance1 > distance2) {
                    return sortAscending ? 1 : -1;
                }

                return 0;
            }
        };
    }

    // By name
    public static Comparator<Contact> sortByName(final boolean sortAscending) {
        // String.compareTo orders by character code, so it is case-sensitive: "Zoe" sorts before
        // "adam". Descending swaps the operands rather than negating the result. A null contact
        // user or name throws NullPointerException.
        return new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                User user1 = contact1.getContact();
                User user2 = contact2.getContact();

                String name1 = user1.getName();
                String name2 = user2.getName();

                return sortAscending ? name1.compareTo(name2) : name2.compareTo(name1);
            }
        };
    }
}
