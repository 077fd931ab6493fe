/*
 * Shows one device's event log as a searchable list and lets the user open an event's details,
 * start an event download from the device, or mail the log as a semicolon-separated file.
 * onCreateView looks up the device by the "SELECTED_DEVICE" argument, takes its event list,
 * registers for parameter changes and wires the adapter, whose row taps come back through onNotify
 * as positions. Search text is run through filter and kept in lastQuery, so a rebuilt menu or
 * changed device data shows the same subset. Sharing writes the file to the app's external files
 * directory, attaches it through FileProvider, and onActivityResult deletes it once the mail app
 * returns.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.events.adapter.EventItemRecyclerViewAdapter;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventManager;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceParameterObserver;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.events.Event;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.Helper;
import de.lorvenex.easyapp.utils.Input.InputDialogResultListener;
import de.lorvenex.easyapp.utils.Observer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener four ways: email input dialog results, adapter row taps, search text changes
 * and device parameter changes.
 */
public class EventsTabFragment extends Fragment implements InputDialogResultListener, Observer, SearchView.OnQueryTextListener, DeviceParameterObserver {

    /**
     * Stays null until onCreateView resolves it, which is why onDestroy checks it.
     */
    Device device = null;
    String deviceName;
    private RecyclerView eventRecyclerView;
    private RecyclerView.LayoutManager eventRecyclerViewLayoutManager;
    private EventItemRecyclerViewAdapter eventRecyclerViewAdapter;

    LinearLayout eventLayout;
    ScrollView scrollView;
    /**
     * Starts empty, so filter matches every event until the user types, since any string contains
     * the empty string.
     */
    String lastQuery = "";

    SharedPreferences prefs;

    /**
     * The two request codes let onActivityResult tell a details screen from a share.
     */
    final int EVENT_DETAILS_REQUEST_CODE = 1;
    final int EVENT_SHARE_REQUEST_CODE = 2;

    /**
     * Full unfiltered list from the device; the adapter may show only a filtered subset, and
     * filter always starts from this list.
     */
    List<Event> events = new ArrayList<>();
    /**
     * Set just before a share starts and read again in onActivityResult to delete that file; null
     * before the first share.
     */
    String eventsFileName;

    public EventsTabFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without this the fragment's menu callbacks below are never called.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.act_device_settings_frag_events, container, false);

        Bundle arguments = getArguments();
        // Precondition: the arguments must exist and name a known device uid, because both are
        // dereferenced with no null check.
        String deviceUid = arguments.getString("SELECTED_DEVICE");
        device = Devices.instance().deviceWithUid(deviceUid);
        deviceName = device.getName();
        device.addParameterObserver(this);

        events = device.events();
        // Added twice, here and above; the device keeps one registration, which onDestroy removes.
        device.addParameterObserver(this);

        // Used only to store the entered email address in onInputDialogResult.
        prefs = AppHolder.getContext().getSharedPreferences("LORVENEX", Context.MODE_PRIVATE);

        eventRecyclerView = view.findViewById(R.id.eventsRecyclerView);
        eventRecyclerView.setHasFixedSize(true);

        eventRecyclerViewLayoutManager = new LinearLayoutManager(getContext());
        eventRecyclerView.setLayoutManager(eventRecyclerViewLayoutManager);

        eventRecyclerViewAdapter = new EventItemRecyclerViewAdapter(events);
        eventRecyclerView.setAdapter(eventRecyclerViewAdapter);
        // The adapter reports a tapped row to onNotify as an Integer position.
        eventRecyclerViewAdapter.addObserver(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters so a device outliving the fragment stops calling onDeviceParameterChanged.
        if (device != null)
            device.removeParameterObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        inflater.inflate(R.menu.events_fragment_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.searchEventItem);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setPadding(8, 0, 0, 0);
        searchButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_search_white_24dp));
        searchView.setOnQueryTextListener(this);

        View viewSearchPlate = searchView.findViewById(R.id.search_plate);
        viewSearchPlate.setBackground(getContext().getDrawable(R.drawable.rounded_searchview_bg));

        // After the menu is rebuilt, setQuery fires onQueryTextChange again, so the earlier search
        // is re-applied to the list.
        if (!lastQuery.isEmpty()) {
            searchView.setIconified(false);
            searchView.setQuery(lastQuery, true);
        }
    }

    /**
     * Builds one line per row the adapter currently shows, so a search limits the export, in the
     * order date;time;event code;user name;user uid;battery. It writes them to fileName and
     * returns the text, or "" if writing fails; callers ignore the result and check that the file
     * exists instead.
     */
    String createEventListFile(String fileName) {

        String eventListString = "";

        // Counts adapter rows, not the events field, so only the filtered rows are exported.
        int eventCount = eventRecyclerViewAdapter.getItemCount();
        for (int i = 0; i < eventCount; i++) {
            Event event = eventRecyclerViewAdapter.events().get(i);

            User user = Users.instance().getUserWithUid(event.getUserUid());
            String userNameForGUI;
            if (user!=null) {
                userNameForGUI = user.userNameForGUI();
            }
            else {
                // A uid with no matching user still yields a line, with the localized unknown-user
                // text in the name column.
                userNameForGUI = AppHolder.getString(R.string.system_unknown_user);
            }

            eventListString += event.getTime().dateString() + ";";
            eventListString += event.getTime().timeString() + ";";
            eventListString += event.eventCode().toString() + ";";
            eventListString += userNameForGUI + ";";
            eventListString += event.getUserUid() + ";";
            eventListString += event.batteryState().toString();
            eventListString += System.lineSeparator();
        }

        // Same directory and name that sendEvents and onActivityResult rebuild; an existing file
        // is overwritten.
        File file = new File(AppHolder.getContext().getExternalFilesDir(null), fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            Charset charSet = Charset.forName("utf-8");
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, charSet);

            // UTF-8 byte order mark
            byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
            // The mark goes straight to the byte stream before the writer has written anything, so
            // it precedes all text.
            fileOutputStream.write(bom);
            outputStreamWriter.write(eventListString);
            // Closing the writer flushes its buffer and closes the file stream beneath it.
            outputStreamWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file may remain, and the share paths would still attach it.
            return "";
        }

        return eventListString;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.sendEventsItem:
                // Re-enabled only when sendEvents calls invalidateOptionsMenu and the menu is
                // rebuilt.
                menuItem.setEnabled(false);

                sendEvents();
                return true;

            case R.id.downloadEventsItem:
            // Stays disabled until a dialog button re-enables it; setCancelable(false) leaves the
            // two buttons as the only way out.
            menuItem.setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.alert_download_events_title);
            builder.setMessage(R.string.alert_download_events_message);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Requires the host activity to be DeviceSettingsActivity, or the cast fails.
                    DeviceSettingsActivity deviceSettingsActivity = (DeviceSettingsActivity) EventsTabFragment.this.getActivity();

                    deviceSettingsActivity.showOverlay(getString(R.string.notify_download_events, device.getName()));

                    // Start events download through state machine
                    SMEvent event = new SMEvent(SMEventCode.evDownloadEventsButtonPressed, device.getUid());
                    // The download is handed to the global state machine, keyed by the device uid,
                    // rather than done here.
                    SMEventManager.getGlobalInstance().sendEvent(event);

                    // Enable menu button again
                    menuItem.setEnabled(true);
                }
            });

            builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Enable menu button again
                    menuItem.setEnabled(true);
                }
            });

            builder.setCancelable(false);

            builder.show();
            return true;

            case R.id.searchEventItem:
                // Consumed here because the search action view handles its own input.
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * ACTION_SEND carries the attachment, while the mailto selector limits the app chooser to mail
     * apps; the read-grant flag lets the chosen app open the content URI.
     */
    void sendEvents() {
        Intent intentSelector = new Intent(Intent.ACTION_SENDTO);
        intentSelector.setData(Uri.parse("mailto:"));

        Intent intentSend = new Intent(Intent.ACTION_SEND);
        intentSend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentSend.setSelector(intentSelector);
        intentSend.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.events_view_mail_subject, deviceName));

        eventsFileName = getString(R.string.events_view_mail_filename, device.cleanNameForFilePath());
        // If writing fails and no file exists, the mail still goes out, only without an
        // attachment.
        createEventListFile(eventsFileName);

        File file = new File(AppHolder.getContext().getExternalFilesDir(null), eventsFileName);
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(getContext(), "de.lorvenex.wilkapp.provider", file);
            intentSend.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // With no matching app nothing is started, but the menu is still rebuilt below.
        if (intentSend.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intentSend, EVENT_SHARE_REQUEST_CODE);
        }

        // Rebuilding the menu re-enables the send item disabled in onOptionsItemSelected.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Uses an address typed into the input dialog as recipient instead of the mailto selector; a
     * valid address is also saved under "email".
     */
    public void onInputDialogResult(String result) {
        String emailAddresses[] = {result};

        if (!Helper.isValidEmail(emailAddresses[0])) {
            CharSequence text = getResources().getText(R.string.input_email_address_invalid);
            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.show();

            // Rebuilds the menu so a disabled item is usable again after the error toast.
            getActivity().invalidateOptionsMenu();
            return;
        }
        else {
            SharedPreferences.Editor editor  = prefs.edit();
            editor.putString("email", emailAddresses[0]);
            // commit writes synchronously, so the address is stored before the mail intent is
            // built.
            editor.commit();
        }

        Intent intent = new Intent (Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.events_view_mail_subject, deviceName));

        eventsFileName = getString(R.string.events_view_mail_filename, device.cleanNameForFilePath());
        createEventListFile(eventsFileName);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = new File(AppHolder.getContext().getExternalFilesDir(null), eventsFileName);
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(getContext(), "de.lorvenex.wilkapp.provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, EVENT_SHARE_REQUEST_CODE);
        }

        getActivity().invalidateOptionsMenu();
    }

    public void onInputDialogCancelled() {
        // Cancelling only restores the menu items.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onNotify(Object object) {

        // Selection of a recycler view element
        if (object instanceof Integer) {
            Integer position = (Integer) object;
            Event eventSelected = eventRecyclerViewAdapter.getEventAtPosition(position);

            Intent intent = new Intent(getContext(), EventDetailsActivity.class);

            intent.putExtra("EVENT_CODE_EXTRA", eventSelected.eventCode());
            intent.putExtra("EVENT_DATETIME_EXTRA", eventSelected.getTime().dateString() + ", " + eventSelected.getTime().timeString());
            intent.putExtra("EVENT_BATTERY_EXTRA", eventSelected.batteryState());
            intent.putExtra("EVENT_USER_UID_EXTRA", eventSelected.getUserUid());
            intent.putExtra("EVENT_DEVICEUID_EXTRA", device.getUid());

            startActivityForResult(intent, EVENT_DETAILS_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SendEvents", "onActivityResult");
        // An OK result from the details screen refreshes the rows and tells the device's user
        // permission observers.
        if (requestCode == EVENT_DETAILS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            eventRecyclerViewAdapter.notifyDataSetChanged();
            device.notifyUserPermissionsObservers();
        }
        else if (requestCode == EVENT_SHARE_REQUEST_CODE) {
            File file = new File(AppHolder.getContext().getExternalFilesDir(null), eventsFileName);
            if (file.exists()) file.delete();
        }
    }

    /**
     * Keeps, in the original order, each event where any of six fields contains the query,
     * ignoring case. Example: query "Ab" becomes "ab" and matches a user named "Gabi" through
     * "gabi". An empty query keeps all events.
     */
    private static List<Event> filter(List<Event> events, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<Event> filteredModeList = new ArrayList<>();
        for (Event event : events) {
            String userName;
            // The user is looked up again for each event on every call, so renamed users are
            // matched by their current name.
            de.lorvenex.easyapp.data.users.User user = Users.instance().getUserWithUid(event.getUserUid());
            if (user!=null) {
                userName = user.userNameForGUI();
            }
            else {
                userName = AppHolder.getString(R.string.system_unknown_user);
            }

            final String userNameInLowerCase = userName.toLowerCase();
            final String userUIDInLowerCase = event.getUserUid().toLowerCase();

            // Token type is searchable even though createEventListFile does not export it.
            final String tokenTypeInLowerCase = event.getTokenType().toString().toLowerCase();
            final String eventCodeInLowerCase = event.eventCode().toString().toLowerCase();

            final String timeString = event.getTime().timeString();
            final String timeStringInLowerCase = timeString.toLowerCase();

            final String dateString = event.getTime().dateString();
            final String dateStringInLowerCase = dateString.toLowerCase();

            if (     userNameInLowerCase.contains(lowerCaseQuery)
                    || userUIDInLowerCase.contains(lowerCaseQuery)

                    || tokenTypeInLowerCase.contains(lowerCaseQuery)
                    || eventCodeInLowerCase.contains(lowerCaseQuery)

                    || timeStringInLowerCase.contains(lowerCaseQuery)
                    || dateStringInLowerCase.contains(lowerCaseQuery)) {

                filteredModeList.add(event);
            }
        }
        return filteredModeList;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("UserTabFragment Query", newText);
        // Stored before filtering so menu rebuilds and device updates can apply the same query
        // again.
        lastQuery = newText;
        final List<Event> filteredModeList = filter(events, newText);
        eventRecyclerViewAdapter.replaceAll(filteredModeList);
        // Positions change after replacing rows, so the list jumps back to the first match.
        eventRecyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) { return false; }

    @Override
    public void onDeviceParameterChanged() {
        events = device.events();
        // The rows keep following a search that is still shown.
        eventRecyclerViewAdapter.replaceAll(filter(events, lastQuery));
        // Keeps later mail subjects in step with a renamed device.
        deviceName = device.getName();
    }
}
