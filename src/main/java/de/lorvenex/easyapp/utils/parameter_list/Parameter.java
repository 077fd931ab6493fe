/*
 * Base for every row. It inflates a layout resource and appends the view to the parent
 * LinearLayout, and subclasses find their child views through view().
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class Parameter {
    public Parameter(LinearLayout parent,LayoutInflater inflater, int resource){
        view = inflater.inflate(resource, null, false);
        parent.addView(view);
    }

    protected View view;
    public View view(){
        return view;
    }
}
