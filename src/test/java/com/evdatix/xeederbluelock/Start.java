package com.evdatix.xeederbluelock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test, and not in the default test run): launches the manifest's launcher
 * activity on a phone with BLE switched on, the "server" setting pointed at -Dserver (a running
 * stubs/KeyServer.java), and prints the screen it lands on. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = Phone.start(System.getProperty("server"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Phone.waitFor(() -> false, 1000);
        for (Activity next = Phone.next(screen); next != null; next = Phone.next(screen)) {
            screen = next;
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + Phone.screen(screen));
    }
}
