/*
 * Handles the Accept and Decline buttons of an invite notification.
 * NotificationHelper.inviteAction fills the intent with the action and the user's id and phone.
 * Accepting calls APIHelper.inviteContact and declining calls deleteContact. On success or an
 * unauthorized reply, the user's invite notification is cancelled through NotificationHelper.
 */
package com.quanorex.Notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanorex.API.APIHelper;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.Database.User;

public class InviteBroadcastReceiver extends BroadcastReceiver
{
    /**
     * These action names must match the ones set by NotificationHelper.inviteAction, and onReceive
     * compares them case-sensitively.
     */
    public static final String ACTION_ACCEPT_INVITE = "ACCEPT_INVITE";
    public static final String ACTION_DECLINE_INVITE = "DECLINE_INVITE";
    public static final String EXTRA_USER_ID = "USER_ID";
    public static final String EXTRA_USER_PHONE = "USER_PHONE";
    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    public IBinder peekService(Context myContext, Intent service)
    {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Missing extras default to 0, so an intent without them acts on user 0 and cancels the
        // notification with id 0 + 426723 = 426723.
        final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        int userId = intent.getIntExtra(EXTRA_USER_ID, 0);
        String userPhone = intent.getStringExtra(EXTRA_USER_PHONE);
        APIHelper apiHelper = new APIHelper(context);
        final NotificationHelper notificationHelper = new NotificationHelper(context);
        final User user = new User();
        user.setId(userId);
        user.setPhone(userPhone);

        // An intent with no action does nothing. The two checks below cannot both match, because
        // the action names differ.
        if (intent.getAction() != null)
        {
            if (intent.getAction().equals(ACTION_ACCEPT_INVITE))
            {
                apiHelper.inviteContact(user, new NetworkRequestCallback()
                {
                    @Override
                    public void onResponse(String title, String message)
                    {
                        // The notification id extra holds the user id, so this cancels user id
                        // plus NOTIFICATION_INVITE_ID; for user 5 that is 426728.
                        notificationHelper.deleteUserInviteNotification(notificationId);
                    }

                    @Override
                    public void onErrorResponse(String title, String message) {}
                    @Override
                    public void onUnauthorizedResponse()
                    {
                        notificationHelper.deleteUserInviteNotification(notificationId);
                    }
                });
            }
            if (intent.getAction().equals(ACTION_DECLINE_INVITE))
            {
                apiHelper.deleteContact(user, new NetworkRequestCallback()
                {
                    @Override
                    public void onResponse(String title, String message)
                    {
                        notificationHelper.deleteUserInviteNotification(notificationId);
                    }
                    @Override
                    public void onErrorResponse(String title, String message) {}
                    @Override
                    public void onUnauthorizedResponse()
                    {
                        notificationHelper.deleteUserInviteNotification(notificationId);
                    }
                });
            }
        }
    }
}
