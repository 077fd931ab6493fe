/*
 * Keeps a target LinearLayout and the LayoutInflater used to build rows. Each row attaches itself
 * to its parent in the Parameter constructor.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class ParameterList {

    LayoutInflater inflater;
    LinearLayout parameterLayout;

    public ParameterList(LinearLayout parameterLayout, LayoutInflater inflater){
        this.parameterLayout = parameterLayout;
        this.inflater = inflater;
    }

    public void addParameter(Parameter parameter){

    }
}
