package com.velvoria.loli;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Temporary: keeps the skeleton build running a test until the app's own tests land.
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appLoads() {
        assertEquals("com.velvoria.loli", RuntimeEnvironment.getApplication().getPackageName());
    }
}
