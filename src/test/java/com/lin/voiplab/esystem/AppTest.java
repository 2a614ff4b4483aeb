/*
 * Base for the screen tests. Before each test it starts a ReplacementServer over the stop and
 * invoice files in stubs, points the app at it and makes AsyncTask bodies run at once on the
 * calling thread. After each test it stops whichever server the field then holds. The static
 * helpers start screens, follow started intents, grant permissions and drain the main looper, so a
 * test clicks, calls idle() and then asserts.
 */
package com.lin.voiplab.esystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.concurrent.Executor;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The replacement server up and the app pointed at it; downloads run to their end on each click.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ReplacementServer server;

    @Before
    public void up() throws Exception {
        server = new ReplacementServer(Paths.get("stubs/stops.json"), Paths.get("stubs/invoices.json"));
        server.pointApp();
        // With this executor doInBackground runs inside execute(), but onPostExecute is still
        // posted to the main looper, which is why the tests call idle() after a click.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
    }

    @After
    public void down() {
        // A test may swap in another server, so this stops the one held now.
        server.stop();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The screen that the activity asked to open, past its permission requests; null for none. */
    static Intent opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }

    /** The screen that the activity asked to open, started. */
    static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = opened(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
