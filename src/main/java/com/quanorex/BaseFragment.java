package com.quanorex;

import android.support.v4.app.Fragment;

/**
 * Base for the app's fragments. The activity hosting them implements FragmentNavigation, which
 * moves between fragments: BaseActivity in its one container, MainActivity in each tab's stack.
 */
public class BaseFragment extends Fragment {
    public interface FragmentNavigation {
        void pushRoot(Fragment fragment);

        void pushFragment(Fragment fragment);

        boolean popFragment();
    }
}
