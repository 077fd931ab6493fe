/*
 * Adds a hint line to the checkbox row, using its own layout through the protected
 * BooleanParameter constructor followed by initialize.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public class BooleanParameterWithHint extends BooleanParameter{

    TextView hintView = null;


    public BooleanParameterWithHint(LinearLayout parent, LayoutInflater inflater, String title, String hint, boolean checked) {
        super(parent, inflater, R.layout.param_item_boolean_with_hint);
        initialize(title, checked);

        // hintView is assigned only after initialize, so it stays null until the constructor has
        // finished.
        hintView = view().findViewById(R.id.editItemHint);
        hintView.setText(hint);
    }

    @Override
    protected void initialize(String title, boolean checked) {
        super.initialize(title, checked);
    }


    /**
     * Besides the parent's dimming, the hint uses the value color when editable and the title
     * color when not.
     */
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        hintView.setTextColor(AppHolder.getContext().getColor(editable ? R.color.itemValueColor : R.color.itemTitleColor));
        hintView.setAlpha(editable ? 1 : 0.25f);
    }
}
