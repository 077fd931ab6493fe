/*
 * Builds one tappable row with a title and an arrow icon, inflated from its layout and appended to
 * the parent by the Parameter constructor. A tap on the row layout goes to onClick, which passes
 * it on to the registered ActionParameterClickListener. setEditable and highlightTitle change the
 * title color, so whichever is called last decides it.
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

public class ActionParameter extends Parameter{

    TextView titleView;
    ImageView actionImage;

    ActionParameterClickListener clickListener = null;

    ConstraintLayout layout;

    public ActionParameter(LinearLayout parent, LayoutInflater inflater, String title){
        super(parent, inflater, R.layout.param_item_action);
        titleView = view().findViewById(R.id.editItemLabel);
        actionImage = view().findViewById(R.id.editItemArrow);
        titleView.setText(title);

        layout = view().findViewById(R.id.actionEditItemLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionParameter.this.onClick();
            }
        });
    }

    public void setClickListener(ActionParameterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * With a listener set, the row makes itself unclickable before calling it, so further taps do
     * nothing until setEditable(true) makes it clickable again. Without a listener a tap is
     * ignored and the row stays clickable.
     */
    private void onClick(){
        if(clickListener!=null){
            layout.setClickable(false);
            clickListener.onClick();
        }
    }

    /**
     * A disabled row hides the arrow with GONE, so the arrow takes no space, and shows the title
     * in the value color instead of the title color.
     */
    public void setEditable(boolean editable){
        layout.setClickable(editable);
        actionImage.setVisibility(editable ? View.VISIBLE : View.GONE);
        titleView.setTextColor(AppHolder.getContext().getColor(editable ? R.color.itemTitleColor : R.color.itemValueColor));
    }

    public void highlightTitle(boolean highlight) {
        if (highlight) {
            titleView.setTextColor(AppHolder.getContext().getColor(R.color.userUnknownColor));
            titleView.setTypeface(null, Typeface.ITALIC);
        } else {
            // Turning the highlight off sets the value color, not the title color that
            // setEditable(true) uses.
            titleView.setTextColor(AppHolder.getContext().getColor(R.color.itemValueColor));
            titleView.setTypeface(null);
        }
    }
}
