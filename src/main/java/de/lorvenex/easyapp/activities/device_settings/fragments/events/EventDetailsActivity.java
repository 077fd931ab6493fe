/*
 * Shows one entry of a device's event log as a list of rows filled from intent extras: event type,
 * date and time, and battery state. For events whose token group is not Remote it adds a user
 * section with name, token type and id. onCreate works out how the event's user relates to the
 * stored users and to the device. The user header's action button opens EditUserActivity in a mode
 * chosen from that state. onActivityResult takes the edited user and permission back, stores new
 * or renamed users, adds new or changed permissions to the device and refreshes the name row and
 * header. The hasChanged flag collects these edits for the caller.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.EasyAppBaseActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.EditUserActivity;
import de.lorvenex.easyapp.activities.device_settings.fragments.user.UserEditMode;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.devices.events.EventCode;
import de.lorvenex.easyapp.data.users.TokenGroup;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.BatteryParameter;
import de.lorvenex.easyapp.utils.parameter_list.Header;
import de.lorvenex.easyapp.utils.parameter_list.HeaderActionButtonClickListener;
import de.lorvenex.easyapp.utils.parameter_list.Separator;
import de.lorvenex.easyapp.utils.parameter_list.StringParameter;

public class EventDetailsActivity extends EasyAppBaseActivity {

    /**
     * Keys of the extras read in onCreate. EVENT_DETAIL_HAS_CHANGED_USER is instead the key of the
     * boolean put into the result intent.
     */
    public static final String EVENT_CODE_EXTRA = "EVENT_CODE_EXTRA";
    public static final String EVENT_DATETIME_EXTRA_STRING = "EVENT_DATETIME_EXTRA";
    public static final String EVENT_BATTERY_STATE_EXTRA = "EVENT_BATTERY_EXTRA";
    public static final String EVENT_USER_UID_EXTRA = "EVENT_USER_UID_EXTRA";
    public static final String EVENT_TOKEN_TYPE_EXTRA = "EVENT_TOKEN_TYPE_EXTRA";
    public static final String EVENT_DEVICEUID_EXTRA = "EVENT_DEVICEUID_EXTRA";
    public static final String EVENT_DETAIL_HAS_CHANGED_USER = "EVENT_DETAIL_HAS_CHANGED_USER";

    /**
     * Looked up from EVENT_DEVICEUID_EXTRA in onCreate. The header click listener and
     * onActivityResult both read and change its permissions.
     */
    Device device = null;

    /**
     * Set on each header click to the device's current permission for the user, or to a new
     * permission carrying only the user uid. onActivityResult compares the returned permission
     * value against it.
     */
    UserDevicePermission originalUserDevicePermission = null;
    /**
     * Either the stored user for the event uid or a placeholder holding only uid and token type.
     * Its name is kept in step with saved edits so that setHeaderForAwareness picks the right
     * tint.
     */
    User originalUser = null;

    /**
     * Created only when the event is not in the Remote token group; onActivityResult assumes it
     * exists.
     */
    Header userHeader;
    boolean hasChanged = false;
    /**
     * Stays null for Remote-group events, where no user rows are built.
     */
    StringParameter userNameParameter = null;
    /**
     * Always overwritten in onCreate before the header is configured.
     */
    UserAwarenessState userAwarenessState = UserAwarenessState.NotInDatabase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_settings_frag_events_details);

        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.eventDetailsToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitleTextColor(getColor(R.color.titleTextColor));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the toolbar arrow reports whether anything was saved, so the
                // caller can reload. The back key returns RESULT_OK without this extra.
                Intent intent = new Intent();
                intent.putExtra(EVENT_DETAIL_HAS_CHANGED_USER, hasChanged);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        String deviceUid = intent.getStringExtra(EVENT_DEVICEUID_EXTRA);
        device = Devices.instance().deviceWithUid(deviceUid);
        String deviceName = device.getName();

        TextView toolbarSubtitle = findViewById(R.id.toolbarSubtitle);
        toolbarSubtitle.setText(deviceName);

        String userUid = intent.getStringExtra(EVENT_USER_UID_EXTRA);
        originalUser = Users.instance().getUserWithUid(userUid);

        // Uids starting with "C" belong to card tokens
        TokenType tokenType;
        if (userUid.startsWith("C")) {
            tokenType = TokenType.Card;
        } else {
            tokenType = TokenType.Mobile;
        }

        // Three cases. A stored user the device has a permission for is WellKnown. A stored user
        // without one is NotInDevice. An unknown uid is NotInDatabase and gets a placeholder User,
        // the only place tokenType is applied to the user.
        if (originalUser != null) {
            if (device.hasUserDevicePermissionForUser(originalUser)) {
                userAwarenessState = UserAwarenessState.WellKnown;
            } else {
                userAwarenessState = UserAwarenessState.NotInDevice;
            }
        } else {
            userAwarenessState = UserAwarenessState.NotInDatabase;
            originalUser = new User();
            originalUser.setUid(userUid);
            originalUser.setTokenType(tokenType);
        }

        LinearLayout eventDetailsContainerLayout = findViewById(R.id.eventDetailsContainerLayout);
        Header header = new Header(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.events_view_event_header));

        // The code decides whether the user section appears, whether the header button is hidden
        // and what the name row shows.
        EventCode code = (EventCode) intent.getSerializableExtra(EVENT_CODE_EXTRA);
        StringParameter codeParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_event_type_title), code.toString());
        codeParameter.setEditable(false);

        String dateTime = intent.getStringExtra(EVENT_DATETIME_EXTRA_STRING);
        StringParameter dateTimeParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_date_time_title), dateTime);
        dateTimeParameter.setEditable(false);

        DeviceBatteryState deviceBatteryState = (DeviceBatteryState) intent.getSerializableExtra(EVENT_BATTERY_STATE_EXTRA);
        BatteryParameter batteryParameter = new BatteryParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_battery_title), deviceBatteryState);

        Separator separator = new Separator(eventDetailsContainerLayout, getLayoutInflater());

        if (TokenGroup.tokenGroupFromEventCode(code) != TokenGroup.Remote) {
            userHeader = new Header(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_user_header_title));

            // SystemCard events show the user rows but hide the action button. Other groups style
            // the button by awareness state.
            if (TokenGroup.tokenGroupFromEventCode(code) == TokenGroup.SystemCard) {
                userHeader.hideActionButton();
            } else {
                setHeaderForAwareness();
            }

            userHeader.setHeaderActionButtonClickListener(new HeaderActionButtonClickListener() {
                @Override
                public void onClick() {
                    // Turned off while the edit screen is open so further taps do not start it
                    // again. onActivityResult turns it back on whatever the result code.
                    userHeader.setClickable(false);
                    // Looked up afresh on every click, so after an earlier save in this screen it
                    // is the permission now stored on the device rather than the one from the
                    // first visit.
                    originalUserDevicePermission = device.userDevicePermissionForUser(originalUser);
                    if (originalUserDevicePermission == null) {
                        originalUserDevicePermission = new UserDevicePermission();
                        originalUserDevicePermission.setUserUid(originalUser.getUid());
                    }

                    Intent editIntent = new Intent(AppHolder.getContext(), EditUserActivity.class);
                    editIntent.putExtra("USER_DEVICE_PERMISSION_EXTRA_CODE", originalUserDevicePermission);
                    editIntent.putExtra("USER_DEVICE_UID_EXTRA_CODE", device.getUid());
                    // WellKnown admins open in RestrictedEdit and other WellKnown users in Edit.
                    // Users unknown to the store or to the device open in RestrictedNew, together
                    // with the token type value worked out from the uid prefix.
                    switch (userAwarenessState) {
                        case WellKnown:
                            if (originalUserDevicePermission.getRole() == UserRole.Admin) {
                                editIntent.putExtra("USER_EDIT_MODE", UserEditMode.RestrictedEdit.value());
                            } else {
                                editIntent.putExtra("USER_EDIT_MODE", UserEditMode.Edit.value());
                            }
                            break;
                        case NotInDatabase:
                        case NotInDevice:
                            editIntent.putExtra("USER_EDIT_MODE", UserEditMode.RestrictedNew.value());
                            editIntent.putExtra("USER_TOKEN_TYPE_EXTRA", tokenType.value());
                            break;
                    }
                    // Request code 1 is the only one onActivityResult handles.
                    EventDetailsActivity.this.startActivityForResult(editIntent, 1);
                }
            });
            userHeader.setClickable(true);

            // Programming events show the user's display name. The remote codes show a fixed
            // system label. Every other code shows the display name and marks it when the stored
            // name is empty.
            switch (code) {
                case ProgrammingNewPassageCard:
                case ProgrammingDeletedAllUserCards:
                case ProgrammingModeEntered:
                case ProgrammingCardSetup:
                    userNameParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_name_title), originalUser.userNameForGUI());
                    break;
                case AccessDeniedRemote:
                case PermittedRemote:
                case ContinuousPermittedRemote:
                case EndContinuousPermittedRemote:
                    userNameParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_name_title), AppHolder.getString(R.string.system_remote));
                    break;
                default:
                    userNameParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_name_title), originalUser.userNameForGUI());
                    // The second highlight argument is true exactly when the user has no name, the
                    // same rule onActivityResult applies after a rename.
                    if (originalUser.getName().isEmpty()) {
                        userNameParameter.highlightValue(false, true);
                    } else {
                        userNameParameter.highlightValue(false, false);
                    }
                    break;
            }

            userNameParameter.setEditable(false);

            StringParameter tokenTypeParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_token_type_title), originalUser.getTokenType().toString());
            tokenTypeParameter.setEditable(false);

            StringParameter idParameter = new StringParameter(eventDetailsContainerLayout, getLayoutInflater(), getString(R.string.event_detail_view_id_title), originalUser.getUidForGUI());
            idParameter.setEditable(false);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Any other request code is ignored. For request 1, a cancelled edit only re-enables the
        // header.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                User returnedUser = (User) data.getSerializableExtra("USER_EXTRA_CODE");
                UserDevicePermission returnedUserDevicePermission = (UserDevicePermission) data.getSerializableExtra("USER_DEVICE_PERMISSION_EXTRA_CODE");

                // The returned uid is looked up in the store. If it is absent the user is added,
                // and if the name differs the stored user is renamed in place. The user list is
                // saved to file in every RESULT_OK case, even when nothing changed.
                User userInDatabase = Users.instance().getUserWithUid(returnedUser.getUid());
                if (userInDatabase == null) {
                    Users.instance().addUser(returnedUser);
                    hasChanged = true;
                } else if (!userInDatabase.getName().equals(returnedUser.getName())) {
                    userInDatabase.setName(returnedUser.getName());
                    hasChanged = true;
                }
                Users.instance().saveToFile();

                // The permission is written when the device has none for this user or the
                // permission value differs from the one sent out. Example: a NotInDevice user
                // returning from RestrictedNew makes the first test true. The permission is added
                // and the state becomes WellKnown, so the header switches to the edit icon.
                if (!device.hasUserDevicePermissionForUser(returnedUser) || originalUserDevicePermission.getPermission() != returnedUserDevicePermission.getPermission()) {
                    device.addUserDevicePermission(returnedUserDevicePermission);
                    hasChanged = true;
                    userAwarenessState = UserAwarenessState.WellKnown;
                }

                // The name row is refreshed even when the name is unchanged, because the display
                // name may rest on more than the name.
                userNameParameter.setValue(returnedUser.userNameForGUI());

                // Updating originalUser's name lets setHeaderForAwareness tint by the new name.
                // The highlight is recomputed only when the name actually changed.
                if (!originalUser.getName().equals(returnedUser.getName())) {
                    originalUser.setName(returnedUser.getName());
                    userNameParameter.highlightValue(false, returnedUser.getName().isEmpty());
                    hasChanged = true;
                }

                setHeaderForAwareness();
            }

            userHeader.setClickable(true);
        }
    }

    /**
     * Maps the awareness state onto the action button. Both unknown states get the add icon with
     * padding 4, and WellKnown gets the edit icon with padding 20. The tint is userUnknownColor
     * for NotInDatabase or an empty name, otherwise ciMainColor.
     */
    private void setHeaderForAwareness() {
        switch (userAwarenessState) {
            case NotInDatabase:
                userHeader.setActionButton(R.drawable.ic_add_24dp);
                userHeader.setActionButtonPadding(4);
                userHeader.setActionButtonTint(R.color.userUnknownColor);
                break;
            case NotInDevice:
                userHeader.setActionButton(R.drawable.ic_add_24dp);
                userHeader.setActionButtonPadding(4);
                if (originalUser.getName().isEmpty()) {
                    userHeader.setActionButtonTint(R.color.userUnknownColor);
                } else {
                    userHeader.setActionButtonTint(R.color.ciMainColor);
                }
                break;
            case WellKnown:
                userHeader.setActionButton(R.drawable.ic_edit_24dp);
                userHeader.setActionButtonPadding(20);
                if (originalUser.getName().isEmpty()) {
                    userHeader.setActionButtonTint(R.color.userUnknownColor);
                } else {
                    userHeader.setActionButtonTint(R.color.ciMainColor);
                }
                break;
        }
    }
}
