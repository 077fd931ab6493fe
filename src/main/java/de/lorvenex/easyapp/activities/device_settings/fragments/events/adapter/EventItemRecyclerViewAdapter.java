/*
 * Feeds a RecyclerView with a private copy of device events, one row per event showing its code, a
 * source name, a colour strip, a time and a date. The name and colour come first from the event's
 * token group, then from a user looked up by the event's user uid, and otherwise from fallback
 * labels built from the event code. Tapping a row makes it unclickable and passes its adapter
 * position to every registered observer. The next bind of that row makes it clickable again, and
 * replaceAll swaps the whole list and redraws it.
 */
package de.lorvenex.easyapp.activities.device_settings.fragments.events.adapter;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvenex.easyapp.R;
import de.lorvenex.easyapp.data.devices.events.Event;
import de.lorvenex.easyapp.data.users.TokenGroup;
import de.lorvenex.easyapp.data.users.User;
import de.lorvenex.easyapp.data.users.Users;
import de.lorvenex.easyapp.utils.AppHolder;
import de.lorvenex.easyapp.utils.Observable;
import de.lorvenex.easyapp.utils.Observer;

import java.util.ArrayList;
import java.util.List;

public class EventItemRecyclerViewAdapter extends RecyclerView.Adapter<EventItemRecyclerViewAdapter.ViewHolder> implements Observable {

    /**
     * Filled from the caller's list, so later changes to that list do not reach the adapter until
     * replaceAll is called.
     */
    private final ArrayList<Event> events = new ArrayList<>();
    
    /**
     * Created on the first addObserver call; while it is null, notifyObserver returns without
     * doing anything.
     */
    ArrayList<Observer> observers = null;

    public EventItemRecyclerViewAdapter(List<Event> items) {
        events.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.act_device_settings_frag_events_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Event event = events.get(position);

        ((TextView) holder.view.findViewById(R.id.eventCode)).setText(event.eventCode().toString());
        
        // Looked up for every event but used only when the token group is neither Remote nor
        // SystemCard.
        User user = Users.instance().getUserWithUid(event.getUserUid());
        TokenGroup tokenGroup = TokenGroup.tokenGroupFromEventCode(event.eventCode());

        // Holders are recycled, so each branch sets the text, the typeface and the colour itself.
        // Without the typeface reset, the italic style of a fallback row would carry over to a
        // reused holder.
        if (tokenGroup == TokenGroup.Remote)
        {
            holder.nameLabel.setText(AppHolder.getContext().getString(R.string.event_source_remote));
            holder.nameLabel.setTypeface(null);
            holder.view.findViewById(R.id.eventColorView).setBackgroundColor(AppHolder.getContext().getColor(event.toEventColorResourceId(AppHolder.getString(R.string.event_source_remote))));
        }
        else if (tokenGroup == TokenGroup.SystemCard)
        {
            // Programming events get fixed labels. Any other code shows the unknown-user label, a
            // bullet and the event's raw uid, as "label • rawUid".
            switch (event.eventCode())
            {
                case ProgrammingCardSetup:
                case ProgrammingModeEntered:
                case ProgrammingDeletedAllUserCards:
                    holder.nameLabel.setText(AppHolder.getString(R.string.system_programming_card));
                    break;

                case ProgrammingNewPassageCard:
                    holder.nameLabel.setText(AppHolder.getString(R.string.system_passage_card));
                    break;

                default:
                    holder.nameLabel.setText(AppHolder.getString(R.string.system_unknown_user) + " \u2022 " + event.rawUid());
                    break;
            }
            holder.nameLabel.setTypeface(null);
            holder.view.findViewById(R.id.eventColorView).setBackgroundColor(AppHolder.getColor(R.color.eventMastercardColor));
        }
        else if (user != null && !user.getName().isEmpty())
        {
            // Reached only when the user exists and has a non-empty name; the colour is then
            // derived from that name.
            holder.nameLabel.setText(user.userNameForGUI());
            holder.nameLabel.setTypeface(null);
            holder.view.findViewById(R.id.eventColorView).setBackgroundColor(AppHolder.getContext().getColor(event.toEventColorResourceId(user.getName())));
        }
        else
        {
            // Uses the same labels as the SystemCard branch, but the row is set in italics and
            // coloured with an empty name.
            switch (event.eventCode())
            {
                case ProgrammingCardSetup:
                case ProgrammingModeEntered:
                case ProgrammingDeletedAllUserCards:
                    holder.nameLabel.setText(AppHolder.getString(R.string.system_programming_card));
                    break;

                case ProgrammingNewPassageCard:
                    holder.nameLabel.setText(AppHolder.getString(R.string.system_passage_card));
                    break;

                default:
                    holder.nameLabel.setText(AppHolder.getString(R.string.system_unknown_user) + " \u2022 " + event.rawUid());
                    break;
            }
            holder.nameLabel.setTypeface(null, Typeface.ITALIC);
            holder.view.findViewById(R.id.eventColorView).setBackgroundColor(AppHolder.getContext().getColor(event.toEventColorResourceId("")));
        }


        ((TextView) holder.view.findViewById(R.id.eventTime)).setText(event.getTime().timeString());
        ((TextView) holder.view.findViewById(R.id.eventDate)).setText(event.getTime().dateString());
        
        // Turns clicks back on after ViewHolder.onClick turned them off, once the row is bound
        // again.
        holder.view.setClickable(true);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
    
    /**
     * Has no bounds check; any index outside 0..getItemCount()-1 throws from ArrayList.get.
     */
    public Event getEventAtPosition(int itemPosition)
    {
        return events.get(itemPosition);
    }
    
    /**
     * Returns the backing list itself, so changes made through it are not announced to the
     * RecyclerView.
     */
    public ArrayList<Event> events()
    {
        return events;
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView nameLabel;
        final View view;

        public ViewHolder(View view)
        {
            super(view);
            this.view = view;
         
            nameLabel  = view.findViewById(R.id.eventName);

            // The holder is its own click listener, set once per inflated view and kept across
            // rebinds.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) 
        {
            // Blocks further taps on this row until onBindViewHolder runs for it again.
            view.setClickable(false);
            // Observers receive the holder's current adapter position as an Integer and can pass
            // it to getEventAtPosition.
            notifyObserver(getAdapterPosition());
        }
    }

    @Override
    public void addObserver(Observer observer) 
    {
        if (observers == null)
        {
            observers = new ArrayList<>();
        }

        // There is no duplicate check, so an observer added twice is notified twice.
        observers.add(observer);
    }

    @Override
    public void notifyObserver(Object data) 
    {
        if (observers == null) return;

        // Observers are called in the order they were added, on the caller's thread.
        for (int i = 0; i < observers.size(); i++)
        {
            observers.get(i).onNotify(data);
        }
    }

    /**
     * Clears and refills the same list object, then redraws every row; the lint warning for a full
     * data-set change is suppressed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void replaceAll(List<Event> items) {
        events.clear();
        events.addAll(items);
        notifyDataSetChanged();
    }
}
