/*
 * Builds a section header row with a title and an action button that starts invisible.
 * setActionButton sets the button's icon, shows it and routes its clicks to this object's onClick.
 * onClick passes them on to the registered HeaderActionButtonClickListener.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public class Header extends Parameter implements View.OnClickListener {

    TextView titleView;
    ImageButton actionButton;

    HeaderActionButtonClickListener headerActionButtonClickListener = null;

    public Header(LinearLayout parent, LayoutInflater inflater, String title){
        super(parent, inflater, R.layout.param_item_header);
        titleView = view().findViewById(R.id.editItemLabel);
        titleView.setText(title);

        actionButton = view().findViewById(R.id.actionButton);
        // INVISIBLE keeps the button's space in the layout, while hideActionButton uses GONE,
        // which removes it.
        actionButton.setVisibility(View.INVISIBLE);
    }

    public void setActionButton(int iconId){
        actionButton.setImageDrawable(AppHolder.getContext().getDrawable(iconId));
        actionButton.setVisibility(View.VISIBLE);
        // Until this is called the button has no click listener, so onClick cannot be reached.
        actionButton.setOnClickListener(this);
    }

    public void hideActionButton(){
        actionButton.setVisibility(View.GONE);
    }

    /**
     * The button background must be a GradientDrawable; any other background fails the cast with a
     * ClassCastException.
     */
    public void setActionButtonTint(int colorId){
        GradientDrawable shape = (GradientDrawable) actionButton.getBackground();
        shape.setColor(AppHolder.getContext().getColor(colorId));
    }

    public void setActionButtonPadding(int padding){
        actionButton.setPadding(padding, padding, padding, padding);
    }

    public void setHeaderActionButtonClickListener(HeaderActionButtonClickListener headerActionButtonClickListener){
        this.headerActionButtonClickListener = headerActionButtonClickListener;
    }

    /**
     * Affects only the action button, not the header row.
     */
    public void setClickable(boolean clickable){
        actionButton.setClickable(clickable);
    }

    @Override
    public void onClick(View v) {
        if (headerActionButtonClickListener!=null){
            headerActionButtonClickListener.onClick();
        }
    }
}
