/*
 * Starts the launcher screen from the package's launch intent with a ReplacementServer over the
 * stubs files. It then prints the screen class, the title, both button labels and how many counter
 * GETs the server saw. MainActivityTest reuses launch and counted.
 */
package com.lin.voiplab.esystem;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import replacement.ReplacementServer;

/**
 * Starts the app as Android would, from the manifest's launcher, with the replacement server up,
 * and prints what its first screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer(Paths.get("stubs/stops.json"), Paths.get("stubs/invoices.json"));
        server.pointApp();
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("Buttons: " + ((Button) activity.findViewById(R.id.garbageCar)).getText()
                + " | " + ((Button) activity.findViewById(R.id.moneyBag)).getText());
        System.out.println("Counter GETs received: " + counted(server));
        server.stop();
    }

    /** The counter's GETs, once the first has come or 5 s have passed. */
    static int counted(ReplacementServer server) throws InterruptedException {
        // Polls every 100 ms, at most 50 times, and stops as soon as the count is above 0. The
        // count is read again after the loop, so a later GET can still raise the returned value.
        for (int i = 0; i < 50 && server.counted.get() == 0; i++) Thread.sleep(100);
        return server.counted.get();
    }

    /** The manifest's launcher screen, started as Android would. */
    static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lin.voiplab.esystem");
        // The class is looked up by name from the intent's component, so whatever the manifest
        // marks as launcher is started, with the launch intent passed in.
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
    }
}
