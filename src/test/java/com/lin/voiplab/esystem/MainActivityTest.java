/*
 * Checks the launcher screen started through Start.launch: its title, buttons and start-up
 * permission request, and the single counter GET it sends without waiting for it. It also checks
 * the permission tests behind its two buttons, which request what is missing instead of opening a
 * screen.
 */
package com.lin.voiplab.esystem;

import android.Manifest;
import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    private static String[] lastRequested(Activity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void startShowsTitleAndButtonsAsksPermissionsAndCountsOnce() throws Exception {
        // With the latch set, the counter GET is expected not to be counted until countDown, and
        // launch must return before that.
        server.hold = new CountDownLatch(1);
        Activity activity = Start.launch();
        assertEquals("the screen waited for the counter", 0, server.counted.get());
        assertEquals("宜蘭垃圾車與電子發票", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("垃圾車", ((Button) activity.findViewById(R.id.garbageCar)).getText().toString());
        assertEquals("發票", ((Button) activity.findViewById(R.id.moneyBag)).getText().toString());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(lastRequested(activity)));
        server.hold.countDown();
        // counted waits for the first GET, and exactly one is expected.
        assertEquals(1, Start.counted(server));
    }

    @Test
    public void garbageCarButtonNeedsBothLocationPermissions() throws Exception {
        Activity activity = Start.launch();
        // With only fine location granted, the button still asks for both location permissions and
        // opens nothing.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.garbageCar).performClick();
        assertNull(opened(activity));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(lastRequested(activity)));

        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.garbageCar).performClick();
        next(activity, garbageCar.class);
    }

    @Test
    public void moneyBagButtonNeedsCamera() throws Exception {
        Activity activity = Start.launch();
        activity.findViewById(R.id.moneyBag).performClick();
        assertNull(opened(activity));
        // Without camera the click opens no screen and requests camera alone.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(lastRequested(activity)));

        grant(Manifest.permission.CAMERA);
        activity.findViewById(R.id.moneyBag).performClick();
        next(activity, moneyBag.class);
    }
}
