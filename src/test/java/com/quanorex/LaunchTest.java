package com.quanorex;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the launcher screen */
public class LaunchTest extends AppTest {
    @Test
    public void withoutTokenOpensAuth() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertOpens(launch, AuthActivity.class);
    }
}
