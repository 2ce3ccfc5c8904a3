package com.evdatix.xeederbluelock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.db.KeyDb;
import com.cyrazo.pub.db.UserDb;
import com.evdatix.obj.ConstUtil;
import com.evdatix.tol.Config;
import com.evdatix.tol.XConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test support: the phone the app runs on (Robolectric, with BLE switched on), and ways to drive it. */
class Phone {
    static final String KEY_101 = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
    static final String KEY_102 = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    static final String LIFT_KEY = "FFEEDDCCBBAA99887766554433221100FFEEDDCCBBAA99887766554433221100";
    /** The stub key server's data: user 23 has two keys, user 24 none. */
    static final String[] KEY_SERVER_DATA = {
        "user,13800000001,secret,23",
        "user,13800000002,nokeys,24",
        "key,23,101," + KEY_101 + ",2026-12-01 14:00:00,2026-12-31 12:00:00,00000005,0300000000000000000000000000,"
                + LIFT_KEY + ",Harbour Hotel",
        "key,23,102," + KEY_102 + ",2026-12-02 14:00:00,2026-12-30 12:00:00,00000000,,,Harbour Hotel"};
    private static String keyServer;

    /** A newly started app process on a phone with BLE on: the app's statics as a fresh start leaves them. */
    static Application start(String server) {
        MainActivity.scanning = false;
        MainActivity.commState = ConstUtil.CS_Finished;
        MainActivity.sendingLiftKey = 0;
        MainActivity.userId = "11";
        Login.userId = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        if (server != null) {
            new Config(app).setValue(XConstants.CONFIG_KEY_SERVER, server);
        }
        return app;
    }

    /** The address of stubs/KeyServer.java, started once on a free port with KEY_SERVER_DATA. */
    static synchronized String keyServer() throws Exception {
        if (keyServer == null) {
            Path data = Files.createTempFile("keys", ".txt");
            Files.write(data, Arrays.asList(KEY_SERVER_DATA));
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/KeyServer.java", "0", data.toString()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            keyServer = line.substring(line.indexOf("http://"));
        }
        return keyServer;
    }

    /** Whether the app calls System.exit while this runs; the exit is trapped, and ends the run. */
    static boolean exits(Runnable run) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            run.run();
            return false;
        } catch (SecurityException e) {
            return e.getMessage().startsWith("System.exit");
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Switches the radio off, so that a finished test's MainActivity thread stops using it. */
    static void stop() {
        shadowOf(adapter()).setEnabled(false);
    }

    /** Whether the app is scanning for locks. */
    static boolean scanning() {
        return !shadowOf(adapter()).getLeScanCallbacks().isEmpty();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A logged-in user, as Login stores one. */
    static void storeUser(String userId) {
        KeyInfo user = new KeyInfo();
        user.hotelName = userId;
        user.setStartTime("2017/02/03");
        user.setEndTime("2017/02/03");
        user.setHotelCode("12345678");
        user.setRooms(new short[]{111});
        new UserDb(RuntimeEnvironment.getApplication()).addKey(user);
    }

    /** A key, as KeyList stores a fetched one. */
    static void storeKey(int room, String key, String doors, String lift, String liftKey) {
        KeyInfo info = new KeyInfo();
        info.lockType = 1;
        info.setStartTime("2026-12-01 14:00:00");
        info.setEndTime("2026-12-31 12:00:00");
        info.setHotelCode(key);
        info.setRooms(new short[]{(short) room});
        info.setCommonDoors(doors);
        info.setLiftAccess(lift);
        info.setLiftAccessKey(liftKey);
        new KeyDb(RuntimeEnvironment.getApplication()).addKey(info);
    }

    /** Lets time pass, on the main looper and for the app's own threads, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Opens the screen that the given one started last, as the system would. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the screen's visible views, title included, one a line. */
    static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                texts.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
