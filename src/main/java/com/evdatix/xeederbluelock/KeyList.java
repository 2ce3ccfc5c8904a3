/*
 * Shows the phone's stored door keys in a pull-to-refresh list, opens a key's details on tap and
 * deletes a key after a long-press confirmation. onCreate wires the listeners, reads the last
 * remembered user id from UserDb and caches stored rooms; onStart opens KeyDb and builds the list.
 * A pull-to-refresh waits one second, reloads the cache and, once per activity instance, posts a
 * key request for Login.userId or else the last remembered user. A reply longer than 20 characters
 * is parsed into 8-field records, and rooms not already cached are stored through saveKey.
 */
package com.evdatix.xeederbluelock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatix.exit.ExitApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyrazo.pub.cls.KeyFrom;
import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.cls.LockType;
import com.cyrazo.pub.db.KeyDb;
import com.cyrazo.pub.db.UserDb;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyList extends Activity {
    private final String TAG = KeyList.class.getSimpleName();

    private KeyDb keyDb;
    private SimpleAdapter keyItemAdapter;
    /**
     * Static, holding the application context; toast and the server-URL lookup use it, so it
     * outlives this activity.
     */
    private static Context mContext;
    private ListView keyListView;
    private GestureDetector gestureDetector = null;
    private Handler mHandler;
    private ProgressDialog progressDialog;
    private int scanIndex = 0;
    /**
     * This and orderRequestCount2 go from 0 to 1 on the first key request, so later refreshes on
     * the same instance post nothing more.
     */
    private int orderRequestCount = 0;
    private int orderRequestCount2 = 0;
    /**
     * Set to 1 by saveKey when a room is already cached, and reset to 0 at the end of every
     * saveKey call.
     */
    private int duplicateRoomFlag = 0;
    private static AsyncHttpClient myClient = new AsyncHttpClient();
    /**
     * Both arrays start at 50 slots but loadKeyArrays replaces them with arrays sized to the
     * stored key count; saveKey reads only the first storedKeyCount entries.
     */
    static String[] storedLiftAccess = new String[50];
    static String[] storedRooms = new String[50];
    private int storedKeyCount = 0;
    /**
     * Holds hotelName of the newest UserDb record, which Login.rememberUser fills with the user
     * id; used only when Login.userId is null.
     */
    private String lastUserId = null;

    int keyId = 0;
    int longPressedKeyId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.key_listview);
        // The custom title must be requested before setContentView and its layout set after it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_keylist);

        keyListView = findViewById(R.id.lv_key);
        findViewById(R.id.btn_title_back).setOnClickListener(onBtnTitleBackClick);
        mContext = getApplicationContext();

        ExitApplication.getInstance().addActivity(this);

        init();//click event
        // Must run before any refresh, because onPostExecute falls back to lastUserId when no user
        // is logged in.
        loadLastUserId();//read the last logged-in user id
        loadKeyArrays();
    }

    /**
     * Initialization view
     */
    private void init() {
        Button returnButton = findViewById(R.id.btn_login);
        returnButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(KeyList.this, Login.class);
                startActivity(intent);
            }
        });
        keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvRId = view.findViewById(R.id.tv_hide_recordid);

                // The hidden text view carries the key id as text; placeholder rows built for an
                // empty database carry "0", so the > 0 check ignores taps on them.
                keyId = Integer.valueOf(tvRId.getText().toString().trim()).intValue();
                if (keyId > 0) {
                    goToKeyDetail(keyId);
                }
            }
        });
        keyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                final TextView tvRId = view.findViewById(R.id.tv_hide_recordid);

                // Empty placeholder rows give 0 here, so no delete dialog is shown for them.
                longPressedKeyId = Integer.valueOf(tvRId.getText().toString().trim()).intValue();
                if (longPressedKeyId > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(KeyList.this);
                    builder.setTitle(getString(R.string.notice));
                    builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Reads the id again from the same row when Yes is pressed and stores
                            // it in keyId.
                            keyId = Integer.valueOf(tvRId.getText().toString().trim()).intValue();

                            if (keyId > 0) {
                                // The list is rebuilt only when KeyDb reports the delete
                                // succeeded.
                                if (keyDb.deleteKey(keyId)) {
                                    initListView();
                                }

                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.create().show();
                }
                // Returning true consumes the long press, so the item click listener does not also
                // open the details.
                return true;
            }
        });

    }

    private void loadLastUserId() {
        UserDb userDb = new UserDb(this);
        KeyInfo[] users = userDb.getAllKeys();

        if (users != null && users.length > 0) {
            // Takes the last record returned; with no records lastUserId stays null.
            lastUserId = users[users.length - 1].hotelName;
        }
    }

    /**
     * Copies each stored key's room string and lift access into the static arrays through a
     * separate KeyDb; if getAllKeys returns null, the arrays and storedKeyCount keep their
     * previous values.
     */
    private void loadKeyArrays() {

        KeyDb db = new KeyDb(this);
        KeyInfo[] keys = db.getAllKeys();
        int keyCount = 0;

        if (keys != null) {
            keyCount = keys.length;
            storedKeyCount = keyCount;
            storedLiftAccess = new String[keyCount];
            storedRooms = new String[keyCount];
            // Runs from 1 to keyCount, so ia - 1 walks indexes 0 to keyCount - 1.
            for (int ia = 1; ia <= keyCount; ia++) {
                storedRooms[ia - 1] = keys[ia - 1].getStrRoom();
                storedLiftAccess[ia - 1] = keys[ia - 1].liftAccess;
            }
        }
    }

    /**
     * Request the keys of a user from the server
     */
    private void getOrder(String userid) {

        RequestParams params = new RequestParams();
        params.put("userid", userid);
        params.put("function", "getKeys4");

        // The base URL comes from the configuration, and the endpoint path is appended to it.
        String postUrl = new Pubfunction().getServerUrl(mContext) + "/http/GetKeys.ashx";
        postData(params, postUrl);
    }

    public void postData(RequestParams params, String postUrl) {
        Pubfunction pubfunction = new Pubfunction();

        // When offline, only a toast is shown and no request or dialog is created.
        if (!pubfunction.isConnected(getApplicationContext())) {
            toast("Network is unavailable");
        } else {
            myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The spinner is created when the request starts and dismissed in success,
                    // failure and onFinish.
                    progressDialog = new ProgressDialog(KeyList.this);
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage("Refresh...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                }

                @Override
                public void onSuccess(String response) {
                    progressDialog.dismiss();
                    // A reply of more than 20 characters counts as key data; a shorter one
                    // relaunches KeyList. In both branches System.exit(0) ends the process after
                    // the start request, so static fields such as Login.userId and the cached
                    // arrays are lost.
                    if (response.length() > 20) {
                        save(response);
                        Intent intent = new Intent();
                        intent.setClass(KeyList.this, MainActivity.class);
                        startActivity(intent);
                        System.exit(0);

                    } else {
                        Intent intent = new Intent();
                        intent.setClass(KeyList.this, KeyList.class);
                        startActivity(intent);

                        System.exit(0);
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    progressDialog.dismiss();
                    // On a failed request, KeyList is started again and the process ends, like the
                    // short-reply case.
                    toast("get key fail");
                    Intent intent = new Intent();
                    intent.setClass(KeyList.this, KeyList.class);
                    startActivity(intent);

                    System.exit(0);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or failure and dismisses the same dialog.
                    progressDialog.dismiss();
                }
            });
        }

    }

    /**
     * save key in to database
     */
    private void save(String response) {
        // Parses a comma-separated reply: one leading field, then records of 8 fields each,
        // storing one key per complete record.
        String[] arrStrings = null;
        int i = 0;

        arrStrings = response.split(",");

        int count = arrStrings.length;

        String room = "0";
        String timestart;
        String timeend;
        String key;
        // Any trailing partial record is dropped; for example, 1 leading field plus 17 fields
        // gives 18 items, and (18 - 1) / 8 = 2 records.
        int recordCount = (count - 1) / 8;
        for (i = 0; i < recordCount; i++) {
            // each record has 8 fields, the first field of the response is skipped
            int j = 1 + i * 8;
            room = arrStrings[j];

            String commonDoor = arrStrings[j + 4];
            String liftAccess = arrStrings[j + 5];
            String liftAccessKey = arrStrings[j + 6];


            if (j < count) {
                timestart = arrStrings[j + 2];
                timeend = arrStrings[j + 3];
                key = arrStrings[j + 1];

                saveKey(timestart, timeend, key, room, commonDoor, liftAccess, liftAccessKey);
            }

        }
        // Opens MainActivity once all complete records have been passed to saveKey.
        Intent intent = new Intent();
        intent.setClass(KeyList.this, MainActivity.class);
        startActivity(intent);

    }

    private void saveKey(String timestart, String timeend, String key, String room, String commonDoor, String liftAccess, String liftAccessKey) {

        // Throws NumberFormatException when the room text is not a whole number from -32768 to
        // 32767; for example, "101" becomes 101.
        Short roomNo = new Short(room);

        // Compares against the cache filled in onPostExecute before the request, so it reflects
        // only keys stored before this reply.
        for (int bd = 1; bd <= storedKeyCount; bd++) {
            String storedRoom = storedRooms[bd - 1];
            if (room.equals(storedRoom)) {
                duplicateRoomFlag = 1;
                break;
            }
        }
        if (duplicateRoomFlag == 0) {

            KeyDb db = new KeyDb(this);
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.lockType = LockType.HOTEL_USE;
            // The owner is set to Login.userId, even when the request was sent for lastUserId.
            keyInfo.hotelName = Login.userId;
            keyInfo.setCardType((byte) 4);
            keyInfo.keyType = 11;
            keyInfo.keyFrom = KeyFrom.BY_ORDER;
            keyInfo.setStartTime(timestart);
            keyInfo.setEndTime(timeend);
            keyInfo.setFlags(false);
            keyInfo.setHotelCode(key);
            keyInfo.setRooms(new short[]{roomNo});

            keyInfo.setCommonDoors(commonDoor);

            keyInfo.setLiftAccess(liftAccess);
            keyInfo.setLiftAccessKey(liftAccessKey);


            db.addKey(keyInfo);
        }
        duplicateRoomFlag = 0;
    }

    private void goToKeyDetail(int recordId) {
        Intent intent = new Intent(this, KeyDetails.class);
        intent.putExtra("recordId", recordId);
        startActivity(intent);
    }


    @Override
    protected void onStart() {
        // The database must be opened before initListView reads it; a new KeyDb is created on
        // every start and closed in onDestroy.
        keyDb = new KeyDb(this.getApplicationContext());
        super.onStart();
        initListView();
    }


    /**
     * Initialize list view
     */
    private void initListView() {

        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        KeyInfo[] keys = keyDb.getAllKeys();

        // With no stored keys, 11 blank rows with id "0" are shown, and both click listeners
        // ignore them.
        if (keys == null) {
            String[] itemItems = new String[]{"ItemLeftImg", "ItemImage", "ItemTitle", "ItemContent", "ItemHideRId"};
            for (int i = 0; i < 11; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(itemItems[4], "0");//no key behind an empty row
                listItem.add(map);
            }
            // Each key in itemItems fills the view id at the same position in the int array, so
            // the two arrays must stay in matching order.
            keyItemAdapter = new SimpleAdapter(this
                    , listItem
                    , R.layout.key_item
                    , itemItems
                    , new int[]{R.id.iv_item_left, R.id.iv_item_img, R.id.tv_item_title, R.id.tv_item_content, R.id.tv_hide_recordid});

            keyListView.setAdapter(keyItemAdapter);
            // The refresh listener is attached again each time the list is rebuilt.
            refresh();
        } else {
            String[] itemItems = new String[]{"ItemLeftImg", "ItemImage", "ItemTitle", "ItemContent", "ItemHideRId"};

            for (int i = 0; i < keys.length; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(itemItems[0], LockType.getDrawableIdByLockType(keys[i].lockType));
                map.put(itemItems[1], R.drawable.arrow_right);
                map.put(itemItems[2], keys[i].getStrRoom());
                map.put(itemItems[3], keys[i].getNormalStartTime());
                // The key id goes into the hidden text view, where the click listeners read it
                // back.
                map.put(itemItems[4], String.valueOf(keys[i].keyId));
                listItem.add(map);
            }
            keyItemAdapter = new SimpleAdapter(this
                    , listItem
                    , R.layout.key_item
                    , itemItems
                    , new int[]{R.id.iv_item_left, R.id.iv_item_img, R.id.tv_item_title, R.id.tv_item_content, R.id.tv_hide_recordid});

            keyListView.setAdapter(keyItemAdapter);
            refresh();
        }
    }

    private void refresh() {
        ((MyListView)keyListView).setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Runs on a background thread, so the one-second pause does not block
                            // the UI; onPostExecute then runs on the UI thread.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;

                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The room cache is refreshed before any request, so saveKey's duplicate
                        // check sees the current database.
                        loadKeyArrays();//load all keys into arrays


                        // A logged-in user is always preferred; lastUserId is used only when no
                        // one is logged in and neither counter has been set.
                        if (Login.userId != null) {
                            if ((orderRequestCount == 0)) {
                                getOrder(Login.userId);
                                orderRequestCount++;
                                orderRequestCount2++;
                            }
                        } else {
                            if ((lastUserId != null) && (orderRequestCount == 0) && (orderRequestCount2 == 0)) {
                                orderRequestCount++;
                                orderRequestCount2++;
                                getOrder(lastUserId);
                            }
                        }

                        keyItemAdapter.notifyDataSetChanged();
                        ((MyListView)keyListView).onRefreshComplete();
                    }

                }.execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in the latest onStart and drops the reference.
        keyDb.closeDb();
        keyDb = null;
    }

    private void toast(String msg) {
        // Uses the static application context, so the toast does not need this activity to be
        // alive.
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Back key exits the application, menu key closes this screen
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back calls ExitApplication's exit, and the event then goes on to the default
            // handling.
            ExitApplication.getInstance().exit();
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu closes only this screen.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Click return button
     */
    private View.OnClickListener onBtnTitleBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens MainActivity without finishing this screen.
            Intent intent = new Intent();
            intent.setClass(KeyList.this, MainActivity.class);
            startActivity(intent);
        }
    };
}
