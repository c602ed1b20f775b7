package com.quanorex.Contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quanorex.BaseActivity;
import com.quanorex.Database.Contact;
import com.quanorex.Database.User;
import com.quanorex.R;

import java.util.ArrayList;

/**
 * Full list of pending requests, opened from the "view more" row on the main contact screen.
 */
public class RequestListActivity extends BaseActivity
{
    private TextView labelPrompt;
    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;

    private ArrayList<Card> items;

    /**
     * Registered in onCreate and removed in onDestroy, so this activity also rebuilds while paused
     * or in the background.
     */
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateList();
        }
    };

    public RequestListActivity()
    {
        items = new ArrayList<>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);

        labelPrompt = findViewById(R.id.label_prompt);
        refreshView = findViewById(R.id.refresh_view);
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Unlike the main contact screen, this callback rebuilds the list itself after
                // stopping the spinner.
                getContacts(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.setRefreshing(false);
                        updateList();
                    }
                });
            }
        });

        recyclerView = findViewById(R.id.rv_request_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        LocalBroadcastManager.getInstance(this).registerReceiver(contactsUpdateReceiver,
            new IntentFilter(getString(R.string.intent_contacts_updated)));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsUpdateReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuild on every resume to pick up changes made on other screens.
        updateList();
    }

    public void updateList()
    {
        // The list is reused, so it must be emptied before rows are added again.
        items.clear();

        final ArrayList<Contact> requests = databaseHelper.getPendingContactsForUser(databaseHelper.getAuthUser());
        // Contacts are never added as rows here. They only feed the empty-state check below.
        final ArrayList<Contact> contacts = databaseHelper.getExistingContactsForUser(databaseHelper.getAuthUser());

        // Add all pending requests
        if (requests.size() > 0)
        {
            items.add(new TitleCard(getString(R.string.title_request_list)));

            for (int i = 0; i < requests.size(); i++)
            {
                User requestUser = requests.get(i).getContact();
                items.add(new InviteCard(requestUser, new InviteCard.OnClickListener()
                {
                    @Override
                    public void onConnectClick(User item)
                    {
                        inviteContact(item, new Runnable() {
                            @Override
                            public void run() {
                                updateList();
                            }
                        });
                    }
                    @Override
                    public void onDeclineClick(User item)
                    {
                        // Decline rebuilds straight from the database without fetching contacts
                        // first.
                        attemptDeleteContact(item, new Runnable() {
                            @Override
                            public void run() {
                                updateList();
                            }
                        });
                    }
                }));
            }
        }

        // A new adapter on each rebuild makes every holder bind again from the current list.
        recyclerView.setAdapter(new ContactListAdapter(items));

        if (contacts.size() == 0 && requests.size() == 0)
        {
            labelPrompt.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            labelPrompt.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
