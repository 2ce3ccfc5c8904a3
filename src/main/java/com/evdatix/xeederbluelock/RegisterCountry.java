/*
 * Shows the register layout under a custom title bar and adds itself to ExitApplication, so a
 * later exit() finishes it too.
 */
package com.evdatix.xeederbluelock;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.evdatix.exit.ExitApplication;

/**
 * The register screen that Login's Register button opens.
 */
public class RegisterCountry extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.register_country);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_register);
        ExitApplication.getInstance().addActivity(this);
    }
}
