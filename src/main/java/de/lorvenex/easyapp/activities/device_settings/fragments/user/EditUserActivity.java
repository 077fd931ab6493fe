/*
 * Edits one user and that user's permission on one device, then hands both back to the calling
 * screen as an activity result. onCreate reads the edit mode, the existing permission and the
 * device uid from the intent. It copies those values into fresh User and UserDevicePermission
 * objects and builds rows for name, token type, uid, permission and a message line. Each row's
 * dialog or selection writes into user and userDevicePermission and calls invalidateOptionsMenu.
 * That call makes onCreateOptionsMenu re-check the user count limit and duplicate entries, and
 * enable or dim the save item. Save returns both objects with RESULT_OK, while the close icon
 * returns RESULT_CANCELED.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.activities.EasyAppBaseActivity;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.data.users.Permission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.Input.InputDialog;
import de.lorvenex.easyapp.utils.Input.InputDialogResultListener;
import de.lorvenex.easyapp.utils.Input.UserNameInputArrayAdapter;
import de.lorvenex.easyapp.utils.Input.UserNameInputOnClickListener;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationParameter;
import de.lorvenex.easyapp.utils.parameter_list.EnumerationParameterSelectListener;
import de.lorvenex.easyapp.utils.parameter_list.Header;
import de.lorvenex.easyapp.utils.parameter_list.MessageParameter;
import de.lorvenex.easyapp.utils.parameter_list.Separator;
import de.lorvenex.easyapp.utils.parameter_list.Spacer;
import de.lorvenex.easyapp.utils.parameter_list.StringParameter;
import de.lorvenex.easyapp.utils.parameter_list.StringParameterClickListener;

import java.util.ArrayList;
import java.util.List;

public class EditUserActivity extends EasyAppBaseActivity {

    /**
     * The same key carries the incoming permission and the permission returned on save.
     */
    public static final String USER_DEVICE_PERMISSION_EXTRA_CODE = "USER_DEVICE_PERMISSION_EXTRA_CODE";
    /**
     * Key under which the edited User is returned on save.
     */
    public static final String USER_EXTRA_CODE = "USER_EXTRA_CODE";
    public static final String USER_DEVICE_UID_EXTRA_CODE = "USER_DEVICE_UID_EXTRA_CODE";
    /**
     * Carries UserEditMode.value() as an int.
     */
    public static final String EDIT_MODE = "USER_EDIT_MODE";
    /**
     * Read only in RestrictedNew, when no stored user matches the permission's uid; it defaults to
     * Card.
     */
    public static final String USER_TOKEN_TYPE_EXTRA = "USER_TOKEN_TYPE_EXTRA";

    public static final int EDIT_USER_DEVICE_PERMISSION_REQUEST_CODE = 1;
    public static final int NEW_USER_DEVICE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Built fresh in onCreate and filled field by field, so the object passed in the intent is not
     * changed.
     */
    UserDevicePermission userDevicePermission = null;
    User user = null;
    /**
     * Holds a user picked from the name autocomplete until the name dialog confirms. Its uid and
     * token type are only copied into user at that point, then it is cleared; a cancel clears it
     * too.
     */
    User userCache = null;
    Device device = null;
    /**
     * Replaced in onCreate by the mode from the intent.
     */
    UserEditMode userEditMode = UserEditMode.New;

    /**
     * The rows are kept as fields so that dialog callbacks and onCreateOptionsMenu can update them
     * after onCreate.
     */
    StringParameter userNameParameter = null;
    EnumerationParameter tokenTypeParameter = null;
    EnumerationParameter permissionParameter = null;
    StringParameter uidParameter = null;
    MessageParameter messageParameter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_settings_frag_user_details);

        Intent intent = getIntent();
        // A missing extra, or an int outside 0 to 3, gives New.
        userEditMode = UserEditMode.fromValue(intent.getIntExtra(EDIT_MODE, UserEditMode.New.value()));

        Toolbar toolbar = findViewById(R.id.userDetailsToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitleTextColor(getColor(R.color.titleTextColor));
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling returns an empty intent, so no permission or user reaches the caller.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        // In New mode these stay at their defaults, so the name and uid rows start empty.
        userDevicePermission = new UserDevicePermission();
        user = new User();
        UserDevicePermission userDevicePermissionForIntent = (UserDevicePermission) intent.getSerializableExtra(USER_DEVICE_PERMISSION_EXTRA_CODE);
        // Null when no permission extra was passed; only the RestrictedNew branch handles a null
        // lookup result.
        User userForIntent = userDevicePermissionForIntent == null ? null : Users.instance().getUserWithUid(userDevicePermissionForIntent.getUserUid());
        TokenType tokenType = TokenType.fromValue(intent.getIntExtra(USER_TOKEN_TYPE_EXTRA, TokenType.Card.value()));

        // Every mode except New reads the permission extra without a null check, so callers must
        // pass it; Edit and RestrictedEdit also need a stored user with that uid.
        switch (userEditMode) {
            case New: {
                TextView userDetailsTitle = findViewById(R.id.userDetailsTitle);
                userDetailsTitle.setText(getString(R.string.user_view_add_user));
                break;
            }
            case RestrictedNew: {
                TextView userDetailsTitle = findViewById(R.id.userDetailsTitle);
                userDetailsTitle.setText(getString(R.string.user_view_add_user));
                userDevicePermission.setUserUid(userDevicePermissionForIntent.getUserUid());
                userDevicePermission.setPermission(userDevicePermissionForIntent.getPermission());
                userDevicePermission.setRole(userDevicePermissionForIntent.getRole());
                if (userForIntent != null) {
                    user.setName(userForIntent.getName());
                    user.setUid(userForIntent.getUid());
                    user.setTokenType(userForIntent.getTokenType());
                } else {
                    user.setUid(userDevicePermissionForIntent.getUserUid());
                    user.setTokenType(tokenType);
                }
                break;
            }
            case Edit: {
                TextView userDetailsTitle = findViewById(R.id.userDetailsTitle);
                userDetailsTitle.setText(getString(R.string.user_view_edit_user));
                userDevicePermission.setUserUid(userDevicePermissionForIntent.getUserUid());
                userDevicePermission.setPermission(userDevicePermissionForIntent.getPermission());
                userDevicePermission.setRole(userDevicePermissionForIntent.getRole());
                user.setName(userForIntent.getName());
                user.setUid(userForIntent.getUid());
                user.setTokenType(userForIntent.getTokenType());
                // Only the two edit modes copy the local-user flag.
                user.setIsLocalUser(userForIntent.isLocalUser());
                break;
            }
            case RestrictedEdit: {
                TextView userDetailsTitle = findViewById(R.id.userDetailsTitle);
                userDetailsTitle.setText(getString(R.string.user_view_edit_user));
                userDevicePermission.setUserUid(userDevicePermissionForIntent.getUserUid());
                userDevicePermission.setPermission(userDevicePermissionForIntent.getPermission());
                userDevicePermission.setRole(userDevicePermissionForIntent.getRole());
                user.setName(userForIntent.getName());
                user.setUid(userForIntent.getUid());
                user.setTokenType(userForIntent.getTokenType());
                user.setIsLocalUser(userForIntent.isLocalUser());
                break;
            }
        }

        // The device must exist in Devices, because its name is read straight away.
        device = Devices.instance().deviceWithUid(intent.getStringExtra(USER_DEVICE_UID_EXTRA_CODE));
        String deviceName = device.getName();

        TextView subTitle = findViewById(R.id.userDetailsSubtitle);
        subTitle.setText(deviceName);

        LinearLayout containerLayout = findViewById(R.id.userDetailsContainerLayout);

        new Header(containerLayout, getLayoutInflater(), getString(R.string.user));

        userNameParameter = new StringParameter(containerLayout, getLayoutInflater(), getString(R.string.user_view_name), user.userNameForGUI());
        // An empty name is highlighted to show that it still has to be entered.
        if (user.getName().isEmpty()){
            userNameParameter.highlightValue(true, true);
        }
        userNameParameter.setOnClickListener(new StringParameterClickListener() {
            @Override
             public void onClick() {
                // The dialog opens with the current name, and its callbacks update both user and
                // the row.
                InputDialog inputDialog = new InputDialog(EditUserActivity.this, getString(R.string.input_username_title), user.getName(), getString(R.string.user_view_user_name), new InputDialogResultListener() {
                    @Override
                    public void onInputDialogResult(String text) {
                        user.setName(text);
                        userNameParameter.setValue(text);
                        userNameParameter.highlightValue(false, false);

                        // A pending autocomplete pick supplies the uid and token type, so the uid
                        // and type rows are refreshed together with the name.
                        if (userCache != null){
                            uidParameter.setValue(userCache.getUidForGUI());
                            uidParameter.highlightValue(false, false);
                            tokenTypeParameter.setSelected(userCache.getTokenType());
                            user.setUid(userCache.getUid());
                            user.setTokenType(userCache.getTokenType());
                            userDevicePermission.setUserUid(userCache.getUid());
                            userCache = null;
                        }

                        // Save also needs a uid, so the menu is only rebuilt once one exists.
                        if (user.getUid().length() > 0){
                            invalidateOptionsMenu();
                        }
                        // The row is made editable again after the dialog closes, whether
                        // confirmed or cancelled.
                        userNameParameter.setEditable(true);
                    }

                    @Override
                    public void onInputDialogCancelled() {
                        userCache = null;
                        userNameParameter.setEditable(true);
                    }
                });
                // Autocomplete of existing users is offered only when adding in New mode.
                if (userEditMode == UserEditMode.New) {
                    // offer only named users that have no permission entry on this device yet
                    List<User> uniqueUsers = new ArrayList<>();
                    // Inside this loop the loop variable user shadows the user field.
                    for (User user : Users.instance().asList()){
                        boolean userHasPermissionsOnDevice = device.userDevicePermissionForUser(user) != null;
                        if (!userHasPermissionsOnDevice && !user.isSystemCard() && !user.getName().isEmpty()){
                            uniqueUsers.add(user);
                        }
                    }
                    inputDialog.addAutoCompleteAdapter(new UserNameInputArrayAdapter(EditUserActivity.this, R.layout.autocomplete_user_input_list_item, uniqueUsers), new UserNameInputOnClickListener() {
                        @Override
                        public void onClick(User selectedUser) {
                            // The picked values are copied into a new User, so the picked list
                            // entry itself is not changed.
                            userCache = new User();
                            userCache.setName(selectedUser.getName());
                            userCache.setUid(selectedUser.getUid());
                            userCache.setTokenType(selectedUser.getTokenType());
                        }
                    });
                }
         
                inputDialog.show();
            }
        });

        tokenTypeParameter = new EnumerationParameter(containerLayout, getLayoutInflater(), getString(R.string.user_view_type), user.getTokenType());
        // The token type can only be chosen in New mode.
        if (userEditMode != UserEditMode.New) {
            tokenTypeParameter.setNotEditable();
        }
        tokenTypeParameter.setOnSelectListener(new EnumerationParameterSelectListener() {
            @Override
            public void onSelect(int index) {
                // The list index is mapped through TokenType.fromValue, so the order of choices
                // must match the TokenType values.
                user.setTokenType(TokenType.fromValue(index));
                userDevicePermission.setUserUid(user.getUid());
                invalidateOptionsMenu();
            }
        });

        // The uid is fixed for every mode except New; setUidField then shows either the uid or a
        // highlighted placeholder.
        uidParameter = new StringParameter(containerLayout, getLayoutInflater(), getString(R.string.user_view_id), user.getUidForGUI());
        if (userEditMode != UserEditMode.New) {
            uidParameter.setEditable(false);
        }
        setUidField();
        uidParameter.setOnClickListener(new StringParameterClickListener() {
            @Override
            public void onClick() {
                // Fourteen zeros serve as the placeholder text, matching the padded uid length.
                InputDialog inputDialog = new InputDialog(EditUserActivity.this, getString(R.string.input_uid_title), user.getUidForGUI(), "00000000000000", new InputDialogResultListener() {
                    @Override
                    public void onInputDialogResult(String text) {
                        // left-pad the uid with zeros to 14 characters
                        String uid = String.format("%14s", text).replace(' ', '0');
                        user.setUid(uid);
                        userDevicePermission.setUserUid(user.getUid());
                        uidParameter.setValue(user.getUidForGUI());
                        uidParameter.highlightValue(false, false);

                        // Save also needs a name, so the menu is only rebuilt once one exists.
                        if (user.getName().length() > 0) {
                            invalidateOptionsMenu();
                        }

                        // Editability is restored only in New mode, matching the restriction set
                        // when the row was created.
                        if (userEditMode == UserEditMode.New) {
                            uidParameter.setEditable(true);
                        }

                    }

                    @Override
                    public void onInputDialogCancelled() {
                        if (userEditMode == UserEditMode.New) {
                            uidParameter.setEditable(true);
                        }
                    }
                });

                inputDialog.setHint(getString(R.string.input_uid_general_hint));
                inputDialog.setMaxLength(14);
                inputDialog.setValidationMode(InputDialog.ValidationMode.Uid);
                // The uids already present on this device are passed to the dialog as a blacklist.
                inputDialog.addBlacklist(device.userUids());
                inputDialog.setTokenType(user.getTokenType());
                inputDialog.show();
            }
        });

        new Separator(containerLayout, getLayoutInflater());

        new Header(containerLayout, getLayoutInflater(), getString(R.string.user_view_permission));

        // The row starts from the permission copied from the intent, or the default of a new
        // UserDevicePermission in New mode.
        permissionParameter = new EnumerationParameter(containerLayout, getLayoutInflater(), getString(R.string.user_view_permission), userDevicePermission.getPermission());
        permissionParameter.setOnSelectListener(new EnumerationParameterSelectListener() {
            @Override
            public void onSelect(int index) {
                userDevicePermission.setPermission(Permission.fromValue(index));
                invalidateOptionsMenu();
            }
        });
        // RestrictedEdit can view the permission but not change it.
        if (userEditMode == UserEditMode.RestrictedEdit) {
            permissionParameter.setNotEditable();
        }

        // The message text starts empty and is set in onCreateOptionsMenu each time the menu is
        // rebuilt.
        messageParameter = new MessageParameter(containerLayout, getLayoutInflater(), "");


        new Spacer(containerLayout, getLayoutInflater());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs when the menu is first built and again after every invalidateOptionsMenu call, so
        // the save state follows each edit.
        getMenuInflater().inflate(R.menu.user_edit_menu, menu);
        MenuItem item = menu.findItem(R.id.user_edit_save);

        // permitted users on the device after saving, not counting this user twice
        int userCount = device.getPermittedUserDevicePermissionsForRole(UserRole.User).size();
        // Example: with 3 permitted User-role entries and this permission not Unpermitted, the
        // count is 4; if this uid already has a permitted entry, it drops back to 3.
        userCount += userDevicePermission.getPermission() == Permission.Unpermitted ? 0 : 1;
        UserDevicePermission existingUserDevicePermission = device.userDevicePermissionForUserWithUid(user.getUid());
        if (existingUserDevicePermission != null && existingUserDevicePermission.getPermission() != Permission.Unpermitted) {
            userCount -= 1;
        }
        // A count above this limit blocks saving.
        int userCountLimit = SetupDatabase.instance().setupParameters().supportedUserCountLimit;

        // The limit message takes priority over the duplicate-user message when both apply.
        if (userCount > userCountLimit) {
            messageParameter.setMessage(getString(R.string.alert_admin_reached_max_user_message));
        } else if ((device.hasUserDevicePermissionForUser(user)) && userEditMode == UserEditMode.New) {
            messageParameter.setMessage(getString(R.string.user_view_id_exists));
        } else {
            messageParameter.setMessage("");
        }

        // Save is enabled only with a non-empty name and uid, the count within the limit, and no
        // duplicate in New mode; these are the same conditions that clear the message above.
        if (!user.getName().isEmpty() && !user.getUid().isEmpty() && (userCount <= userCountLimit) && !((device.hasUserDevicePermissionForUser(user)) && userEditMode == UserEditMode.New)) {
            item.setEnabled(true);
            // Full alpha marks the enabled icon, and alpha 60 dims it when disabled.
            item.getIcon().setAlpha(255);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(60);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The caller reads both objects under USER_DEVICE_PERMISSION_EXTRA_CODE and
        // USER_EXTRA_CODE.
        if (id == R.id.user_edit_save) {
            Intent intent = new Intent();
            intent.putExtra(USER_DEVICE_PERMISSION_EXTRA_CODE, userDevicePermission);
            intent.putExtra(USER_EXTRA_CODE, user);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        // Other items, such as the toolbar navigation, fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty uid shows fourteen highlighted zeros as a placeholder; otherwise the uid is shown
     * without a highlight.
     */
    private void setUidField() {
        if (user.getUidForGUI().isEmpty()) {
            uidParameter.setValue("00000000000000");
            uidParameter.highlightValue(true, true);
        } else {
            uidParameter.setValue(user.getUidForGUI());
            uidParameter.highlightValue(false, false);
        }
    }
}
