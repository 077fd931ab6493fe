/*
 * Supplies spinner rows for an Enumeration and picks the layout from the isOpen flag, which
 * EnumerationParameter toggles on the spinner's open and close events. While the list is open, it
 * inflates one dropdown row per position. While it is closed, it inflates the collapsed row
 * showing the current choice. Whether rows show hints depends on the hint of the adapter's own
 * enumeration, checked on each call.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.utils.AppHolder;

public class EnumerationSpinnerAdapter extends BaseAdapter{

    /**
     * getView reads this flag on every call, so the owner must update it and refresh the adapter
     * whenever the dropdown state changes.
     */
    boolean isOpen = false;

    String title;

    /**
     * Overwritten by every getView call, so these hold only the views of the last row built.
     */
    TextView titleView;
    TextView valueView;

    ImageView actionImage;

    Enumeration enumeration;

    public EnumerationSpinnerAdapter(Enumeration enumeration, String title){
        this.enumeration = enumeration;
        this.title = title;
    }

    public void setSpinnerOpen(boolean open){
        this.isOpen = open;
    }

    @Override
    public int getCount() {
        return enumeration.count();
    }

    /**
     * Items are not exposed here; getView builds rows from the enumeration by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, and convertView is not reused.
        View view;
        if (isOpen) { // List open
            // An empty hint selects the single-line dropdown row; otherwise the two-line row shows
            // each entry's name and hint.
            if (enumeration.hint().isEmpty()){
                view = LayoutInflater.from(AppHolder.getContext()).inflate(R.layout.param_item_enumeration_dropdown_list_item_singleline, parent, false);
                titleView = view.findViewById(R.id.editItemLabel);
                titleView.setText(enumeration.convertFromSpinnerPosition(position).toString());
                // Only the last entry hides its separator; with a count of 3, position 2 has no
                // line.
                if (position == enumeration.count() - 1) {
                    view.findViewById(R.id.separatorLine).setVisibility(View.GONE);
                }
            }else{
                view = LayoutInflater.from(AppHolder.getContext()).inflate(R.layout.param_item_enumeration_dropdown_list_item, parent, false);
                valueView = view.findViewById(R.id.editItemValue);
                titleView = view.findViewById(R.id.editItemLabel);
                titleView.setText(enumeration.convertFromSpinnerPosition(position).toString());
                valueView.setText(enumeration.convertFromSpinnerPosition(position).hint());
                if (position == enumeration.count() - 1) {
                    view.findViewById(R.id.separatorLine).setVisibility(View.GONE);
                }
            }
        } else { // List closed
            view = LayoutInflater.from(AppHolder.getContext()).inflate(R.layout.param_item_enumeration_selected_item, parent, false);
            titleView = view.findViewById(R.id.editItemLabel);
            valueView = view.findViewById(R.id.editItemValue);
            // Without hints, the collapsed row shows the spinner title above the selected entry's
            // name. With hints, it shows the entry's name above its hint and leaves the title out.
            if (enumeration.hint().isEmpty()) {
                titleView.setText(title);
                valueView.setText(enumeration.convertFromSpinnerPosition(position).toString());
            }else {
                titleView.setText(enumeration.convertFromSpinnerPosition(position).toString());
                valueView.setText(enumeration.convertFromSpinnerPosition(position).hint());
            }
        }
        return view;
    }
}
