/*
 * Adapter for the four device-settings pages. It creates the fragment for each position and gives
 * every fragment the same device uid in a Bundle under SELECTED_DEVICE.
 */
package de.lorvenex.easyapp.activities.device_settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.lorvenex.easyapp.activities.device_settings.fragments.events.EventsTabFragment;
import de.lorvenex.easyapp.activities.device_settings.fragments.info.DoorInfoTabFragment;
import de.lorvenex.easyapp.activities.device_settings.fragments.settings.SettingsTabFragment;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.UserTabFragment;

public class Pager extends FragmentPagerAdapter
{
    String selectedDevice;

    /**
     * The device string is the uid from the activity's intent, not a Device object.
     */
    public Pager(FragmentManager fm, String device)
    {
        super(fm);
        selectedDevice = device;
    }

    /**
     * A fresh Bundle and fragment are built on each call. FragmentPagerAdapter only calls this for
     * a position whose fragment is not already held by the FragmentManager.
     */
    @Nullable
    @Override
    public Fragment getItem(int position)
    {
        //Returning the current tabs

        Bundle bundle = new Bundle();
        bundle.putString("SELECTED_DEVICE", selectedDevice);

        switch (position)
        {
            case 0:
                UserTabFragment tab1 = new UserTabFragment();
                tab1.setArguments(bundle);
                return tab1;
            case 1:
                DoorInfoTabFragment tab2 = new DoorInfoTabFragment();
                tab2.setArguments(bundle);
                return tab2;
            case 2:
                EventsTabFragment tab3 = new EventsTabFragment();
                tab3.setArguments(bundle);
                return tab3;
            case 3:
                SettingsTabFragment tab4 = new SettingsTabFragment();
                tab4.setArguments(bundle);
                return tab4;
            // Positions outside 0–3 return null. getCount keeps the pager from asking for them.
            default:
                return null;
        }
    }

    /**
     * Must equal the number of tabs added in DeviceSettingsActivity and the cases above.
     */
    @Override
    public int getCount()
    {
        //return number of tabs
        return 4;
    }
}
