/*
 * Shows one device's user permissions in two collapsible, left-swipeable lists, one for
 * mobile-token users and one for card-token users, with search, upload, download and new-user menu
 * actions. The device uid comes from the "SELECTED_DEVICE" argument, and the fragment registers as
 * permissions observer of that device and as observer of both list adapters. Tapping an entry
 * reaches onNotify and the new-user item starts the same editor; onActivityResult writes the
 * returned user and permission back into Users and the device. Upload and download send state
 * machine events and set a flag, and onDeviceUserPermissionsChanged reloads the lists and turns
 * that flag into a matching ready event.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.device_settings.DeviceSettingsActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.adapter.UserItemsRecyclerViewAdapter;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.adapter.UserItemsTouchHelper;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEvent;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventCode;
import de.lorvenex.easyapp.ble.sdcs.statemachine.SMEventManager;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceUserPermissionsObserver;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserTabFragment extends Fragment implements Observer, UserItemsTouchHelper.RecyclerItemTouchHelperListener, DeviceUserPermissionsObserver, SearchView.OnQueryTextListener {

    /**
     * Mobile-token and card-token lists; each has its own adapter, layout manager and swipe
     * helper, and all swipes from both arrive at onSwiped.
     */
    RecyclerView userMobilesRecyclerView, userCardsRecyclerView;
    private RecyclerView.LayoutManager userMobilesRecyclerViewLayoutManager, userCardsRecyclerViewLayoutManager;

    UserItemsRecyclerViewAdapter userMobilesRecyclerViewAdapter, userCardsRecyclerViewAdapter;

    /**
     * Expanded state of each section, flipped by its header click; both sections start expanded.
     */
    private boolean userPhonesVisible = true;
    private boolean userCardsVisible = true;

    /**
     * Set only when the user confirms the download or upload dialog, and consumed by the next
     * onDeviceUserPermissionsChanged. Download is checked first there, so if both are set one
     * change sends only the download ready event and the next change sends the upload one.
     */
    private boolean downloadInitiated = false;
    private boolean uploadInitiated = false;

    /**
     * Stays null unless onCreateView gets a non-empty device uid.
     */
    Device device;
    /**
     * Entry whose editor was opened from onNotify; onActivityResult compares the returned
     * permission against it. Any non-permission object passed to onNotify resets it to null.
     */
    UserDevicePermission selectedUserDevicePermission = null;
    /**
     * Full, unfiltered entries split by token type and refilled by loadPermissionLists; search
     * filters copies of these, and swipe removal deletes from them as well.
     */
    List<UserDevicePermission> cardUserDevicePermissions = new ArrayList<>();
    List<UserDevicePermission> mobileUserDevicePermissions = new ArrayList<>();

    /**
     * Kept from the inflated menu so its icon tint can show whether the device has unsaved
     * permission changes.
     */
    MenuItem uploadMenuItem = null;

    /**
     * Host activity captured in onCreateView; onDeviceUserPermissionsChanged uses it to rebuild
     * the options menu.
     */
    Activity activity = null;

    /**
     * Latest search text; onCreateOptionsMenu re-applies it, so a menu rebuild after a result or a
     * permissions change keeps the filter in place.
     */
    String lastQuery = "";

    /**
     * Builds both lists, attaches the swipe helpers and adapters, fills them from the device and
     * wires the two header toggles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.act_device_settings_frag_user, container, false);
        // The arguments must carry this key; an empty uid skips device lookup, registration and
        // list filling.
        String deviceUid = getArguments().getString("SELECTED_DEVICE");

        RelativeLayout userPhonesLayout = view.findViewById(R.id.userPhonesLayout);
        RelativeLayout userCardsLayout = view.findViewById(R.id.userCardsLayout);

        userCardsRecyclerView = view.findViewById(R.id.userCardsRecyclerView);
        userCardsRecyclerViewLayoutManager = new LinearLayoutManager(getContext());
        userCardsRecyclerView.setLayoutManager(userCardsRecyclerViewLayoutManager);

        // No drag directions (0) and only left swipes; this fragment is the listener, so onSwiped
        // serves both lists.
        UserItemsTouchHelper userItemsTouchHelper = new UserItemsTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(userItemsTouchHelper).attachToRecyclerView(userCardsRecyclerView);

        userCardsRecyclerViewAdapter = new UserItemsRecyclerViewAdapter();
        userCardsRecyclerView.setAdapter(userCardsRecyclerViewAdapter);
        userCardsRecyclerViewAdapter.addObserver(this);

        userMobilesRecyclerView = view.findViewById(R.id.userMobilesRecyclerView);
        userMobilesRecyclerViewLayoutManager = new LinearLayoutManager(getContext());
        userMobilesRecyclerView.setLayoutManager(userMobilesRecyclerViewLayoutManager);

        // A second helper instance, since each ItemTouchHelper is attached to exactly one
        // RecyclerView.
        userItemsTouchHelper = new UserItemsTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(userItemsTouchHelper).attachToRecyclerView(userMobilesRecyclerView);

        userMobilesRecyclerViewAdapter = new UserItemsRecyclerViewAdapter();
        userMobilesRecyclerView.setAdapter(userMobilesRecyclerViewAdapter);
        userMobilesRecyclerViewAdapter.addObserver(this);

        // The observer is registered before the lists are loaded, so later device changes reach
        // onDeviceUserPermissionsChanged.
        if (!deviceUid.isEmpty()) {
            device = Devices.instance().deviceWithUid(deviceUid);
            device.addUserDevicePermissionsObserver(this);
            loadPermissionLists();
            userCardsRecyclerViewAdapter.add(cardUserDevicePermissions);
            userMobilesRecyclerViewAdapter.add(mobileUserDevicePermissions);
        }

        ImageView userPhonesUnfoldImage = view.findViewById(R.id.userPhonesUnfoldImage);
        View userPhonesHeader = view.findViewById(R.id.userPhonesHeader);
        // Each click flips the flag, hides or shows the list and swaps the icon: "less" while
        // expanded, "more" while collapsed.
        userPhonesHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userPhonesVisible = !userPhonesVisible;
                // GONE removes the list from layout entirely, so the collapsed section shrinks to
                // its header.
                userPhonesLayout.findViewById(R.id.userMobilesRecyclerView).setVisibility(userPhonesVisible ? View.VISIBLE : View.GONE);
                if (userPhonesVisible) {
                    userPhonesUnfoldImage.setImageResource(R.drawable.ic_unfold_less_black_24dp);
                } else {
                    userPhonesUnfoldImage.setImageResource(R.drawable.ic_unfold_more_black_24dp);
                }
            }
        });

        ImageView userCardsUnfoldImageView = view.findViewById(R.id.userCardsUnfoldImageView);
        View userCardsHeader = view.findViewById(R.id.userCardsHeader);
        userCardsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userCardsVisible = !userCardsVisible;
                userCardsLayout.findViewById(R.id.userCardsRecyclerView).setVisibility(userCardsVisible ? View.VISIBLE : View.GONE);
                if (userCardsVisible) {
                    userCardsUnfoldImageView.setImageResource(R.drawable.ic_unfold_less_black_24dp);
                } else {
                    userCardsUnfoldImageView.setImageResource(R.drawable.ic_unfold_more_black_24dp);
                }
            }
        });

        // Stored for onDeviceUserPermissionsChanged, which is driven by the device rather than by
        // the fragment lifecycle.
        activity = getActivity();

        return view;
    }

    /**
     * Unregistering stops the device from calling back into a destroyed fragment; the null check
     * covers the empty-uid case, where nothing was registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (device != null) {
            device.removeUserDevicePermissionObserver(this);
        }
    }

    /**
     * Rebuilds both backing lists from the device's permissions. Entries whose user uid is not
     * found in Users are dropped; Mobile tokens go to the mobile list and every other token type
     * to the card list. Example: entries for a Mobile user, a Card user and an unknown uid give
     * one mobile entry, one card entry, and the third is skipped. Clearing first keeps repeated
     * calls from duplicating entries.
     */
    private void loadPermissionLists() {
        cardUserDevicePermissions.clear();
        mobileUserDevicePermissions.clear();
        // A null permission list leaves both lists empty.
        CopyOnWriteArrayList<UserDevicePermission> udps = device.getUserDevicePermissions();
        if (udps != null) {
            for (int i = 0; i < udps.size(); i++) {
                UserDevicePermission udp = udps.get(i);
                User user = Users.instance().getUserWithUid(udp.getUserUid());
                if (user != null) {
                    if (user.getTokenType() == TokenType.Mobile) {
                        mobileUserDevicePermissions.add(udp);
                    } else {
                        cardUserDevicePermissions.add(udp);
                    }
                }
            }
        }
    }

    /**
     * Inflates the menu, tints the upload icon by the device's unsaved-changes state, styles the
     * search view and restores the last query.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_fragment_menu, menu);
        uploadMenuItem = menu.findItem(R.id.uploadPermissionsItem);
        if (uploadMenuItem != null) {
            // Highlight color while unsaved permission changes exist, title color otherwise;
            // rebuilding the menu is how this tint is refreshed.
            if (device.hasUnsavedUserPermissionsChanges()) {
                uploadMenuItem.getIcon().setTint(getContext().getColor(R.color.uploadChangesColor));
            } else {
                uploadMenuItem.getIcon().setTint(getContext().getColor(R.color.titleTextColor));
            }
        }
        MenuItem searchMenuItem = menu.findItem(R.id.searchUserItem);
        SearchView view = (SearchView) searchMenuItem.getActionView();

        // Replaces the icon, padding and plate background of the SearchView's inner views; the
        // listener makes onQueryTextChange run on each edit.
        ImageView v = view.findViewById(R.id.search_button);
        v.setPadding(8, 0, 0, 0);
        v.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_search_white_24dp));
        view.setOnQueryTextListener(this);
        view.findViewById(R.id.search_plate).setBackground(getContext().getDrawable(R.drawable.rounded_searchview_bg));
        // A non-empty saved query expands the view and puts the text back, which runs
        // onQueryTextChange again and re-filters the freshly loaded lists.
        if (!lastQuery.isEmpty()) {
            view.setIconified(false);
            view.setQuery(lastQuery, true);
        }
    }


    @Override
    public Context getContext() {
        return super.getContext();
    }

    /**
     * Each handled item disables itself at once so repeated taps cannot open a second dialog or
     * editor. The upload and download dialogs cannot be dismissed outside their buttons, and both
     * buttons re-enable the item. The new-user item stays disabled until onActivityResult rebuilds
     * the menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.uploadPermissionsItem:
                item.setEnabled(false);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(R.string.alert_upload_permissions_title);
                dialogBuilder.setMessage(R.string.alert_upload_permissions_message);
                dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the host activity to be a DeviceSettingsActivity,
                        // which shows the progress overlay.
                        DeviceSettingsActivity deviceSettingsActivity = (DeviceSettingsActivity) getActivity();
                        deviceSettingsActivity.showOverlay(getString(R.string.notify_upload_permissions, device.getName()));
                        // The flag is set before the event is sent, so a permissions change that
                        // follows it is treated as the end of the upload.
                        uploadInitiated = true;
                        SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evUploadUserButtonPressed, device.getUid()));
                        item.setEnabled(true);
                    }
                });
                dialogBuilder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.setEnabled(true);
                    }
                });
                dialogBuilder.setCancelable(false);
                dialogBuilder.show();
                return true;
            case R.id.downloadPermissionsItem:
                item.setEnabled(false);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(R.string.alert_download_permissions_title);
                alertDialogBuilder.setMessage(R.string.alert_download_permissions_message);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceSettingsActivity deviceSettingsActivity = (DeviceSettingsActivity) getActivity();
                        deviceSettingsActivity.showOverlay(getString(R.string.notify_download_permissions, device.getName()));
                        // Same pattern as upload: the flag marks the next permissions change as
                        // the end of the download.
                        downloadInitiated = true;
                        SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evDownloadUserButtonPressed, device.getUid()));
                        item.setEnabled(true);
                    }
                });
                alertDialogBuilder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.setEnabled(true);
                    }
                });
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();
                return true;
            case R.id.newUserItem:
                item.setEnabled(false);
                // Opens the editor in New mode with only the device uid; the result returns under
                // the new-user request code.
                Intent intent = new Intent(getContext(), EditUserActivity.class);
                intent.putExtra("USER_EDIT_MODE", UserEditMode.New.value());
                intent.putExtra("USER_DEVICE_UID_EXTRA_CODE", device.getUid());
                startActivityForResult(intent, EditUserActivity.NEW_USER_DEVICE_PERMISSION_REQUEST_CODE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the two editor results. For edits, a changed permission goes to the device, the name
     * goes to the stored user, and the matching adapter, user file and device observers are
     * updated; both lists are redrawn whatever the result code. For new users, the user is added
     * or renamed and the permission is added or updated before the same updates; the menu is
     * rebuilt for every result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit code comes from onNotify and the new-user code from the new-user menu item.
        if (requestCode == EditUserActivity.EDIT_USER_DEVICE_PERMISSION_REQUEST_CODE) { // EditUser
            if (resultCode == Activity.RESULT_OK) {
                UserDevicePermission editedUdp = (UserDevicePermission) data.getSerializableExtra("USER_DEVICE_PERMISSION_EXTRA_CODE");
                // Relies on onNotify having stored the selected entry before it launched the
                // editor.
                if (selectedUserDevicePermission.getPermission() != editedUdp.getPermission()) {
                    device.updateUserPermissionForUserWithUid(selectedUserDevicePermission.getUserUid(), editedUdp.getPermission());
                }
                User editedUser = (User) data.getSerializableExtra("USER_EXTRA_CODE");
                // Only the name is copied from the returned user onto the stored one; the stored
                // user is expected to exist.
                User user = Users.instance().getUserWithUid(editedUser.getUid());
                user.setName(editedUser.getName());
                // The adapter is chosen by the returned user's token type, the same split
                // loadPermissionLists uses.
                if (editedUser.getTokenType() == TokenType.Card) {
                    userCardsRecyclerViewAdapter.update(editedUdp,editedUser);
                } else {
                    userMobilesRecyclerViewAdapter.update(editedUdp,editedUser);
                }
                Users.instance().saveToFile();
                device.notifyUserPermissionsObservers();
                device.notifyParameterObservers();
            }
            userCardsRecyclerViewAdapter.notifyDataSetChanged();
            userMobilesRecyclerViewAdapter.notifyDataSetChanged();
        } else if (requestCode == EditUserActivity.NEW_USER_DEVICE_PERMISSION_REQUEST_CODE) { // NewUser
            if (resultCode == Activity.RESULT_OK) {
                UserDevicePermission newUdp = (UserDevicePermission) data.getSerializableExtra("USER_DEVICE_PERMISSION_EXTRA_CODE");
                User newUser = (User) data.getSerializableExtra("USER_EXTRA_CODE");
                // An unknown uid adds the returned user as new; a known uid only takes over its
                // name.
                User user = Users.instance().getUserWithUid(newUser.getUid());
                if (user == null) {
                    Users.instance().addUser(newUser);
                } else {
                    user.setName(newUser.getName());
                }
                // If the device already has an entry for this user, only a differing permission is
                // copied onto it, and the device is marked as having unsaved parameter changes; an
                // equal permission leaves it untouched.
                UserDevicePermission existingDeviceUdp = device.userDevicePermissionForUser(newUser);
                if (existingDeviceUdp == null) {
                    device.addUserDevicePermission(newUdp);
                } else {
                    if (existingDeviceUdp.getPermission() != newUdp.getPermission()) {
                        existingDeviceUdp.setPermission(newUdp.getPermission());
                        device.setHasUnsavedParameterChanges();
                    }
                }

                if (newUser.getTokenType() == TokenType.Card) {
                    userCardsRecyclerViewAdapter.update(newUdp,newUser);
                } else {
                    userMobilesRecyclerViewAdapter.update(newUdp,newUser);
                }
                Users.instance().saveToFile();
                device.notifyUserPermissionsObservers();
                device.notifyParameterObservers();
            }
            // Rebuilding the menu re-enables the new-user item and refreshes the upload tint.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Callback registered with both adapters. Admin entries open the editor in restricted mode and
     * User entries in full edit mode; any other role returns without opening it, though the entry
     * stays selected.
     */
    @Override
    public void onNotify(Object object) {
        if (object instanceof UserDevicePermission) {
            UserDevicePermission udp = (UserDevicePermission) object;
            selectedUserDevicePermission = udp;
            Intent intent = new Intent(getContext(), EditUserActivity.class);
            intent.putExtra("USER_DEVICE_PERMISSION_EXTRA_CODE", udp);
            if (udp.getRole() == UserRole.Admin) {
                intent.putExtra("USER_EDIT_MODE", UserEditMode.RestrictedEdit.value());
            } else if (udp.getRole() == UserRole.User) {
                intent.putExtra("USER_EDIT_MODE", UserEditMode.Edit.value());
            } else {
                return;
            }
            intent.putExtra("USER_DEVICE_UID_EXTRA_CODE", device.getUid());
            startActivityForResult(intent, EditUserActivity.EDIT_USER_DEVICE_PERMISSION_REQUEST_CODE);
        } else {
            selectedUserDevicePermission = null;
        }
    }

    /**
     * Non-protected entries need confirmation. Ok removes the permission from the device, saves
     * Devices, and removes the entry from the backing list and adapter of the user's token type;
     * Cancel redraws that list so the swiped row comes back. The dialog can only be closed by its
     * buttons.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        if (viewHolder instanceof UserItemsRecyclerViewAdapter.ViewHolder) {
            final UserDevicePermission udp = ((UserItemsRecyclerViewAdapter.ViewHolder) viewHolder).getUserDevicePermission();
            // Admin, Master and Passage entries cannot be removed by swiping. Their list is redrawn
            // at once, so the swiped row comes back.
            if (udp.getRole() == UserRole.Admin || udp.getRole() == UserRole.Master || udp.getRole() == UserRole.Passage) {
                viewHolder.getBindingAdapter().notifyDataSetChanged();
                return;
            }
            // The user is looked up here for the dialog text and to pick which list to update
            // afterwards.
            final User user = Users.instance().getUserWithUid(udp.getUserUid());
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setTitle(R.string.alert_remove_permission_title);
            dialogBuilder.setMessage(getString(R.string.alert_remove_permission_message, user.userNameForGUI(), device.getName()));
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    device.removeUserDevicePermission(udp);
                    Devices.instance().saveToFile();
                    if (user.getTokenType() == TokenType.Card) {
                        // Removing from the backing list too keeps a later search from bringing
                        // the removed entry back.
                        cardUserDevicePermissions.remove(udp);
                        userCardsRecyclerViewAdapter.remove(udp);
                        userCardsRecyclerViewAdapter.notifyDataSetChanged();
                    } else {
                        mobileUserDevicePermissions.remove(udp);
                        userMobilesRecyclerViewAdapter.remove(udp);
                        userMobilesRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            });
            dialogBuilder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (user.getTokenType() == TokenType.Card) {
                        userCardsRecyclerViewAdapter.notifyDataSetChanged();
                    } else {
                        userMobilesRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.show();
        }
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens on every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Stores the text, refills both adapters with the matching subset, and scrolls each list back
     * to its first row.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("UserTabFragment Query", newText);
        lastQuery = newText;
        // Filters the full backing lists, not what the adapters currently show, so removing
        // characters from the query brings entries back. The fields must stay unfiltered.
        List<UserDevicePermission> filteredMobileUserDevicePermissions = filter(this.mobileUserDevicePermissions, newText);
        userMobilesRecyclerViewAdapter.replaceAll(filteredMobileUserDevicePermissions);
        userMobilesRecyclerView.scrollToPosition(0);
        List<UserDevicePermission> filteredCardUserDevicePermissions = filter(this.cardUserDevicePermissions, newText);
        userCardsRecyclerViewAdapter.replaceAll(filteredCardUserDevicePermissions);
        userCardsRecyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Case-insensitive substring match, keeping input order: an entry matches on its user's name,
     * or else on its user uid, permission text or role text. An empty query matches every entry
     * because every string contains "". Example: query "ann" keeps an entry whose user is named
     * "Joanna" and drops one named "Bob" unless its uid, permission or role text contains "ann".
     */
    private static List<UserDevicePermission> filter(List<UserDevicePermission> userDevicePermissions, String query) {
        String lowerCaseQuery = query.toLowerCase();

        final List<UserDevicePermission> filteredModelList = new ArrayList<>();
        for (UserDevicePermission udp : userDevicePermissions) {
            // Each entry's user must exist in Users; loadPermissionLists only keeps entries whose
            // user is found.
            final String text = Users.instance().getUserWithUid(udp.getUserUid()).getName().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(udp);
            } else {
                if (udp.getUserUid().toLowerCase().contains(lowerCaseQuery)
                || udp.getPermission().toString().toLowerCase().contains(lowerCaseQuery)
                || udp.getRole().toString().toLowerCase().contains(lowerCaseQuery)) {
                    filteredModelList.add(udp);
                }
            }
        }
        return filteredModelList;
    }

    /**
     * Runs when the device reports changed permissions: both backing lists are rebuilt and handed
     * unfiltered to the adapters, and the menu is rebuilt, which re-tints upload and re-applies a
     * non-empty saved query through onCreateOptionsMenu.
     */
    @Override
    public void onDeviceUserPermissionsChanged() {
        loadPermissionLists();
        userCardsRecyclerViewAdapter.exchange(cardUserDevicePermissions);
        userMobilesRecyclerViewAdapter.exchange(mobileUserDevicePermissions);
        activity.invalidateOptionsMenu();
        // Only one pending flag is consumed per change; it is cleared before its ready event is
        // sent.
        if (downloadInitiated) {
            downloadInitiated = false;
            SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evGuiUsersDownloadReady));
        } else if (uploadInitiated) {
            uploadInitiated = false;
            SMEventManager.getGlobalInstance().sendEvent(new SMEvent(SMEventCode.evGuiUsersUploadReady));
        }
    }


}
