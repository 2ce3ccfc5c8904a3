/*
 * Drives the Login screen in Robolectric against a local HTTP key server and checks the result of
 * each login. press resets the app's statics, sets the server address, fills the phone and
 * password fields and clicks Login. logIn does the same and then waits for the reply's toast. Each
 * test then checks the toast text, the users in UserDb and the screen started next. tearDown
 * switches the BLE adapter off after every test.
 */
package com.evdatix.xeederbluelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.db.UserDb;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        // Turns the adapter off that Phone.start turned on, so one test's radio state does not
        // carry into the next.
        Phone.stop();
    }

    /** Types phone and password on the Login screen and presses Login. */
    static Login press(String server, String phone, String password) {
        // Must come before the activity is built, because it resets the app's statics; a null
        // server leaves the stored server setting as it was.
        Phone.start(server);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click only starts the login, so press returns before any reply has come back.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in and waits for the reply's toast. */
    static Login logIn(String server, String phone, String password) {
        Login login = press(server, phone, password);
        // Polls the main looper in 10 ms steps for up to 5 s and ignores a timeout, so a missing
        // toast shows up as a failed assertion in the caller.
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        return login;
    }

    @Test
    public void aGoodPasswordStoresTheUserAndOpensKeyList() throws Exception {
        // In Phone.KEY_SERVER_DATA, phone 13800000001 with password secret belongs to user id 23.
        Login login = logIn(Phone.keyServer(), "13800000001", "secret");
        assertEquals("Please refresh", ShadowToast.getTextOfLatestToast());
        KeyInfo[] users = new UserDb(login).getAllKeys();
        assertEquals(1, users.length);
        // The stored user keeps its id in hotelName, as Phone.storeUser also does.
        assertEquals("23", users[0].hotelName);
        assertEquals(KeyList.class, Phone.next(login).getClass());
    }

    @Test
    public void aWrongPasswordIsTurnedAway() throws Exception {
        // A wrong password makes the server answer "0", so no user is stored and no screen is
        // started.
        Login login = logIn(Phone.keyServer(), "13800000001", "guess");
        assertEquals("Please send key to mobile phone", ShadowToast.getTextOfLatestToast());
        assertNull(new UserDb(login).getAllKeys());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aReplyThatIsNoUserIdIsTurnedAway() throws Exception {
        // Port 0 lets the OS pick a free port; every path gets a 200 reply whose body is not a
        // user id.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "Server busy".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            Login login = logIn("http://127.0.0.1:" + server.getAddress().getPort(), "13800000001", "secret");
            assertEquals("Please send key to mobile phone", ShadowToast.getTextOfLatestToast());
            assertNull(new UserDb(login).getAllKeys());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aReplyThatWaitsThroughAGarbageCollectionIsStillHandled() throws Exception {
        // press does not wait, so the request is still in flight while the test sleeps and
        // requests a collection; the toast must still appear afterwards.
        press(Phone.keyServer(), "13800000001", "guess");
        Thread.sleep(1000);
        System.gc();
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("Please send key to mobile phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anHttpFailureIsShown() throws Exception {
        // The key server only serves paths under /http/, so requests under /elsewhere fail with an
        // HTTP error instead of getting a login reply.
        logIn(Phone.keyServer() + "/elsewhere", "13800000001", "secret");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login Fail:"));
    }

    @Test
    public void emptyFieldsAndNoNetworkSendNothing() {
        // An empty phone number is caught before any request is sent, so no server is needed.
        logIn(null, "", "secret");
        assertEquals("Please input Mobile Phone", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts stops the next logIn from returning at once on the old
        // toast.
        ShadowToast.reset();
        logIn(null, "13800000001", "");
        assertEquals("Please input Password", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Clearing the Wi-Fi, mobile and active network info leaves the app with no network to
        // use.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setActiveNetworkInfo(null);
        logIn(null, "13800000001", "secret");
        assertEquals("Network is unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerOpensRegisterCountry() {
        Phone.start(null);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterCountry.class, Phone.next(login).getClass());
    }
}
