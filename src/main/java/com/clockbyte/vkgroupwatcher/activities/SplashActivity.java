/*
 * Launch screen with no content view of its own: onCreate starts MainContainerActivity_ and
 * finishes, so back never returns here.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens the main container and closes itself
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainContainerActivity_.intent(this).start();
        this.finish();
    }
}
