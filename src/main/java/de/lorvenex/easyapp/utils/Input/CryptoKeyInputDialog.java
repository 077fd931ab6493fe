/*
 * Builds a dialog for entering a device key passphrase. It has a field that also serves as a
 * dropdown of devices to copy from, Copy and Generate buttons, and OK and Cancel. The instance
 * watches its own field, so each edit runs validate, which enables OK only for 5 to 16 ASCII
 * letters or digits. OK opens a second, confirming alert, and only that alert's OK passes the text
 * to the InputDialogResultListener; Cancel in either dialog reports onInputDialogCancelled. The
 * caller must call show after construction, because show creates the dialog whose OK button
 * validate controls.
 */
package de.lorvenex.easyapp.utils.Input;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DevicePassphraseManager;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.Alerts;
import de.lorvenex.easyapp.utils.Helper;

import java.security.SecureRandom;

public class CryptoKeyInputDialog implements TextWatcher {
    TextView titleView;
    TextView messageView;
    Context context;

    LinearLayout linearLayout;
    AlertDialog dialog;
    private AlertDialog.Builder alertBuilder;
    private final AutoCompleteTextView input;
    private CryptoKeyInputCopyArrayAdapter copyKeys;

    /**
     * Holds the current device's passphrase, captured when Copy is pressed, so that choosing the
     * "-" entry can put it back. It stays empty until Copy is pressed.
     */
    String lastPassPhrase = "";
    String keyPhrase = "";

    public CryptoKeyInputDialog(final Context ctx,
                                final Device currentDevice,
                                String title,
                                String message,
                                String text,
                                final InputDialogResultListener inputDialogResultListener) {
        context = ctx;
        alertBuilder = new AlertDialog.Builder(ctx,R.style.AlertDialogStyle);

        linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.setPadding(60, 40, 60, 20);
        inputLayoutParams(linearLayout);
        alertBuilder.setView(linearLayout);

        titleView = new TextView(ctx);
        titleView.setPadding(20, 0, 0, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(16);
        titleView.setText(title);
        linearLayout.addView(titleView);

        messageView = new TextView(ctx);
        messageView.setPadding(20, 0, 0, 0);
        messageView.setText(message);
        linearLayout.addView(messageView);

        input = new AutoCompleteTextView(ctx);
        input.setHint(R.string.alert_cryptokey_input_placeholder);
        // The initial text is set before the watcher is attached at 315, and no dialog exists yet,
        // so show runs the first validation.
        input.setText(text);
        linearLayout.addView(input);
        input.setSelectAllOnFocus(true);
        input.setSingleLine();

        input.addTextChangedListener(this);

        // The visible-password variation shows the passphrase as it is typed, and the
        // no-suggestions flag turns keyboard suggestions off.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        LinearLayout rowLayout = new LinearLayout(ctx);
        rowLayout.setOrientation(LinearLayout.VERTICAL);

        rowLayout.setPadding(0, 0, 0, 0);
        inputLayoutParams(rowLayout);
        linearLayout.addView(rowLayout);
        // Height 0 with weight 1 makes the two buttons share the row's height equally. Both
        // buttons use this same params object.
        ViewGroup.LayoutParams colLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,0);
        ((LinearLayout.LayoutParams) colLayoutParams).setMarginStart(16);
        ((LinearLayout.LayoutParams) colLayoutParams).weight = 1.0f;

        Button mCopy = new Button(new ContextThemeWrapper(ctx,R.style.myBarButtonStyle));
        mCopy.setText(R.string.copy);
        mCopy.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        mCopy.setPadding(0,0,0,0);
        mCopy.setBackgroundColor(Color.RED);
        mCopy.setLayoutParams(colLayoutParams);
        mCopy.setBackground(null);
        mCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current passphrase is captured before the dropdown opens, so position 0 can
                // put it back after the user has picked other entries.
                lastPassPhrase = currentDevice.passPhrase();
                input.showDropDown();
            }
        });
        rowLayout.addView(mCopy);

        Button mGenerate = new Button(new ContextThemeWrapper(ctx,R.style.myBarButtonStyle));
        mGenerate.setText(R.string.generate);
        mGenerate.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        mGenerate.setPadding(0,0,0,0);
        mGenerate.setBackgroundColor(Color.RED);
        mGenerate.setLayoutParams(colLayoutParams);
        mGenerate.setBackground(null);
        mGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text fires afterTextChanged. A generated 16-character phrase always
                // matches the validate pattern, so OK becomes enabled.
                String passphrase = generateKeyPhrase();
                input.setText(passphrase);
            }
        });
        rowLayout.addView(mGenerate);

        // The outer dialog closes on click as usual, so the confirmation appears on its own.
        // Cancelling the confirmation reports a cancel and does not reopen the input dialog.
        alertBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Alerts.simpleDecisionAlert(ctx, ctx.getString(R.string.alert_cryptokey_save_warning_title), ctx.getString(R.string.alert_cryptokey_save_warning_message), new Helper.AlertButtonClickHandler() {
                    @Override
                    public void onOk() {
                        if (inputDialogResultListener != null) {
                            inputDialogResultListener.onInputDialogResult(input.getText().toString());
                        }
                    }
                    @Override
                    public void onCancel() {
                        if (inputDialogResultListener != null) {
                            inputDialogResultListener.onInputDialogCancelled();
                        }
                    }

                });
            }
        });
        alertBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (inputDialogResultListener != null) {
                    inputDialogResultListener.onInputDialogCancelled();
                }
            }
        });

        copyKeys = new CryptoKeyInputCopyArrayAdapter(ctx, Users.instance().getLocalUser(), currentDevice);
        // the first adapter entry is the "-" placeholder, so copying needs at least one real device
        if(copyKeys.getCount() > 1){
            input.setAdapter(copyKeys);
            input.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the "-" placeholder and puts back lastPassPhrase, which is an
                    // empty string if Copy was not used first.
                    if (position == 0) {
                        input.setText(lastPassPhrase);
                    }else{
                        Device device = copyKeys.getItem(position);
                        // A pending new key index takes priority over the current one. Example:
                        // new index 3 and current index 1 copy the passphrase for 3. The adapter
                        // only lists devices where at least one of the two is set.
                        Integer keyIndex = device.getNewKeyIndex();
                        if(keyIndex == null){
                            keyIndex = device.getKeyIndex();
                        }
                        String passPhraseForKeyIndex = DevicePassphraseManager.instance().passPhraseForKeyIndex(keyIndex);
                        input.setText(passPhraseForKeyIndex);
                    }
                }
            });
            // A threshold of 0 lets the dropdown open with an empty field.
            input.setThreshold(0);
            mCopy.setEnabled(true);
        }
        else {
            // With only the placeholder there is nothing to copy, so the Copy button is disabled.
            mCopy.setEnabled(false);
        }

    }

    public void show() {
        // The dialog is created here and not in the constructor. Until then,
        // setPositiveButtonEnabled does nothing, because dialog is null.
        dialog = alertBuilder.create();
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // Validation runs after show because the OK button exists only then. An empty initial text
        // therefore starts with OK disabled.
        validate(input.getText());
    }

    private void validate(Editable s) {
        String value = s.toString();
        // Examples: "abc12" passes with 5 characters, "abcd" is too short, a 17-character value is
        // too long, and "ab-cd1" fails because of the hyphen.
        boolean valid = value.matches("^[0-9a-zA-Z]{5,16}$");
        setPositiveButtonEnabled(valid);
    }

    private String generateKeyPhrase(){
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        String alphabet="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        for( int i = 0; i < 16; i++ ){
            // 62 is the alphabet's length, 26 + 26 + 10, so each index is valid and every
            // character is equally likely. That gives 62^16 possible phrases.
            int num = rnd.nextInt(62);
            sb.append(alphabet.charAt(num));
        }
        return sb.toString();
    }

    private void inputLayoutParams(LinearLayout linearLayout) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
    }

    private void setPositiveButtonEnabled(boolean enabled){
        // Both checks cover edits that happen before show has created the dialog and laid out its
        // buttons.
        if(dialog != null){
            Button mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(mPositiveButton != null){
                mPositiveButton.setEnabled(enabled);
            }
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate(s);
    }

}
