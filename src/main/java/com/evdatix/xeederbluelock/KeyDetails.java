/*
 * Shows the details of one stored key. onCreate installs a custom title bar and binds the detail
 * views in init. processIntent then reads the record id from the launching intent, loads that
 * KeyInfo from KeyDb and fills the views. Access fields read "yes" only when the stored string has
 * the expected length; otherwise the layout's text stays. The return button opens KeyList, and the
 * menu key finishes the activity.
 */
package com.evdatix.xeederbluelock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatix.exit.ExitApplication;
import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.db.KeyDb;

public class KeyDetails extends Activity {
    private Context context;
    private static Context mContext;
    private TextView tvTitle;
    private LinearLayout llCommonDoors;
    private TextView tvCommonDoors;
    private LinearLayout llLiftAccess;
    private TextView tvLiftAccess;
    private LinearLayout llRoom;
    private TextView tvRoom;
    private LinearLayout llbegindate;
    private TextView tvBegin;
    private LinearLayout llenddate;
    private TextView tvEnd;
    private TextView tvLockType;
    private KeyDb keyDb;

    private TextView tvKeyFromLiftAccess;
    private TextView tvKeyFromlock;
    private LinearLayout llKeyFromLiftAccess;
    private LinearLayout llKeyFromlock;
    private TextView tvAddTime;
    private LinearLayout lladddate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which throws if content is already
        // set, and setFeatureInt must come after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.key_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar_detail);
        // This must be assigned before processIntent, which builds KeyDb from it.
        context = getApplicationContext();

        // init must run first, because processIntent writes into the views that init looks up.
        init();
        processIntent();

    }

    private void init() {
        tvTitle = findViewById(R.id.tv_title_title);
        llCommonDoors = findViewById(R.id.ll_CommonDoors);
        tvCommonDoors = findViewById(R.id.tv_details_CommonDoors);
        llLiftAccess = findViewById(R.id.ll_LiftAccess);
        tvLiftAccess = findViewById(R.id.tv_details_LiftAccess);
        llRoom = findViewById(R.id.ll_room);
        tvRoom = findViewById(R.id.tv_details_room);
        llbegindate = findViewById(R.id.ll_begindate);
        tvBegin = findViewById(R.id.tv_details_begindate);
        llenddate = findViewById(R.id.ll_enddate);
        tvEnd = findViewById(R.id.tv_details_enddate);
        lladddate = findViewById(R.id.ll_adddate);
        tvAddTime = findViewById(R.id.tv_details_adddate);

        llKeyFromLiftAccess = findViewById(R.id.ll_KeyFromLiftAccess);
        tvKeyFromLiftAccess = findViewById(R.id.tv_details_KeyFromLiftAccess);
        llKeyFromlock = findViewById(R.id.ll_KeyFromlock);
        tvKeyFromlock = findViewById(R.id.tv_details_KeyFromlock);

        // 添加Activity到容器中
        ExitApplication.getInstance().addActivity(this);

        findViewById(R.id.returnButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Starts KeyList without finishing this activity, so it stays on the back
                        // stack.
                        Intent intent = new Intent();
                        intent.setClass(KeyDetails.this, KeyList.class);
                        startActivity(intent);
                    }
                });
    }

    private void setView(int lockType) {
    }

    private void processIntent() {
        Intent intent = getIntent();
        // A missing extra gives recordId 0, which is passed to getKey like any other id. A null
        // key leaves the views as the layout set them.
        int recordId = intent.getIntExtra("recordId", 0);

        KeyDb keyDb = new KeyDb(context);
        KeyInfo key = keyDb.getKey(recordId);

        if (key != null) {
            setView(key.lockType);
            // Lift access shows "yes" only for a 28-character string and common doors only for an
            // 8-character one. Any other length leaves the text untouched.
            if (key.getStrLiftAccess().length() == 28) {
                tvLiftAccess.setText("yes");
            }
            if (key.getStrCommonDoors().length() == 8) {
                tvCommonDoors.setText("yes");
            }
            tvRoom.setText(key.getStrRoom());
            tvBegin.setText(key.getNormalStartTime());
            tvEnd.setText(key.getNormalEndTime());

            // The same rule at 64 characters applies to the lift access key and, for the lock key,
            // to hotelCode.
            if (key.getStrLiftAccessKey().length() == 64) {
                tvKeyFromLiftAccess.setText("yes");
            }
            if (key.hotelCode.length() == 64) {
                tvKeyFromlock.setText("yes");
            }

        }
        // The database is closed whether or not a key was found.
        keyDb.closeDb();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key finishes the activity, and the event still goes on to the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }
}
