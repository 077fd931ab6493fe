/*
 * Limits a text field to 16 bytes of UTF-8 by building the text an edit would produce and
 * measuring its encoding.
 */
package de.lorvenex.easyapp.utils.Input;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

public class DeviceNameInputFilter implements InputFilter {

    // rejects edits that would make the name longer than 16 bytes in UTF-8
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = "";
        // Deletions (end == start) are always allowed. Returning null keeps the edit, and "" drops
        // the insert entirely. Example: 15 bytes of text plus "ä" (2 bytes) makes 17, so the whole
        // insert is rejected, not trimmed.
        if (end > start) {

            String destTxt = dest.toString();
            String resultingTxt = destTxt.substring(0, dstart) + source
                    .subSequence(start, end) + destTxt.substring(dend);
            try {
                if (resultingTxt.getBytes("UTF-8").length > 16) {
                    return result;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return result;
            }

        }
        return null;
    }

}
