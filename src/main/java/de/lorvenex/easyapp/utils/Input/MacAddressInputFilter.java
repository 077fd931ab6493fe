package de.lorvenex.easyapp.utils.Input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Allows only edits that keep the field a beginning of a MAC address such as "AA:BB:CC:DD:EE:FF".
 */
public class MacAddressInputFilter implements InputFilter {

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Deletions have an empty source range and are always accepted.
        if (end > start) {
            String result =
                    dest.toString().substring(0, dstart)
                            + source.subSequence(start, end)
                            + dest.toString().substring(dend);
            // The pattern accepts every beginning of a full address: "", "A", "AA:" and "AA:B"
            // match, "AA:BBC" does not, and "AA:BB:CC:DD:EE:FF:" (a sixth colon) does not.
            if (!result.matches("([0-9a-fA-F]{2}:){0,5}[0-9a-fA-F]{0,2}")) {
                // An empty result drops the whole insertion, so a paste is either taken whole or
                // not at all.
                return "";
            }
        }
        // Null keeps the edit as typed.
        return null;
    }
}
