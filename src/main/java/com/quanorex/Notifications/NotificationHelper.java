/*
 * Builds and posts the app's notifications, as well as the foreground notification of the location
 * service. Callers first get a builder from buildBasicNotification and then pass it to a notify
 * method. That method adds the tap intent, any action buttons and the icons, then posts through
 * NotificationManagerCompat. Per-user notifications take the user id plus a fixed offset as their
 * id, so a later message about the same user replaces the earlier one, and the delete methods can
 * cancel it by user id alone. User photos load asynchronously through Picasso on the main thread,
 * and the notification is posted only when the load ends.
 */
package com.quanorex.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.quanorex.Database.User;
import com.quanorex.Extensions.ImageHelper;
import com.quanorex.Location.LocationBroadcastReceiver;
import com.quanorex.MainActivity;
import com.quanorex.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class NotificationHelper
{
    /**
     * Offsets used to form notification ids: a broadcast adds its offset to the uptime, and a user
     * notification adds its offset to the user id.
     */
    public static final int NOTIFICATION_BROADCAST_ID = 163234;
    public static final int NOTIFICATION_INVITE_ID = 426723;
    public static final int NOTIFICATION_NEARBY_ID = 978532;

    // The photo loads still running for invite and nearby notifications
    private static final Set<Target> pendingTargets = new HashSet<>();

    private Context context;
    private NotificationManagerCompat notificationManager;

    public NotificationHelper(Context context)
    {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    public void deleteAllNotifications()
    {
        notificationManager.cancelAll();
    }

    /**
     * Cancels both per-user slots; cancelling an id that is not showing has no effect.
     */
    public void deleteUserNotification(int userId)
    {
        deleteUserInviteNotification(userId);
        deleteUserNearbyNotification(userId);
    }

    /**
     * The argument is a user id, not a notification id: user 5 cancels 5 + 426723 = 426728, the id
     * notifyInviteContact posted under.
     */
    public void deleteUserInviteNotification(int userId) { notificationManager.cancel(userId + NOTIFICATION_INVITE_ID); }

    public void deleteUserNearbyNotification(int userId) { notificationManager.cancel(userId + NOTIFICATION_NEARBY_ID); }

    public NotificationCompat.Builder buildBasicNotification(String title, String message, String info)
    {
        // Every notification goes to the single channel named by the notification_channel_id
        // resource. No small icon is set here, so callers must set one before building, as the
        // notify methods and openLocationNotification do.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id));
        notification.setAutoCancel(true); // Clears the notification when tapped.
        notification.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // From Android 8.0, a notification whose channel is not registered is not shown, so the
        // channel is created on every build; creating an existing channel does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.notification_channel_id),
                                                                              context.getString(R.string.notification_channel_name),
                                                                              NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManage = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManage != null)
                notificationManage.createNotificationChannel(notificationChannel);
        }

        notification.setContentTitle(title);
        // An empty message or info leaves that field unset, and BigTextStyle shows the full
        // message when the notification is expanded. Callers pass empty strings rather than null,
        // because isEmpty is called on both.
        if (!message.isEmpty())
        {
            notification.setContentText(message);
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        if (!info.isEmpty())
            notification.setContentInfo(info);

        return notification;
    }

    public void notifyWithImage(int notificationId, NotificationCompat.Builder notification, int smallIconResourceId, Bitmap largeIcon)
    {
        notification.setSmallIcon(smallIconResourceId);
        // Without a photo, the large icon is decoded from the same resource as the small icon.
        if (largeIcon == null)
            notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIconResourceId));
        else
            notification.setLargeIcon(largeIcon);

        notificationManager.notify(notificationId, notification.build());
    }

    public void notify(int notificationId, Notification notification)
    {
        notificationManager.notify(notificationId, notification);
    }

    public void notify(final NotificationCompat.Builder notification)
    {
        // Adding the uptime in milliseconds gives each broadcast its own id, so a second broadcast
        // shows beside the first rather than replacing it.
        final int notificationId = (int)SystemClock.uptimeMillis() + NOTIFICATION_BROADCAST_ID;
        final Intent intent = new Intent(context, MainActivity.class);
        // The tap opens MainActivity with no extras, and FLAG_ONE_SHOT lets this pending intent
        // fire for one tap only.
        notification.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        notifyWithImage(notificationId, notification, R.drawable.ic_launcher_24dp, null);
    }

    public void notifyInviteContact(final NotificationCompat.Builder notification, final User user)
    {
        final int notificationId = user.getId() + NOTIFICATION_INVITE_ID;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(context.getString(R.string.intent_user_id), user.getId());
        // The notification id as request code gives each user's notification its own
        // PendingIntent; FLAG_UPDATE_CURRENT rewrites its extras on each post, and FLAG_ONE_SHOT
        // lets it fire once.
        notification.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        // Both buttons are broadcasts to InviteBroadcastReceiver that carry the user's id and
        // phone; the icon argument 0 gives the button no icon.
        notification.addAction(0, context.getString(R.string.button_accept), inviteAction(InviteBroadcastReceiver.ACTION_ACCEPT_INVITE, user));
        notification.addAction(0, context.getString(R.string.button_decline), inviteAction(InviteBroadcastReceiver.ACTION_DECLINE_INVITE, user));

        // Without a photo the notification posts at once. With a photo it waits for the load, and
        // it still posts, with the person icon alone, if the load fails.
        if (user.getPhotoUrl().isEmpty())
        {
            notifyWithImage(notificationId, notification, R.drawable.ic_person_white_24dp, null);
        }
        else
        {
            // Picasso requires into() to be called on the main thread, and callers such as
            // FCMMessagingService run on a background thread, so the load is posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Get the Picasso instance
                    Picasso.get().load(user.getPhotoUrl())
                            .transform(new ImageHelper.CircleTransform())
                            .into(new Target()
                            {
                                // Picasso holds a Target weakly, so it is kept here until loaded
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) { pendingTargets.add(this); }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                                {
                                    pendingTargets.remove(this);
                                    notifyWithImage(notificationId, notification, R.drawable.ic_person_white_24dp, null);
                                }

                                // Picasso can call onBitmapLoaded without onPrepareLoad when the
                                // image is already in its memory cache; removing a target that is
                                // not in the set does nothing.
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                                {
                                    pendingTargets.remove(this);
                                    // CircleTransform has already cropped the bitmap to a circle,
                                    // and it becomes the large icon.
                                    notifyWithImage(notificationId, notification, R.drawable.ic_person_white_24dp, bitmap);
                                }
                            });
                }
            });
        }
    }

    /**
     * A broadcast to InviteBroadcastReceiver for one button of a user's invite notification. The
     * notification id extra carries the user id, from which the receiver finds the notification.
     */
    private PendingIntent inviteAction(String action, User user)
    {
        Intent intent = new Intent(context, InviteBroadcastReceiver.class);
        intent.setAction(action);
        intent.putExtra(InviteBroadcastReceiver.EXTRA_USER_ID, user.getId());
        intent.putExtra(InviteBroadcastReceiver.EXTRA_USER_PHONE, user.getPhone());
        intent.putExtra(InviteBroadcastReceiver.EXTRA_NOTIFICATION_ID, user.getId());
        // The user id as request code keeps each user's buttons apart. Both buttons share that
        // code, but their intents differ in action, so they remain two distinct PendingIntents.
        return PendingIntent.getBroadcast(context, user.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void notifyNearbyContact(final NotificationCompat.Builder notification, final User user)
    {
        // Works like notifyInviteContact without the buttons and under the nearby offset, so user
        // 5 posts as 978537 and an invite for that user stays alongside.
        final int notificationId = user.getId() + NOTIFICATION_NEARBY_ID;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(context.getString(R.string.intent_user_id), user.getId());
        notification.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        // Photo loading and the fallback to the person icon follow the same path as in
        // notifyInviteContact.
        if (user.getPhotoUrl().isEmpty())
        {
            notifyWithImage(notificationId, notification, R.drawable.ic_person_white_24dp, null);
        }
        else
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Get the Picasso instance
                    Picasso.get().load(user.getPhotoUrl())
                            .transform(new ImageHelper.CircleTransform())
                            .into(new Target()
                            {
                                // Picasso holds a Target weakly, so it is kept here until loaded
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) { pendingTargets.add(this); }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                                {
                                    pendingTargets.remove(this);
                                    notifyWithImage(notificationId, notification, R.drawable.ic_person_white_24dp, null);
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                                {
                                    pendingTargets.remove(this);
                                    notifyWithImage(notificationId, notification, R.drawable.ic_person_white_24dp, bitmap);
                                }
                            });
                }
            });
        }
    }

    public void openLocationNotification(Service service)
    {
        NotificationCompat.Builder notification = buildBasicNotification(
                        context.getString(R.string.notification_scanning_title),
                        context.getString(R.string.notification_scanning_message), "");
        notification.setSmallIcon(R.drawable.ic_launcher_24dp);

        // Not one-shot: the notification stays, so each tap opens the app
        Intent intent = new Intent(context, MainActivity.class);
        // Here FLAG_UPDATE_CURRENT is used without FLAG_ONE_SHOT.
        notification.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent declineIntent = new Intent(context, LocationBroadcastReceiver.class);
        declineIntent.setAction(LocationBroadcastReceiver.ACTION_QUIT_LOCATION_UPDATE);
        // The extra and the startForeground id below are the same number, which keeps the two in
        // step.
        declineIntent.putExtra(LocationBroadcastReceiver.EXTRA_NOTIFICATION_ID, 7892);
        // With flags 0, an existing matching PendingIntent is returned unchanged, including its
        // old extras.
        PendingIntent declineAction = PendingIntent.getBroadcast(context, 0, declineIntent, 0);
        notification.addAction(0, context.getString(R.string.button_stop), declineAction);

        // startForeground is a Service method, which is why the service is passed in; it posts
        // this notification under id 7892 and keeps the service in the foreground.
        service.startForeground(7892, notification.build());
    }
}
