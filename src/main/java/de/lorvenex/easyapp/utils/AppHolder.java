/*
 * Gives static access to the running Application, and to the current activity when one exists, so
 * code without a Context can look up strings and colors. A static initializer fetches the
 * Application by reflection, and getContext fetches it again after reset has cleared it.
 */
package de.lorvenex.easyapp.utils;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;

import de.lorvenex.easyapp.EasyApp;

public class AppHolder {

    private static Application APP;

    static {
        init();
    }

    public static Context getContext() {
        if (APP == null) {
            AppHolder.init();
        }
        // The cast assumes the Application is an EasyApp. Any other Application class throws
        // ClassCastException here.
        EasyApp easyApp = (EasyApp) APP;
        if (easyApp.getCurrentActivity() == null) {
            return APP.getApplicationContext();
        }
        return easyApp.getCurrentActivity();
    }

    public static String getString(int id) {
        return getContext().getString(id);
    }

    public static String getString(int id, Object... args) {
        return getContext().getString(id, args);
    }

    public static int getColor(int id) {
        return getContext().getColor(id);
    }

    public static void reset() {
        AppHolder.APP = null;
    }

    // obtains the running Application via the hidden ActivityThread API
    private static void init() {
        try {
            Class<?> c = Class.forName("android.app.ActivityThread");
            Method m = c.getDeclaredMethod("currentApplication");
            APP = (Application) m.invoke(null);
        } catch (Throwable t) {
            // Any reflection failure becomes an AssertionError. Thrown from the static
            // initializer, it makes the class fail to initialize.
            throw new AssertionError(t);
        }
    }

}
