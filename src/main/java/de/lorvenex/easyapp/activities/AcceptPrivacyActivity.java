/*
 * Gate for the privacy policy: users who have not accepted it are asked first, and accepting
 * stores the choice and moves on to OpenLockActivity.
 */
package de.lorvenex.easyapp.activities;

import android.content.Intent;
import android.os.Bundle;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.locklist.OpenLockActivity;
import de.lorvenex.easyapp.data.setup.Globals;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.Helper;

public class AcceptPrivacyActivity extends EasyAppBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_accept_privacy);

        // The dialog's buttons decide the outcome. On OK the choice is stored and OpenLockActivity
        // opens. On Cancel the activity only closes, so nothing is stored and the prompt appears
        // again on the next launch.
        if (!Globals.hasAcceptedPrivacyPolicy(this)) {
            Alerts.showPrivacyDialog(this, new Helper.AlertButtonClickHandler() {
                @Override
                public void onOk() {
                    Globals.setHasAcceptedPrivacyPolicy(AcceptPrivacyActivity.this, true);
                    Intent intent = new Intent(AcceptPrivacyActivity.this, OpenLockActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        } else {
            // Reached when the policy was accepted earlier. The activity still forwards and
            // closes, so it never stays on the back stack.
            Intent intent = new Intent(AcceptPrivacyActivity.this, OpenLockActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
