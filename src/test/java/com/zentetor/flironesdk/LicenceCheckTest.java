/*
 * Checks the licence path of Device.startDiscovery. With a marker file in the app's files
 * directory, discovery shows a toast, runs no background check, registers no receivers and refuses
 * to build devices. Without the file, one background check runs, flags nothing, and discovery
 * registers its receivers. The static flag that the flagged path sets is cleared after each test,
 * so later tests are not blocked.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The marker's file name is used exactly as given.
     */
    private final File marker = new File(app.getFilesDir(), "b329df72fd290b11d86cc824273bc7487fa5a3d0");

    @After
    public void stop() {
        Device.stopDiscovery();
        // appIsBlacklisted is static and outlives the test, so it is reset by reflection.
        ReflectionHelpers.setStaticField(Device.class, "appIsBlacklisted", false);
    }

    @Test
    public void markerFileStopsDiscoveryAndSaysSo() throws Exception {
        assertTrue(marker.createNewFile());
        AtomicInteger checks = new AtomicInteger();
        // Counts AsyncTask submissions without running them, to show the flagged path starts none.
        ShadowPausedAsyncTask.overrideExecutor(command -> checks.incrementAndGet());

        Device.startDiscovery(app, new SdkFixtures.Events());
        assertTrue(ShadowToast.showedToast("Streamza has been flagged for a potential violation of SDK licensing terms."));
        assertEquals(0, checks.get());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        try {
            // Building a device afterwards must throw with the blacklist message.
            new SimulatedDevice(new SdkFixtures.Events(), app, null, 50f);
            throw new AssertionError("a flagged app made a device");
        } catch (Exception e) {
            assertEquals("App is blacklisted", e.getMessage());
        }
    }

    @Test
    public void unreachableListServerFlagsNothing() {
        AtomicInteger checks = new AtomicInteger();
        // Counts and runs each task inline, so the single licence check really executes.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            checks.incrementAndGet();
            command.run();
        });

        Device.startDiscovery(app, new SdkFixtures.Events());
        // Runs the check's results posted to the main looper before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, checks.get());
        // The list server cannot be reached here, so there must be no toast, no marker file, and
        // discovery must go on to register its receivers.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(marker.exists());
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
