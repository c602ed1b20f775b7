/*
 * Hosts two tab stacks, contacts at index 0 and nearby at index 1, under a bottom navigation bar,
 * with FragNavController keeping each tab's back stack. The contacts tab carries a badge showing
 * the number of pending contacts. onCreate builds the bar and the controller, with this activity
 * as root fragment factory and transaction listener, then opens the nearby tab, starts
 * UpdateService and registers a local contacts-updated receiver; onDestroy undoes the service,
 * location and receiver work. Each resume reloads authUser, updates location and refetches
 * contacts. Both the fetch and the receiver recompute the badge from the database's pending
 * contacts for authUser.
 */
package com.quanorex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.API.UpdateService;
import com.quanorex.Contacts.ContactListFragment;
import com.quanorex.Database.User;
import com.quanorex.Nearby.NearbyListFragment;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavSwitchController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements BaseFragment.FragmentNavigation, FragNavController.TransactionListener, FragNavController.RootFragmentListener {

    /**
     * These tab positions are used by the bar, the controller and getRootFragment alike, so all
     * three must agree on which index is which tab.
     */
    public static final int INDEX_CONTACTS = 0;
    public static final int INDEX_NEARBY = 1;

    AHBottomNavigation bottomNavigation;
    AHBottomNavigationAdapter bottomNavigationAdapter;
    FragNavController fragNavController;
    /**
     * Holds the last tab switched to; navigateToFragment compares it with the new index to choose
     * the animation direction. It starts at 0, the contacts tab.
     */
    int previousIndex = 0;
    /**
     * Can be null when the database holds no authenticated user; updateAuthUser then calls
     * handleUnauthorizedResponse.
     */
    public User authUser;

    private Context context;

    // Header
    private ImageView buttonSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabs);

        updateAuthUser();

        context = this;

        buttonSettings = findViewById(R.id.button_settings);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        bottomNavigation.setAccentColor(getResources().getColor(R.color.colorActive));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.colorInactive));
        bottomNavigation.setNotificationBackgroundColor(getResources().getColor(R.color.colorAccent));

        bottomNavigationAdapter = new AHBottomNavigationAdapter(this, R.menu.menu_tabs);
        bottomNavigationAdapter.setupWithBottomNavigation(bottomNavigation);

        // The count of 2 declares two root tabs, each built through getRootFragment for index 0 or
        // 1. Tab switches requested by the controller are routed to navigateToTab so the bar's
        // selection is updated.
        fragNavController = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.container)
                .transactionListener(this)
                .rootFragmentListener(this, 2)
                .switchController(new FragNavSwitchController() {
                    @Override
                    public void switchTab(int index, FragNavTransactionOptions transactionOptions) {
                        navigateToTab(index);
                    }
                })
                .build();

        // Flushes the controller's initial transactions now, so a root fragment is attached before
        // the default tab is chosen below.
        fragNavController.executePendingTransactions();

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tab taps always switch with animation, including a reselect of the current tab.
                // Returning true accepts the selection.
                MainActivity.this.navigateToFragment(position, true);

                return true;
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.startActivity(new Intent(MainActivity.this.context, SettingsActivity.class));
            }
        });

        // Default Tab
        navigateToPage(INDEX_NEARBY, false);

        // Start update service
        UpdateService.start(this);

        // Listen for contact updates
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsUpdateReceiver, new IntentFilter(getString(R.string.intent_contacts_updated)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateAuthUser();
        updateLocation();
        // Passing null means the fetch only refreshes the badge and runs no follow-up.
        getContacts(null);
    }

    @Override
    protected void onDestroy() {
        // Stops the work started in onCreate and unregisters the receiver registered there before
        // the base teardown runs.
        UpdateService.stop(this);
        locationHelper.cleanup();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsUpdateReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only pops inside the current tab. At a tab root popFragment returns false and
        // nothing else happens, so back never leaves this activity.
        popFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the tab stacks in the bundle that onCreate later passes to the controller
        // builder, so the stacks can be restored.
        fragNavController.onSaveInstanceState(outState);
    }

    public void updateActionBar() {
        // fragNavController stays null until build() returns in onCreate, and the activity may
        // have no support action bar.
        if (getSupportActionBar() == null || fragNavController == null) {
            return;
        }

        // The up arrow shows only when the current tab has a fragment above its root.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!fragNavController.isRootFragment());
    }

    @Override
    public void getContacts(@Nullable final Runnable onUpdate) {
        apiHelper.getContacts(new NetworkRequestCallback() {
            @Override
            public void onResponse(String title, String message) {
                // The pending list is read from the local database after the request succeeds; the
                // callback itself receives only a title and message.
                ArrayList pendingContacts = databaseHelper.getPendingContactsForUser(authUser);

                if (pendingContacts.size() > 0) {
                    // For example, 3 pending contacts set the tag "3" on the contacts tab, and 0
                    // clears it.
                    setNotification("" + pendingContacts.size(), INDEX_CONTACTS);
                } else {
                    clearNotification(INDEX_CONTACTS);
                }

                if (onUpdate != null) {
                    onUpdate.run();
                }
            }

            @Override
            public void onErrorResponse(String title, String message) {
                // OK only dismisses the alert. Retry calls getContacts again with the same
                // onUpdate, so the user can retry as many times as the error repeats.
                alert(title, message, MainActivity.this.getString(R.string.alert_button_ok), null, MainActivity.this.getString(R.string.alert_button_retry), new Runnable() {
                    @Override
                    public void run() {
                        getContacts(onUpdate);
                    }
                });
            }

            @Override
            public void onUnauthorizedResponse() {
                handleUnauthorizedResponse();
            }
        });
    }

    /** Reloads the authenticated user and handles a missing one */
    public void updateAuthUser() {
        authUser = databaseHelper.getAuthUser();

        if (authUser == null) {
            handleUnauthorizedResponse();
        }
    }


    @Override
    public void onTabTransaction(@Nullable Fragment fragment, int index) {
        updateActionBar();
    }


    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        updateActionBar();
    }

    public void setNotification(String tag, int index) {
        bottomNavigation.setNotification(tag, index);
    }

    public void clearNotification(int index) {
        // A badge is cleared by setting an empty tag.
        setNotification("", index);
    }

    public void navigateToTab(int index) {
        bottomNavigation.setCurrentItem(index);
    }

    @Override
    public void pushRoot(Fragment fragment) {
        fragNavController.pushFragment(fragment, getNavigationOptions(true));
    }

    @Override
    public void pushFragment(Fragment fragment)
    {
        fragNavController.pushFragment(fragment, getNavigationOptions(true));
    }

    @Override
    public boolean popFragment()
    {
        // The && short-circuits: at a tab root it returns false without asking the controller to
        // pop. Otherwise the pop uses the left-to-right animations.
        return !fragNavController.isRootFragment() && fragNavController.popFragment(getNavigationOptions(false));
    }

    @Override
    public Fragment getRootFragment(int index) {
        switch (index) {
            case INDEX_CONTACTS:
                return new ContactListFragment();
            case INDEX_NEARBY:
                return new NearbyListFragment();
        }
        // Any index other than 0 or 1 ends up here.
        throw new IllegalStateException("Need to send a known index");
    }

    /**
     * Push and pop share pop_enter and pop_exit and differ only in their enter and exit
     * animations.
     */
    public FragNavTransactionOptions getNavigationOptions(boolean push) {
        FragNavTransactionOptions.Builder builder = FragNavTransactionOptions.newBuilder();

        if (push) {
            builder.customAnimations(R.anim.enter,
                    R.anim.exit,
                    R.anim.pop_enter,
                    R.anim.pop_exit);
        }
        else {
            builder.customAnimations(R.anim.enter_left_to_right,
                    R.anim.exit_left_to_right,
                    R.anim.pop_enter,
                    R.anim.pop_exit);
        }

        return builder.build();
    }

    public void navigateToFragment(int index, boolean animate) {
        if (animate) {
            // Moving from index 0 to 1 uses the push animations, while moving from 1 to 0 uses the
            // left-to-right set. Reselecting the same index also uses the left-to-right set,
            // because previousIndex < index is false.
            fragNavController.switchTab(index, getNavigationOptions(previousIndex < index));
        }
        else {
            fragNavController.switchTab(index);
        }

        previousIndex = index;
    }

    /**
     * Moves the controller first and then syncs the bar's highlighted item to the same index.
     */
    public void navigateToPage(int index, boolean animate) {
        navigateToFragment(index, animate);
        navigateToTab(index);
    }


    /**
     * Repeats the badge logic from getContacts without a network request, reading authUser at the
     * moment the contacts-updated broadcast arrives.
     */
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList pendingContacts = databaseHelper.getPendingContactsForUser(authUser);

            if (pendingContacts.size() > 0) {
                setNotification("" + pendingContacts.size(), INDEX_CONTACTS);
            } else {
                clearNotification(INDEX_CONTACTS);
            }
        }
    };


}
