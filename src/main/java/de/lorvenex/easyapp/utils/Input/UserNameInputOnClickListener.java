/*
 * Callback that receives the User picked from the InputDialog's suggestion list.
 */
package de.lorvenex.easyapp.utils.Input;

import de.lorvenex.easyapp.data.users.User;

public interface UserNameInputOnClickListener {
    void onClick(User user);
}
