/*
 * Checks the nearby tab that MainActivity opens on: contacts and other users with distance labels,
 * its banners, a failed refresh and the empty prompt. place puts people on the server at set
 * distances north of a fixed point, and nearby opens a fresh MainActivity, keeping it in main for
 * the activity checks.
 */
package com.quanorex;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quanorex.Contacts.RequestListActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The people near */
public class NearbyTest extends AppTest {
    private int me;
    private MainActivity main;

    // Metres north of the signed-in user
    private void place(int userId, double metres) {
        // One degree of latitude is about 111195 metres, so adding metres / 111195 to the latitude
        // moves a point that far north at a fixed longitude; 50 metres adds about 0.00045 degrees.
        server.setLocation(userId, 52.52 + metres / 111195.0, 13.405);
    }

    private View nearby() {
        main = open(MainActivity.class);
        return screen(main);
    }

    private String distance(RecyclerView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.label_distance)).getText().toString();
    }

    @Test
    public void contactsAndUsersWithDistancesThenConnect() {
        me = signIn("Ada", "5550100");
        int bob = person("Bob", "5550101");
        int carol = person("Carol", "5550102");
        int far = person("Far", "5550109");
        connect(me, bob);
        place(me, 0);
        place(bob, 50);
        // 50 and 300 metres give the first and second distance labels, and 5000 metres keeps Far
        // out of the list.
        place(carol, 300);
        place(far, 5000);
        RecyclerView list = nearby().findViewById(R.id.rv_nearby_list);

        assertEquals(string(R.string.preference_scan_radius_range_1_text), distance(list, "Bob Tester"));
        assertEquals(string(R.string.preference_scan_radius_range_2_text), distance(list, "Carol Tester"));
        // Contacts and other users appear under separate headers.
        assertTrue(contains(list, string(R.string.title_nearby_contacts)) && contains(list, string(R.string.title_nearby_users)));
        assertFalse(contains(list, "Far Tester"));

        row(list, "Carol Tester").findViewById(R.id.button_connect).performClick();
        assertAlert("Invite");
        // Connecting to a user who is not yet a contact sends an invite from the signed-in user to
        // Carol.
        assertTrue(server.isInvited(me, carol));
    }

    @Test
    public void bannersForLocationOffNoPhotoAndNewInvites() {
        me = signIn("Ada", "5550100");
        server.invite(person("Carol", "5550102"), me);
        // Location sharing is switched off before the screen opens and the signed-in user has no
        // photo, so all three banners show.
        preferences().putBoolean(R.string.preference_share_location_key, false);
        View screen = nearby();
        // The invites banner appears once the request count arrives, showing a count of 1.
        idleUntil(() -> screen.findViewById(R.id.banner_new_invites).getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.alert_number_of_invites_message, 1),
                ((TextView) screen.findViewById(R.id.label_banner_new_invites)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.banner_photo_error).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.banner_location_error).getVisibility());

        click(screen, R.id.banner_location_error);
        assertOpens(main, SettingsActivity.class);
        click(screen, R.id.banner_photo_error);
        // The photo banner opens a screen for the signed-in user's own id.
        assertEquals(me, nextActivity(main).getIntExtra(string(R.string.intent_user_id), -1));
        click(screen, R.id.banner_new_invites);
        assertOpens(main, RequestListActivity.class);
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndAlerts() throws IOException {
        me = signIn("Ada", "5550100");
        SwipeRefreshLayout refresh = nearby().findViewById(R.id.refresh_view);
        serverAnswers(500, "{}");
        // setRefreshing does not call the refresh listener, so the test turns the spinner on and
        // then calls the listener itself, read from SwipeRefreshLayout's private mListener field.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // After the failed reply the spinner stops and the server error alert is shown.
        idleUntil(() -> !refresh.isRefreshing());
        assertAlert(string(R.string.alert_server_error_title));
    }

    @Test
    public void promptWhenScanningIsOffOrNobodyIsNear() {
        me = signIn("Ada", "5550100");
        TextView prompt = nearby().findViewById(R.id.label_prompt);
        // With scanning on and nobody near, the prompt shows the no nearby contacts message.
        idleUntil(() -> prompt.getText().toString().equals(string(R.string.alert_no_nearby_contacts_message)));

        preferences().putBoolean(R.string.preference_scan_toggle_key, false);
        // A new MainActivity is opened after scanning is switched off, and its prompt shows the
        // scan disabled message.
        TextView prompt2 = nearby().findViewById(R.id.label_prompt);
        assertEquals(string(R.string.alert_scan_disabled_message), prompt2.getText().toString());
        assertEquals(View.VISIBLE, prompt2.getVisibility());
    }
}
