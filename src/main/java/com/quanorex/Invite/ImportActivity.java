/*
 * Lists the device's contacts in two groups, those who already have accounts and those who can be
 * invited, with a search box that filters both groups. Each refresh reads the contacts, asks the
 * server which of them are users and stores the two answers. filterList then narrows them by the
 * current query, and reloadList rebuilds the shared row list that the adapter draws. Refreshes run
 * on resume and whenever the local contacts-updated broadcast arrives while resumed. Tapping a
 * row's button sends an invite and refreshes again once the success alert is dismissed.
 */
package com.quanorex.Invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.quanorex.API.CheckUsersRequestCallback;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.BaseActivity;
import com.quanorex.Database.InviteUser;
import com.quanorex.Database.User;
import com.quanorex.R;

import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ImportListAdapter adapter;
    private TextView labelPrompt;
    /**
     * The adapter holds this same list object, so it must only be cleared and refilled in place;
     * assigning a new list would leave the adapter showing stale rows.
     */
    private ArrayList<Card> items = new ArrayList<>();
    /**
     * Used for both existing-user and invite rows, so both kinds of button go through
     * inviteContact.
     */
    private Card.OnClickListener onInviteClickListener = new Card.OnClickListener() {
        @Override
        public void onClick(InviteUser inviteUser) {
            inviteContact(inviteUser.getUser());
        }
    };
    private SearchView searchView;
    private ArrayList<InviteUser> existingUsers = new ArrayList<>();
    private ArrayList<InviteUser> inviteUsers = new ArrayList<>();
    /**
     * Query-filtered copies of the two lists above, rebuilt from them on every filterList call.
     */
    private ArrayList<InviteUser> filterdExistingUsers = new ArrayList<>();
    private ArrayList<InviteUser> filterdInviteUsers = new ArrayList<>();
    /**
     * Starts empty, so the first filterList passes everything through.
     */
    private String query = "";
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkContacts();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_invite);
        setContentView(R.layout.activity_import);

        container = findViewById(R.id.container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        labelPrompt = findViewById(R.id.label_prompt);
        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                filterList();
                return true;
            }
        });
        recyclerView = findViewById(R.id.rv_contact_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ImportListAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts only trigger refreshes while the
        // activity is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsUpdateReceiver, new IntentFilter(getString(R.string.intent_contacts_updated)));
        checkContacts();
    }

    public void filterList() {
        filterdExistingUsers.clear();
        filterdInviteUsers.clear();
        // An empty query copies both lists unchanged; otherwise each user is kept when its User's
        // containsQuery accepts the text.
        if (query.isEmpty()) {
            filterdExistingUsers.addAll(existingUsers);
            filterdInviteUsers.addAll(inviteUsers);
        } else {
            for (int i=0; i < existingUsers.size(); i++) {
                InviteUser user = existingUsers.get(i);
                if (user.getUser().containsQuery(query)) {
                    filterdExistingUsers.add(user);
                }
            }
            for (int i=0; i < inviteUsers.size(); i++) {
                InviteUser user = inviteUsers.get(i);
                if (user.getUser().containsQuery(query)) {
                    filterdInviteUsers.add(user);
                }
            }
        }
        reloadList();
    }

    /**
     * Either argument may be null, which leaves that group empty. The elements are copied into the
     * fields, so later changes to the caller's lists do not affect them.
     */
    public void updateList(@Nullable ArrayList<InviteUser> existingUsers, @Nullable ArrayList<InviteUser> inviteUsers) {
        this.existingUsers.clear();
        this.inviteUsers.clear();
        if (existingUsers != null) {
            this.existingUsers.addAll(existingUsers);
        }
        if (inviteUsers != null) {
            this.inviteUsers.addAll(inviteUsers);
        }
        filterList();
    }

    /**
     * Each non-empty group gets one title row followed by one card per user, existing users first.
     * For example, two matching existing users and no invite matches give three rows: a title,
     * then two cards. With no rows at all, the prompt label replaces the list.
     */
    public void reloadList() {
        items.clear();
        if (filterdExistingUsers.size() > 0) {
            items.add(new TitleCard(getString(R.string.title_existing_contacts)));
            for (int i=0; i < filterdExistingUsers.size(); i++) {
                items.add(new ExistingCard(filterdExistingUsers.get(i), onInviteClickListener));
            }
        }
        if (filterdInviteUsers.size() > 0) {
            items.add(new TitleCard(getString(R.string.title_invite_contacts)));
            for (int i=0; i < filterdInviteUsers.size(); i++) {
                items.add(new InviteCard(filterdInviteUsers.get(i), onInviteClickListener));
            }
        }
        adapter.notifyDataSetChanged();
        if (items.size() == 0) {
            labelPrompt.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            labelPrompt.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void checkContacts() {
        // Each device contact is wrapped with all three flags false before being sent for
        // checking.
        List<User> contacts = getDeviceContacts();
        final ArrayList<InviteUser> inviteUsers = new ArrayList<>();
        for (int i=0; i < contacts.size(); i++) {
            inviteUsers.add(new InviteUser(contacts.get(i), false, false, false));
        }
        apiHelper.checkForUsers(inviteUsers, new CheckUsersRequestCallback() {
            @Override
            public void onResponse(ArrayList<InviteUser> existingUsers, ArrayList<InviteUser> inviteUsers) {
                updateList(existingUsers, inviteUsers);
            }

            @Override
            public void onErrorResponse(String errorTitle, String errorMessage) {
                // If the check fails, every local contact is shown as an invite candidate and the
                // existing-users group is emptied; this is the local list built above, not the
                // field of the same name.
                updateList(null, inviteUsers);
            }

            @Override
            public void onUnauthorizedResponse() {
                handleUnauthorizedResponse();
            }

            @Override
            public void onResponse(String title, String message) {
            }
        });
    }

    public void inviteContact(final User user) {
        showLoadingIndicator();
        apiHelper.inviteContact(user, new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                hideLoadingIndicator();
                // On success the user's notification is removed, and pressing OK reruns
                // checkContacts so the rows pick up the new invite state.
                notificationHelper.deleteUserNotification(user.getId());
                alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                    @Override
                    public void run() {
                        checkContacts();
                    }
                }, null, null);
            }

            @Override
            public void onErrorResponse(String errorTitle, String errorMessage) {
                hideLoadingIndicator();
                alert(errorTitle, errorMessage, getString(R.string.alert_button_retry), new Runnable() {
                    @Override
                    public void run() {
                        // Retry repeats the same request with the same user; Cancel passes no
                        // action.
                        inviteContact(user);
                    }
                }, getString(R.string.alert_button_cancel), null);
            }

            @Override
            public void onUnauthorizedResponse() {
                handleUnauthorizedResponse();
            }
        });
    }
}
