/*
 * Covers the main screen's tabs, the contacts tab with its request rows, and the request list and
 * invite screens, all against the test server. Each test signs in, sets up people and invitations
 * on the server, then opens a screen; the me and main fields carry the signed-in id and
 * MainActivity to the helpers. Server data is loaded after a screen opens, so checks that depend
 * on it wait with idleUntil or reload through getContacts.
 */
package com.quanorex;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.quanorex.API.UpdateService;
import com.quanorex.Contacts.ContactListFragment;
import com.quanorex.Contacts.RequestListActivity;
import com.quanorex.Invite.ImportActivity;
import com.quanorex.Invite.InviteActivity;
import com.quanorex.Nearby.NearbyListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabs, the contact list, requests and invites */
public class MainTest extends AppTest {
    /**
     * Server id of the signed-in user, set by signIn at the start of each test.
     */
    private int me;
    private MainActivity main;

    private void openMain() {
        main = open(MainActivity.class);
    }

    /**
     * Switches to the contacts tab, lets the fragment change run, checks it took place and returns
     * that tab's list.
     */
    private RecyclerView contactList() {
        main.navigateToPage(MainActivity.INDEX_CONTACTS, true);
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactListFragment);
        return screen(main).findViewById(R.id.rv_contact_list);
    }

    /**
     * Text of the notification badge the bottom navigation library draws on the contacts tab.
     */
    private String badge() {
        View tab = ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(MainActivity.INDEX_CONTACTS);
        return ((android.widget.TextView) tab.findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification)).getText().toString();
    }

    @Test
    public void tabsOpenOnNearbyWithABadgeForRequestsAndTheUpdateAlarm() {
        me = signIn("Ada", "5550100");
        // Both invites run from the other person to the signed-in user, so both count as incoming
        // requests.
        server.invite(person("Carol", "5550102"), me);
        server.invite(person("Dan", "5550103"), me);
        openMain();

        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(MainActivity.INDEX_NEARBY, tabs.getCurrentItem());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NearbyListFragment);
        // The badge is set once the requests arrive, so the test waits for two requests to give
        // "2"; the next scheduled alarm must be the one that starts UpdateService.
        idleUntil(() -> badge().equals("2"));
        assertEquals(UpdateService.class.getName(), shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        tabs.getViewAtPosition(MainActivity.INDEX_CONTACTS).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactListFragment);

        // The settings button is looked up in the whole window rather than in the tab's screen.
        click(main.getWindow().getDecorView(), R.id.button_settings);
        assertOpens(main, SettingsActivity.class);
    }

    @Test
    public void contactListShowsTheFirstRequestViewMoreAndContacts() {
        me = signIn("Ada", "5550100");
        int bob = person("Bob", "5550101");
        connect(me, bob);
        server.invite(person("Carol", "5550102"), me);
        server.invite(person("Dan", "5550103"), me);
        openMain();
        RecyclerView list = contactList();

        row(list, "Bob Tester");
        assertTrue(contains(list, string(R.string.title_request_list)));
        // Only one of the two requests is shown inline; != holds when exactly one of the names is
        // found, and the rest sit behind the view more row.
        assertTrue(contains(list, "Carol Tester") != contains(list, "Dan Tester"));
        row(list, string(R.string.button_view_more)).performClick();
        assertOpens(main, RequestListActivity.class);

        row(list, "Bob Tester").performClick();
        // The profile intent must carry Bob's id; the -1 default would be returned if the extra
        // were missing.
        Intent profile = nextActivity(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getIntExtra(string(R.string.intent_user_id), -1));

        // The two floating buttons on the contacts tab lead to the import and invite screens.
        click(screen(main), R.id.fab_import);
        assertOpens(main, ImportActivity.class);
        click(screen(main), R.id.fab_add);
        assertOpens(main, InviteActivity.class);
    }

    @Test
    public void aSingleRequestHasNoViewMoreAndNoContactsShowsThePrompt() {
        me = signIn("Ada", "5550100");
        openMain();
        contactList();
        // With no contacts and no requests the prompt is shown.
        assertEquals(View.VISIBLE, screen(main).findViewById(R.id.label_prompt).getVisibility());

        server.invite(person("Carol", "5550102"), me);
        // getContacts reloads the tab after the server changed; with a single request there is no
        // view more row and the prompt is hidden.
        main.getContacts(null);
        RecyclerView list = screen(main).findViewById(R.id.rv_contact_list);
        row(list, "Carol Tester");
        assertFalse(contains(list, string(R.string.button_view_more)));
        assertEquals(View.GONE, screen(main).findViewById(R.id.label_prompt).getVisibility());
    }

    @Test
    public void acceptingARequestConnects() {
        me = signIn("Ada", "5550100");
        int carol = person("Carol", "5550102");
        server.invite(carol, me);
        openMain();
        // Accepting makes each a contact of the other, and the app answers with an alert titled
        // Invite.
        row(contactList(), "Carol Tester").findViewById(R.id.button_connect).performClick();
        assertAlert("Invite");
        assertTrue(server.isContact(me, carol) && server.isContact(carol, me));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void decliningARequestRemovesItAndBlockingBlocks() {
        me = signIn("Ada", "5550100");
        int carol = person("Carol", "5550102");
        int dan = person("Dan", "5550103");
        server.invite(carol, me);
        openMain();
        RecyclerView list = contactList();
        // Decline first asks for confirmation with the person's name in the title; the positive
        // button declines and, below, the neutral button blocks.
        row(list, "Carol Tester").findViewById(R.id.button_decline).performClick();
        assertAlert(string(R.string.alert_decline_user_title, "Carol Tester"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertAlert("Removed");
        assertFalse(server.isInvited(carol, me));
        press(DialogInterface.BUTTON_POSITIVE);
        // With the only request gone the list is empty again, so the prompt returns once the
        // reload finishes.
        idleUntil(() -> screen(main).findViewById(R.id.label_prompt).getVisibility() == View.VISIBLE);

        server.invite(dan, me);
        // The reload fills the same list, which now shows Dan's request.
        main.getContacts(null);
        row(list, "Dan Tester").findViewById(R.id.button_decline).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertAlert("Blocked");
        assertTrue(server.isBlocked(me, dan));
    }

    @Test
    public void requestListShowsEveryRequestWithItsButtons() {
        me = signIn("Ada", "5550100");
        int carol = person("Carol", "5550102");
        server.invite(carol, me);
        server.invite(person("Dan", "5550103"), me);
        openMain();
        // Waits until the badge shows both requests before the request list screen is opened.
        idleUntil(() -> badge().equals("2"));
        // Unlike the contacts tab, this screen lists every request, each with its own buttons.
        RequestListActivity requests = open(RequestListActivity.class);
        RecyclerView list = requests.findViewById(R.id.rv_request_list);
        row(list, "Dan Tester");
        row(list, "Carol Tester").findViewById(R.id.button_connect).performClick();
        assertAlert("Invite");
        assertTrue(server.isContact(me, carol));
    }

    @Test
    public void invitingByEmailClosesTheScreen() {
        me = signIn("Ada", "5550100");
        InviteActivity invite = open(InviteActivity.class);
        type(invite.getWindow().getDecorView(), R.id.field_email, "newcomer@example.com");
        click(invite.getWindow().getDecorView(), R.id.button_submit);
        assertAlert("Invite sent");
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert closes the invite screen, and the address is kept on the server as
        // an address invite.
        assertTrue(invite.isFinishing());
        assertEquals("newcomer@example.com", server.getAddressInvites().get(0));
    }

    @Test
    public void invitingNobodyOrNeitherAnEmailNorAPhoneIsInvalidInput() {
        me = signIn("Ada", "5550100");
        InviteActivity invite = open(InviteActivity.class);
        click(invite.getWindow().getDecorView(), R.id.button_submit);
        assertTrue(alertText().contains(string(R.string.alert_invalid_input_email_or_phone_required)));
        press(DialogInterface.BUTTON_POSITIVE);

        // A value that is neither an email address nor a phone number gets the same alert as an
        // empty field, and no invite request is sent; the request log holds entries as method and
        // path.
        type(invite.getWindow().getDecorView(), R.id.field_email, "newcomer");
        click(invite.getWindow().getDecorView(), R.id.button_submit);
        assertTrue(alertText().contains(string(R.string.alert_invalid_input_email_or_phone_required)));
        assertFalse(server.getRequests().contains("POST /api/v1/invite"));
    }
}
