/*
 * Builds a modal AlertDialog with a bold title, a hint line, one auto-completing text field and a
 * red validation line, and reports OK or Cancel through an InputDialogResultListener. Callers
 * configure it after construction with setValidationMode, setMaxLength, setHint, addBlacklist,
 * setTokenType and addAutoCompleteAdapter, then call show. Input filters added along the way are
 * stacked onto the field's Editable, so each keystroke is trimmed before anything else sees it.
 * After every edit, afterTextChanged runs validate, which enables or disables the OK button
 * according to the current ValidationMode.
 */
package de.lorvenex.easyapp.utils.Input;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.utils.Helper;

import java.util.ArrayList;

public class InputDialog implements TextWatcher {

    /**
     * Regex strings keyed by ValidationMode, in pairs that match RegexInputFilter's two arguments:
     * the character map holds the pattern each inserted chunk must fully match, and the sequence
     * map holds the pattern the whole resulting text must fully match.
     */
    private static final ArrayMap CharacterValidationRegexMap;
    private static final ArrayMap SequenceValidationRegexMap;

    static {
        CharacterValidationRegexMap = new ArrayMap();
        CharacterValidationRegexMap.put(ValidationMode.NoValidation, ".*");
        CharacterValidationRegexMap.put(ValidationMode.Email, "");
        CharacterValidationRegexMap.put(ValidationMode.MacAddress, "[0-9a-fA-F\\:\\-]*");
        CharacterValidationRegexMap.put(ValidationMode.Uid, "[0-9a-fA-F]+");
        CharacterValidationRegexMap.put(ValidationMode.DeviceName, "[\\x00-\\xFF]*");

        SequenceValidationRegexMap = new ArrayMap();
        SequenceValidationRegexMap.put(ValidationMode.NoValidation, ".*");
        SequenceValidationRegexMap.put(ValidationMode.Email, "");
        SequenceValidationRegexMap.put(ValidationMode.MacAddress, ".*");
        SequenceValidationRegexMap.put(ValidationMode.Uid, "(([0-9][0-9]?)|([0-9]{2}))*");
        SequenceValidationRegexMap.put(ValidationMode.DeviceName, "^([\\x00-\\xFF]+ ?)*$");

    }

    private final AlertDialog.Builder alertBuilder;
    private final AutoCompleteTextView input;
    TextView hintView;
    /**
     * Never read.
     */
    private final boolean validationDisabled = false;
    TextView validationHintView;
    AlertDialog dialog;
    LinearLayout linearLayout;
    TextView titleView;
    /**
     * Holds every filter added so far, and addFilter re-applies the whole list, so a second
     * setValidationMode call stacks its filters on top of the first call's filters instead of
     * replacing them.
     */
    ArrayList<InputFilter> filters = new ArrayList<>();
    /**
     * Prefixed ids that Uid mode refuses; addBlacklist replaces this list rather than merging into
     * it.
     */
    ArrayList<String> blacklist = new ArrayList<>();
    private ValidationMode validationMode = ValidationMode.NoValidation;
    /**
     * Picks the prefix used in the Uid blacklist check: Mobile gives "M" and anything else gives
     * "C", so the default is "C".
     */
    TokenType tokenType = TokenType.Card;

    public enum ValidationMode{
        NoValidation, Email, MacAddress, Uid, UnlockTime, DeviceName, CryptoKey, DatabaseEncryptionKey, DatabaseDecryptionKey,Number
    }

    /**
     * Adds the views to the vertical layout in a fixed order (title, hint, input, validation
     * hint). setCancelable(false) stops the back key from dismissing the dialog, so in the UI it
     * closes through the two buttons, each of which calls the listener.
     */
    public InputDialog(Context context, String title, String defaultValue, String hint, final InputDialogResultListener inputDialogResultListener){
        alertBuilder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);

        // Alert Dialog Linear Layout

        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(60, 40, 60, 20);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        alertBuilder.setView(linearLayout);

        // Alert Dialog Title Panel

        titleView = new TextView(context);
        titleView.setPadding(20,0,0,20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(16);
        titleView.setText(title);
        linearLayout.addView(titleView);

        // Alert Dialog Hint Text

        hintView = new TextView(context);
        hintView.setPadding(20,0,0,0);
        linearLayout.addView(hintView);

        // Alert Dialog Text Input

        input = new AutoCompleteTextView(context);
        input.setHint(hint);
        input.setText(defaultValue);
        linearLayout.addView(input);
        input.setSelectAllOnFocus(true);
        // The listener is registered after setText, so the default value is not validated here;
        // the first check happens in show, once the OK button exists.
        input.addTextChangedListener(this);

        // Alert Dialog Validation Hint Text

        validationHintView = new TextView(context);
        linearLayout.addView(validationHintView);
        validationHintView.setTextColor(context.getColor(android.R.color.holo_red_dark));

        alertBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reads the text when OK is clicked, so the listener gets the value after every
                // filter has run.
                inputDialogResultListener.onInputDialogResult(input.getText().toString());
            }
        });

        alertBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                inputDialogResultListener.onInputDialogCancelled();
            }
        });

        alertBuilder.setCancelable(false);
    }

    /**
     * The item click casts the selected entry to User, so the adapter must hold User objects, as
     * UserNameInputArrayAdapter does.
     */
    public void addAutoCompleteAdapter(final ArrayAdapter arrayAdapter, final UserNameInputOnClickListener userNameInputOnClickListener){
        input.setAdapter(arrayAdapter);
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) arrayAdapter.getItem(position);
                userNameInputOnClickListener.onClick(user);
            }
        });
        input.setThreshold(0);
    }

    /**
     * Turns the full accumulated list into an array and sets it on the Editable. Android runs the
     * filters in array order, and each one sees the output of the one before, so the order of
     * calls decides the order of the filters.
     */
    private void addFilter(InputFilter inputFilter){
        filters.add(inputFilter);
        Editable editable = input.getEditableText();
        editable.setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    public void addBlacklist(ArrayList<String> blacklist){
        this.blacklist = blacklist;
    }

    public void setTokenType(TokenType tokenType){
        this.tokenType = tokenType;
    }

    /**
     * Call this before show so that the initial validate uses this mode. Email and the three key
     * modes only change the keyboard type and validation rules and add no filter, while the other
     * modes also attach filters.
     */
    public void setValidationMode(ValidationMode validationMode){
        this.validationMode = validationMode;
        switch (validationMode) {
            case Email:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case MacAddress:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                addFilter(new MacAddressInputFilter());
                break;
            case Uid:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                UidInputFilter uidFilter = new UidInputFilter();
                // AllCaps is added before the Uid filter, so typed lowercase hex is upper-cased
                // first and the hex-only check then sees "AB" instead of "ab".
                addFilter(new InputFilter.AllCaps());
                addFilter(uidFilter);
                break;
            case DeviceName:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                DeviceNameInputFilter nameFilter = new DeviceNameInputFilter();
                addFilter(nameFilter);
                break;
            case DatabaseDecryptionKey:
            case DatabaseEncryptionKey:
            case CryptoKey:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;
            case UnlockTime:
            case Number:
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Lets each inserted chunk through only if it is all digits, with no limit on the
                // whole text; the numeric range for UnlockTime is enforced later in validate.
                RegexInputFilter numberFilter = new RegexInputFilter("[0-9]*", ".*");
                addFilter(numberFilter);
                break;
            default:
                // Reached for NoValidation, where both patterns are ".*" and any text is accepted.
                RegexInputFilter inputFilter = new RegexInputFilter((String) CharacterValidationRegexMap.get(ValidationMode.NoValidation), (String) SequenceValidationRegexMap.get(ValidationMode.NoValidation));
                addFilter(inputFilter);
                break;
        }
    }

    /**
     * Adds a length cap to the same filter stack, placed after whatever filters were added before
     * it.
     */
    public void setMaxLength(int length){
        addFilter(new InputFilter.LengthFilter(length));
    }

    public void setHint(String hint){
        hintView.setText(hint);
    }

    /**
     * Builds the dialog from the builder at this point, so builder changes made after show do not
     * affect the open dialog. The keyboard is forced visible, and validate runs after
     * dialog.show() so the OK button exists and reflects the default value straight away.
     */
    public void show(){
        dialog = alertBuilder.create();
        input.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        validate(input.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Does nothing before show or when the positive button is missing, so validate can safely run
     * at any time.
     */
    private void setPositiveButtonEnabled(boolean enable){
        if (dialog!= null) {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(enable);
            }
        }
    }

    private void validate(Editable editable) {
        switch (validationMode) {
            case Email:
                setPositiveButtonEnabled(Helper.isValidEmail(editable.toString()));
            break;

            case MacAddress:
                // Needs six colon-separated hex pairs, e.g. "aa:BB:01:23:45:67" enables OK, while
                // "aa-bb-01-23-45-67" or five pairs keeps it disabled.
                setPositiveButtonEnabled(editable.toString().matches("([0-9a-fA-F][0-9a-fA-F]:){5}[0-9a-fA-F][0-9a-fA-F]"));
            break;

            case Uid:
                // With an empty blacklist the loop is skipped and only the hex check below
                // applies.
                for (String id: blacklist) {
                    // Left-pads to 14 characters with zeros, e.g. "1a2B" becomes "00000000001a2B",
                    // then "C00000000001a2B" for Card; the id comparison ignores case, and input
                    // longer than 14 characters is not padded.
                    String newUid = String.format("%14s", editable.toString()).replace(' ','0');
                    String checkId;
                    if (tokenType == TokenType.Mobile) {
                        checkId = "M"+newUid;
                    } else {
                        checkId = "C"+newUid;
                    }
                    if (id.equalsIgnoreCase(checkId)) {
                        validationHintView.setText(R.string.user_view_id_exists);
                        setPositiveButtonEnabled(false);
                        return;
                    }
                }
                validationHintView.setText("");
                // The "+" needs at least one hex digit, so empty text keeps OK disabled.
                setPositiveButtonEnabled(editable.toString().matches("[0-9a-fA-F]+"));
            break;

            case UnlockTime:
                try {
                    int time = Integer.parseInt(editable.toString());
                    // Accepts 3 through 250: "2" and "251" disable OK, while "3" and "250" enable
                    // it.
                    setPositiveButtonEnabled(time > 2 && time < 251);
                } catch (NumberFormatException e) {
                    // Empty text, or digits too large for an int, fail to parse and disable OK.
                    setPositiveButtonEnabled(false);
                }
                break;

            case Number:
            case DatabaseDecryptionKey:
            case DatabaseEncryptionKey:
            case CryptoKey:
                setPositiveButtonEnabled(editable.length() > 0);
            break;

            default:
                // Covers NoValidation and DeviceName, where any non-empty text enables OK.
                setPositiveButtonEnabled(!editable.toString().isEmpty());
            break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate(s);
    }

}
