/*
 * Inflates the first auth screen and wires its two buttons to the hosting AuthActivity, calling
 * navigateToLogin or navigateToRegister on it when tapped.
 */
package com.quanorex.Auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quanorex.AuthActivity;
import com.quanorex.BaseFragment;
import com.quanorex.R;

/**
 * First auth screen: choose between logging in and registering.
 */
public class LoginOrRegisterFragment extends BaseFragment {
    AuthActivity authActivity;

    /* View Functions */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_or_register, container, false);

        // The host is cast once and kept in the field that both click listeners read; a host that
        // is not an AuthActivity makes this cast throw ClassCastException.
        authActivity = (AuthActivity) getActivity();

        Button buttonLogin = view.findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authActivity.navigateToLogin();
            }
        });

        Button buttonRegister = view.findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authActivity.navigateToRegister();
            }
        });

        return view;
    }
}
