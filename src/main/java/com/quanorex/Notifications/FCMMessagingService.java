/*
 * Turns incoming Firebase data messages into notifications. The data map supplies a title, a
 * message and a notification_type. A broadcast type gets a plain app notification. Invite and
 * nearby types build a User from the id and photo_url keys and hand it to NotificationHelper,
 * which keeps one invite slot and one nearby slot per user. After an invite the contacts list is
 * fetched again through APIHelper, and after a nearby alert a local broadcast tells the running
 * app that contacts changed. A message with no data, or with no type key, shows nothing.
 */
package com.quanorex.Notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanorex.API.APIHelper;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.BaseActivity;
import com.quanorex.Database.User;
import com.quanorex.R;

public class FCMMessagingService extends FirebaseMessagingService
{
    private static final String NOTIFICATION_TYPE_INVITE = "invite";
    private static final String NOTIFICATION_TYPE_NEARBY = "nearby";
    private static final String NOTIFICATION_TYPE_BROADCAST = "broadcast";

    private static final String JSON_TITLE = "title";
    private static final String JSON_MESSAGE = "message";
    private static final String JSON_NOTIFICATION_TYPE = "notification_type";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        final Context context = this.getApplicationContext();
        final NotificationHelper notificationHelper = new NotificationHelper(context);
        final APIHelper apiHelper = new APIHelper(context);

        // Check if FCM message contains data.
        if (remoteMessage.getData().size() > 0)
        {
            // Empty-string defaults let buildBasicNotification skip the text when a key is absent,
            // instead of receiving null.
            String title = "";
            String message = "";
            if (remoteMessage.getData().containsKey(JSON_TITLE))
                title = remoteMessage.getData().get(JSON_TITLE);
            if (remoteMessage.getData().containsKey(JSON_MESSAGE))
                message = remoteMessage.getData().get(JSON_MESSAGE);

            if (remoteMessage.getData().containsKey(JSON_NOTIFICATION_TYPE))
            {
                // Type matching ignores case, so BROADCAST and broadcast both take this branch.
                if (remoteMessage.getData().get(JSON_NOTIFICATION_TYPE).equalsIgnoreCase(NOTIFICATION_TYPE_BROADCAST))
                {
                    // This is a backend broadcast for all users.
                    NotificationCompat.Builder notification = notificationHelper.buildBasicNotification(title, message, "");
                    notificationHelper.notify(notification);
                }
                else
                {
                    // This notification concerns a specific user.
                    User user = new User();
                    // A non-numeric id makes parseInt throw NumberFormatException; with no id key
                    // the User keeps the id a new User starts with.
                    if (remoteMessage.getData().containsKey("id"))
                        user.setId(Integer.parseInt(remoteMessage.getData().get("id")));
                    if (remoteMessage.getData().containsKey("photo_url"))
                    {
                        String photoUrl = remoteMessage.getData().get("photo_url");
                        // The key holds a path relative to the backend API, which the base address
                        // turns into a full URL; an empty path leaves the photo unset.
                        if (!photoUrl.isEmpty())
                            user.setPhotoUrl("https://backend.example/api/v1/" + photoUrl);
                    }

                    // These are separate ifs rather than else-if, but the type strings differ, so
                    // at most one matches; any other type shows nothing.
                    if (remoteMessage.getData().get(JSON_NOTIFICATION_TYPE).equalsIgnoreCase(NOTIFICATION_TYPE_INVITE))
                    {
                        NotificationCompat.Builder notification = notificationHelper.buildBasicNotification(title, message, "");
                        notificationHelper.notifyInviteContact(notification, user);

                        // Update contacts list.
                        apiHelper.getContacts(new NetworkRequestCallback()
                        {
                            @Override
                            public void onResponse(String title, String message) {}
                            @Override
                            public void onErrorResponse(String title, String message) {}
                            @Override
                            public void onUnauthorizedResponse()
                            {
                                if (context instanceof BaseActivity)
                                    ((BaseActivity)context).handleUnauthorizedResponse();
                            }
                        });
                    }

                    if (remoteMessage.getData().get(JSON_NOTIFICATION_TYPE).equalsIgnoreCase(NOTIFICATION_TYPE_NEARBY))
                    {
                        NotificationCompat.Builder notification = notificationHelper.buildBasicNotification(title, message, "");
                        notificationHelper.notifyNearbyContact(notification, user);

                        // Update contacts list.
                        Intent intent = new Intent(context.getString(R.string.intent_contacts_updated));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            }
        }
    }
}
