/*
 * Shows a device's user permissions as rows that a SortedList keeps in sort order. Every mutating
 * method (add, update, exchange, remove, replaceAll) changes only the SortedList, and its callback
 * turns each change into a matching RecyclerView item notification. Names and token types are read
 * from the shared Users registry each time rows are compared or bound, so both the order and the
 * labels depend on that registry's current state. Tapping a row disables its foreground and passes
 * the row's UserDevicePermission to every registered Observer. The next bind of that row makes it
 * clickable again.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.user.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.UserDevicePermission;
import de.lorvenex.easyapp.data.users.TokenType;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.Observable;
import de.lorvenex.easyapp.utils.Observer;

import java.util.ArrayList;
import java.util.List;

public class UserItemsRecyclerViewAdapter extends RecyclerView.Adapter<UserItemsRecyclerViewAdapter.ViewHolder> implements Observable {
    /**
     * Created lazily by addObserver. It stays null, and notifyObserver does nothing, until the
     * first observer is added.
     */
    ArrayList<Observer> observers = null;


    /**
     * Defines the order and identity that SortedList uses. The onX methods forward each list
     * change to the adapter, so the RecyclerView animates only the affected rows.
     */
    private final SortedList.Callback<UserDevicePermission> sortedListCallback = new SortedList.Callback<UserDevicePermission>() {

        // Order is unknown users and users with an empty name first, then by role value
        // ascending, then by name ignoring case within the same role. Entries with the same UID,
        // ignoring case, compare as equal.
        @Override
        public int compare(UserDevicePermission m1, UserDevicePermission m2) {
            // Checked before any registry lookup, so a matching pair returns 0 whatever its roles
            // or names are.
            if ( (m1.getUserUid().equalsIgnoreCase(m2.getUserUid())))
                    return 0;

            // A UID that resolves to no user has no name to sort by; such an entry goes first.
            User user1 = Users.instance().getUserWithUid(m1.getUserUid());
            User user2 = Users.instance().getUserWithUid(m2.getUserUid());
            if (user1 == null || user2 == null)
                return Boolean.compare(user2 == null, user1 == null);

            if (user1.getName().isEmpty() && user2.getName().isEmpty())
                return 0;

            if (user1.getName().isEmpty())
                return -1;

            if (user2.getName().isEmpty())
                return 1;

            // Both names are non-empty from here on. For example, role values 1 and 2 return -1,
            // so m1 sorts first; names only break ties within one role.
            if (m1.getRole().value()<m2.getRole().value())
                return -1;

            if (m1.getRole()==m2.getRole())
                return user1.getName().compareToIgnoreCase(user2.getName());

            // Reached when the roles differ and m1's role value is not lower, so m1 sorts after
            // m2.
            return 1;
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(UserDevicePermission oldItem, UserDevicePermission newItem) {
            // When SortedList replaces an entry, it calls onChanged only if this returns false, so
            // UserDevicePermission equality decides whether the row is redrawn.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(UserDevicePermission item1, UserDevicePermission item2) {
            // Among entries that compare as 0, SortedList uses this to decide whether an added
            // item replaces an existing one. UIDs are matched case-sensitively here, unlike in
            // compare.
            return item1.getUserUid().equals(item2.getUserUid());
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }
    };


    /**
     * The only backing store for the rows; RecyclerView positions index straight into it.
     */
    private final SortedList<UserDevicePermission> sortedList = new SortedList<UserDevicePermission>(UserDevicePermission.class, sortedListCallback);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // attachToRoot is false because the RecyclerView attaches the row itself.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.act_device_settings_frag_user_item, parent, false);

        return new ViewHolder(view);
   }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        UserDevicePermission udp = sortedList.get(position);

        User user =  Users.instance().getUserWithUid(udp.getUserUid());

        // Stored before the null check, so a row whose UID is missing from Users still hands its
        // permission to observers on click.
        holder.setUserDevicePermission(udp);

        // With no registry user, the row's views are left as the layout or an earlier bind set
        // them.
        if (user == null)
            return;

        // Card tokens show a fixed label instead of a name and hide the edit arrow. roleLabel then
        // shows the UID at size 12 in the UID color instead of the role.
        if (user.getTokenType()==TokenType.ProgrammingCard) {
            holder.nameLabel.setText(AppHolder.getContext().getText(R.string.system_programming_card));
            // Clears any italic left over from a recycled unknown-user row.
            holder.nameLabel.setTypeface(null);
            holder.stateColorView.setBackgroundColor(AppHolder.getContext().getColor(R.color.userSystemCardColor));

            holder.editItemArrow.setVisibility(View.GONE);

            holder.stateUidLabel.setVisibility(View.GONE);

            holder.roleLabel.setText(user.getUidForGUI());

            holder.roleLabel.setTextSize(12);
            holder.roleLabel.setTextColor(AppHolder.getContext().getColor(R.color.userListUidColor));
        }
        else if (user.getTokenType()==TokenType.PassageCard) {
            holder.nameLabel.setText(AppHolder.getContext().getText(R.string.system_passage_card));
            holder.nameLabel.setTypeface(null);
            holder.stateColorView.setBackgroundColor(AppHolder.getContext().getColor(R.color.userSystemCardColor));

            holder.editItemArrow.setVisibility(View.GONE);

            holder.stateUidLabel.setVisibility(View.GONE);

            holder.roleLabel.setText(user.getUidForGUI());

            holder.roleLabel.setTextSize(12);
            holder.roleLabel.setTextColor(AppHolder.getContext().getColor(R.color.userListUidColor));
        }
        else if (user.getName().isEmpty()){
            holder.nameLabel.setText(AppHolder.getContext().getText(R.string.system_unknown_user));
            holder.nameLabel.setTypeface(null, Typeface.ITALIC);

            holder.stateColorView.setBackgroundColor(AppHolder.getContext().getColor(R.color.userUnknownColor));

            // Set back to visible because a recycled holder may come from a card row that hid it.
            holder.editItemArrow.setVisibility(View.VISIBLE);

            holder.stateUidLabel.setVisibility(View.VISIBLE);
            // Joins the permission text and the UID with " • ".
            String uidLabel = udp.getPermission().toString() + " • " + user.getUidForGUI();

            holder.stateUidLabel.setText(uidLabel);

            holder.roleLabel.setText(udp.getRole().toString());
            // Resets the size and color that a card row may have changed on this holder.
            holder.roleLabel.setTextSize(13);
            holder.roleLabel.setTextColor(AppHolder.getContext().getColor(R.color.userListRoleColor));


        }
        else {
            holder.nameLabel.setText(user.userNameForGUI());
            holder.nameLabel.setTypeface(null);

            // A permission value not listed here leaves the background color from an earlier bind.
            switch(udp.getPermission())
            {
                case Unpermitted:
                    holder.stateColorView.setBackgroundColor(AppHolder.getContext().getColor(R.color.userUnpermittedColor));
                    break;
                case Permitted:
                    holder.stateColorView.setBackgroundColor(AppHolder.getContext().getColor(R.color.userPermittedColor));
                    break;
                case ContinuouslyPermitted:
                    holder.stateColorView.setBackgroundColor(AppHolder.getContext().getColor(R.color.userContinuouslyPermissionColor));
                    break;
            }

            holder.editItemArrow.setVisibility(View.VISIBLE);

            holder.stateUidLabel.setVisibility(View.VISIBLE);
            String uidLabel = udp.getPermission().toString() + " • " + user.getUidForGUI();

            holder.stateUidLabel.setText(uidLabel);

            holder.roleLabel.setText(udp.getRole().toString());
            holder.roleLabel.setTextSize(13);
            holder.roleLabel.setTextColor(AppHolder.getContext().getColor(R.color.userListRoleColor));
        }

        // Undoes the setClickable(false) in ViewHolder.onClick, so a tapped row accepts taps again
        // only after it is rebound.
        holder.viewForeground.setClickable(true);
    }


    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    public void add(UserDevicePermission udp) {
        sortedList.add(udp);
    }

    /**
     * Replaces the entry for udp's UID with udp and renames the registry user to user's name. The
     * old entry is found by a case-insensitive UID scan from the end, and only the first match is
     * removed. The batch makes the removal and the re-insertion reach the RecyclerView together.
     */
    public void update(UserDevicePermission udp, User user) {
        sortedList.beginBatchedUpdates();
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            final UserDevicePermission u = sortedList.get(i);
            if (udp.getUserUid().equalsIgnoreCase(u.getUserUid())) {
                sortedList.removeItemAt(i);
                break;
            }
        }
        // Renamed before the add because compare reads names from the registry, so the re-added
        // entry lands at its position under the new name.
        Users.instance().getUserWithUid(user.getUid()).setName(user.getName());
        sortedList.add(udp);
        sortedList.endBatchedUpdates();
    }

    public void add(List<UserDevicePermission> udps) {
        sortedList.addAll(udps);
    }

    /**
     * Clearing and refilling inside one batch lets SortedList send the combined changes once, at
     * endBatchedUpdates.
     */
    public void exchange(List<UserDevicePermission> udps) {
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        add(udps);
        sortedList.endBatchedUpdates();
    }


    public void remove(UserDevicePermission udp) {
        // SortedList locates the entry through the callback's compare, which reads the Users
        // registry.
        sortedList.remove(udp);
    }

    public void remove(List<UserDevicePermission> udps) {
        sortedList.beginBatchedUpdates();
        for (final UserDevicePermission udp : udps)
            sortedList.remove(udp);
        sortedList.endBatchedUpdates();
    }

    public void replaceAll(List<UserDevicePermission> udps) {
        sortedList.beginBatchedUpdates();
        // Runs from the end so that removing an entry does not shift indices still to be visited.
        // Entries not in udps by List.contains (equals) are dropped. Every entry of udps is then
        // added, and one that matches an existing entry by compare and areItemsTheSame replaces it
        // instead of being duplicated.
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            final UserDevicePermission udp = sortedList.get(i);
            if (!udps.contains(udp))
                sortedList.remove(udp);
        }
        for (UserDevicePermission item : udps) {
            sortedList.add(item);
        }
        sortedList.endBatchedUpdates();
    }


    /**
     * Caches the row's views once per inflated layout and reports taps on the foreground. The
     * bound permission is set again on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ConstraintLayout viewBackground;
        public ConstraintLayout viewForeground;
        public TextView nameLabel;
        public TextView roleLabel;
        public TextView stateUidLabel;
        public ImageView editItemArrow;
        public View stateColorView;
        final View view;
        UserDevicePermission userDevicePermission = null;

        public ViewHolder(View view) {
            super(view);

            this.view = view;

            viewBackground = view.findViewById(R.id.view_background);
            viewForeground = view.findViewById(R.id.view_foreground);

            // Only the foreground layer gets a click listener; viewBackground has none here.
            viewForeground.setOnClickListener(this);

            nameLabel = view.findViewById(R.id.userNameValue);
            roleLabel = view.findViewById(R.id.userRoleValue);
            stateUidLabel = view.findViewById(R.id.userUidValue);
            editItemArrow = view.findViewById(R.id.editItemArrow);
            stateColorView = view.findViewById(R.id.userStateColorView);
        }

        public void setUserDevicePermission(UserDevicePermission userDevicePermission) {this.userDevicePermission = userDevicePermission;}
        public UserDevicePermission getUserDevicePermission() { return userDevicePermission; }

        @Override
        public void onClick(View view) {
            // Blocks repeat taps until onBindViewHolder re-enables the foreground.
            viewForeground.setClickable(false);
            // Observers receive the permission from the last bind, which is null if the holder was
            // never bound.
            notifyObserver(userDevicePermission);
        }
    }

    // Observable implementation

    @Override
    public void addObserver(Observer observer) {
        // Duplicate registrations are kept, so an observer added twice is notified twice.
        if(observers == null)
            observers = new ArrayList<>();

        observers.add(observer);
    }

    @Override
    public void notifyObserver(Object object)
    {
        if(observers == null)
            return;

        // Observers are called in registration order on the caller's thread.
        for (int i=0; i<observers.size(); i++)
            observers.get(i).onNotify(object);
    }
}
