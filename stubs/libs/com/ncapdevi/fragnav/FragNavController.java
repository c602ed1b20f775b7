package com.ncapdevi.fragnav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for FragNav's controller (the library is not served here): one stack of fragments
 * per tab in one container. Each stack starts with the root fragment its listener gives; the top
 * of the current tab is attached, every other fragment is detached. The stacks are kept by
 * fragment tag in the saved state, and the FragmentManager restores the fragments themselves.
 */
public class FragNavController {
    public enum TransactionType { PUSH, POP }

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private static final String STATE_TAB = "fragnav_tab";
    private static final String STATE_COUNTER = "fragnav_counter";
    private static final String STATE_STACK = "fragnav_stack_";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final RootFragmentListener rootFragmentListener;
    private final TransactionListener transactionListener;
    private final List<ArrayList<String>> stacks = new ArrayList<>();
    // Fragments added by pending transactions, which the FragmentManager cannot find yet
    private final Map<String, Fragment> fragments = new HashMap<>();
    private int currentTab = -1;
    private int counter = 0;

    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        rootFragmentListener = builder.rootFragmentListener;
        transactionListener = builder.transactionListener;

        Bundle state = builder.savedInstanceState;
        for (int i = 0; i < builder.numberOfTabs; i++) {
            ArrayList<String> stack = state != null ? state.getStringArrayList(STATE_STACK + i) : null;
            stacks.add(stack != null ? stack : new ArrayList<String>());
        }
        if (state != null) {
            currentTab = state.getInt(STATE_TAB, -1);
            counter = state.getInt(STATE_COUNTER, 0);
        } else {
            switchTab(0);
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public void switchTab(int index) {
        switchTab(index, null);
    }

    public void switchTab(int index, FragNavTransactionOptions options) {
        if (index == currentTab) return;

        FragmentTransaction transaction = beginTransaction(options);
        Fragment current = getCurrentFragment();
        if (current != null) transaction.detach(current);

        currentTab = index;
        ArrayList<String> stack = stacks.get(index);
        Fragment fragment;
        if (stack.isEmpty()) {
            fragment = rootFragmentListener.getRootFragment(index);
            add(transaction, fragment);
        } else {
            fragment = find(stack.get(stack.size() - 1));
            transaction.attach(fragment);
        }
        transaction.commit();

        if (transactionListener != null) transactionListener.onTabTransaction(fragment, index);
    }

    public void pushFragment(Fragment fragment, FragNavTransactionOptions options) {
        FragmentTransaction transaction = beginTransaction(options);
        Fragment current = getCurrentFragment();
        if (current != null) transaction.detach(current);
        add(transaction, fragment);
        transaction.commit();

        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    // False at a tab's root, which is never popped
    public boolean popFragment(FragNavTransactionOptions options) {
        if (isRootFragment()) return false;

        ArrayList<String> stack = stacks.get(currentTab);
        FragmentTransaction transaction = beginTransaction(options);
        String popped = stack.remove(stack.size() - 1);
        transaction.remove(find(popped));
        fragments.remove(popped);
        Fragment fragment = find(stack.get(stack.size() - 1));
        transaction.attach(fragment);
        transaction.commit();

        if (transactionListener != null) transactionListener.onFragmentTransaction(fragment, TransactionType.POP);
        return true;
    }

    public boolean isRootFragment() {
        return currentTab < 0 || stacks.get(currentTab).size() <= 1;
    }

    public void executePendingTransactions() {
        fragmentManager.executePendingTransactions();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_TAB, currentTab);
        outState.putInt(STATE_COUNTER, counter);
        for (int i = 0; i < stacks.size(); i++) {
            outState.putStringArrayList(STATE_STACK + i, stacks.get(i));
        }
    }

    private Fragment getCurrentFragment() {
        if (currentTab < 0 || stacks.get(currentTab).isEmpty()) return null;
        ArrayList<String> stack = stacks.get(currentTab);
        return find(stack.get(stack.size() - 1));
    }

    private void add(FragmentTransaction transaction, Fragment fragment) {
        // Tags here are made from the tab index and a counter, so one fragment class can appear
        // under many tags; FragNav builds its tags from the fragment's class name and a counter
        // instead.
        String tag = "fragnav_" + currentTab + "_" + (counter++);
        fragments.put(tag, fragment);
        stacks.get(currentTab).add(tag);
        transaction.add(containerId, fragment, tag);
    }

    private Fragment find(String tag) {
        Fragment fragment = fragments.get(tag);
        return fragment != null ? fragment : fragmentManager.findFragmentByTag(tag);
    }

    private FragmentTransaction beginTransaction(FragNavTransactionOptions options) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (options != null) {
            transaction.setCustomAnimations(options.enterAnimation, options.exitAnimation,
                    options.popEnterAnimation, options.popExitAnimation);
        }
        return transaction;
    }

    /**
     * This builder takes only the root listener with its tab count, a transaction listener and a
     * switch controller that it ignores. FragNav's builder can also set the starting tab, a list
     * of root fragments and default transaction options. Here a controller built without saved
     * state always starts on tab 0.
     */
    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private RootFragmentListener rootFragmentListener;
        private int numberOfTabs;
        private TransactionListener transactionListener;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            this.transactionListener = transactionListener;
            return this;
        }

        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            this.rootFragmentListener = rootFragmentListener;
            this.numberOfTabs = numberOfTabs;
            return this;
        }

        // Switching tabs stays with the app here: this replacement has no tab history to pop through
        public Builder switchController(FragNavSwitchController switchController) {
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}

