/*
 * Robolectric tests of app start. LaunchActivity finishes at once and starts the privacy screen,
 * or the lock list once acceptance is stored. AppState.reset before each test gives a fresh app
 * state. On the privacy screen the dialog's neutral button accepts, while cancelling closes the
 * screen without storing anything.
 */
package de.lorvenex.easyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lorvenex.easyapp.activities.AcceptPrivacyActivity;
import de.lorvenex.easyapp.activities.LaunchActivity;
import de.lorvenex.easyapp.activities.locklist.OpenLockActivity;
import de.lorvenex.easyapp.data.setup.Globals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    /**
     * Builds the launch activity, checks that it finished, and returns the intent it started, or
     * null if it started none.
     */
    private Intent launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity();
    }

    /**
     * Set by privacyDialog, so tests can check the privacy screen after its dialog closes.
     */
    private AcceptPrivacyActivity privacy;

    private AlertDialog privacyDialog() {
        Intent next = launch();
        assertEquals(AcceptPrivacyActivity.class.getName(), next.getComponent().getClassName());
        privacy = Robolectric.buildActivity(AcceptPrivacyActivity.class, next).setup().get();
        // The last alert dialog shown is taken to be the privacy dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void acceptingThePrivacyDialogStoresItAndOpensTheLockList() {
        AlertDialog dialog = privacyDialog();
        // The neutral button, not the positive one, accepts. Idling the main looper runs the work
        // the click posted.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Globals.hasAcceptedPrivacyPolicy(RuntimeEnvironment.getApplication()));
        assertTrue(privacy.isFinishing());
        Intent next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(OpenLockActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void cancellingClosesStoresNothingAndAsksAgain() {
        AlertDialog dialog = privacyDialog();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Globals.hasAcceptedPrivacyPolicy(RuntimeEnvironment.getApplication()));
        assertTrue(privacy.isFinishing());
        // A null next intent means nothing was started after the dialog was cancelled.
        assertNull(shadowOf(privacy).getNextStartedActivity());
        // A new launch must show the privacy screen again, which proves the refusal was not
        // stored.
        privacyDialog();
    }

    @Test
    public void launchWithAcceptanceGoesStraightToTheLockList() {
        // Acceptance is stored before launch, so the privacy screen is skipped.
        Globals.setHasAcceptedPrivacyPolicy(RuntimeEnvironment.getApplication(), true);
        Intent next = launch();
        assertEquals(OpenLockActivity.class.getName(), next.getComponent().getClassName());
        OpenLockActivity lockList = Robolectric.buildActivity(OpenLockActivity.class, next).setup().get();
        assertNotNull(lockList.findViewById(R.id.lockRecyclerView));
    }
}
