/*
 * Drives the nearby screen: it fetches nearby contacts and nearby users from the API, shows them
 * as cards, and shows banners for pending invites, a missing profile photo and location sharing
 * being off. updateList is the single refresh path. It is called on resume, on swipe-to-refresh,
 * on the two local broadcasts and after an invite is sent. Its success callback rebuilds the card
 * list and then calls handleError, which chooses between the list and a prompt with a pulsing
 * icon. The receivers are registered in onResume and unregistered in onPause, so broadcasts
 * refresh the screen only between those calls. The isLoading flag is shared by the two animation
 * methods so that at most one scanning loop runs.
 */
package com.quanorex.Nearby;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanorex.API.NearbyRequestCallback;
import com.quanorex.BaseFragment;
import com.quanorex.Contacts.RequestListActivity;
import com.quanorex.Database.Contact;
import com.quanorex.Database.NearbyContact;
import com.quanorex.Database.NearbyUser;
import com.quanorex.MainActivity;
import com.quanorex.ProfileActivity;
import com.quanorex.R;
import com.quanorex.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;

public class NearbyListFragment extends BaseFragment {
    private MainActivity mainActivity;
    private View bannerLocationErrorView, bannerPhotoErrorView, bannerNewInvitesView ;
    private TextView bannerNewInvitesLabel, labelPrompt;
    private ImageView imagePrompt, imagePromptShadow;
    private SwipeRefreshLayout refreshView;
    private RecyclerView recyclerView;
    private AnimatorSet scanningAnimator;

    /**
     * Both receivers just call updateList; they differ only in the intent filter each is
     * registered with in onResume.
     */
    private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    /**
     * True while the scanning animation should keep looping. startScanningAnimation sets it, and
     * stopScanningAnimation and onCreateView clear it.
     */
    private boolean isLoading = false;
    /**
     * Together with nearbyUsers, this holds the last successful response sorted by name;
     * handleError reads both sizes to decide whether there is anything to list.
     */
    private ArrayList<NearbyContact> nearbyContacts = new ArrayList<>();
    private ArrayList<NearbyUser> nearbyUsers = new ArrayList<>();
    /**
     * Cards in display order (section titles interleaved with entries), cleared and refilled on
     * every successful response.
     */
    private ArrayList<Card> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby, container, false);
        // The host is cast to MainActivity, and every listener below reaches the auth user,
        // database, API and preference helpers through it.
        mainActivity = (MainActivity) getActivity();

        bannerLocationErrorView = view.findViewById(R.id.banner_location_error);
        bannerPhotoErrorView = view.findViewById(R.id.banner_photo_error);
        bannerNewInvitesView = view.findViewById(R.id.banner_new_invites);
        bannerNewInvitesLabel = view.findViewById(R.id.label_banner_new_invites);

        imagePrompt = view.findViewById(R.id.image_prompt);
        imagePromptShadow = view.findViewById(R.id.image_prompt_shadow);
        labelPrompt = view.findViewById(R.id.label_prompt);
        refreshView = view.findViewById(R.id.refresh_view);
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });

        recyclerView = view.findViewById(R.id.rv_nearby_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        bannerLocationErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainActivity, SettingsActivity.class));
            }
        });

        bannerPhotoErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainActivity.authUser == null) {
                    return;
                }
                Intent intent = new Intent(mainActivity, ProfileActivity.class);
                intent.putExtra(getString(R.string.intent_user_id), mainActivity.authUser.getId());
                startActivity(intent);
            }
        });

        bannerNewInvitesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainActivity, RequestListActivity.class));
            }
        });

        // isLoading is reset so that handleError can start a fresh animation on the newly inflated
        // views. Before any response arrives both lists are empty, so the prompt is shown rather
        // than an empty list.
        mainActivity.clearNotification(MainActivity.INDEX_NEARBY);
        isLoading = false;
        handleError();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume; without this, broadcasts would still call
        // updateList on a paused fragment.
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(locationUpdateReceiver);
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(contactsUpdateReceiver);
        // Stops the pulse loop while the screen is not visible; onResume restarts it through
        // updateList, but only once a response arrives and reaches handleError.
        stopScanningAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(contactsUpdateReceiver, new IntentFilter(getString(R.string.intent_contacts_updated)));
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(locationUpdateReceiver, new IntentFilter(getString(R.string.intent_location_updated)));
        // Refetches on every resume so that changes made on other screens (settings, invites,
        // profile) show up.
        updateList();
    }

    /**
     * Banners are updated at once from local data. The card list is rebuilt only on a successful
     * nearby response. Status and error responses leave the current list as it is, and an error
     * is shown.
     */
    public void updateList() {

        // Update new invites banner
        ArrayList<Contact> pendingContacts = mainActivity.databaseHelper.getPendingContactsForUser(mainActivity.authUser);
        // With 3 pending contacts the label is formatted with 3; with none the banner is removed
        // from the layout.
        if (pendingContacts.size() > 0) {
            bannerNewInvitesLabel.setText(getString(R.string.alert_number_of_invites_message, pendingContacts.size()));
            bannerNewInvitesView.setVisibility(View.VISIBLE);
        } else {
            bannerNewInvitesView.setVisibility(View.GONE);
        }

        // The photo banner appears only for a logged-in user whose photo URL is empty; with no
        // auth user it stays hidden.
        if (mainActivity.authUser != null && mainActivity.authUser.getPhotoUrl().isEmpty()) {
            bannerPhotoErrorView.setVisibility(View.VISIBLE);
        } else {
            bannerPhotoErrorView.setVisibility(View.GONE);
        }

        // The callback has four outcomes. Only the list response changes the cards; the others
        // just end the refresh indicator, alert, or hand off to the activity.
        mainActivity.apiHelper.getNearbyUsers(new NearbyRequestCallback() {
            @Override
            public void onResponse(ArrayList<NearbyContact> nearbyContacts, ArrayList<NearbyUser> nearbyUsers) {
                refreshView.setRefreshing(false);

                // The fields are reused across calls, so they are emptied before the new response
                // is copied in. A new adapter is created below rather than notifying the old one.
                items.clear();
                NearbyListFragment.this.nearbyContacts.clear();
                NearbyListFragment.this.nearbyUsers.clear();
                NearbyListFragment.this.nearbyContacts.addAll(nearbyContacts);
                NearbyListFragment.this.nearbyUsers.addAll(nearbyUsers);

                // Sorting is applied to the fragment's own copies, and the cards are built from
                // those copies, so the cards follow this order.
                Collections.sort(NearbyListFragment.this.nearbyContacts, NearbyContact.sortByName(true));
                Collections.sort(NearbyListFragment.this.nearbyUsers, NearbyUser.sortByName(true));

                // The contacts section always gets a title, either the list header or the
                // no-contacts title, while the users section appears only when it is non-empty.
                // For example, 0 contacts and 2 users give: no-contacts title, users title, user
                // card, user card.
                if (nearbyContacts.size() > 0) {
                    items.add(new TitleCard(getString(R.string.title_nearby_contacts)));
                    for (int i = 0; i < NearbyListFragment.this.nearbyContacts.size(); i++) {
                        final NearbyContact contact = NearbyListFragment.this.nearbyContacts.get(i);
                        items.add(new NearbyContactCard(contact, new Card.OnClickListener() {
                            @Override
                            public void onClick() {
                                Intent intent = new Intent(mainActivity, ProfileActivity.class);
                                // Tapping a contact card opens that contact's profile by user id.
                                intent.putExtra(getString(R.string.intent_user_id), contact.getUser().getId());
                                startActivity(intent);
                            }
                        }));
                    }
                } else {
                    items.add(new TitleCard(getString(R.string.title_no_nearby_contacts)));
                }

                if (nearbyUsers.size() > 0) {
                    items.add(new TitleCard(getString(R.string.title_nearby_users)));
                    for (int i = 0; i < NearbyListFragment.this.nearbyUsers.size(); i++) {
                        NearbyUser user = NearbyListFragment.this.nearbyUsers.get(i);
                        items.add(new NearbyUserCard(user, new NearbyUserCard.OnClickListener() {
                            @Override
                            public void onConnectClick(NearbyUser user) {
                                // The runnable passed to inviteContact calls updateList, so the
                                // list is fetched again and the card can show its new invite
                                // state.
                                mainActivity.inviteContact(user.getUser(), new Runnable() {
                                    @Override
                                    public void run() {
                                        updateList();
                                    }
                                });
                            }
                        }));
                    }
                }

                NearbyListAdapter adapter = new NearbyListAdapter(items);
                recyclerView.setAdapter(adapter);

                // Runs after the lists are refilled, so the choice between prompt and list
                // reflects this response.
                handleError();
            }

            @Override
            public void onResponse(String title, String message) {
                // A status-only response leaves the previous cards and lists untouched.
                refreshView.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(String title, String message) {
                refreshView.setRefreshing(false);
                mainActivity.alert(title, message, getString(R.string.alert_button_ok), null, null, null);
            }

            @Override
            public void onUnauthorizedResponse() {
                mainActivity.handleUnauthorizedResponse();
            }
        });
    }

    /**
     * Starts from the prompt state (prompt visible, list hidden, banner hidden) and then decides.
     * A disabled scan takes precedence over an empty result, and the location banner is set
     * independently of both.
     */
    public void handleError() {
        bannerLocationErrorView.setVisibility(View.GONE);
        labelPrompt.setVisibility(View.VISIBLE);
        imagePrompt.setVisibility(View.VISIBLE);
        imagePromptShadow.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // The location banner shows whenever sharing is off, even when the list itself is
        // displayed.
        if (!mainActivity.preferenceHelper.getBoolean(R.string.preference_share_location_key)) {
            bannerLocationErrorView.setVisibility(View.VISIBLE);
        }

        // A disabled scan shows its own prompt and returns before the size check, so cached
        // results stay hidden.
        if (!mainActivity.preferenceHelper.getBoolean(R.string.preference_scan_toggle_key)) {
            labelPrompt.setText(mainActivity.getString(R.string.alert_scan_disabled_message));
            imagePrompt.setImageResource(R.drawable.ic_wifi_tethering_white_24dp);
            startScanningAnimation();
            return;
        }

        // Both lists empty after scanning: the no-nearby prompt with the person icon.
        if (nearbyContacts.size() == 0 && nearbyUsers.size() == 0) {
            labelPrompt.setText(mainActivity.getString(R.string.alert_no_nearby_contacts_message));
            imagePrompt.setImageResource(R.drawable.ic_person_white_24dp);
            startScanningAnimation();
            return;
        }

        // Only reached when scanning is enabled and there is at least one result.
        labelPrompt.setVisibility(View.GONE);
        imagePrompt.setVisibility(View.GONE);
        imagePromptShadow.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        stopScanningAnimation();
    }

    public void stopScanningAnimation() {
        // Cleared before end(), because ending the set fires onAnimationEnd, which restarts the
        // animation while isLoading is still true.
        isLoading = false;
        if (scanningAnimator != null) {
            scanningAnimator.end();
        }
    }

    public void startScanningAnimation() {
        // handleError can run on every response, so this guard keeps a second loop from being
        // stacked on the first.
        if (isLoading) {
            return;
        }
        isLoading = true;

        // One cycle is a 1200 ms grow, where the icon scales 1 to 1.25 while the shadow scales 0.5
        // to 5 and fades from 1 to 0, followed by a 1200 ms shrink back to 1, so each loop lasts
        // 2400 ms.
        ObjectAnimator scaleXShrink = ObjectAnimator.ofFloat(imagePrompt, View.SCALE_X, 1.25f, 1f).setDuration(1200);
        ObjectAnimator scaleYShrink = ObjectAnimator.ofFloat(imagePrompt, View.SCALE_Y, 1.25f, 1f).setDuration(1200);
        ObjectAnimator scaleXGrow = ObjectAnimator.ofFloat(imagePrompt, View.SCALE_X, 1f, 1.25f).setDuration(1200);
        ObjectAnimator scaleYGrow = ObjectAnimator.ofFloat(imagePrompt, View.SCALE_Y, 1f, 1.25f).setDuration(1200);

        ObjectAnimator shadowScaleX = ObjectAnimator.ofFloat(imagePromptShadow, View.SCALE_X, 0.5f, 5f).setDuration(1200);
        ObjectAnimator shadowScaleY = ObjectAnimator.ofFloat(imagePromptShadow, View.SCALE_Y, 0.5f, 5f).setDuration(1200);
        ObjectAnimator shadowFade = ObjectAnimator.ofFloat(imagePromptShadow, View.ALPHA, 1f, 0).setDuration(1200);

        AnimatorSet shadowSet = new AnimatorSet();
        shadowSet.playTogether(shadowScaleX, shadowScaleY, shadowFade);

        AnimatorSet shrink = new AnimatorSet();
        shrink.playTogether(scaleXShrink, scaleYShrink);

        AnimatorSet grow = new AnimatorSet();
        grow.playTogether(scaleXGrow, scaleYGrow, shadowSet);

        scanningAnimator = new AnimatorSet();
        // The grow set (icon growing, shadow pulse) plays before the shrink set (icon
        // returning to 1).
        scanningAnimator.playSequentially(grow, shrink);
        scanningAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Loop only while scanning; end() from stopScanningAnimation must not restart it
                if (isLoading) {
                    scanningAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        scanningAnimator.start();
    }
}
