/*
 * Lists the user roles with integer codes, converting codes back to roles and roles to localized
 * labels. The programming and passage roles reuse the system card labels.
 */
package de.lorvenex.easyapp.data.users;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public enum UserRole {
    Admin(0), Master(1), Passage(2), User(3), Undefined(-1);

    private final int value;

    UserRole(int i) {
        value = i;
    }

    public int value() { return value; }

    static public UserRole fromValue(int i) {
        switch (i) {
            case 0:  return Admin;
            case 1:  return Master;
            case 2:  return Passage;
            case 3:  return User;
            // Any code outside 0..3 yields Undefined, whose value is -1.
            default: return Undefined;
        }
    }

    @Override
    public String toString() {
        switch (value) {
            case 0: return AppHolder.getContext().getString(R.string.administrator);
            case 1: return AppHolder.getContext().getString(R.string.system_programming_card);
            case 2: return AppHolder.getContext().getString(R.string.system_passage_card);
            case 3: return AppHolder.getContext().getString(R.string.user);
            default: return AppHolder.getContext().getString(R.string.system_unknown_user);
        }
    }

    static public int compare(UserRole u1, UserRole u2) {
        // Orders by code, not by declaration order: Undefined (-1) sorts before Admin (0), and
        // compare(User, Master) gives 1 because 3 > 1.
        int val1 = u1.value();
        int val2 = u2.value();

        if (val1 > val2) {
            return 1;
        } else if (val1 < val2) {
            return -1;
        } else {
            return 0;
        }
    }
}
