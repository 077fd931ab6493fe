/*
 * Static helpers for fading views in and out, BCD-encoding a byte, checking for a vibrator through
 * the app context, recognising Google Drive document URIs by authority, and validating email
 * addresses.
 */
package de.lorvenex.easyapp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

public class Helper {

    public interface AlertButtonClickHandler {
        void onOk();
        void onCancel();
    }

    /**
     * Fades a view to the given alpha; a view that is to disappear takes its visibility at the end.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        // A view being shown starts fully transparent and visible, so the fade runs from alpha 0
        // up to toAlpha.
        if (show) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * 0..99 as two BCD digits, e.g. 24 as 0x24.
     */
    public static byte bytetoBCD(byte value) {
        // The tens go in the high nibble and the units in the low nibble: 24 gives 2<<4 | 4, which
        // is 0x24.
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    public static boolean hasVibrator() {
        Vibrator vibrator = (Vibrator) AppHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Gives false when the system service is unavailable.
        return vibrator != null && vibrator.hasVibrator();
    }

    public static boolean isGoogleDriveUri(Uri uri) {
        // Only the URI authority is compared.
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority())
                || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input gives false.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
