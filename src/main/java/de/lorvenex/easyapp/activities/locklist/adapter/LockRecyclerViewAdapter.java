/*
 * Lists devices from the shared Devices registry, filtered by a setup option for out-of-range
 * devices, and highlights one device by its UID. Every position-based call goes through devices(),
 * which queries the registry again, so the item count and bound rows follow the current settings
 * and registry content. A tap selects the row's device, rebinds all rows and notifies observers
 * with null; observers are also notified with null whenever the last row is bound. A double tap
 * hands the row's device to the registered double-tap listener. The selection getters replace an
 * empty or unknown UID with the first listed device.
 */
package de.lorvenex.easyapp.activities.locklist.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.Device;
import de.lorvenex.easyapp.data.devices.DeviceRSSI;
import de.lorvenex.easyapp.data.devices.DeviceState;
import de.lorvenex.easyapp.data.devices.DeviceType;
import de.lorvenex.easyapp.data.devices.Devices;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.setup.RSSIDisplayOptions;
import de.lorvenex.easyapp.data.setup.SetupDatabase;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.UserRole;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.Observable;
import de.lorvenex.easyapp.utils.Observer;

import java.util.ArrayList;
import java.util.List;

public class LockRecyclerViewAdapter
        extends RecyclerView.Adapter<LockRecyclerViewAdapter.ViewHolder>
        implements Observable {

    // The UID of the currently selected device.
    private String selectedUID = "";

    /**
     * Created on the first addObserver; notifyObserver does nothing while this is null.
     */
    ArrayList<Observer> observers = null;

    /**
     * Optional; a double tap does nothing while this is null.
     */
    LockRecyclerViewAdapterItemDoubleTappedListener doubleTappedListener = null;

    private final Context context;
    /**
     * Read once at construction, so permission labels use this user for the adapter's lifetime. A
     * null user shows every device as needing pairing.
     */
    private User localUser;

    public LockRecyclerViewAdapter(Context context) {
        this.context = context;
        this.localUser = Users.instance().getLocalUser();

        // Sorts the shared registry once here; reloadDataSet does not sort again.
        Devices.instance().sort();
    }

    /**
     * Keeps the selection valid against the filtered list. For example, if the selected device is
     * now hidden by the filter, the selection moves to the first listed device. With an empty list
     * the old UID is kept. Every row is then rebound.
     */
    public void reloadDataSet() {
        Device device = Devices.instance().deviceWithUid(selectedUID);

        if (selectedUID.isEmpty() || !(devices().contains(device))){
            if (devices().size() > 0)
                selectedUID = devices().get(0).getUid();
        }

        notifyDataSetChanged();
    }

    public List<Device> devices() {
        // Picks the registry filter from hideDevicesOutOfRange on each call, so changing that
        // setting changes the list at the next count or bind.
        return (SetupDatabase.instance().setupParameters().hideDevicesOutOfRange
                ? Devices.instance().devices(Devices.DeviceListFilter.InRange)
                : Devices.instance().devices(Devices.DeviceListFilter.InRangeOrWithPermission));
    }

    @Override
    public LockRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
        View view = LayoutInflater.from(parent.getContext())
               .inflate(R.layout.act_device_list_item, parent, false);

        return new LockRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Device device = devices().get(position);
        holder.device = device;

        // Views are looked up on every bind; the holder keeps only the root view.
        TextView deviceNameView = holder.view.findViewById(R.id.lockName);
        TextView stateTextView = holder.view.findViewById(R.id.stateText);

        deviceNameView.setText(device.getName());

        // Any unsaved parameter or permission change, or a pending new key index, colors the name
        // and shows the upload icon. INVISIBLE keeps the icon's space in the layout.
        if (device.hasUnsavedParameterChanges() || device.hasUnsavedUserPermissionsChanges() || device.getNewKeyIndex()!=null) {
            deviceNameView.setTextColor(AppHolder.getContext().getColor(R.color.uploadChangesColor));
            holder.view.findViewById(R.id.uploadChangesView).setVisibility(View.VISIBLE);
        }
        else {
            deviceNameView.setTextColor(AppHolder.getContext().getColor(R.color.defaultTextColor));
            holder.view.findViewById(R.id.uploadChangesView).setVisibility(View.INVISIBLE);
        }


        // The Admin role shows the administrator string, and any other role shows its permission
        // text. No permission entry, or no local user, shows the PairingNeeded state.
        if (localUser != null) {
            UserDevicePermission userDevicePermission = device.userDevicePermissionForUser(localUser);

            if (userDevicePermission != null) {
                if (userDevicePermission.getRole() == UserRole.Admin)
                    stateTextView.setText(AppHolder.getContext().getString(R.string.administrator));
                else
                    stateTextView.setText(userDevicePermission.getPermission().toString());
            } else {
                stateTextView.setText(DeviceState.PairingNeeded.toString());
            }
        }
        else
            stateTextView.setText(DeviceState.PairingNeeded.toString());


        // InRange treats an RSSI of 0 as out of range, the same test used for dimming below. GONE
        // also removes the icon's space.
        switch (SetupDatabase.instance().setupParameters().batteryStateOptions) {
            case All:
                holder.view.findViewById(R.id.batteryStateView).setVisibility(View.VISIBLE);

                ((ImageView) holder.view.findViewById(R.id.batteryStateView)).setImageResource(device.getBattery().toResourceId());
                break;

            case InRange:
                if (device.getRssi() != 0) {
                    holder.view.findViewById(R.id.batteryStateView).setVisibility(View.VISIBLE);
                    ((ImageView) holder.view.findViewById(R.id.batteryStateView)).setImageResource(device.getBattery().toResourceId());
                } else
                    holder.view.findViewById(R.id.batteryStateView).setVisibility(View.GONE);
                break;


            case None:
                holder.view.findViewById(R.id.batteryStateView).setVisibility(View.GONE);
                break;
        }


        // RSSI

        DeviceRSSI rssi = DeviceRSSI.fromDB(device.getRssi());

        ImageView deviceRSSIView = holder.view.findViewById(R.id.deviceRSSIView);
        TextView deviceRSSITextView = holder.view.findViewById(R.id.deviceRSSITextView);
        deviceRSSIView.setImageResource(rssi.toResourceIdfromDB());
        // The raw RSSI number is formatted into R.string.rssi.
        deviceRSSITextView.setText(context.getString(R.string.rssi, String.valueOf(device.getRssi())));

        // Adjust layout constraints programmatically.

        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout listItemLayout = holder.view.findViewById(R.id.lockListItemLayout);

        // Copies the row's current constraints, so only stateText's end anchor changes before
        // applyTo writes them back.
        constraintSet.clone(listItemLayout);

        // stateText's end is anchored to whichever RSSI view matches the display option.
        if (SetupDatabase.instance().setupParameters().rssiDisplayOptions == RSSIDisplayOptions.Icon) {
            constraintSet.connect(R.id.stateText, ConstraintSet.END, R.id.deviceRSSIView, ConstraintSet.START);
        }
        else {
            constraintSet.connect(R.id.stateText, ConstraintSet.END, R.id.deviceRSSITextView, ConstraintSet.START);
        }

        constraintSet.applyTo(listItemLayout);


        if (SetupDatabase.instance().setupParameters().rssiDisplayOptions == RSSIDisplayOptions.Icon) {
            deviceRSSIView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the unused RSSI view's space in the layout.
            deviceRSSITextView.setVisibility(View.INVISIBLE);
        }
        else {
            // In text mode, an RSSI of 0 hides the number.
            if (device.getRssi() == 0)
                deviceRSSITextView.setVisibility(View.INVISIBLE);
            else
                deviceRSSITextView.setVisibility(View.VISIBLE);

            deviceRSSIView.setVisibility(View.INVISIBLE);
        }


        DeviceType deviceType = device.getType();
        switch (deviceType) {
            // Undefined falls through to the cylinder icon. A type not listed keeps the image from
            // an earlier bind.
            case Undefined:
            case Cylinder:
                ((ImageView) holder.view.findViewById(R.id.deviceImage)).setImageResource(R.drawable.device_icon_cylinder);
                break;

            case Reader:
                ((ImageView) holder.view.findViewById(R.id.deviceImage)).setImageResource(R.drawable.device_icon_reader);
                break;

            case Fitting:
                ((ImageView) holder.view.findViewById(R.id.deviceImage)).setImageResource(R.drawable.device_icon_fitting);
                break;
        }

        // An RSSI of 0 dims the row's icon, texts, battery and upload views to 25%. The else
        // branch restores full opacity because holders are reused.
        if (device.getRssi() == 0) {
            holder.view.findViewById(R.id.deviceImage).setAlpha(0.25f);
            deviceNameView.setAlpha(0.25f);
            stateTextView.setAlpha(0.25f);
            holder.view.findViewById(R.id.batteryStateView).setAlpha(0.25f);
            holder.view.findViewById(R.id.uploadChangesView).setAlpha(0.25f);
        }
        else {
            holder.view.findViewById(R.id.deviceImage).setAlpha(1.0f);
            deviceNameView.setAlpha(1.0f);
            stateTextView.setAlpha(1.0f);
            holder.view.findViewById(R.id.batteryStateView).setAlpha(1.0f);
            holder.view.findViewById(R.id.uploadChangesView).setAlpha(1.0f);
        }

        // UIDs match ignoring case, so selecting "a1" highlights the device "A1".
        if (selectedUID.equalsIgnoreCase(device.getUid())) {
            holder.view.setBackgroundColor(context.getColor(R.color.selectedDeviceListItemBackground));
        }
        else {
            holder.view.setBackgroundColor(context.getColor(R.color.deviceListItemBackground));
        }

        // Binding the last position notifies observers with null, the same signal onClick sends.
        if (position == devices().size() - 1) {
            notifyObserver(null);
        }
    }

    @Override
    public int getItemCount() {
        return devices().size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View view;
        /**
         * Set on each bind, so click and double tap act on the device bound most recently.
         */
        Device device;

        ViewHolder(View v) {
            super(v);
            view = v;

            v.setOnClickListener(this);

            // The touch listener below feeds every event to this detector, which calls onDoubleTap
            // when it sees a double tap.
            GestureDetector gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTappedListener != null) {
                        doubleTappedListener.onItemDoubleTapped(device);
                    }

                    return true;
                }
            });

            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        @Override
        public void onClick(View view) {
            // Selecting by UID lets reloadDataSet check the choice against the current filtered
            // list and rebind all rows, so the highlight moves.
            selectedUID = device.getUid();

            reloadDataSet();
            notifyObserver(null);
        }
    }

    public void setDoubleTappedListener(LockRecyclerViewAdapterItemDoubleTappedListener listener) {
        doubleTappedListener = listener;
    }

    // Observable implementation

    @Override
    public void addObserver(Observer observer) {
        // Duplicates are kept, and each registration is notified once.
        if(observers == null)
            observers = new ArrayList<>();

        observers.add(observer);
    }

    @Override
    public void notifyObserver(Object object)
    {
        if(observers == null)
            return;

        // Called in registration order. Within this class, every call passes null.
        for (int i=0; i<observers.size(); i++)
            observers.get(i).onNotify(object);
    }

    /**
     * This can change selectedUID as a side effect: an empty UID, or one that no longer resolves
     * to a device, falls back to the first device.
     */
    public String getSelectedLockName() {
        // With no devices this returns an empty string and leaves selectedUID untouched.
        if (devices().size() == 0)
            return "";

        // Checks against the whole registry, not devices(), so a selected device hidden by the
        // filter still supplies the name.
        if (selectedUID.isEmpty() || Devices.instance().deviceWithUid(selectedUID) == null)
            selectedUID = devices().get(0).getUid();

        return Devices.instance().deviceWithUid(selectedUID).getName();
    }

    /**
     * When the UID is empty or stale, this falls back to the first device and returns it.
     */
    public Device getSelectedDevice() {
        // Returns null when no devices are listed.
        if (devices().size() == 0)
            return null;

        // As in getSelectedLockName, the registry lookup accepts a device that devices() currently
        // filters out.
        if (!selectedUID.isEmpty()) {
            Device device = Devices.instance().deviceWithUid(selectedUID);
            if (device != null)
                return device;
        }

        selectedUID = devices().get(0).getUid();
        return devices().get(0);
    }
}
