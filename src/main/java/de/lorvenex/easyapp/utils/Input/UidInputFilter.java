/*
 * InputFilter that lets in only hexadecimal characters, checking both the inserted text and the
 * field content that would result.
 */
package de.lorvenex.easyapp.utils.Input;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

public class UidInputFilter  implements InputFilter {

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only insertions and replacements have end > start, so pure deletions skip the checks and
        // return null, which keeps them.
        if (end > start) {
            Log.d("UidInputFilter","Source: "+source+" Dest: "+dest);
            if (!source.toString().matches("[0-9a-fA-F]*")) {
                return "";
            }
            // Add the new string in
            String result =
                    dest.toString().substring(0, dstart)
                            + source.subSequence(start,end)
                            + dest.toString().substring(dend);
            if (!result.matches("[0-9a-fA-F]*")) {
                return "";
            }
        }
        return null;
    }



}
