package de.lorvenex.easyapp.utils.parameter_list;

import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatSpinner;

import de.lorvenex.easyapp.R;

import java.lang.reflect.Field;

public class EnumerationParameter extends Parameter{

    EnumerationSpinner spinner;

    EnumerationSpinnerAdapter adapter;

    /**
     * The initial selection comes from the enumeration's own current value.
     */
    public EnumerationParameter(LinearLayout parent, LayoutInflater inflater, String title, Enumeration enumeration){
        super(parent, inflater, R.layout.param_item_enumeration);
        spinner = view().findViewById(R.id.enumerationSpinner);

        adapter = new EnumerationSpinnerAdapter(enumeration, title);
        spinner.setAdapter(adapter);
        spinner.setSelection(enumeration.spinnerPositionForValue());

        spinner.setSpinnerEventsListener(new EnumerationSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened() {
                adapter.setSpinnerOpen(true);
            }

            // Selection is reported only when the popup closes, not on each item change. The
            // redraw switches the adapter back to its closed-row layout.
            @Override
            public void onSpinnerClosed() {
                adapter.setSpinnerOpen(false);
                adapter.notifyDataSetChanged();
                if (selectListener != null) {
                    selectListener.onSelect(spinner.getSelectedItemPosition());
                }
            }
        });

        // Set popup window height if enumeration count > 5
        // Only lists with more than five entries get a fixed popup height of 100 px. This reads a
        // private AppCompatSpinner field through reflection, so any failure is logged and the
        // default height is kept.
        if (enumeration.count() > 5) {
            try {
                // Get private mPopup member variable and try cast to ListPopupWindow
                Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
                popupWindow.setHeight(100);
            } catch (Exception e) {
                Log.d("EnumerationParameter", "Couldn't inject popup window height");
            }
        }
    }

    /**
     * Returns the spinner position, not Enumeration.value(); convert with
     * convertFromSpinnerPosition when they differ.
     */
    public int getCurrentValue(){
        return spinner.getSelectedItemPosition();
    }


    EnumerationParameterSelectListener selectListener = null;

    public void setOnSelectListener(EnumerationParameterSelectListener selectListener){
        this.selectListener = selectListener;
    }

    public void setNotEditable(){
        spinner.setNotEditable();
    }

    public void setSelected(Enumeration enumeration){
        spinner.setSelection(enumeration.spinnerPositionForValue());
    }
}
