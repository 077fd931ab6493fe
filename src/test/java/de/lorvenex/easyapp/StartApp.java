package de.lorvenex.easyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import de.lorvenex.easyapp.stubs.StandInKeyStore;
import de.lorvenex.easyapp.stubs.StandInLock;

/**
 * The start command (README): boots the app in Robolectric from the manifest's launcher activity,
 * as a phone's launcher would, with Bluetooth on and one stand-in lock in range, and saves a PNG
 * picture of each screen it reaches under target/screens/. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File screens = new File("target/screens");
    private int pictures = 0;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        AppState.reset(); // starts the manifest's content providers, as a phone does with the app
        StandInKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        StandInLock lock = new StandInLock("AA:BB:CC:DD:EE:01", "Front door");

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Follows each activity the previous one starts, picturing each, until one starts no
        // further activity.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Lets the screen settle before it is pictured.
            AppWithLock.run(600);
            picture(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // The person accepts the privacy statement.
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                AppWithLock.run(600);
            }
            // Takes the started intent off the queue, so each one is followed only once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The lock advertises only after the last screen, so the final picture shows it in range.
        lock.advertise(-55);
        AppWithLock.run(600);
        picture(activity);
    }

    /** Draws the activity's window, and a dialog shown over it, into target/screens/NN-Activity.png. */
    private void picture(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws unless the window has a nonzero width and height, so the activity
        // must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Half-opaque black dims the screen behind the dialog.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centres the dialog. At 360dp and xhdpi the screen is 720 px wide, so a 600 px dialog
            // is moved 60 px to the right.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // Two digits keep the files sorted in the order taken, for up to 99 pictures.
        File file = new File(screens, String.format("%02d-%s.png", ++pictures, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
    }
}
