/*
 * Tests location sharing, the periodic alarm update and push notifications under Robolectric.
 * Where the system would deliver work, the helpers do it directly: fire runs the receiver that a
 * PendingIntent names, and push hands a RemoteMessage straight to a newly built
 * FCMMessagingService. Results are checked in the shadow notification, alarm and service records,
 * in the preferences, and in the server's state and request log.
 */
package com.quanorex;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.quanorex.API.UpdateService;
import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Location.LocationHelper;
import com.quanorex.Location.LocationService;
import com.quanorex.Notifications.FCMMessagingService;
import com.quanorex.Notifications.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the location, the periodic update, push notifications */
public class ServicesTest extends AppTest {
    private int me;

    /** The host's part: the system delivers a PendingIntent's broadcast to the receiver it names */
    private void fire(PendingIntent pendingIntent) throws Exception {
        // The receiver class is read from the saved intent's explicit component and built through
        // its no-argument constructor. This only works for a PendingIntent aimed at a
        // BroadcastReceiver by class name; an intent without a component throws a
        // NullPointerException.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        receiver.onReceive(app, intent);
        // Settling afterwards lets any work the receiver posted run before the caller checks its
        // effects.
        settle();
    }

    /**
     * Counts exact matches against the log, which stores each request as method and path, for
     * example "GET /api/v1/contacts"; query strings are not part of a logged entry.
     */
    private int requests(String request) {
        int count = 0;
        for (String made : server.getRequests()) if (made.equals(request)) count++;
        return count;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes alternating keys and values, so push("id", "7") gives {id=7}; an odd number of
     * arguments throws an ArrayIndexOutOfBoundsException. Each call builds a new service instance.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        settle();
    }

    @Test
    public void sharingTheLocationSendsEachFixUntilStopped() throws Exception {
        me = signIn("Ada", "5550100");
        MainActivity main = open(MainActivity.class);
        // A one-element array lets the anonymous receiver set a flag that the lambdas below can
        // read.
        final boolean[] broadcast = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcast[0] = true; }
        }, new IntentFilter(string(R.string.intent_location_updated)));

        // Granted on the shadow so that later permission checks pass. The result callback is then
        // called directly, with the request code LocationHelper uses.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(LocationHelper.PERMISSION_LOCATION_REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so the service sees the same extras it was started with;
        // its foreground notification's first action is Stop.
        LocationService service = Robolectric.buildService(LocationService.class, started).create().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(string(R.string.button_stop), foreground.actions[0].title.toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.6);
        fix.setLongitude(13.5);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Polls until the server stores the new latitude, which shows that the fix was sent as a
        // location update.
        idleUntil(() -> server.getUser(me).getDouble("latitude") == 52.6);
        // The local database's signed-in user is updated as well; a delta of 0 demands the exact
        // value.
        assertEquals(13.5, new DatabaseHelper(app).getAuthUser().getLongitude(), 0);
        idleUntil(() -> broadcast[0]);

        // Firing Stop switches off both sharing and scanning in the preferences and stops the
        // service.
        fire(foreground.actions[0].actionIntent);
        assertFalse(preferences().getBoolean(R.string.preference_share_location_key));
        assertFalse(preferences().getBoolean(R.string.preference_scan_toggle_key));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDeniedLocationPermissionSwitchesSharingAndScanningOff() {
        signIn("Ada", "5550100");
        MainActivity main = open(MainActivity.class);
        main.onRequestPermissionsResult(LocationHelper.PERMISSION_LOCATION_REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission turns both preferences off and starts no service.
        assertFalse(preferences().getBoolean(R.string.preference_share_location_key));
        assertFalse(preferences().getBoolean(R.string.preference_scan_toggle_key));
        assertNull(shadowOf(app).getNextStartedService());

        // The service, started all the same, runs with its notification and asks nothing
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theAlarmSendsTheLocationFetchesContactsAndComesBackUntilLogOut() throws Exception {
        signIn("Ada", "5550100");
        MainActivity main = open(MainActivity.class);
        // Opening the main activity schedules the alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The count is taken before firing, because opening the activity may already have fetched
        // contacts; the alarm must add exactly one more fetch.
        int contactsCalls = requests("GET /api/v1/contacts");
        fire(alarm.operation);
        idleUntil(() -> requests("PUT /api/v1/location") == 1 && requests("GET /api/v1/contacts") == contactsCalls + 1);
        // After it runs, the alarm schedules itself again for a later time.
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime);

        main.attemptLogOut();
        assertOpens(main, AuthActivity.class);
        // Logging out leaves no alarm scheduled.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void anInvitePushOffersAcceptWhichConnects() throws Exception {
        me = signIn("Ada", "5550100");
        int carol = person("Carol", "5550102");
        // Records a pending invite from the other user to the signed-in one, so that accepting it
        // below makes them contacts.
        server.invite(carol, me);
        push("notification_type", "invite", "id", String.valueOf(carol), "title", "Carol wants to connect", "message", "");
        // The notification id is the sender's id plus NOTIFICATION_INVITE_ID, so invites from
        // different senders do not replace one another.
        Notification invite = shadowOf(notifications()).getNotification(carol + NotificationHelper.NOTIFICATION_INVITE_ID);
        assertEquals(string(R.string.button_accept), invite.actions[0].title.toString());
        assertEquals(string(R.string.button_decline), invite.actions[1].title.toString());
        // The invite push triggers exactly one contacts fetch.
        idleUntil(() -> requests("GET /api/v1/contacts") == 1);
        // A later invite from someone else leaves this one opening Carol
        push("notification_type", "invite", "id", String.valueOf(person("Dan", "5550103")), "title", "Dan wants to connect", "message", "");
        // The first notification's content intent still opens the first inviter's profile after a
        // second invite from someone else arrives.
        assertEquals(carol, shadowOf(invite.contentIntent).getSavedIntent().getIntExtra(string(R.string.intent_user_id), -1));

        fire(invite.actions[0].actionIntent);
        // Accepting sends an invite back. The server treats this as acceptance, removes the
        // pending invite and makes the two users contacts both ways.
        idleUntil(() -> server.isContact(me, carol));
        // The invite notification is then cancelled.
        idleUntil(() -> shadowOf(notifications()).getNotification(carol + NotificationHelper.NOTIFICATION_INVITE_ID) == null);
    }

    @Test
    public void broadcastAndNearbyPushesNotifyAndAnUnknownOneDoesNot() throws Exception {
        signIn("Ada", "5550100");
        final boolean[] updated = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { updated[0] = true; }
        }, new IntentFilter(string(R.string.intent_contacts_updated)));

        push("notification_type", "broadcast", "title", "News", "message", "Something new");
        // A broadcast push posts one notification, and tapping it opens MainActivity.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification news = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(news.contentIntent).getSavedIntent().getComponent().getClassName());

        push("notification_type", "nearby", "id", "7", "title", "Bob is near", "message", "");
        // A nearby push is posted under 7 plus NOTIFICATION_NEARBY_ID and also sends the
        // contacts-updated local broadcast.
        assertNotNull(shadowOf(notifications()).getNotification(7 + NotificationHelper.NOTIFICATION_NEARBY_ID));
        assertTrue(updated[0]);

        push("notification_type", "party", "id", "8", "title", "Unknown", "message", "");
        // A push of an unknown type posts nothing, so the count stays at the two posted above.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
    }
}
