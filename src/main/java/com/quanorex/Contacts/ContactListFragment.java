package com.quanorex.Contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanorex.BaseFragment;
import com.quanorex.Database.Contact;
import com.quanorex.Database.User;
import com.quanorex.Invite.ImportActivity;
import com.quanorex.Invite.InviteActivity;
import com.quanorex.MainActivity;
import com.quanorex.ProfileActivity;
import com.quanorex.R;

import java.util.ArrayList;

/**
 * Main contact screen. It shows at most one pending request, a "view more" row when there are
 * others, then every existing contact.
 */
public class ContactListFragment extends BaseFragment
{
    private MainActivity mainActivity;

    private TextView labelPrompt;
    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;

    private ArrayList<Card> items;

    /**
     * Rebuilds the list when contacts change. It is registered only between onResume and onPause.
     */
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    public ContactListFragment()
    {
        items = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        // All listeners and lifecycle calls go through this, so the host activity must be a
        // MainActivity or the cast throws.
        mainActivity = (MainActivity)getActivity();

        labelPrompt = view.findViewById(R.id.label_prompt);
        refreshView = view.findViewById(R.id.refresh_view);
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The callback only stops the spinner. It does not call updateList, unlike
                // RequestListActivity.
                mainActivity.getContacts(new Runnable() {
                    @Override
                    public void run() {
                        refreshView.setRefreshing(false);
                    }
                });
            }
        });
        recyclerView = view.findViewById(R.id.rv_contact_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        FloatingActionButton fabImport = view.findViewById(R.id.fab_import);
        fabImport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(mainActivity, ImportActivity.class);
                startActivity(intent);
            }
        });

        FloatingActionButton fabAdd = view.findViewById(R.id.fab_add);
        fabAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(mainActivity, InviteActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume, so no rebuilds happen while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(contactsUpdateReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(contactsUpdateReceiver,
            new IntentFilter(getString(R.string.intent_contacts_updated)));

        // Rebuild on every resume so changes made on other screens show when returning here.
        updateList();
    }

    /**
     * Rebuilds all rows from the database. Example: 3 requests and 2 contacts give title, invite,
     * view more, title, contact, contact, which is 6 rows.
     */
    public void updateList()
    {
        // The same list is reused on every call, so it is emptied first or rows would pile up.
        items.clear();

        final ArrayList<Contact> requests = mainActivity.databaseHelper.getPendingContactsForUser(mainActivity.authUser);
        final ArrayList<Contact> contacts = mainActivity.databaseHelper.getExistingContactsForUser(mainActivity.authUser);

        // Add the first pending request
        if (requests.size() > 0)
        {
            items.add(new TitleCard(getString(R.string.title_request_list)));

            // Only the first pending request, in database order, gets an inline card.
            final User recentUser = requests.get(0).getContact();
            items.add(new InviteCard(recentUser, new InviteCard.OnClickListener() {
                @Override
                public void onConnectClick(User item)
                {
                    mainActivity.inviteContact(item, new Runnable() {
                        @Override
                        public void run()
                        {
                            updateList();
                        }
                    });
                }
                @Override
                public void onDeclineClick(User item)
                {
                    // Decline fetches contacts again before rebuilding, while connect rebuilds
                    // straight away.
                    mainActivity.attemptDeleteContact(item, new Runnable() {
                        @Override
                        public void run()
                        {
                            mainActivity.getContacts(new Runnable() {
                                @Override
                                public void run()
                                {
                                    updateList();
                                }
                            });
                        }
                    });
                }
            }));

            // The first request is already shown, so "view more" appears only when at least one
            // more exists.
            if (requests.size() > 1)
            {
                items.add(new ViewMoreCard(new Card.OnClickListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent(mainActivity, RequestListActivity.class);
                        startActivity(intent);
                    }
                }));
            }
        }

        if (contacts.size() > 0)
        {
            items.add(new TitleCard(getString(R.string.title_contact_list)));

            // Add the list of existing contacts
            for (int i = 0; i < contacts.size(); i++)
            {
                final User contact = contacts.get(i).getContact();
                final ContactCard contactCard = new ContactCard(contact, new ContactCard.OnClickListener() {
                    @Override
                    public void onClick(User item)
                    {
                        Intent intent = new Intent(mainActivity, ProfileActivity.class);
                        // The profile screen reads the user id under the intent_user_id key.
                        intent.putExtra(getString(R.string.intent_user_id), item.getId());
                        startActivity(intent);
                    }
                });

                items.add(contactCard);
            }
        }

        // A fresh adapter is set on every rebuild instead of notifying the old one.
        recyclerView.setAdapter(new ContactListAdapter(items));

        // The empty prompt shows only when there are neither requests nor contacts.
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
