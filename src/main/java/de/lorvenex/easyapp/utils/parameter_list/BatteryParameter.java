/*
 * Builds a read-only row with a title and a battery icon, appended to the parent on construction.
 * The icon image comes from the given DeviceBatteryState, and its tint depends only on whether
 * that state is Poor.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.DeviceBatteryState;
import de.lorvenex.easyapp.utils.AppHolder;

public class BatteryParameter extends Parameter{

    TextView titleView;
    ImageView batteryStateImage;

    public BatteryParameter(LinearLayout parent, LayoutInflater inflater, String title, DeviceBatteryState batteryState){
        super(parent, inflater, R.layout.param_item_icon);
        titleView = view().findViewById(R.id.editItemLabel);
        batteryStateImage = view().findViewById(R.id.editItemIcon);

        titleView.setText(title);

        batteryStateImage.setImageResource(batteryState.toResourceId());
        // Poor gets the warning color and every other state gets the shaded good color. SRC_IN
        // keeps the icon's shape but replaces its colors with the tint.
        if (batteryState == DeviceBatteryState.Poor){
            batteryStateImage.setColorFilter(ContextCompat.getColor(AppHolder.getContext(), R.color.batteryWorseColor), PorterDuff.Mode.SRC_IN);
        }else {
            batteryStateImage.setColorFilter(ContextCompat.getColor(AppHolder.getContext(), R.color.batteryGoodColorShaded), PorterDuff.Mode.SRC_IN);
        }
    }
}
