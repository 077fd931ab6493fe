/*
 * Settings screen for one device, chosen by the uid in the SELECTED_DEVICE intent extra. It builds
 * four tabs (users, door info, events, options) and backs them with a Pager of fragments, linking
 * tabs and pages both ways so swipes and taps stay in sync. It offers a progress overlay that the
 * fragments can drive through the public methods. If the device has no key index yet, it asks the
 * user to go to the options tab.
 */
package de.lorvenex.easyapp.activities.device_settings;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.EasyAppBaseActivity;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.Helper;

public class DeviceSettingsActivity
        extends EasyAppBaseActivity
        implements TabLayout.OnTabSelectedListener
{

    Device device;
    Toolbar toolbar;
    private TabLayout settingsActivityTabLayout;
    private ViewPager viewPager;
    View progressOverlay = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_device_settings);
        Intent intent = getIntent();
        // The same uid is later passed to Pager, so every fragment resolves the same device.
        String selectedDeviceUid = intent.getStringExtra("SELECTED_DEVICE");

        toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }

        // The result is used below without a null check, so the uid must name a device that
        // Devices knows.
        device = Devices.instance().deviceWithUid(selectedDeviceUid);


        toolbar.setTitle(device.getName());
        toolbar.setTitleTextColor(getColor(R.color.titleTextColor));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Setup the tabs
        settingsActivityTabLayout = findViewById(R.id.settingsActivityTabLayout);

        // One colour selector tints all four tab icons, so a selected tab and an unselected tab
        // differ only through this list.
        ColorStateList tabIconColors = getResources().getColorStateList(R.color.tab_icon_color_selector, getTheme());


        TabLayout.Tab userTab = settingsActivityTabLayout.newTab();
        userTab.setText(R.string.user_view_tab_title);
        Drawable iconUserTab = getResources().getDrawable(R.drawable.ic_group_white_24dp, getTheme());
        userTab.setIcon(iconUserTab);
        Drawable wrappedUserTabIcon = DrawableCompat.wrap(iconUserTab);
        wrappedUserTabIcon.setTintList(tabIconColors);
        settingsActivityTabLayout.addTab(userTab);

        TabLayout.Tab doorInfoTab = settingsActivityTabLayout.newTab();
        doorInfoTab.setText(R.string.door_info_tab_title);
        Drawable iconDoorInfoTab = getResources().getDrawable(R.drawable.ic_info_black_24dp, getTheme());
        doorInfoTab.setIcon(iconDoorInfoTab);
        Drawable wrappedDoorInfoTabIcon = DrawableCompat.wrap(iconDoorInfoTab);
        wrappedDoorInfoTabIcon.setTintList(tabIconColors);
        settingsActivityTabLayout.addTab(doorInfoTab);

        TabLayout.Tab eventsLogTab = settingsActivityTabLayout.newTab();
        eventsLogTab.setText(R.string.events_view_tab_title);
        Drawable iconEventsLogTab = getResources().getDrawable(R.drawable.ic_event_note_black_24dp, getTheme());
        eventsLogTab.setIcon(iconEventsLogTab);
        Drawable wrappedEventsLogTabIcon = DrawableCompat.wrap(iconEventsLogTab);
        wrappedEventsLogTabIcon.setTintList(tabIconColors);
        settingsActivityTabLayout.addTab(eventsLogTab);

        TabLayout.Tab optionsTab = settingsActivityTabLayout.newTab();
        optionsTab.setText(R.string.options_view_tab_title);
        Drawable iconOptionsTab = getResources().getDrawable(R.drawable.ic_settings_black_24dp, getTheme());
        optionsTab.setIcon(iconOptionsTab);
        Drawable wrappedOptionsTabIcon = DrawableCompat.wrap(iconOptionsTab);
        wrappedOptionsTabIcon.setTintList(tabIconColors);
        settingsActivityTabLayout.addTab(optionsTab);

        // The tabs are added in this order (users, door info, events, options), which must match
        // the positions that Pager.getItem returns.
        settingsActivityTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Find our view pager
        viewPager = findViewById(R.id.pager);
        // Pass selected device between fragments
        Pager adapter = new Pager(getSupportFragmentManager(), selectedDeviceUid);
        // Add the pager adapter to the view pager
        viewPager.setAdapter(adapter);
        // With four pages, a limit of 3 keeps every page alive around any current page, so
        // switching tabs does not rebuild fragments.
        viewPager.setOffscreenPageLimit(3);
        // A swipe on the pager updates the highlighted tab. The listener on the next line does the
        // reverse, turning a tab tap into a page change.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(settingsActivityTabLayout));
        settingsActivityTabLayout.addOnTabSelectedListener(this);

        progressOverlay = findViewById(R.id.progress_overlay);

        if (this.device.getKeyIndex() == null) {
            // Device does not have a crypto key yet: Prompt the user to create one
            Alerts.simpleDecisionAlert(this, getString(R.string.alert_change_crypto_key_title), getString(R.string.alert_change_crypto_key_message),
                    new Helper.AlertButtonClickHandler() {
                        @Override
                        public void onOk() {
                            // Switch tab to Settings -> Options
                            viewPager.setCurrentItem(3);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Public so fragments can switch pages. It uses the same 0–3 positions as Pager.
     */
    public void selectTab(int tabPos) {
        viewPager.setCurrentItem(tabPos);
    }

    public void setTitle(String titleString)
    {
        toolbar.setTitle(titleString);
    }

    /**
     * Hides the percentage line and fades the overlay to 0.9 alpha over 500 ms. It also stores the
     * overlay in the shared base-class field so stopOverlay can close it.
     */
    public void showOverlay(String title)
    {
        TextView tv = progressOverlay.findViewById(R.id.openLockNameTextView);
        tv.setText(title);
        TextView pv = progressOverlay.findViewById(R.id.progressTextView);
        pv.setVisibility(View.GONE);
        Helper.animateView(progressOverlay, View.VISIBLE, 0.9f, 500);
        currentProgressOverlay = progressOverlay;
    }
    public void setOverlayProgress(int progress) {
        TextView lv = progressOverlay.findViewById(R.id.progressTextView);
        // Zero hides the line; otherwise, for example, 42 shows as "42%".
        if (progress == 0) {
            lv.setVisibility(View.GONE);
        } else {
            lv.setVisibility(View.VISIBLE);
            lv.setText(String.format(Locale.GERMAN, "%d%%", progress));
        }
    }
    public void setOverlayMessage(String message) {
        TextView tv = progressOverlay.findViewById(R.id.openLockNameTextView);
        tv.setText(message);
    }
    public void hideOverlay()
    {
        // Uses the same 500 ms fade as showOverlay.
        Helper.animateView(progressOverlay, View.GONE, 0, 500);
    }

}
