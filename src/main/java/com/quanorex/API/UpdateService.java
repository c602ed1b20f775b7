/*
 * Keeps a repeating background refresh going by chaining one-shot alarms. start schedules a
 * wake-up broadcast to this receiver 240 seconds ahead, and each onReceive first schedules the
 * next one. It then sends the signed-in user's location and, when this app's package owns the top
 * running task, also requests contacts. stop cancels the pending alarm, which ends the chain
 * because only onReceive re-arms it. Both network calls ignore success and error replies; an
 * unauthorized reply is passed on only when the receiving context is a BaseActivity.
 */
package com.quanorex.API;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;
import android.util.Log;

import com.quanorex.BaseActivity;
import com.quanorex.Database.DatabaseHelper;

import java.util.Calendar;
import java.util.List;

public class UpdateService extends BroadcastReceiver {

    /**
     * Shared by start and stop. cancel only finds the alarm when the PendingIntent has the same
     * request code and an equal intent, so changing the code in one method alone would leave stop
     * unable to cancel.
     */
    private final static int alarmRequestCode = 3827;
    /**
     * Delay between runs in seconds. start adds it to the current time, so a call made now fires
     * four minutes later.
     */
    public static final int frequencySeconds = 240;

    private DatabaseHelper databaseHelper;

    /**
     * Starts the update service, set to the default frequency.
     * @param context (Context) - Application context.
     */
    public static void start(Context context) {
        // Create a new service intent
        Intent serviceIntent = new Intent(context, UpdateService.class);

        // Start in the future
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        // Setting an alarm with an equal PendingIntent replaces the earlier one in AlarmManager,
        // so repeated start calls leave a single pending run rather than stacking several.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, serviceIntent, flag);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, frequencySeconds);
        Log.v("UPDATE","Make request at: " + cal.getTime());
        // RTC_WAKEUP with setAndAllowWhileIdle wakes the device and lets the alarm fire in idle
        // mode where the platform supports it.
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Stops the location updates service.
     * @param context (Context) - Application context.
     */
    public static void stop(Context context) {
        // Send stop update request
        Intent serviceIntent = new Intent(context, UpdateService.class);
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, serviceIntent, flag);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.cancel(pendingIntent);
        Log.v("UPDATE", "Stopping Alarm");
    }

    /**
     * The next run is scheduled before any work is done, so the chain continues even when a later
     * step returns early, for example when ActivityManager is unavailable.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Broadcast received
        Log.v("UPDATE", "Broadcast received");

        // Go alive again in the future
        UpdateService.start(context);

        // Create database helper instance
        databaseHelper = new DatabaseHelper(context);

        final APIHelper apiHelper = new APIHelper(context);

        // Update location of user
        apiHelper.updateLocation(databaseHelper.getAuthUser(), new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {}
            @Override
            public void onErrorResponse(String title, String message) {}
            @Override
            public void onUnauthorizedResponse() {
                if (context instanceof BaseActivity) {
                    ((BaseActivity)context).handleUnauthorizedResponse();
                }
            }
        });

        // Check if the app is open to refresh contact data
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }

        // Only the single topmost task is requested. Its top activity's package is compared with
        // this app's package to decide whether contacts are refreshed.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.size()>0) {
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            String packageName = context.getPackageName();
            if (componentInfo.getPackageName().equals(packageName)) {
                // App is active
                apiHelper.getContacts(new NetworkRequestCallback() {
                    @Override
                    public void onResponse(String title, String message) {}
                    @Override
                    public void onErrorResponse(String title, String message) {}
                    @Override
                    public void onUnauthorizedResponse() {
                        if (context instanceof BaseActivity) {
                            ((BaseActivity)context).handleUnauthorizedResponse();
                        }
                    }
                });
            }
        }
    }
}
