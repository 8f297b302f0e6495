package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    @Test
    public void launcherGoesThroughSplash() {
        PreSplashActivity pre = Robolectric.buildActivity(PreSplashActivity.class).setup().get();
        Intent next = AppTestSupport.nextStarted(pre);
        assertNotNull(next);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
