/*
 * Adds a separator row to the parent; it has no state beyond the inflated layout.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.lorvenex.easyapp.R;

public class Separator extends Parameter{

    public Separator(LinearLayout parent, LayoutInflater inflater){
        super(parent, inflater, R.layout.param_item_separator);
    }
}
