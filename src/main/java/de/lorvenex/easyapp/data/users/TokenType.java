/*
 * Defines the four kinds of token a user can hold, each with an integer code used for storage and
 * spinner selection and a localized name for display.
 */
package de.lorvenex.easyapp.data.users;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.parameter_list.Enumeration;

public enum TokenType implements Enumeration {
    Card(0), Mobile(1), ProgrammingCard(2), PassageCard(3);

    private final int value;

    TokenType(int i) {
        value = i;
    }

    static public TokenType fromValue(int i){
        switch (i) {
            case 0:  return Card;
            case 1:  return Mobile;
            case 2:  return ProgrammingCard;
            case 3:  return PassageCard;
            // Unknown codes, such as 9, fall back to Mobile.
            default: return Mobile;
        }
    }

    public int value() { return value; }

    @Override
    public int spinnerPositionForValue() {
        return value;
    }

    @Override
    public Enumeration convertFromSpinnerPosition(int position) {
        return TokenType.fromValue(position);
    }

    @Override
    public int count() {
        // Reports two entries, so only positions 0 (Card) and 1 (Mobile) are counted, while
        // fromValue still converts codes 2 and 3 to the system card types.
        return 2;
    }

    @Override
    public String hint() {
        return "";
    }

    @Override
    public String toString() {
        // Each label is looked up on every call, so it follows the current locale.
        switch (value) {
            case 0:
                return AppHolder.getContext().getString(R.string.tag);
            case 1:
                return AppHolder.getString(R.string.mobile_device);
            case 2:
                return AppHolder.getString(R.string.system_programming_card);
            case 3:
                return AppHolder.getString(R.string.system_passage_card);
            default:
                return "";
        }
    }
}
