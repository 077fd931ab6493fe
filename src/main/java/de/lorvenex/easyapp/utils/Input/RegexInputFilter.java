/*
 * Android InputFilter that checks each edit against two regular expressions: the inserted text
 * must fully match the first, and the whole field text after the edit must fully match the second.
 * Returning null keeps an edit unchanged, and returning "" drops the inserted text.
 */
package de.lorvenex.easyapp.utils.Input;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import java.util.regex.Pattern;

public class RegexInputFilter implements InputFilter {

    private static final String CLASS_NAME = "RegexInputFilter";
    private Pattern addCharPattern;
    private Pattern completeSequencePattern;

    public RegexInputFilter(String regexAddCharacter, String regexResultSequence){
        this(Pattern.compile(regexAddCharacter), Pattern.compile(regexResultSequence));
    }

    /** Constructor accepting patterns which must match the entire string */
    public RegexInputFilter(Pattern addCharPattern, Pattern completeSequencePattern) {
        // Both patterns are required, because filter calls matcher on each of them without a null
        // check.
        if (addCharPattern == null || completeSequencePattern == null) {
            throw new IllegalArgumentException(CLASS_NAME
                    + " requires a regex.");
        }

        this.addCharPattern = addCharPattern;
        this.completeSequencePattern = completeSequencePattern;
    }

    /**
     * Example with patterns "[0-9]*" and ".*": dest "12" with source "3" at dstart=dend=2 builds
     * "123" and is accepted, while source "a" fails the first pattern and is dropped. The entire
     * source sequence is matched, not only the start..end slice.
     */
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        Log.d(CLASS_NAME,"Source: "+source+" Dest: "+dest);
        // An empty source is a pure deletion, so returning "" keeps the deletion as it is.
        if (source.length() == 0) {
            // Deletion
            return "";
        }
        if (!addCharPattern.matcher(source).matches()) {
            Log.d(CLASS_NAME,"Source Rejected");
            return "";    // reject insertion
        }

        StringBuffer checkResult = new StringBuffer(dest.toString());
        // Replaces the dest span dstart..dend with the source to get the text the field would hold
        // after the edit.
        checkResult.replace(dstart, dend, source.toString());
        Log.d(CLASS_NAME,"Result: "+checkResult);
        if (!completeSequencePattern.matcher(checkResult).matches()) {
            Log.d(CLASS_NAME,"Result Rejected");
            return "";    // reject insertion
        }

        Log.d(CLASS_NAME,"Accepted");
        return null;
    }

}
