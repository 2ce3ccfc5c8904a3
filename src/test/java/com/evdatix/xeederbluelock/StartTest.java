/*
 * Checks where the app goes on start and between screens: MainActivity, Login, KeyList and
 * KeyDetails. Robolectric builds each screen, and Phone.next reads and opens the last intent each
 * one started. setUp resets the app's statics with BLE on, and tearDown turns BLE off. The tests
 * cover the start screen chosen from what is stored, buttons and a fling, an older database
 * version, and the back key finishing screens and stopping the main screen's thread and scan.
 */
package com.evdatix.xeederbluelock;

import static com.evdatix.xeederbluelock.Phone.KEY_101;
import static com.evdatix.xeederbluelock.Phone.storeKey;
import static com.evdatix.xeederbluelock.Phone.storeUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Phone.start(null);
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so it runs its start-up logic.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Phone.next returns null when nothing was started, and getClass then throws, which fails the
     * test.
     */
    static void press(Activity activity, int id, Class<?> opens) {
        activity.findViewById(id).performClick();
        assertEquals(opens, Phone.next(activity).getClass());
    }

    @Test
    public void startOpensLoginThenKeyListThenTheLockSearch() {
        // With no user stored, the main screen sends the app to Login.
        assertEquals(Login.class, Phone.next(launch()).getClass());
        storeUser("23");
        // With a user but no keys, it opens KeyList, which shows the "Please refresh" toast.
        assertEquals(KeyList.class, Phone.next(launch()).getClass());
        assertEquals("Please refresh", ShadowToast.getTextOfLatestToast());
        storeKey(101, KEY_101, "00000000", "", "");
        MainActivity main = launch();
        // With both a user and a key, the main screen stays open and starts searching for locks;
        // shows polls its text for up to 3 s.
        assertNull(Phone.next(main));
        assertTrue(OpenDoorTest.shows(main, "Searching for peripherals...", 3000));
    }

    @Test
    public void buttonsAndAFlingMoveBetweenScreens() {
        KeyList keyList = Robolectric.buildActivity(KeyList.class).setup().get();
        press(keyList, R.id.btn_login, Login.class);
        press(keyList, R.id.btn_title_back, MainActivity.class);
        press(Robolectric.buildActivity(Login.class).setup().get(), R.id.returnButton, KeyList.class);
        press(Robolectric.buildActivity(KeyDetails.class, new Intent().putExtra("recordId", 1)).setup().get(),
                R.id.returnButton, KeyList.class);
        MainActivity main = launch();
        // Takes the intent that launch started, so the check below sees only the intent started by
        // the fling.
        Phone.next(main);
        // A leftward swipe from x=300 to x=50 over 40 ms; the app calls System.exit during it,
        // which Phone.exits traps and reports.
        long t = SystemClock.uptimeMillis();
        assertTrue(Phone.exits(() -> {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
        }));
        // The KeyList intent was recorded before the exit.
        assertEquals(KeyList.class, Phone.next(main).getClass());
    }

    @Test
    public void aUserStoredBeforeTheDatabaseUpgradeStillOpensKeyList() {
        storeUser("23");
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE; setting the version back to 2 makes the app's
        // next open find an older database holding the stored user.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("KeyDbtwo.sqlite").getPath(), null, 0);
        db.setVersion(2);
        db.close();
        assertEquals(KeyList.class, Phone.next(launch()).getClass());
    }

    /** How many threads, of those not in before, are running the main screen's code. */
    static long mainThreads(Set<Thread> before) {
        // Matching on the class-name prefix also counts MainActivity's inner and anonymous
        // classes, such as MainActivity$1.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey()))
                .filter(thread -> Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName())))
                .count();
    }

    @Test
    public void backOnMainOrKeyListFinishesEveryScreen() {
        // Login is built first so the test can check that the main screen's back key finishes it
        // too.
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        storeKey(101, KEY_101, "00000000", "", "");
        // The snapshot is taken before MainActivity exists, so only threads it starts are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(Phone.waitFor(Phone::scanning, 5000));
        // Once scanning has begun, exactly one new thread is running the main screen's code.
        assertEquals(1, mainThreads(before));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing() && main.isFinishing());
        // Only after destroy must the main screen's thread end and its scan callbacks be removed,
        // within 2 s.
        controller.destroy();
        assertTrue(Phone.waitFor(() -> mainThreads(before) == 0 && !Phone.scanning(), 2000));
        Activity details = Robolectric.buildActivity(KeyDetails.class).setup().get();
        KeyList keyList = Robolectric.buildActivity(KeyList.class).setup().get();
        keyList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(details.isFinishing() && keyList.isFinishing());
    }
}
