package com.evdatix.xeederbluelock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdatix.xeederbluelock.Phone.KEY_101;
import static com.evdatix.xeederbluelock.Phone.KEY_102;
import static com.evdatix.xeederbluelock.Phone.LIFT_KEY;
import static com.evdatix.xeederbluelock.Phone.storeKey;
import static com.evdatix.xeederbluelock.Phone.storeUser;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evdatix.obj.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    static final String SYSTEM = "881A0001";
    private MainActivity main;

    @Before
    public void setUp() {
        Phone.start(null);
        storeUser("23");
    }

    /**
     * The app's worker ends a send (and resets the shared MainActivity.commState) a second of Robolectric's clock
     * after the key; the next test sets that clock back. So the send ends here, as it would on a phone, and not amid
     * the next test's send.
     */
    @After
    public void tearDown() {
        if (main != null) {
            settled();
        }
        Phone.stop();
    }

    /** Lets time pass until the app has closed its link to the lock and takes a new press. */
    boolean settled() {
        return Phone.waitFor(() -> ReflectionHelpers.<Integer>getField(main, "button") == 0, 10000);
    }

    /** The 52 bytes that a lock of system SYSTEM is to get for key, from user 23. */
    static byte[] keyFor(String prefix, String key) {
        byte[] expected = ByteUtil.hexStr2ByteArrs(prefix + "2E1F" + "000000000017" + SYSTEM + "0220" + key + "00");
        for (int i = 6; i < 51; i++) {
            expected[51] ^= expected[i];
        }
        return expected;
    }

    static boolean shows(MainActivity main, String text, long millis) {
        TextView show = main.findViewById(R.id.show);
        return Phone.waitFor(() -> show.getText().toString().contains(text), millis);
    }

    MainActivity scanning() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.waitFor(Phone::scanning, 5000));
        return main;
    }

    /** The lock comes in range of the scanning main screen and is shown as found; a touch gets the reply shown. */
    static void touchToOpen(MainActivity main, Lock lock, String found, String reply) {
        lock.advertise();
        assertTrue(shows(main, found, 2000));
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(shows(main, reply, 5000));
    }

    @Test
    public void oneStoredKeyOpensItsRoom() {
        storeKey(101, KEY_101, "00000005", "", "");
        Lock lock = new Lock("00:11:22:33:44:01", "XL101", 101, SYSTEM, KEY_101);
        touchToOpen(scanning(), lock, "Found 101 Room,Touch Screen To Open", "Success Open Door");
        assertArrayEquals(keyFor("02A0D60001", KEY_101), lock.lastKey);
    }

    /** Presses a found lock's room button: the lock gets the key and opens, and the button goes. */
    void press(TextView room, Lock lock, String key) {
        room.performClick();
        TextView show = main.findViewById(R.id.show);
        assertTrue(Phone.waitFor(() -> !room.isShown() && show.getText().toString().contains("Success Open Door"), 5000));
        assertArrayEquals(keyFor("02A0D60001", key), lock.lastKey);
    }

    @Test
    public void twoLocksFoundEachOpenThroughItsOwnRoomButton() {
        storeKey(101, KEY_101, "00000000", "", "");
        storeKey(102, KEY_102, "00000000", "", "");
        Lock first = new Lock("00:11:22:33:44:01", "XL101", 101, SYSTEM, KEY_101);
        Lock second = new Lock("00:11:22:33:44:02", "XL102", 102, SYSTEM, KEY_102);
        scanning();
        first.advertise();
        second.advertise();
        TextView room1 = main.findViewById(R.id.RoomNo);
        TextView room2 = main.findViewById(R.id.RoomNo2);
        assertTrue(Phone.waitFor(() -> room1.isShown() && room2.isShown(), 2000));
        assertEquals("Room:101", room1.getText().toString());
        assertEquals("Room:102", room2.getText().toString());
        press(room2, second, KEY_102);
        assertNull(first.lastKey);
        assertTrue(settled());
        press(room1, first, KEY_101);
    }

    @Test
    public void aKeyTheLockDoesNotHoldIsRefused() {
        storeKey(101, KEY_101, "00000000", "", "");
        touchToOpen(scanning(), new Lock("00:11:22:33:44:01", "XL101", 101, SYSTEM, KEY_102),
                "Found 101 Room", "Wrong hotel code");
    }

    @Test
    public void onlyCommonDoorsWhoseBitIsSetAreFoundAndOpened() {
        storeKey(101, KEY_101, "00000005", "", "");
        Lock door2 = new Lock("00:11:22:33:44:12", "XD2", 2, SYSTEM, KEY_101);
        Lock door3 = new Lock("00:11:22:33:44:13", "XD3", 3, SYSTEM, KEY_101);
        scanning();
        door2.advertise();
        assertFalse(shows(main, "Found", 300));
        touchToOpen(main, door3, "Found 3 CommonDoors,Touch Screen To Open", "Success Open Door");
        assertArrayEquals(keyFor("02A0D60001", KEY_101), door3.lastKey);
        assertNull(door2.lastKey);
    }

    @Test
    public void aLiftReaderGetsTheLiftKey() {
        storeKey(101, KEY_101, "00000000", "0300000000000000000000000000", LIFT_KEY);
        Lock reader = new Lock("00:11:22:33:44:21", "XE1", 1, SYSTEM, LIFT_KEY);
        touchToOpen(scanning(), reader, "Found 3 LiftAccess,Touch Screen To Open", "Success Open Door");
        assertArrayEquals(keyFor("02A0D60010", LIFT_KEY), reader.lastKey);
    }
}
