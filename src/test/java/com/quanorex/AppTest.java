package com.quanorex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanorex.API.APIHelper;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.Database.DatabaseHelper;
import com.quanorex.Database.PreferenceHelper;
import com.quanorex.Database.User;
import com.quanorex.stub.ApiServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every screen test shares: the API stand-in started in-process, with the app pointed at it, and
 * the host's part of a phone (the app's task in front, Picasso's provider installed).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;
    protected Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private HttpServer rawServer;

    @Before
    public void setUpHost() throws IOException {
        if (server == null) {
            server = new ApiServer(0);
            System.setProperty("quanorex.api.base", server.getBase());
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Frames follow the clock, as on a phone, so that looping animations do not run it on
        ShadowChoreographer.setPaused(true);
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, LaunchActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Puts, on the API's port, a server that answers every request with this reply */
    protected void serverAnswers(final int status, String body) throws IOException {
        final byte[] reply = body.getBytes(StandardCharsets.UTF_8);
        server.stop();
        rawServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(server.getBase()).getPort()), 0);
        rawServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        rawServer.start();
    }

    @After
    public void restoreServer() throws IOException {
        if (rawServer != null) {
            rawServer.stop(0);
            rawServer = null;
            server = new ApiServer(URI.create(server.getBase()).getPort());
        }
    }

    /** Lets the requests still on their way answer within this test, not the next one */
    @After
    public void drainRequests() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Closes the screens, so that none of them listens for the next test's broadcasts
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
    }

    /** Runs the main looper, moving the clock on, until the condition holds (at most 15 s) */
    protected void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the clock run on, so that layouts, animations and delayed work happen */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    protected <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    protected <T extends Activity> T open(Class<T> activityClass) {
        return open(activityClass, new Intent(app, activityClass));
    }

    protected static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void click(View screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** The view of the top fragment in an activity's container */
    protected View screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The row of a list that shows this text, once the list has it */
    protected View row(final RecyclerView list, final String text) {
        final View[] found = new View[1];
        idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (contains(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The next of the app's own activities that it started, waiting for it */
    protected Intent nextActivity(final Activity from) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    protected void assertOpens(Activity from, Class<? extends Activity> expected) {
        Intent next = nextActivity(from);
        assertTrue("opened " + next, next.getComponent().getClassName().equals(expected.getName()));
    }

    /** The alert on screen, waiting for it */
    protected AlertDialog alert() {
        idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Title and message of the alert on screen */
    protected String alertText() {
        AlertDialog dialog = alert();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title != null ? title.getText() : "") + "\n" + (message != null ? message.getText() : "");
    }

    protected void assertAlert(String expectedTitle) {
        String text = alertText();
        assertTrue(text, text.startsWith(expectedTitle + "\n"));
    }

    /** Presses a button of the alert on screen and lets it act */
    protected void press(int which) {
        final AlertDialog dialog = alert();
        dialog.getButton(which).performClick();
        idleUntil(() -> !dialog.isShowing());
    }

    /** Another user of the server */
    protected int person(String firstName, String phone) {
        return server.createUser(firstName, "Tester", firstName.toLowerCase() + "@example.com", phone, "secret");
    }

    /** Makes two users of the server contacts, each having invited the other */
    protected void connect(int userId, int contactId) {
        server.invite(userId, contactId);
        server.invite(contactId, userId);
    }

    /** A user of the server, signed in on this phone through the app's own authenticate */
    protected int signIn(String firstName, String phone) {
        int id = person(firstName, phone);
        User user = new User();
        user.setPhone(phone);
        user.setPassword("secret");
        final boolean[] done = new boolean[1];
        new APIHelper(app).authenticate(user, new NetworkRequestCallback() {
            @Override public void onResponse(String title, String message) { done[0] = true; }
            @Override public void onErrorResponse(String title, String message) { fail(title + ": " + message); }
            @Override public void onUnauthorizedResponse() { fail("unauthorized"); }
        });
        idleUntil(() -> done[0]);
        assertNotNull(new DatabaseHelper(app).getAuthUser());
        return id;
    }

    /** Stores the signed-in user's contacts and requests, as the app's contacts call does */
    protected void refreshContacts() {
        final boolean[] done = new boolean[1];
        new APIHelper(app).getContacts(new NetworkRequestCallback() {
            @Override public void onResponse(String title, String message) { done[0] = true; }
            @Override public void onErrorResponse(String title, String message) { fail(title + ": " + message); }
            @Override public void onUnauthorizedResponse() { fail("unauthorized"); }
        });
        idleUntil(() -> done[0]);
    }

    protected PreferenceHelper preferences() {
        return new PreferenceHelper(app);
    }

    protected String string(int resId, Object... args) {
        return app.getString(resId, args);
    }
}
