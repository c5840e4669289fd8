package com.alneza.blen;

import static org.junit.Assert.assertEquals;

import com.alneza.blen.activities.ActivityIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A first run goes from LauncherActivity's timed checks to the intro. */
    @Test
    public void firstRunOpensIntro() {
        assertEquals(ActivityIntro.class, AppStart.launch().getClass());
    }
}
