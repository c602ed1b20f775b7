package com.quanorex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanorex.API.APIHelper;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.API.UpdateService;
import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Database.PreferenceHelper;
import com.quanorex.Database.User;
import com.quanorex.Location.LocationHelper;
import com.quanorex.Location.LocationService;
import com.quanorex.Notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for the app's activities: hosts fragments in R.id.container, owns the helper objects, and
 * runs the shared permission, alert, contact and logout flows. Subclasses set container and
 * loadingIndicator to get the loading overlay.
 */
public class BaseActivity extends AppCompatActivity implements BaseFragment.FragmentNavigation {
    /**
     * These request codes are matched in onActivityResult and onRequestPermissionsResult, so they
     * must stay distinct from each other and from LocationHelper.PERMISSION_LOCATION_REQUEST_CODE.
     */
    public static final int GOOGLE_REQUEST_CODE = 4892;
    public static final int STORAGE_REQUEST_CODE = 7251;
    public static final int CALL_REQUEST_CODE = 6329;
    public static final int CONTACTS_REQUEST_CODE = 8094;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    public Context context;

    public View container;
    public ProgressBar loadingIndicator;

    // Avoid duplication of the AlertDialog box
    private AlertDialog currentAlert;

    // FirebaseAnalytics object
    public FirebaseAnalytics firebaseAnalytics;

    // Make api calls to the server
    public APIHelper apiHelper;

    // Perform transactions in the SQL database
    public DatabaseHelper databaseHelper;

    // Perform operations with android preferences
    public PreferenceHelper preferenceHelper;

    // Perform operations related with location services
    public LocationHelper locationHelper;

    // Perform operations related with notifications
    public NotificationHelper notificationHelper;

    // Save the current phone number to call
    public String phoneNumberToCall = "";

    // Whether the google play services error dialog is currently open
    private boolean isGooglePlayServicesDialogOpen;

    // Action to perform once the location permission is granted
    public Runnable locationPermissionGrantedRunnable;

    // onCreate function called when the activity is instantiated
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize variables
        fragmentManager = getSupportFragmentManager();
        // Every helper below receives the activity itself as its context. All helper fields are
        // null until this runs, so no method of this class may be called before onCreate.
        context = this;

        // Initialize Firebase Analytics plugin
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Initialize custom helper classes
        apiHelper = new APIHelper(context);
        databaseHelper = new DatabaseHelper(context);
        preferenceHelper = new PreferenceHelper(context);
        locationHelper = new LocationHelper(context);
        notificationHelper = new NotificationHelper(context);
    }


    // Hide the keyboard from the screen
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hide it only if it's open
        if (inputManager != null && null != getCurrentFocus()) {
            // Passing 0 as flags hides the keyboard regardless of how it was opened.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }


    // Show loading indicator
    public void showLoadingIndicator() {
        // Check that both container and loading indicator are set
        if (null != container && null != loadingIndicator) {
            // Hide container
            container.setVisibility(View.GONE);

            // Show loading indicator
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    // Hide loading indicator
    public void hideLoadingIndicator() {
        // Check that both container and loading indicator are set
        if (null != container && null != loadingIndicator) {
            // Show container
            container.setVisibility(View.VISIBLE);

            // Hide loading indicator
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    // Show alert dialog with the given parameters (title, message, 3 buttons, 3 actions and if it's cancelable)
    public void alert(String title, String message, boolean cancelable, String positive, @Nullable final Runnable positiveAction, String neutral, @Nullable final Runnable neutralAction, String negative, @Nullable final Runnable negativeAction) {
        // Check if the application is in the background
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // An alert is shown only when this app's activity is the top of the front task, so it is
        // never raised over another app. In every other case the call is silently dropped.
        if (manager == null)
            return;

        // Asks for at most one task, the one in front.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);

        // No top activity
        if (runningTaskInfo.size() == 0)
            return;

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

        // Another application is on the top
        if (!componentInfo.getPackageName().equals(context.getPackageName()))
            return;


        // Don't show the alert dialog if there's neither a title nor a message
        if ((title == null || title.isEmpty()) && (message == null || message.isEmpty()))
            return;

        // Create the dialog builder
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setCancelable(cancelable);

        // Set the optional title
        if (title != null && !title.isEmpty()) {
            alertDialog.setTitle(title);
        }

        // Set the optional message
        if (message != null && !message.isEmpty()) {
            alertDialog.setMessage(message);
        }

        // A button is added only when its label is non-empty. An action without a label is
        // dropped. A label with a null action still shows a button, which only dismisses the
        // dialog.
        if (positive != null && !positive.isEmpty()) {
            // Run the positive action on click
            DialogInterface.OnClickListener onPositiveClick = positiveAction != null ? new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    positiveAction.run();
                }
            } : null;

            // Set the optional positive button
            alertDialog.setPositiveButton(
                    positive,
                    onPositiveClick
            );
        }

        if (neutral != null && !neutral.isEmpty()) {
            // Run the neutral action on click
            DialogInterface.OnClickListener onNeutralClick = neutralAction != null ? new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    neutralAction.run();
                }
            } : null;

            // Set the optional neutral button
            alertDialog.setNeutralButton(
                    neutral,
                    onNeutralClick
            );
        }

        if (negative != null && !negative.isEmpty()) {
            // Run the negative action on click
            DialogInterface.OnClickListener onNegativeClick = negativeAction != null ? new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    negativeAction.run();
                }
            } : null;

            // Set the optional negative button
            alertDialog.setNegativeButton(
                    negative,
                    onNegativeClick
            );
        }

        // Hide loading indicator
        hideLoadingIndicator();

        // Allow only one dialog to be shown
        if (currentAlert != null && currentAlert.isShowing()) {
            // Close the previous open alert
            currentAlert.dismiss();
        }

        // Assign the current alert
        currentAlert = alertDialog.create();

        // Show alert dialog
        currentAlert.show();
    }

    // Show non-cancelable alert dialog with the given parameters (title, message, 2 buttons, 2 actions) without a neutral button
    public void alert(String title, String message, String positive, @Nullable Runnable positiveAction, String negative, @Nullable Runnable negativeAction) {
        // Passing an empty neutral label means no neutral button is added. The dialog cannot be
        // cancelled by back or an outside tap, so a button is the only way to close it.
        alert(title, message, false, positive, positiveAction, "", null, negative, negativeAction);
    }



    // Set fragment as root fragment (not added to the back stack)
    @Override
    public void pushRoot(Fragment fragment) {
        // Replaces the current fragment without recording it, so back does not return to the
        // previous fragment. Entries already on the back stack are left as they are.
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    // Add fragment with transition
    @Override
    public void pushFragment(Fragment fragment) {
        // Initiate the push transaction
        fragmentTransaction = fragmentManager.beginTransaction();

        // The animations must be set before replace() because they only apply to operations added
        // after this call. The pop pair plays when popFragment reverses this transaction.
        fragmentTransaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit
        );

        // Recording the transaction is what allows popFragment to undo this push.
        fragmentTransaction.replace(R.id.container, fragment).addToBackStack(null);

        // Commit transaction
        fragmentTransaction.commit();
    }

    // Pop fragment off the stack
    @Override
    public boolean popFragment() {
        // Pop back the changes
        fragmentManager.popBackStack();

        // Always reports success, even when the back stack is empty and nothing is popped.
        // popBackStack itself runs asynchronously.
        return true;
    }
    // Called when a new activity finishes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Check the result of the Google Play Services activity
            case GOOGLE_REQUEST_CODE:
                // The dialog is no longer opened
                isGooglePlayServicesDialogOpen = false;

                // Check the google play services again
                checkGooglePlayServices();
                // The flag must be cleared before re-checking, otherwise checkGooglePlayServices
                // would refuse to show the dialog again.
                break;
        }
    }

    // Called when a permission request is completed
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Process the given permissions
        for (int i = 0; i < permissions.length; i++) {
            // Result of the location permission request
            if (requestCode == LocationHelper.PERMISSION_LOCATION_REQUEST_CODE && permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A denial switches off both share location and scan. After that, updateLocation
                // returns early instead of asking again. The return also skips any remaining
                // permissions in this result.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Oops, location is not allowed so share location and scan have to be disabled
                    preferenceHelper.putBoolean(R.string.preference_share_location_key, false);
                    preferenceHelper.putBoolean(R.string.preference_scan_toggle_key, false);

                    return;
                }

                // Call location permission granted runnable
                if (locationPermissionGrantedRunnable != null) {
                    // The runnable is kept after running. The one set by updateLocation calls
                    // updateLocation again, which now passes the permission check.
                    locationPermissionGrantedRunnable.run();
                }
            }

            // Call permission was granted
            if (requestCode == CALL_REQUEST_CODE && permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                // Relies on phoneNumberToCall still holding the number stored before the
                // permission request. If the user denies, that number stays stored.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Call the requested phone number
                    makeCall();
                }
            }
        }
    }


    // Check whether all the given permissions are granted
    public boolean checkPermissions(String[] permissions) {
        // Check if any of them is declined
        for (int i = 0; i < permissions.length; i++) {
            // An empty array counts as all granted and returns true.
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                // Permission is denied, return false
                return false;
            }
        }

        // Permission is allowed
        return true;
    }

    // Check if google play services are installed correctly
    public boolean checkGooglePlayServices() {
        // Get a reference to google play services
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Determine whether the play service is available
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // Google play service is not available
        if (status != ConnectionResult.SUCCESS) {
            // Ask for download & install
            if (googleApiAvailability.isUserResolvableError(status) && !isGooglePlayServicesDialogOpen) {
                // Set before showing so a second call, for example from onResume, does not stack
                // another dialog. It is cleared either when the dialog is cancelled or when the
                // resolution activity returns.
                isGooglePlayServicesDialogOpen = true;
                Dialog dialog = googleApiAvailability.getErrorDialog(this, status, GOOGLE_REQUEST_CODE, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Check the google play services again when closing the dialog
                        isGooglePlayServicesDialogOpen = false;
                        // Cancelling re-runs the check. While the services are still unavailable,
                        // this reopens the dialog, so the user keeps being asked until the problem
                        // is resolved.
                        checkGooglePlayServices();
                    }
                });
                // Show the dialog requesting google play services
                dialog.show();
            }
            // Google play services are not available
            return false;
        }

        return true;
    }



    // Check if you're allowed to write to external storage
    public boolean checkStoragePermission() {
        // A false return means a permission request was just issued, so the caller has to try
        // again after the user answers.
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Check for permissions
        if (!checkPermissions(permissions)) {
            // Not allowed: ask again
            ActivityCompat.requestPermissions(this, permissions, STORAGE_REQUEST_CODE);
            return false;
        }

        // Allowed: write to storage
        return true;
    }



    // Try updating the user's location
    public void updateLocation() {
        // Check if location should be updated
        boolean shareLocation = preferenceHelper.getBoolean(R.string.preference_share_location_key);
        boolean scanToggle = preferenceHelper.getBoolean(R.string.preference_scan_toggle_key);

        // Neither scan nor share location are set to true
        if (!shareLocation && !scanToggle)
            return;

        // Attempt location update again once permission is granted
        locationPermissionGrantedRunnable = new Runnable() {
            // Set before the permission check so a later grant can retry this same method. Once
            // the check passes, the retry simply starts the service.
            @Override
            public void run() {
                updateLocation();
            }
        };

        // Check if location permission is granted
        if (!locationHelper.checkLocationPermission())
            return;

        // Start the location update service
        startService(new Intent(getApplicationContext(), LocationService.class));
    }



    // Open mail client with the specified email addresses: title, mail addresses, subject and email content
    public void sendEmail(String title, String[] emails, String subject, String text) {
        // Don't send anything if no email address is sent
        if (emails.length == 0)
            return;

        // Create new Intent to open mail client
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // title and emails must not be null. An empty title falls back to the default chooser
        // prompt.
        startActivity(Intent.createChooser(emailIntent, !title.isEmpty() ? title : getString(R.string.intent_prompt_email)));
    }

    // Send email only to one email address
    public void sendEmail(String title, String email) {
        // Don't do anything if email is not set
        if (email.isEmpty())
            return;

        // Opens the mail client with an empty subject and body.
        sendEmail(title, new String[] {email}, "", "");
    }



    // Check if you're allowed to call
    public boolean checkCallPermission() {
        String[] permissions = new String[] {Manifest.permission.CALL_PHONE};

        // Check for permissions
        if (!checkPermissions(permissions)) {
            // Not allowed: ask again
            ActivityCompat.requestPermissions(this, permissions, CALL_REQUEST_CODE);
            return false;
        }

        // Allowed: make calls
        return true;
    }

    // Atempt making a phone call
    public void makeCall() {
        // Check if you have permission to make calls
        if (!checkCallPermission())
            return;

        // No phone number is set
        if (phoneNumberToCall.isEmpty())
            return;

        // Send callIntent to start the call
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The stored number is cleared only after the call starts. When permission is missing, the
        // number is kept so onRequestPermissionsResult can finish the call.
        callIntent.setData(Uri.parse("tel:" + phoneNumberToCall));
        startActivity(callIntent);

        // Reset phone number to call
        phoneNumberToCall = "";
    }

    // Atempt making a phone call to the given phone number
    public void makeCall(String phoneNumber) {
        // No phone number is set
        if (phoneNumber.isEmpty())
            return;

        // Replaces any number still pending from an earlier denied request.
        phoneNumberToCall = phoneNumber;
        makeCall();
    }



    // Atempt opening the url
    public void openURL(String url) {
        // No url is set
        if (url.isEmpty())
            return;

        // Send view intent to open the url
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }



    // Check if you're allowed to read from contacts
    public boolean checkContactsPermission() {
        String[] permissions = new String[] {Manifest.permission.READ_CONTACTS};

        // Check for permissions
        if (!checkPermissions(permissions)) {
            // Not allowed: ask again
            ActivityCompat.requestPermissions(this, permissions, CONTACTS_REQUEST_CODE);
            return false;
        }

        // Allowed: read contacts
        return true;
    }

    // Get contacts and ask for permission if necessary
    public List<User> getDeviceContacts() {
        // Returned empty when contacts permission is missing. The permission request has been
        // issued, so the caller must call again after the user grants it.
        List<User> deviceContacts = new ArrayList<>();

        // Don't do anything if the user can't read from contacts
        if (!checkContactsPermission()) {
            return deviceContacts;
        }

        // Both maps are keyed by CONTACT_ID as a string. This merges the results of three separate
        // queries into one User per contact.
        Map<String, User> contactMap = new HashMap<>();
        Map<String, Bitmap> imageMap = new HashMap<>();

        // Get all the contact ids with first name, last name and photo
        ContentResolver cr = getContentResolver();
        // Only name and photo rows are read: other kinds of rows (phones, emails) keep other
        // values in the name columns. For several rows with a name and the same id, the last one
        // replaces the earlier User in the map. The final list is re-sorted below, so the query
        // order only decides which row wins.
        Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                "UPPER(" + ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + ")" + "ASC");
        if (nameCursor != null) {
            try {
                int idIndex = nameCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int photoIndex = nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                int firstNameIndex = nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int lastNameIndex = nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                while (nameCursor.moveToNext()) {
                    // Create new user
                    User user = new User();

                    // Get first name, last name and photo
                    String id = nameCursor.getString(idIndex);
                    String firstName = nameCursor.getString(firstNameIndex);
                    String lastName = nameCursor.getString(lastNameIndex);
                    byte[] photoData = nameCursor.getBlob(photoIndex);

                    // Process image to see if it is set and set it if it is
                    Bitmap photo = null;
                    if (photoData != null) {
                        // decodeByteArray returns null for data it cannot decode, and such photos
                        // are skipped.
                        photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                    }
                    if (photo != null) {
                        // The photo is stored even for rows without a name. A contact created
                        // later from its phone or email rows can still receive it.
                        imageMap.put(id, photo);
                    }

                    // Don't do anything is no firstname or lastname is set
                    if (firstName == null && lastName == null) {
                        // Skipping a name-less row never removes a User already stored for that
                        // id.
                        continue;
                    }

                    if (firstName != null) {
                        user.setFirstName(firstName);
                    }

                    if (lastName != null) {
                        user.setLastName(lastName);
                    }

                    // Put the new object into the map since it was set
                    contactMap.put(id, user);
                }
            } finally {
                nameCursor.close();
            }
        }


        // Get all the contact phones with their contact id
        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (phoneCursor != null) {
            try {
                int idIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (phoneCursor.moveToNext()) {
                    // Get contact id to get the user object
                    String id = phoneCursor.getString(idIndex);
                    // Get User object from map
                    User user = contactMap.get(id);
                    // Create new one if not available
                    if (user == null) {
                        // Contacts with a phone but no name are still included, as a User with
                        // only the phone set.
                        user = new User();
                    }

                    // Get the phone number
                    String phone = phoneCursor.getString(phoneIndex);

                    // Set the phone only when it's not null
                    if (phone != null) {
                        // With several numbers per contact, the last row read wins.
                        user.setPhone(phone);
                    }

                    // Put it to the map since it was set
                    contactMap.put(id, user);
                }
            } finally {
                phoneCursor.close();
            }
        }

        // Get all the contact emails
        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
        if (emailCursor != null) {
            try {
                int idIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                int emailIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                while (emailCursor.moveToNext()) {
                    // Get contact id to get the user object
                    String id = emailCursor.getString(idIndex);
                    // Get User object from map
                    User user = contactMap.get(id);
                    // Create new one if not available
                    if (user == null) {
                        user = new User();
                    }

                    // Get the email address
                    String email = emailCursor.getString(emailIndex);

                    // Set the email only when it's not null
                    if (email != null) {
                        user.setEmail(email);
                    }

                    // Put it to the map since it was set
                    contactMap.put(id, user);
                }
            } finally {
                emailCursor.close();
            }
        }

        // Add values to the contact list
        for (String id : contactMap.keySet()) {
            // Get user from map
            User user = contactMap.get(id);

            // Ignore contacts with same phone number as the authenticated user
            if (databaseHelper.getAuthUser().getPhone().equalsIgnoreCase(user.getPhone())) {
                continue;
            }

            // Check if image from id is set and set it if so
            if (imageMap.containsKey(id)) {
                // Photos are attached only to contacts that made it into contactMap.
                user.setPhoto(imageMap.get(id));
            }

            deviceContacts.add(user);
        }

        // Sort the users
        Collections.sort(deviceContacts, User.comparator);


        return deviceContacts;
    }


    // Attempt getting the contacts via the API helper
    public void getContacts(@Nullable final Runnable onUpdate) {
        // Make the APIHelper request
        apiHelper.getContacts(
                new NetworkRequestCallback() {
                    @Override
                    public void onResponse(String title, String message) {
                        // Notify that the contacts were updated
                        if (onUpdate != null)
                            onUpdate.run();
                    }

                    @Override
                    public void onErrorResponse(String title, String message) {
                        // Alert with the retry button and don't do anything on close
                        alert(title, message, getString(R.string.alert_button_ok), null, getString(R.string.alert_button_retry), new Runnable() {
                            @Override public void run() {
                                // Retry reuses the same onUpdate. OK passes a null action, so it
                                // only dismisses the dialog.
                                getContacts(onUpdate);
                            }
                        });
                    }

                    @Override
                    public void onUnauthorizedResponse() {
                        // User removed token somehow
                        handleUnauthorizedResponse();
                    }
                }
        );
    }



    // Attempt contact inviting to the app via the API helper
    public void inviteContact(final User user, @Nullable final Runnable onResponse) {
        // Hides the container while the request runs. Every callback path hides the indicator
        // again; alert() also hides it.
        showLoadingIndicator();

        apiHelper.inviteContact(
                user,
                new NetworkRequestCallback() {
                    @Override
                    public void onResponse(String title, String message) {
                        // Hide the loading indicator
                        hideLoadingIndicator();

                        // Delete the notification for the given user's id
                        notificationHelper.deleteUserNotification(user.getId());

                        // onResponse runs only when the user taps OK. The dialog is
                        // non-cancelable, so tapping OK is the only way to close it.
                        alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                            @Override public void run() {
                                // Indicate that the invitation was successful
                                if (onResponse != null) {
                                    onResponse.run();
                                }
                            }
                        }, null, null);
                    }

                    @Override
                    public void onErrorResponse(String title, String message) {
                        // Hide the loading indicator
                        hideLoadingIndicator();

                        // Create try again alert
                        alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                            @Override public void run() {
                                // Retry starts the whole request again, including the loading
                                // indicator.
                                inviteContact(user, onResponse);
                            }
                        }, getString(R.string.alert_button_cancel), null);
                    }

                    @Override
                    public void onUnauthorizedResponse() {
                        // User removed token somehow
                        handleUnauthorizedResponse();
                    }
                }
        );
    }

    // Attempt to delete contact
    public void attemptDeleteContact(final User user, final Runnable onResponse) {
        // Confirm action prompting the user to block the contact instead
        alert(getString(R.string.alert_decline_user_title, user.getName()), getString(R.string.alert_decline_user_message), false, getString(R.string.button_decline), new Runnable() {
            @Override
            public void run() {
                // Decline is the positive button and deletes the contact.
                deleteContact(user, onResponse);
            }
        }, getString(R.string.button_block), new Runnable() {
            @Override
            public void run() {
                // Block sits in the neutral slot. Cancel has no action and just closes the dialog.
                // The dialog is non-cancelable, so one of these three must be chosen.
                blockContact(user, onResponse);
            }
        }, getString(R.string.alert_button_cancel), null);
    }

    // Atempt contact deletion via the API helper
    public void deleteContact(final User user, @Nullable final Runnable onResponse) {
        // Same indicator and retry pattern as inviteContact.
        showLoadingIndicator();

        apiHelper.deleteContact(
                user,
                new NetworkRequestCallback() {
                    @Override
                    public void onResponse(String title, String message) {
                        // Hide the loading indicator
                        hideLoadingIndicator();

                        // Delete the notification for the given user's id
                        notificationHelper.deleteUserNotification(user.getId());

                        alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                            @Override
                            public void run() {
                                // Indicate that the deletion was successful
                                if (onResponse != null) {
                                    onResponse.run();
                                }
                            }
                        }, null, null);
                    }

                    @Override
                    public void onErrorResponse(String title, String message) {
                        // Hide the loading indicator
                        hideLoadingIndicator();

                        // Create try again alert
                        alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                            @Override public void run() {
                                deleteContact(user, onResponse);
                            }
                        }, getString(R.string.alert_button_cancel), null);
                    }

                    @Override
                    public void onUnauthorizedResponse() {
                        // User removed token somehow
                        handleUnauthorizedResponse();
                    }
                }
        );
    }

    // Atempt contact blocking via the API helper
    public void blockContact(final User user, @Nullable final Runnable onResponse) {
        // Same indicator and retry pattern as inviteContact.
        showLoadingIndicator();

        apiHelper.blockContact(
                user,
                new NetworkRequestCallback() {
                    @Override
                    public void onResponse(String title, String message) {
                        // Hide the loading indicator
                        hideLoadingIndicator();

                        // Delete the notification for the given user's id
                        notificationHelper.deleteUserNotification(user.getId());

                        alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                            @Override
                            public void run() {
                                // Indicate that the blocking was successful
                                if (onResponse != null) {
                                    onResponse.run();
                                }
                            }
                        }, null, null);
                    }

                    @Override
                    public void onErrorResponse(String title, String message) {
                        // Hide the loading indicator
                        hideLoadingIndicator();

                        // Create try again alert
                        alert(title, message, getString(R.string.alert_button_retry), new Runnable() {
                            @Override public void run() {
                                blockContact(user, onResponse);
                            }
                        }, getString(R.string.alert_button_cancel), null);
                    }

                    @Override
                    public void onUnauthorizedResponse() {
                        // User removed token somehow
                        handleUnauthorizedResponse();
                    }
                }
        );
    }



    // Signout properties
    public void resetProperties() {
        // Revert to unauthorized state
        preferenceHelper.remove(R.string.preference_auth_user_id_key);
        // Once the token is removed, handleUnauthorizedResponse shows nothing. This stops repeated
        // unauthorized responses from stacking logout alerts.
        preferenceHelper.remove(R.string.preference_api_token_key);

        // Reset preferences to default values
        preferenceHelper.putBoolean(R.string.preference_share_location_key, true);
        // Sign-out switches location sharing, scanning and scan notifications back on and restores
        // the default radius, so the next user starts from the defaults.
        preferenceHelper.putBoolean(R.string.preference_scan_toggle_key, true);
        preferenceHelper.putBoolean(R.string.preference_scan_notify_key, true);
        preferenceHelper.putString(R.string.preference_scan_radius_key, getString(R.string.preference_scan_radius_default_option));

        // Delete old notifications
        notificationHelper.deleteAllNotifications();

        // Delete previous user data
        databaseHelper.deleteUsers();
        databaseHelper.deleteContacts();
    }

    // Attemp logging out via the api
    public void attemptLogOut() {
        // Make the APIHelper request
        apiHelper.logOut(
                new Runnable() {
                    // The local logout runs only when apiHelper invokes this runnable. finish()
                    // inside logOut does not stop execution, so the login activity is still
                    // started afterwards.
                    @Override
                    public void run() {
                        // Log out
                        logOut();
                    }
                }
        );
    }

    // Log out by deleting the token and database associated with the user
    public void logOut() {
        // Reset properties
        resetProperties();

        // Stop the updater service
        UpdateService.stop(context);

        // Cleanup location processes
        locationHelper.cleanup();

        // Finish current activity
        finish();

        // Go to login activity
        startActivity(new Intent(this, AuthActivity.class));
    }

    // Handle an unauthorized response from some api call => logout user
    public void handleUnauthorizedResponse() {
        // Avoid showing "infinite" alerts to the user
        if (!preferenceHelper.getString(R.string.preference_api_token_key, "").isEmpty()) {
            // Show suggestion to login again
            alert(getString(R.string.alert_unauthenticated_title), getString(R.string.alert_unauthenticated_message), getString(R.string.alert_button_ok), new Runnable() {
                // Logout goes through the API first. Local data is cleared only when that flow
                // calls back.
                @Override
                public void run() {
                    // Log out user
                    attemptLogOut();
                }
            }, null, null);
        }
    }
}
