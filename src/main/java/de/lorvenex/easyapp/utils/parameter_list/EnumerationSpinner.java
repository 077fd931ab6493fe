/*
 * Spinner that reports when its dropdown opens and when it closes. Opening is detected in
 * performClick, which sets an open flag and notifies the listener. Closing is inferred when the
 * window regains focus while that flag is set. performClosedEvent clears the flag, so each opening
 * produces at most one close callback.
 */
package de.lorvenex.easyapp.utils.parameter_list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSpinner;

public class EnumerationSpinner extends AppCompatSpinner {

    public EnumerationSpinner(Context context) {
        super(context);
    }

    public EnumerationSpinner(Context context, int mode) {
        super(context, mode);
    }

    public EnumerationSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnumerationSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EnumerationSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Clears the background drawable with a transparent filter and stops taps, so taps no longer
     * reach performClick or the open callback.
     */
    void setNotEditable(){
        this.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.setClickable(false);
    }

    private static final String TAG = "CustomSpinner";
    private OnSpinnerEventsListener mListener;
    /**
     * Set on open and cleared on close, so focus changes without a preceding open produce no close
     * callback.
     */
    private boolean mOpenInitiated = false;

    @Override
    public boolean performClick() {
        // register that the Spinner was opened so we have a status
        // indicator for the activity(which may lose focus for some other
        // reasons)
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    public void setSpinnerEventsListener(
            OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }

    public void performClosedEvent() {
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed();
        }
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasWindowFocus);
        // Both conditions are needed. Focus regained without a prior open produces no close event,
        // and neither does focus lost while open.
        if (hasBeenOpened() && hasWindowFocus) {
            Log.i(TAG, "closing popup");
            performClosedEvent();
        }
    }

    @Override
    public void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);
    }

    /**
     * Interface definition for a callback to be invoked when a spinner event
     * occurs.
     *
     */
    public static interface OnSpinnerEventsListener {

        /**
         * Callback triggered when the spinner was opened.
         */
        void onSpinnerOpened();

        /**
         * Callback triggered when the spinner was closed.
         */
        void onSpinnerClosed();

    }

}
