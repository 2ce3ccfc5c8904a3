/*
 * Robolectric tests for the KeyList screen. Each test starts Phone, with a key server when keys
 * must be fetched, seeds stored users and keys, opens KeyList and drives its MyListView with
 * synthetic drags, item clicks and long presses. The tests then check the rows shown, what KeyDb
 * holds and which activity starts next. fetch builds on open and pull, and key looks up a stored
 * key by its room.
 */
package com.evdatix.xeederbluelock;

import static com.evdatix.xeederbluelock.Phone.KEY_101;
import static com.evdatix.xeederbluelock.Phone.KEY_102;
import static com.evdatix.xeederbluelock.Phone.LIFT_KEY;
import static com.evdatix.xeederbluelock.Phone.storeKey;
import static com.evdatix.xeederbluelock.Phone.storeUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.db.KeyDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyListTest {

    @After
    public void tearDown() {
        // Runs after every test, so Phone is stopped even when an assertion fails.
        Phone.stop();
    }

    static KeyList open() {
        return Robolectric.buildActivity(KeyList.class).setup().get();
    }

    static MyListView list(Activity keyList) {
        return keyList.findViewById(R.id.lv_key);
    }

    /** Drags a finger down the list from its top by the given pixels and lifts it. */
    static void pull(MyListView list, int by) {
        long t = SystemClock.uptimeMillis();
        // All four events share downTime t. The DOWN at y 10 arms the pull while the list shows
        // its top, and only the last MOVE decides whether the UP refreshes.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // With MyListView's ratio of 3, a 600 px drag reveals 200 px of header and a 60 px drag
        // only 20 px; the refresh test relies on the header height lying between these.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 10 + by / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, 10 + by, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 10 + by, 0));
    }

    /** Pulls KeyList's list down far enough to refresh, and waits for the app to exit after the reply. */
    static KeyList fetch() {
        KeyList keyList = open();
        pull(list(keyList), 600);
        // The wait condition is never true, so this only holds the test inside Phone.exits, for up
        // to 10000 ms, and Phone.exits must report true.
        assertTrue(Phone.exits(() -> Phone.waitFor(() -> false, 10000)));
        return keyList;
    }

    static KeyInfo key(Activity activity, String room) {
        // Returns the first stored key whose room string matches, or null if none does.
        for (KeyInfo key : new KeyDb(activity).getAllKeys()) {
            if (key.getStrRoom().equals(room)) {
                return key;
            }
        }
        return null;
    }

    @Test
    public void onlyAPullPastTheHeaderRefreshes() {
        Phone.start(null);
        MyListView list = list(open());
        int[] refreshes = {0};
        list.setonRefreshListener(() -> refreshes[0]++);
        pull(list, 60);
        assertEquals(0, refreshes[0]);
        pull(list, 600);
        assertEquals(1, refreshes[0]);
        // Without this, isRefreshing would stay set and the third pull would be ignored.
        list.onRefreshComplete();
        pull(list, 600);
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void pullingDownFetchesAndSavesTheUsersKeys() throws Exception {
        Phone.start(Phone.keyServer());
        // User 23 gets two keys from the server, for rooms 101 and 102, and room 101's fields,
        // including common doors and lift data, must be stored with these values.
        storeUser("23");
        KeyList keyList = fetch();
        assertEquals(2, new KeyDb(keyList).getAllKeys().length);
        KeyInfo room101 = key(keyList, "101");
        assertEquals(KEY_101, room101.hotelCode);
        assertEquals("2026-12-01 14:00:00", room101.getNormalStartTime());
        assertEquals("2026-12-31 12:00:00", room101.getNormalEndTime());
        assertEquals("00000005", room101.commonDoors);
        assertEquals("0300000000000000000000000000", room101.liftAccess);
        assertEquals(LIFT_KEY, room101.liftAccessKey);
        assertEquals(KEY_102, key(keyList, "102").hotelCode);
        assertEquals(MainActivity.class.getName(), shadowOf(keyList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRoomAlreadyStoredIsSkipped() throws Exception {
        Phone.start(Phone.keyServer());
        storeUser("23");
        // Room 101 is stored beforehand under KEY_102. It keeps KEY_102 and the count stays 2, so
        // the fetched 101 key neither overwrites it nor is added twice.
        storeKey(101, KEY_102, "00000000", "", "");
        KeyList keyList = fetch();
        assertEquals(2, new KeyDb(keyList).getAllKeys().length);
        assertEquals(KEY_102, key(keyList, "101").hotelCode);
    }

    @Test
    public void aUserWithNoKeysGetsKeyListAgain() throws Exception {
        Phone.start(Phone.keyServer());
        // User 24 has no keys, so nothing is stored and KeyList starts itself again.
        storeUser("24");
        KeyList keyList = fetch();
        assertNull(new KeyDb(keyList).getAllKeys());
        assertEquals(KeyList.class.getName(), shadowOf(keyList).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachStoredKeyIsARowAndNoneGivesEmptyRows() {
        Phone.start(null);
        KeyList empty = open();
        MyListView list = list(empty);
        // Position 0 is MyListView's header, so 1 + 11 means eleven rows with no stored key, and
        // position 1 is the first row.
        assertEquals(1 + 11, list.getCount());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Clicking or long-pressing a row of the empty list must neither start an activity nor
        // show a dialog.
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        storeKey(101, KEY_101, "00000000", "", "");
        list = list(open());
        assertEquals(1 + 1, list.getCount());
        View row = list.getChildAt(1);
        assertEquals("101", ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString());
        assertEquals("2026-12-01 14:00:00", ((TextView) row.findViewById(R.id.tv_item_content)).getText().toString());
        assertEquals(R.drawable.hotel, shadowOf(((ImageView) row.findViewById(R.id.iv_item_left)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.arrow_right, shadowOf(((ImageView) row.findViewById(R.id.iv_item_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void moreThanFiftyKeysAreListedAndSearchedFor() {
        Phone.start(null);
        // Rooms 101 to 151 inclusive make 51 keys, one past fifty.
        for (int room = 101; room <= 151; room++) {
            storeKey(room, KEY_101, "00000005", "0300000000000000000000000000", LIFT_KEY);
        }
        assertEquals(1 + 51, list(open()).getCount());
        // With 51 stored keys, a launch must still show the scanning text within 3000 ms.
        assertTrue(OpenDoorTest.shows(StartTest.launch(), "Searching for peripherals...", 3000));
    }

    @Test
    public void tappingARowShowsTheKeysDetails() {
        Phone.start(null);
        storeKey(101, KEY_101, "00000005", "0300000000000000000000000000", LIFT_KEY);
        KeyList keyList = open();
        MyListView list = list(keyList);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Activity details = Phone.next(keyList);
        assertEquals(KeyDetails.class, details.getClass());
        int[] views = {R.id.tv_details_room, R.id.tv_details_begindate, R.id.tv_details_enddate, R.id.tv_details_LiftAccess,
            R.id.tv_details_CommonDoors, R.id.tv_details_KeyFromLiftAccess, R.id.tv_details_KeyFromlock};
        // With common doors, lift access and a lift key all present, the four flag fields read
        // yes.
        String[] texts = {"101", "2026-12-01 14:00:00", "2026-12-31 12:00:00", "yes", "yes", "yes", "yes"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(texts[i], ((TextView) details.findViewById(views[i])).getText().toString());
        }
    }

    @Test
    public void aLongPressAndYesDeletesTheKey() {
        Phone.start(null);
        storeKey(101, KEY_101, "00000000", "", "");
        storeKey(102, KEY_102, "00000000", "", "");
        KeyList keyList = open();
        MyListView list = list(keyList);
        View row = list.getChildAt(1);
        // The room is read from the row itself, so the test does not depend on which key is listed
        // first.
        String room = ((TextView) row.findViewById(R.id.tv_item_title)).getText().toString();
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getItemIdAtPosition(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion may finish after the click returns, so the test polls for up to 1000 ms for
        // the key to disappear.
        assertTrue(Phone.waitFor(() -> key(keyList, room) == null, 1000));
        assertEquals(1, new KeyDb(keyList).getAllKeys().length);
        assertEquals(1 + 1, list.getCount());
    }
}
