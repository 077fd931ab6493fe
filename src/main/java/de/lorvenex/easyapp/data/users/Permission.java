/*
 * Maps the three permission levels to stored integers, spinner positions and localized labels and
 * hints. Value, spinner position and ordinal are the same number, so a value read back through
 * fromValue or convertFromSpinnerPosition gives the same constant.
 */
package de.lorvenex.easyapp.data.users;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

public enum Permission implements Enumeration {
    Unpermitted(0), Permitted(1), ContinuouslyPermitted(2);

    private final int value;

    Permission(int i) {
        value = i;
    }

    public int value() { return value; }

    /**
     * Any integer outside 0..2, such as -1 or 7, falls back to Unpermitted rather than throwing.
     */
    static public Permission fromValue(int i){
        switch (i) {
            case 0:  return Unpermitted;
            case 1:  return Permitted;
            case 2:  return ContinuouslyPermitted;
            default: return Unpermitted;
        }
    }

    @Override
    public int spinnerPositionForValue() {
        return value;
    }

    public String hint() {
        int stringID;
        switch (value) {
            case 0:
                stringID = R.string.unpermitted_hint;
                break;
            case 1:
                stringID = R.string.permitted_hint;
                break;
            case 2:
                stringID = R.string.continuously_permitted_hint;
                break;
            default:
                stringID = R.string.unpermitted_hint;
        }
        // The text is looked up on each call through the context held by AppHolder, so it follows
        // the current locale and needs that context to be set.
        return AppHolder.getContext().getString(stringID);
    }

    @Override
    public int count() {
        return Permission.values().length;
    }

    @Override
    public Enumeration convertFromSpinnerPosition(int position) {
        return Permission.fromValue(position);
    }

    @Override
    public String toString() {
        int stringID;
        switch (value) {
            case 0:
                stringID = R.string.unpermitted;
                break;
            case 1:
                stringID = R.string.permitted;
                break;
            case 2:
                stringID = R.string.continuously_permitted;
                break;
            default:
                stringID = R.string.unpermitted;
        }
        return AppHolder.getContext().getString(stringID);
    }
}
