/*
 * Feeds User objects to an AutoCompleteTextView, showing each user's display name plus token type
 * and UID, and narrows the list by a case-insensitive substring match on the name. ListFilter
 * takes one snapshot of the full list, computes matches from that snapshot, and swaps in the
 * matches as dataList in publishResults. getCount, getItem and getView all read dataList.
 */
package de.lorvenex.easyapp.utils.Input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.users.User;

import java.util.ArrayList;
import java.util.List;

public class UserNameInputArrayAdapter extends ArrayAdapter {

    private ListFilter listFilter = new ListFilter();
    /**
     * The list currently shown, replaced by each filter result.
     */
    private List<User> dataList;
    /**
     * Snapshot of the full list, made by the first filtering pass so that later passes can widen
     * the results again.
     */
    private List<User> dataListAllItems;
    private Context mContext;
    private int itemLayout;

    public UserNameInputArrayAdapter(Context context, int resource, List<User> storeDataLst) {
        super(context, resource, storeDataLst);
        dataList = storeDataLst;
        mContext = context;
        itemLayout = resource;
    }

    @Override
    public int getCount(){
        return dataList.size();
    }

    @Override
    public User getItem(int position){
        return dataList.get(position);
    }


    /**
     * Reuses convertView when one is given. The item layout must contain userNameTextView and
     * userUidTextView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(itemLayout, parent, false);
        }

        User item = dataList.get(position);

        TextView userNameTextView = view.findViewById(R.id.userNameTextView);
        userNameTextView.setText(item.userNameForGUI());

        TextView userUidTextView = view.findViewById(R.id.userUidTextView);
        userUidTextView.setText(item.getTokenType().toString()+" ("+item.getUidForGUI()+")");

        return view;
    }

    @Override
    public Filter getFilter() {
        return listFilter;
    }

    public class ListFilter extends Filter {

        /**
         * Guards creation and reads of the snapshot, since android.widget.Filter runs
         * performFiltering on a worker thread.
         */
        private Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // The snapshot copies whatever dataList holds on the first pass. Without it, typing
            // "ann" then deleting back to "a" would search only the earlier "ann" matches.
            if (dataListAllItems == null) {
                synchronized (lock) {
                    dataListAllItems = new ArrayList<>(dataList);
                }
            }

            // A null or empty prefix returns the full snapshot.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    results.values = dataListAllItems;
                    results.count = dataListAllItems.size();
                }
            } else {
                String searchStrLowerCase = prefix.toString().toLowerCase();

                ArrayList<User> matchValues = new ArrayList<>();

                for (User dataItem : dataListAllItems) {
                    // Example: prefix "AN" becomes "an" and matches both "Anna" and "Dan".
                    if (dataItem.userNameForGUI().toLowerCase().contains(searchStrLowerCase)) {
                        matchValues.add(dataItem);
                    }
                }

                results.values = matchValues;
                results.count = matchValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                dataList = (ArrayList<User>) results.values;
            } else {
                dataList = null;
            }
            // With zero matches the adapter is invalidated instead of just notified of a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }

    }
}
