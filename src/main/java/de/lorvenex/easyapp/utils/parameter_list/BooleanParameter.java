/*
 * Builds a row with a title and a checkbox, and reports each change of the checked state to an
 * optional BooleanParameterClickListener. The protected constructor only inflates the given
 * layout, so a subclass can supply its own layout and must then call initialize. initialize looks
 * up the views by id and wires the listeners; the public constructor does both steps with the
 * default layout.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.lorvenex.easyapp.R;

public class BooleanParameter extends Parameter{

    TextView titleView;
    CheckBox checkBox;

    BooleanParameterClickListener clickListener = null;

    ConstraintLayout layout;

    /**
     * Leaves every view field null, so initialize must run before any other method is used.
     */
    protected BooleanParameter(LinearLayout parent, LayoutInflater inflater, int resource) {
        super(parent, inflater, resource);
    }

    public BooleanParameter(LinearLayout parent, LayoutInflater inflater, String title, boolean checked){
        this (parent, inflater, R.layout.param_item_boolean);
        initialize(title, checked);
    }

    protected void initialize(String title, boolean checked){
        titleView = view().findViewById(R.id.booleanEditItemLabel);
        checkBox = view().findViewById(R.id.booleanEditItemSwitch);

        titleView.setText(title);
        // The initial state is set before the change listener is attached, so it is not reported.
        checkBox.setChecked(checked);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked from code also reaches this listener when the state changes, so
                // programmatic changes are reported the same way as taps.
                if (clickListener!=null){
                    clickListener.onClick(isChecked);
                }
            }
        });

        layout = view().findViewById(R.id.booleanEditItemLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle() triggers the change listener above, which reports the new value once.
                checkBox.toggle();
            }
        });
    }

    public void setOnClickListener(BooleanParameterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean getCurrentValue(){
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }

    /**
     * A disabled row ignores taps on both the row and the checkbox, and dims the checkbox and
     * title to 25% opacity.
     */
    public void setEditable(boolean editable){
        layout.setClickable(editable);
        checkBox.setClickable(editable);
        checkBox.setAlpha(editable ? 1 : 0.25f);
        titleView.setAlpha(editable ? 1 : 0.25f);
    }

}
