/*
 * Holds one user's profile, credentials and location, and converts it between the forms it travels
 * in: a row of the users table, a server JSON object, and the request bodies built by
 * getProperties, getAuthProperties and getProfileProperties. The three constructors fill the
 * fields from another user, a cursor row or JSON. Text fields start as "", and the cursor and
 * optional JSON reads turn null into "", so methods calling isEmpty or toLowerCase need no null
 * checks for users built that way. The credentials live only in memory: createTable has no column
 * for them, getValues skips them and the cursor constructor leaves them empty. Static helpers map
 * the server's radius and snooze numbers to and from the string values of list preferences.
 */
package com.quanorex.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.quanorex.R;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person: the signed-in user, a contact, a nearby user or a device contact. The users table is a
 * cache of the server's user objects, so its columns carry the same snake_case names as the JSON
 * keys. Secrets (password, reset code, tokens) are never stored in it.
 */
public class User {
    // Table name
    static final String TABLE_NAME = "users";

    // JSON keys, which are also the column names
    public static final String JSON_ID = "id";
    public static final String JSON_FIRST_NAME = "first_name";
    public static final String JSON_LAST_NAME = "last_name";
    public static final String JSON_EMAIL = "email";
    public static final String JSON_PHONE = "phone";
    /**
     * Password and the three token keys below are request keys only; no users column has these
     * names.
     */
    public static final String JSON_PASSWORD = "password";
    public static final String JSON_TOKEN = "token";
    public static final String JSON_API_TOKEN = "api_token";
    public static final String JSON_DEVICE_TOKEN = "device_token";
    public static final String JSON_PHOTO_URL = "photo_url";
    public static final String JSON_COMPANY = "company";
    public static final String JSON_TITLE = "title";
    public static final String JSON_INDUSTRY = "industry";
    public static final String JSON_DATE_OF_BIRTH = "date_of_birth";
    public static final String JSON_NOTES = "notes";
    public static final String JSON_LATITUDE = "latitude";
    public static final String JSON_LONGITUDE = "longitude";
    public static final String JSON_RADIUS = "radius";
    public static final String JSON_SNOOZE = "snooze";
    public static final String JSON_IS_VISIBLE = "is_visible";
    public static final String JSON_SHOULD_SCAN = "should_scan";
    public static final String JSON_SEE_ONLY_CONTACTS = "see_only_contacts";
    public static final String JSON_SHOULD_GET_NOTIFIED = "should_get_notified";

    // Mean radius of the earth in metres, the unit of the server's distance and radius
    private static final double EARTH_RADIUS = 6371000;

    // Properties
    private int id = 0;

    /**
     * Starting at "" rather than null lets getName, containsQuery and the isEmpty checks in
     * getProperties and getAuthProperties work on a freshly made User.
     */
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String phone = "";
    private String password = "";
    private String token = "";
    private String apiToken = "";
    private String deviceToken = "";
    private String photoUrl = "";
    /**
     * Only in memory: no column, JSON key or request body carries it.
     */
    private Bitmap photo = null;
    private String company = "";
    private String title = "";
    private String industry = "";
    private String dateOfBirth = "";
    private String notes = "";

    /**
     * Degrees, as distanceFromUser converts them to radians; 0 is used whenever a source lacks a
     * value.
     */
    private double latitude = 0;
    private double longitude = 0;
    private double radius = 0;
    private double snooze = 0;

    /**
     * Both the cursor and JSON constructors read a flag as true only for the value 1; any other
     * number, or a missing value, gives false.
     */
    private boolean visible = false;
    private boolean shouldScan = false;
    private boolean seeOnlyContacts = false;
    private boolean shouldGetNotified = false;

    // Initialize
    public User() {
        super();
    }

    /**
     * Copies every field including the credentials; Strings are immutable, so only photo stays
     * shared, both users pointing to the same Bitmap object.
     */
    public User(User user) {
        super();

        id = user.id;
        firstName = user.firstName;
        lastName = user.lastName;
        email = user.email;
        phone = user.phone;
        password = user.password;
        token = user.token;
        apiToken = user.apiToken;
        deviceToken = user.deviceToken;
        photoUrl = user.photoUrl;
        photo = user.photo;
        company = user.company;
        title = user.title;
        industry = user.industry;
        dateOfBirth = user.dateOfBirth;
        notes = user.notes;
        latitude = user.latitude;
        longitude = user.longitude;
        radius = user.radius;
        snooze = user.snooze;
        visible = user.visible;
        shouldScan = user.shouldScan;
        seeOnlyContacts = user.seeOnlyContacts;
        shouldGetNotified = user.shouldGetNotified;
    }

    /**
     * The cursor must be positioned on a row of the users table. Password, tokens and photo are
     * not columns, so they keep their defaults of "" and null.
     */
    public User(Cursor cursor) {
        super();

        // Pull the values from the row. A NULL text column reads as "".
        id = cursor.getInt(cursor.getColumnIndex(JSON_ID));
        firstName = text(cursor, JSON_FIRST_NAME);
        lastName = text(cursor, JSON_LAST_NAME);
        email = text(cursor, JSON_EMAIL);
        phone = text(cursor, JSON_PHONE);
        photoUrl = text(cursor, JSON_PHOTO_URL);
        company = text(cursor, JSON_COMPANY);
        title = text(cursor, JSON_TITLE);
        industry = text(cursor, JSON_INDUSTRY);
        dateOfBirth = text(cursor, JSON_DATE_OF_BIRTH);
        notes = text(cursor, JSON_NOTES);
        latitude = cursor.getDouble(cursor.getColumnIndex(JSON_LATITUDE));
        longitude = cursor.getDouble(cursor.getColumnIndex(JSON_LONGITUDE));
        radius = cursor.getDouble(cursor.getColumnIndex(JSON_RADIUS));
        snooze = cursor.getDouble(cursor.getColumnIndex(JSON_SNOOZE));
        // Flags are stored as integers, as in Contact: only exactly 1 reads as true.
        visible = cursor.getInt(cursor.getColumnIndex(JSON_IS_VISIBLE)) == 1;
        shouldScan = cursor.getInt(cursor.getColumnIndex(JSON_SHOULD_SCAN)) == 1;
        seeOnlyContacts = cursor.getInt(cursor.getColumnIndex(JSON_SEE_ONLY_CONTACTS)) == 1;
        shouldGetNotified = cursor.getInt(cursor.getColumnIndex(JSON_SHOULD_GET_NOTIFIED)) == 1;
    }

    /**
     * id, first_name, last_name and phone are required (see validateJSONObject); every other key
     * is optional and falls back to the default value.
     */
    public User(JSONObject jsonUser) throws JSONException {
        super();

        // getInt and getString throw JSONException when a required key is absent or null; for
        // example {"id": null, ...} passes validateJSONObject, since has only tests presence, but
        // then fails here.
        id = jsonUser.getInt(JSON_ID);
        firstName = jsonUser.getString(JSON_FIRST_NAME);
        lastName = jsonUser.getString(JSON_LAST_NAME);
        phone = jsonUser.getString(JSON_PHONE);
        email = text(jsonUser, JSON_EMAIL);
        photoUrl = text(jsonUser, JSON_PHOTO_URL);
        company = text(jsonUser, JSON_COMPANY);
        title = text(jsonUser, JSON_TITLE);
        industry = text(jsonUser, JSON_INDUSTRY);
        dateOfBirth = text(jsonUser, JSON_DATE_OF_BIRTH);
        notes = text(jsonUser, JSON_NOTES);
        // optDouble gives 0 when the key is missing or its value cannot be read as a number, so a
        // user without a location sits at 0, 0.
        latitude = jsonUser.optDouble(JSON_LATITUDE, 0);
        longitude = jsonUser.optDouble(JSON_LONGITUDE, 0);
        radius = jsonUser.optDouble(JSON_RADIUS, 0);
        snooze = jsonUser.optDouble(JSON_SNOOZE, 0);
        // optInt gives 0 for a missing key, so an absent flag reads the same as an explicit 0.
        visible = jsonUser.optInt(JSON_IS_VISIBLE) == 1;
        shouldScan = jsonUser.optInt(JSON_SHOULD_SCAN) == 1;
        seeOnlyContacts = jsonUser.optInt(JSON_SEE_ONLY_CONTACTS) == 1;
        shouldGetNotified = jsonUser.optInt(JSON_SHOULD_GET_NOTIFIED) == 1;
    }

    /**
     * Used for the TEXT columns, which may hold NULL for a row written without that value.
     */
    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value != null ? value : "";
    }

    /**
     * Used for the optional keys only; a missing key and a JSON null both yield "", the same value
     * the field starts with.
     */
    private static String text(JSONObject jsonUser, String key) {
        // A JSON null would read as the string "null" through optString
        return jsonUser.isNull(key) ? "" : jsonUser.optString(key, "");
    }

    // Validate JSON object properties
    public static boolean validateJSONObject(JSONObject jsonUser) {
        // Checks the keys the JSON constructor requires, for presence only, as Contact does.
        return jsonUser.has(JSON_ID) && jsonUser.has(JSON_FIRST_NAME) && jsonUser.has(JSON_LAST_NAME) &&
                jsonUser.has(JSON_PHONE);
    }

    // Create the users table
    static void createTable(SQLiteDatabase database) {
        // The id is an INTEGER PRIMARY KEY, so it doubles as the row id and no two rows share a
        // user id. Flags are INTEGER columns, matching the == 1 reads in the cursor constructor.
        String execString = "CREATE TABLE " + TABLE_NAME + "(" +
                JSON_ID + " INTEGER PRIMARY KEY," +
                JSON_FIRST_NAME + " TEXT," +
                JSON_LAST_NAME + " TEXT," +
                JSON_EMAIL + " TEXT," +
                JSON_PHONE + " TEXT," +
                JSON_PHOTO_URL + " TEXT," +
                JSON_COMPANY + " TEXT," +
                JSON_TITLE + " TEXT," +
                JSON_INDUSTRY + " TEXT," +
                JSON_DATE_OF_BIRTH + " TEXT," +
                JSON_NOTES + " TEXT," +
                JSON_LATITUDE + " REAL," +
                JSON_LONGITUDE + " REAL," +
                JSON_RADIUS + " REAL," +
                JSON_SNOOZE + " REAL," +
                JSON_IS_VISIBLE + " INTEGER," +
                JSON_SHOULD_SCAN + " INTEGER," +
                JSON_SEE_ONLY_CONTACTS + " INTEGER," +
                JSON_SHOULD_GET_NOTIFIED + " INTEGER" +
        ");";

        database.execSQL(execString);
    }

    // Upgrade the users table
    static void upgradeTable(SQLiteDatabase database, int oldVersion) {
        // The rows are only a cache of the server's users, so a table of any older version is
        // dropped and made again; the next request fills it.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // The drop comes first because this CREATE TABLE has no IF NOT EXISTS and would fail while
        // the old table remains.
        createTable(database);
    }

    // Get the user as content values
    public ContentValues getValues() {
        // Builds a row that matches createTable column by column, so adding a column needs a put
        // here and a read in the cursor constructor. SQLite binds the Boolean flags as 1 or 0,
        // which the cursor constructor reads back.
        ContentValues values = new ContentValues();

        values.put(JSON_ID, id);
        values.put(JSON_FIRST_NAME, firstName);
        values.put(JSON_LAST_NAME, lastName);
        values.put(JSON_EMAIL, email);
        values.put(JSON_PHONE, phone);
        values.put(JSON_PHOTO_URL, photoUrl);
        values.put(JSON_COMPANY, company);
        values.put(JSON_TITLE, title);
        values.put(JSON_INDUSTRY, industry);
        values.put(JSON_DATE_OF_BIRTH, dateOfBirth);
        values.put(JSON_NOTES, notes);
        values.put(JSON_LATITUDE, latitude);
        values.put(JSON_LONGITUDE, longitude);
        values.put(JSON_RADIUS, radius);
        values.put(JSON_SNOOZE, snooze);
        values.put(JSON_IS_VISIBLE, visible);
        values.put(JSON_SHOULD_SCAN, shouldScan);
        values.put(JSON_SEE_ONLY_CONTACTS, seeOnlyContacts);
        values.put(JSON_SHOULD_GET_NOTIFIED, shouldGetNotified);

        return values;
    }

    // Get a map of properties, the body of register and profile
    public Map<String, String> getProperties() {
        // Every value is a String: numbers go through String.valueOf, so a radius of 500 is sent
        // as "500.0". The id, coordinates and photo_url are not part of this body.
        Map<String, String> properties = new HashMap<>();

        properties.put(JSON_FIRST_NAME, firstName);
        properties.put(JSON_LAST_NAME, lastName);
        properties.put(JSON_EMAIL, email);
        properties.put(JSON_PHONE, phone);
        // An empty password leaves the key out rather than sending "".
        if (!password.isEmpty()) {
            properties.put(JSON_PASSWORD, password);
        }
        properties.put(JSON_COMPANY, company);
        properties.put(JSON_TITLE, title);
        properties.put(JSON_INDUSTRY, industry);
        properties.put(JSON_DATE_OF_BIRTH, dateOfBirth);
        properties.put(JSON_NOTES, notes);
        properties.put(JSON_RADIUS, String.valueOf(radius));
        properties.put(JSON_SNOOZE, String.valueOf(snooze));
        // Flags become the strings "1" or "0", as in Contact
        properties.put(JSON_IS_VISIBLE, visible ? "1" : "0");
        properties.put(JSON_SHOULD_SCAN, shouldScan ? "1" : "0");
        properties.put(JSON_SEE_ONLY_CONTACTS, seeOnlyContacts ? "1" : "0");
        properties.put(JSON_SHOULD_GET_NOTIFIED, shouldGetNotified ? "1" : "0");

        return properties;
    }

    // Get the credentials, the body of authenticate, forgot and password/reset
    public JSONObject getAuthProperties() {
        // Only non-empty fields go in: a user with just phone "555" and password "secret" set
        // gives {"phone":"555","password":"secret"}.
        Map<String, String> properties = new HashMap<>();

        // Only the ones that are set
        String[] keys = {JSON_EMAIL, JSON_PHONE, JSON_PASSWORD, JSON_TOKEN, JSON_API_TOKEN, JSON_DEVICE_TOKEN};
        // values[i] pairs with keys[i], so both arrays must keep the same order.
        String[] values = {email, phone, password, token, apiToken, deviceToken};
        for (int i = 0; i < keys.length; i++) {
            // isEmpty needs a non-null value; setPhone and setDeviceToken map null to "", which
            // keeps this check from throwing for those two fields.
            if (!values[i].isEmpty()) {
                properties.put(keys[i], values[i]);
            }
        }

        return new JSONObject(properties);
    }

    // Get who this user is and where, the body of invite, block, delete and location
    public JSONObject getProfileProperties() {
        // Unlike getAuthProperties, every key is put even when empty, so a user with no email
        // sends "" for it.
        JSONObject properties = new JSONObject();

        try {
            properties.put(JSON_ID, id);
            properties.put(JSON_EMAIL, email);
            properties.put(JSON_PHONE, phone);
            properties.put(JSON_LATITUDE, latitude);
            properties.put(JSON_LONGITUDE, longitude);
        } catch (JSONException e) {
            // Only thrown for a non-finite number, which a location never is
        }

        return properties;
    }

    // The great-circle distance in metres between the two users' coordinates
    public double distanceFromUser(User user) {
        // Haversine formula on the mean earth radius. For 0, 0 to 0, 1: deltaLongitude is about
        // 0.017453 rad, a about 7.615e-5, sqrt(a) about 0.0087265, giving about 111195 m.
        double latitude1 = Math.toRadians(latitude);
        double latitude2 = Math.toRadians(user.latitude);
        double deltaLatitude = latitude2 - latitude1;
        double deltaLongitude = Math.toRadians(user.longitude - longitude);

        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2) +
                Math.cos(latitude1) * Math.cos(latitude2) * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);

        // Math.min keeps rounding from pushing sqrt(a) just above 1 for nearly opposite points,
        // where asin would return NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // Case-insensitive match on name, email or phone
    public boolean containsQuery(String query) {
        // Both sides are lower-cased with the default locale. An empty query matches every user,
        // since every string contains "".
        String lowerQuery = query.toLowerCase();

        return getName().toLowerCase().contains(lowerQuery) || email.toLowerCase().contains(lowerQuery) ||
                phone.toLowerCase().contains(lowerQuery);
    }

    // By name, ignoring case
    public static Comparator<User> comparator = new Comparator<User>() {
        @Override
        public int compare(User user1, User user2) {
            // Equal names compare as 0, and an empty name sorts before any other.
            return user1.getName().compareToIgnoreCase(user2.getName());
        }
    };

    /* Settings: the server's radius and snooze as values of the two list preferences */
    public static String preferenceFromRadius(Context context, double radius) {
        // Returns the option string from the resource array rather than String.valueOf(radius): if
        // the array holds "500", a radius of 500.0 returns "500", not "500.0".
        return preferenceFromValue(context, radius, R.array.preference_scan_radius_values,
                R.string.preference_scan_radius_default_option);
    }

    public static double radiusFromPreference(Context context, String preference) {
        // Going through preferenceFromValue turns an unlisted or unparsable preference into the
        // default option: "abc" parses to NaN, NaN equals no option, and the default option string
        // is parsed instead. That default must itself parse as a double or this throws
        // NumberFormatException.
        return Double.parseDouble(preferenceFromValue(context, parse(preference), R.array.preference_scan_radius_values,
                R.string.preference_scan_radius_default_option));
    }

    public static String preferenceFromSnooze(Context context, double snooze) {
        return preferenceFromValue(context, snooze, R.array.preference_notify_frequency_values,
                R.string.preference_notify_frequency_default_option);
    }

    public static double snoozeFromPreference(Context context, String preference) {
        // Same round trip as radiusFromPreference, over the notify frequency list.
        return Double.parseDouble(preferenceFromValue(context, parse(preference), R.array.preference_notify_frequency_values,
                R.string.preference_notify_frequency_default_option));
    }

    // The list value equal to the number, or the list's default option when none is
    private static String preferenceFromValue(Context context, double value, int valuesId, int defaultId) {
        // Each option must parse as a double, or the loop throws NumberFormatException. Matching
        // is exact double equality in array order, so 500.0 matches "500" or "500.0" but not
        // "499.9999", and the first equal option wins.
        String[] values = context.getResources().getStringArray(valuesId);
        for (String option : values) {
            if (Double.parseDouble(option) == value) {
                return option;
            }
        }

        return context.getString(defaultId);
    }

    /**
     * NaN serves as the no-match value: it compares unequal to every option, so
     * preferenceFromValue falls through to the default.
     */
    private static double parse(String preference) {
        try {
            return Double.parseDouble(preference);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // Getters and setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        // trim drops the space when either part is empty: "Ann" with no last name gives "Ann", and
        // two empty parts give "".
        return (firstName + " " + lastName).trim();
    }

    // Title and company together, or whichever is set
    public String getJob() {
        // Title T and company C give "T, C"; with one empty the other is returned alone, and with
        // both empty the result is "".
        if (!title.isEmpty() && !company.isEmpty()) {
            return title + ", " + company;
        }

        return title.isEmpty() ? company : title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        // null becomes "" so getAuthProperties and containsQuery can call isEmpty and toLowerCase
        // on the phone.
        this.phone = phone != null ? phone : "";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public void setDeviceToken(String deviceToken) {
        // null becomes "", and getAuthProperties then leaves the device token out of the body, as
        // it does for any empty value.
        this.deviceToken = deviceToken != null ? deviceToken : "";
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setSnooze(double snooze) {
        this.snooze = snooze;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setShouldScan(boolean shouldScan) {
        this.shouldScan = shouldScan;
    }

    public void setSeeOnlyContacts(boolean seeOnlyContacts) {
        this.seeOnlyContacts = seeOnlyContacts;
    }

    public void setShouldGetNotified(boolean shouldGetNotified) {
        this.shouldGetNotified = shouldGetNotified;
    }
}
