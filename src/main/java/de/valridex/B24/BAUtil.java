/*
 * Static helpers for an Android app: checking login input, classifying the display as small by its
 * physical diagonal, hiding the soft keyboard and checking NFC. The methods share no state and can
 * be called in any order.
 */
package de.valridex.B24;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BAUtil {

    public static boolean checkLoginData(String userId, String pin) {
        // Accepts only a non-empty user id and a PIN of three or more characters, so "12" fails; a
        // null argument throws.
        return (!(userId.isEmpty() || pin.isEmpty() || pin.length() < 3));
    }

    /**
     * Determines whether the device is small or not.
     *
     * @param activity the activity
     * @return true if the device is a small device
     */
    public static boolean isSmallDevice(Activity activity) {
        double diagonalToConsiderAsSmallDevice = 6.5; // 6.5 inch

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Pixels divided by dots per inch give inches per axis, e.g. 1080 by 2340 px at 420 dpi
        // gives about 2.57 by 5.57, a diagonal near 6.14, so small.
        float y = metrics.heightPixels / metrics.ydpi;
        float x = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt((x * x) + (y * y));

        // Only a diagonal strictly below 6.5 counts as small.
        return (!(diagonalInches >= diagonalToConsiderAsSmallDevice));
    }

    static void hideKeyboard(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    static boolean UtilIsNFCAvailableAndEnabled(Context context) {

        // Returns false before the NFC service is queried when the device lacks the feature.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
            return false;

        NfcAdapter nfcAdapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();

        // An adapter that exists but is switched off also yields false.
        return (nfcAdapter != null && nfcAdapter.isEnabled());

    }


}
