/*
 * Provides two helpers used before each server call: a check that some network is connected or
 * connecting, and a lookup of the configured server URL, to which callers append an endpoint path.
 */
package com.evdatix.xeederbluelock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdatix.tol.Config;
import com.evdatix.tol.XConstants;

public class Pubfunction {

    /**
     * check whether WIFI, mobile or the active network is connected or connecting
     */
    public boolean isConnected(Context context) {
        // Starts at true and becomes false only if Wi-Fi, mobile data and the active network all
        // fail the check.
        boolean ret = true;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks Wi-Fi first, then mobile data, then the active network; a link that is still
        // connecting also counts.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()){
                networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnectedOrConnecting()){
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * get server address in the configuration file
     */
    public String getServerUrl(Context context) {
        String url = "";

        Config config = new Config(context);
        // Returns the stored server address or, if none is configured, the built-in default URL.
        url = config.getValue(XConstants.CONFIG_KEY_SERVER, "https://www.keyservice.example");
        return url;
    }
}
