/*
 * Builds a row showing a single message text, appended to the parent on construction.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.lorvenex.easyapp.R;

public class MessageParameter extends Parameter{

    TextView messageView;

    ConstraintLayout layout;

    /**
     * The constructor sets the text as given, even an empty one, without the hiding that
     * setMessage applies.
     */
    public MessageParameter(LinearLayout parent, LayoutInflater inflater, String message){
        super(parent, inflater, R.layout.param_item_message);

        messageView = view().findViewById(R.id.editItemLabel);
        messageView.setText(message);

        layout = view().findViewById(R.id.editItemLayout);
    }

    /**
     * A null or empty message hides the view with GONE and leaves the old text in place. Any other
     * message replaces the text and shows the view again.
     */
    public void setMessage(String message){
        if (message==null || message.isEmpty()) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

}
