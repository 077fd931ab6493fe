/*
 * Adds a spacer row to the parent; it has no state beyond the inflated layout.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.lorvenex.easyapp.R;

public class Spacer extends Parameter{
    public Spacer(LinearLayout parent, LayoutInflater inflater){
        super(parent, inflater, R.layout.param_item_spacer);
    }
}
