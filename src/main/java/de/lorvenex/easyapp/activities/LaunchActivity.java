/*
 * Entry activity with no layout of its own: it checks the stored privacy flag and forwards to
 * OpenLockActivity if the policy was accepted, otherwise to AcceptPrivacyActivity.
 */
package de.lorvenex.easyapp.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.lorvenex.easyapp.activities.locklist.OpenLockActivity;
import de.lorvenex.easyapp.data.setup.Globals;

public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> activity;
        if (Globals.hasAcceptedPrivacyPolicy(this)) {
            activity = OpenLockActivity.class;
        } else {
            activity = AcceptPrivacyActivity.class;
        }
        Intent intent = new Intent(LaunchActivity.this, activity);
        startActivity(intent);
        // Finishing right away means pressing back from the next screen does not return to this
        // empty activity.
        finish();
    }

}
