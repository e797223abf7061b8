/*
 * Sets the requested screen orientation in onCreate, portrait unless UiUtils reports a tablet, in
 * which case landscape. It also stores the activity itself and the application context in
 * protected fields that subclasses can use once super.onCreate has returned.
 */
package com.valnomex.esigna.mobile.box.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.support.UiUtils;

public class OrientationActivity extends AppCompatActivity {
    protected Activity activity;
    protected Context context;

    // Phones are locked to portrait, tablets to landscape
    private void applyOrientation() {
        if (!UiUtils.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        context = getApplicationContext();

        // This runs after the fields are assigned, because applyOrientation reads context.
        applyOrientation();
    }
}
