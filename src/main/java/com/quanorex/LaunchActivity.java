/*
 * Shows a bouncing launch icon while checking whether a saved API token is still accepted, then
 * plays an exit zoom and opens AuthActivity or MainActivity. onCreate starts the looping bounce,
 * and onResume schedules authenticate 600 ms later when checkGooglePlayServices returns true.
 * authenticate picks the destination and hands it to startNavigationAnimation, which stops the
 * bounce through the shared finishedLoading flag and opens the destination 900 ms later.
 */
package com.quanorex;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.quanorex.API.NetworkRequestCallback;
import com.quanorex.Database.User;

public class LaunchActivity extends BaseActivity {

    private View launchIcon;
    /**
     * Set to true once navigation starts; the bounce loop's end listener reads it to decide
     * whether to restart itself.
     */
    private boolean finishedLoading = false;
    private AnimatorSet loadingAnimation;
    private AnimatorSet animatorSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        launchIcon = findViewById(R.id.launch_icon);

        startLoadingAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (checkGooglePlayServices()) {
            // A new delayed authenticate is posted on every resume that passes the check, not only
            // the first one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    authenticate();
                }
            }, 600);
        }
    }

    /**
     * Each cycle moves the icon from a 100 px offset up to -50 and back, in two 600 ms halves, so
     * one bounce lasts 1200 ms.
     */
    public void startLoadingAnimation() {

        ObjectAnimator up = ObjectAnimator.ofFloat(launchIcon, View.TRANSLATION_Y, 100, -50).setDuration(600);
        ObjectAnimator down = ObjectAnimator.ofFloat(launchIcon, View.TRANSLATION_Y, -50, 100).setDuration(600);

        loadingAnimation = new AnimatorSet();
        loadingAnimation.playSequentially(up, down);
        loadingAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The loop is built by restarting the set from its own end callback until
                // navigation sets finishedLoading.
                if (!finishedLoading) {
                    loadingAnimation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        loadingAnimation.start();
    }

    public void startNavigationAnimation(final Intent destination) {
        // The flag must be set before end(), because end() fires onAnimationEnd and a false flag
        // would restart the bounce.
        finishedLoading = true;
        loadingAnimation.end();

        ObjectAnimator zoomInX = ObjectAnimator.ofFloat(launchIcon, View.SCALE_X, 1.0f, .5f).setDuration(500);
        ObjectAnimator zoomInY = ObjectAnimator.ofFloat(launchIcon, View.SCALE_Y, 1.0f, .5f).setDuration(500);

        ObjectAnimator zoomOutX = ObjectAnimator.ofFloat(launchIcon, View.SCALE_X, .5f, 15.0f).setDuration(500);
        ObjectAnimator zoomOutY = ObjectAnimator.ofFloat(launchIcon, View.SCALE_Y, .5f, 15.0f).setDuration(500);
        // The fade lasts 600 ms while the scale lasts 500 ms, so the full sequence runs 500 + 600
        // = 1100 ms.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(launchIcon, View.ALPHA, 1.0f, 0.0f).setDuration(600);

        AnimatorSet zoomIn = new AnimatorSet();
        zoomIn.playTogether(zoomInX, zoomInY);

        AnimatorSet zoomOut = new AnimatorSet();
        zoomOut.playTogether(zoomOutX, zoomOutY, fadeOut);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(zoomIn, zoomOut);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The handler fires at 900 ms, before the 1100 ms sequence is over, so end() jumps
                // the icon to its final state (scale 15, alpha 0) before the new screen opens.
                animatorSet.end();

                LaunchActivity.this.startActivity(destination);
                finish();
                // Passing zero animations turns off the default window transition, so the zoom
                // leads straight into the next screen.
                LaunchActivity.this.overridePendingTransition(0, 0);
            }
        }, 900);

        animatorSet.start();
    }

    public void authenticate() {
        String token = preferenceHelper.getString(R.string.preference_api_token_key);

        // With no stored token, no request is made and the user goes directly to AuthActivity.
        if (token.isEmpty()) {
            startNavigationAnimation(new Intent(this, AuthActivity.class));
        } else {

            // The request user carries only the stored token.
            User tmpUser = new User();
            tmpUser.setApiToken(token);

            apiHelper.authenticate(tmpUser, new NetworkRequestCallback() {
                @Override
                public void onResponse(String title, String message) {
                    startNavigationAnimation(new Intent(LaunchActivity.this, MainActivity.class));
                }

                @Override
                public void onErrorResponse(String title, String message) {
                    // On failure, resetProperties runs first, and navigation to AuthActivity waits
                    // until the user presses OK in the alert.
                    resetProperties();
                    alert(title, message, getString(R.string.alert_button_ok), new Runnable() {
                        @Override
                        public void run() {
                            startNavigationAnimation(new Intent(LaunchActivity.this, AuthActivity.class));
                        }

                    }, null, null);
                }

                @Override
                public void onUnauthorizedResponse() {

                }
            });
        }
    }


}
