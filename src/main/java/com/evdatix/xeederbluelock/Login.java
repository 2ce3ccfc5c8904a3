/*
 * Signs a user in with a phone number and password, hashing the password before posting it with
 * the app name to the Login endpoint. A numeric reply greater than zero becomes the static userId
 * and is saved in UserDb as a key record whose hotelName holds the id. The screen then returns to
 * KeyList, which reads Login.userId, or that saved record when no one is logged in, to request the
 * user's keys. The other buttons open registration or the key list.
 */
package com.evdatix.xeederbluelock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdatix.exit.ExitApplication;
import com.evdatix.obj.Debug;
import com.evdatix.tol.Config;
import com.evdatix.tol.Md5;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyrazo.pub.cls.KeyFrom;
import com.cyrazo.pub.cls.KeyInfo;
import com.cyrazo.pub.cls.LockType;
import com.cyrazo.pub.db.UserDb;

public class Login extends Activity implements View.OnClickListener {
    private static final String TAG = "Login";
    //current context
    private static Context mContext;
    private static long tempTime = 0;
    /**
     * Incremented on each successful login in rememberUser.
     */
    static int loginCount = 0;
    /**
     * Static, so KeyList reads it directly; null until a login succeeds.
     */
    static String userId = null;
    /**
     * Set to the entered phone number before the request is sent, so it holds the value even if
     * the login fails.
     */
    static String mobilephone = null;
    private static AsyncHttpClient myClient = new AsyncHttpClient();

    private ProgressDialog progressDialog;
    private Button btnConfig = null;
    private EditText edtUsername = null;
    private EditText edtPassword = null;

    private Button btnLogin;
    private Button btnRegist;

    private EditText ServerUrl = null;
    private Config cConfig = null;
    private Debug debug = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_login);
        mContext = getApplicationContext();

        cConfig = new Config(mContext);
        debug = new Debug();

        initialize();
    }

    /**
     * initialization view
     */
    private void initialize() {
        edtUsername = findViewById(R.id.username);
        edtPassword = findViewById(R.id.password);

        btnConfig = findViewById(R.id.returnButton);
        btnLogin = findViewById(R.id.btn_login);
        btnRegist = findViewById(R.id.btn_register);

        btnConfig.setOnClickListener(this);

        btnLogin.setOnClickListener(this);
        btnRegist.setOnClickListener(this);

        ExitApplication.getInstance().addActivity(this);
        edtUsername.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_register:
                gotoRegister();
                break;

            case R.id.returnButton:
                // Despite its name, exit() opens the key list.
                exit();
                break;
            default:
                break;
        }
    }

    /**
     * check and login
     */
    private void login() {
        //get input value
        String username = edtUsername.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();

        //check input data
        if ("".equals(username)) {
            toast("Please input Mobile Phone");

        } else if ("".equals(password)) {
            toast("Please input Password");
        } else {
            // Set only after both fields have passed the empty checks.
            mobilephone = username;
            RequestParams params = new RequestParams();
            params.put("username", username);
            // Only the Md5.getMD5 result of the trimmed password is sent.
            params.put("password", Md5.getMD5(password));
            params.put("appname", "nfc");

            String postUrl = new Pubfunction().getServerUrl(mContext) + "/http/Login.ashx";
            postData(params, postUrl);
        }



    }

    /**
     * return to the key list
     */
    private void exit() {

        // Starts KeyList without finishing this screen, so Login stays on the back stack.
        Intent intent = new Intent();
        intent.setClass(Login.this, KeyList.class);
        startActivity(intent);
    }

    /**
     * go to Register
     */
    public void gotoRegister() {
        Intent intent = new Intent();
        intent.setClass(Login.this, RegisterCountry.class);
        startActivity(intent);
    }


    /**
     * remember the logged-in user and store a placeholder key holding its id
     */
    public void rememberUser(String userid) {
        // KeyList.loadLastUserId reads back only hotelName from the newest record; the other
        // fields are fixed values that let the record be stored as a key.
        userId = userid;
        loginCount++;

        UserDb userDb = new UserDb(this);
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.hotelName = userid;
        keyInfo.lockType = LockType.HOTEL_USE;
        keyInfo.setCardType((byte) 4);
        keyInfo.keyType = 11;
        keyInfo.keyFrom = KeyFrom.BY_ORDER;
        keyInfo.setStartTime("2017/02/03");
        keyInfo.setEndTime("2017/02/03");
        keyInfo.setFlags(false);
        keyInfo.setHotelCode("12345678");
        keyInfo.setRooms(new short[]{111});
        userDb.addKey(keyInfo);
    }


    public void postData(RequestParams params, String postUrl) {
        Pubfunction pubfunction = new Pubfunction();

        if (!pubfunction.isConnected(getApplicationContext())) {
            toast("Network is unavailable");
        } else {
            myClient.post(postUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progressDialog = new ProgressDialog(Login.this);
                    progressDialog.setCancelable(true);
                    progressDialog.setMessage("Login...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                }

                @Override
                public void onSuccess(String response) {
                    progressDialog.dismiss();

                    // Non-numeric or out-of-range replies become 0. For example, "1234" gives 1234
                    // and logs in, while "-1" or "error" reaches the else branch.
                    int returnedId = isInteger(response) ? Integer.valueOf(response).intValue() : 0;
                    if (returnedId > 0) {
                        toast("Please refresh");
                        // The raw reply text is stored as the user id.
                        rememberUser(response);

                        Intent intent = new Intent();//登录成功返回keylist进入刷新数据
                        intent.setClass(Login.this, KeyList.class);
                        startActivity(intent);

                    } else {
                        toast("Please send key to mobile phone");
                    }

                }

                @Override
                public void onFailure(Throwable e, String response) {
                    progressDialog.dismiss();
                    toast("Login Fail:" + response);
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();

                }
            });
        }
    }


    /**
     * Returns true only when Integer.parseInt accepts the whole string; null, " 12" or values
     * beyond int range give false, while "+12" gives true.
     */
    public static boolean isInteger(String str) {
        boolean flag = false;
        try {
            Integer.parseInt(str);
            flag = true;
        } catch (NumberFormatException e) {         // string -> int, exception
        }
        return flag;
    }

    private void toast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key ends the whole process.
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }


}
