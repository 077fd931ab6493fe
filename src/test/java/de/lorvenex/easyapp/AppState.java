package de.lorvenex.easyapp;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventManager;
import de.lorvenex.easyapp.data.LockingSystemDatabase;
import de.lorvenex.easyapp.data.devices.DevicePassphraseManager;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;

/**
 * Robolectric gives each test a new Application but keeps the classes' static state: this drops the
 * app's singletons and the libraries' caches of the old Application, so that each test starts like
 * a freshly started app.
 */
public class AppState {
    /**
     * The Application whose providers were last started, compared by identity.
     */
    private static Application providersStartedFor;

    public static void reset() throws Exception {
        AppHolder.reset();
        // Each of these keeps a static "instance"; nulling it drops the state built for the old
        // Application.
        for (Class<?> singleton : new Class<?>[]{SetupDatabase.class, LockingSystemDatabase.class, Devices.class, Users.class,
                DevicePassphraseManager.class}) {
            set(singleton, "instance", null);
        }
        set(SMEventManager.class, "globalInstance", new SMEventManager());
        // FileProvider keeps the folders of the first Application it served.
        ((java.util.Map<?, ?>) get(FileProvider.class, "sCache")).clear();
        // Queued requests and the busy flag would otherwise carry over into the next test's
        // transfers.
        Class<?> queue = Class.forName("de.lorvenex.easyapp.ble.BluetoothService$BluetoothQueue");
        ((java.util.Queue<?>) get(queue, "queue")).clear();
        set(queue, "transferInProgress", false);
        // ProcessLifecycleOwner is one for the whole process: it starts anew, with no screen started.
        LifecycleOwner process = ProcessLifecycleOwner.get();
        // Counters at zero with pause and stop already sent: the process counts as stopped, as
        // before any activity starts.
        setField(process, "mRegistry", new LifecycleRegistry(process));
        setField(process, "mStartedCounter", 0);
        setField(process, "mResumedCounter", 0);
        setField(process, "mPauseSent", true);
        setField(process, "mStopSent", true);
        // A phone starts the manifest's content providers with the app; Robolectric leaves them
        // unstarted, so they start here, once for each test's Application.
        Application app = RuntimeEnvironment.getApplication();
        // A second reset within one test must not create the providers twice.
        if (providersStartedFor != app) {
            providersStartedFor = app;
            // The manifest must declare at least one provider, as providers is null when there are
            // none.
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        }
    }

    /**
     * Reads a static field, private ones included.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field, private ones included.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        // getDeclaredField does not search superclasses, so the field must be declared on the
        // owner's own class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
