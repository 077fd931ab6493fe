/*
 * Builds a tappable row with a title, a value and an arrow icon. A tap on the row goes to the
 * registered StringParameterClickListener. setValue and highlightValue change the value text and
 * its style after construction.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public class StringParameter extends Parameter{

    TextView titleView;
    TextView valueView;
    ImageView actionImage;

    StringParameterClickListener clickListener = null;

    ConstraintLayout layout;

    public StringParameter(LinearLayout parent, LayoutInflater inflater, String title, String value){
        super(parent, inflater, R.layout.param_item_string);
        titleView = view().findViewById(R.id.editItemLabel);
        valueView = view().findViewById(R.id.editItemValue);
        actionImage = view().findViewById(R.id.editItemArrow);

        titleView.setText(title);
        valueView.setText(value);

        layout = view().findViewById(R.id.editItemLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the row makes itself unclickable before calling it, so
                // further taps are ignored until setEditable(true) is called again. Without a
                // listener a tap does nothing.
                if (clickListener!=null){
                    layout.setClickable(false);
                    clickListener.onClick();
                }
            }
        });
    }

    /**
     * One flag drives both color and italics, so the value is either fully highlighted or fully
     * plain.
     */
    public StringParameter(LinearLayout parent, LayoutInflater inflater, String title, String value, boolean valueHighlighted){
        this (parent, inflater, title, value);
        highlightValue(valueHighlighted, valueHighlighted);
    }

    /**
     * INVISIBLE keeps the arrow's space in the layout, unlike the GONE that ActionParameter uses.
     */
    public void setEditable(boolean editable){
        actionImage.setVisibility(editable ? View.VISIBLE : View.INVISIBLE );
        layout.setClickable(editable);
    }

    /**
     * Color and italics are set independently; false resets each to the value color and the
     * default typeface.
     */
    public void highlightValue(boolean colored, boolean italic){
        if (colored) {
            valueView.setTextColor(AppHolder.getContext().getColor(R.color.userUnknownColor));
        } else {
            valueView.setTextColor(AppHolder.getContext().getColor(R.color.itemValueColor));
        }
        if (italic) {
            valueView.setTypeface(null, Typeface.ITALIC);
        } else {
            valueView.setTypeface(null);
        }
    }

    public void setOnClickListener(StringParameterClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setValue(String value){
        valueView.setText(value);
    }
}
