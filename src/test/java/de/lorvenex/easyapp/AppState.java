package de.lorvenex.easyapp;

import androidx.core.content.FileProvider;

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

    public static void reset() throws Exception {
        AppHolder.reset();
        for (Class<?> singleton : new Class<?>[]{SetupDatabase.class, LockingSystemDatabase.class, Devices.class, Users.class,
                DevicePassphraseManager.class}) {
            set(singleton, "instance", null);
        }
        set(SMEventManager.class, "globalInstance", new SMEventManager());
        // FileProvider keeps the folders of the first Application it served.
        ((java.util.Map<?, ?>) get(FileProvider.class, "sCache")).clear();
        Class<?> queue = Class.forName("de.lorvenex.easyapp.ble.BluetoothService$BluetoothQueue");
        ((java.util.Queue<?>) get(queue, "queue")).clear();
        set(queue, "transferInProgress", false);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
