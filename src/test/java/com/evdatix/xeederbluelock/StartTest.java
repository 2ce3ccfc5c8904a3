package com.evdatix.xeederbluelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void freshInstallOpensLogin() {
        Phone.start(null);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity next = Phone.next(main);
        assertEquals(Login.class, next.getClass());
        System.out.println(Phone.screen(next));
    }
}
