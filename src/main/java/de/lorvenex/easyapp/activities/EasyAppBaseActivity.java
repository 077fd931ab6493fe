/*
 * Base activity for the app. It records the foreground activity in the EasyApp application object
 * and clears it when this activity pauses or is destroyed. It applies the locale from LocaleHelper
 * before the context attaches. While each instance exists, it watches the process lifecycle, and
 * when the whole app goes to the background it tells Devices to remove devices without
 * permissions. It also holds one progress overlay shared across all activities.
 */
package de.lorvenex.easyapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import de.lorvenex.easyapp.EasyApp;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.utils.Helper;
import de.lorvenex.easyapp.utils.LocaleHelper;

public class EasyAppBaseActivity extends AppCompatActivity implements DefaultLifecycleObserver {
    /**
     * The field is static, so any subclass can hide an overlay that a different activity showed.
     */
    protected static View currentProgressOverlay = null;
    protected EasyApp mMyApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setCurrentActivity, which the alert helpers below also rely on through
        // mMyApp.
        mMyApp = (EasyApp)this.getApplication();
        mMyApp.setCurrentActivity(this);
        // Each instance adds itself to the process-wide lifecycle and removes itself in
        // onDestroy, so onStop below runs once for every such activity that still exists.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Called for process-level stops, meaning the whole app has left the foreground, not for
        // this activity's own onStop.
        Devices.instance().removeDevicesWithoutPermissions();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume()
    {
        // Set again on every resume, because the activity that paused before this one may have
        // cleared the reference.
        mMyApp.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        clearReferences();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.onDestroy();
    }

    private void clearReferences()
    {
        // Clears the reference only if it still points at this activity. When a new activity
        // resumes before the old one is destroyed, the newer reference stays.
        if(this.equals(mMyApp.getCurrentActivity()))
            mMyApp.setCurrentActivity(null);
    }

    @Override
    public EasyApp getApplicationContext() {
        // AppCompat asks for it inside super.onCreate, before mMyApp is set.
        return (EasyApp) getApplication();
    }

    protected void simpleMessageAlert(int title, int message, Helper.AlertButtonClickHandler handler)
    {
        mMyApp.simpleMessageAlert(title, message, handler);
    }

    protected void simpleMessageAlert(String title, String messageString, final Helper.AlertButtonClickHandler handler)
    {
        mMyApp.simpleMessageAlert(title, messageString, handler);
    }


    /**
     * Fades the shared overlay out over 500 ms and drops the reference, so a second call does
     * nothing.
     */
    protected void stopOverlay() {
        if (currentProgressOverlay != null) {
            Helper.animateView(currentProgressOverlay, View.GONE, 0, 500);
            currentProgressOverlay = null;
        }
    }
}
