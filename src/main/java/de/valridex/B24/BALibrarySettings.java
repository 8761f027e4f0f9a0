/*
 * Holds per-library feature switches and the web catalogue version, and fills them from a settings
 * JSON string returned by a web service. The package-private no-argument constructor seeds every
 * field with the class defaults. fillLibrarySettingFromJson then overwrites only the values whose
 * keys are present and readable, so absent or malformed entries keep their defaults. Outside code
 * reads the values through getters; the private setters are called only by the JSON filler.
 */
package de.valridex.B24;

import android.util.Log;

import org.json.JSONObject;

public class BALibrarySettings {

    /**
     * Possible self-checkout codes besides the default "0". The setting is kept as a string, so a
     * server value such as 2 arrives as "2" and can be compared with these.
     */
    public static final String VALUE_SELF_CHECKOUT_ENABLED_CAMERA = "1";
    public static final String VALUE_SELF_CHECKOUT_ENABLED_RFID = "2";

    private static final boolean DEFAULT_VALUE_PASSWORD_RESET_ENABLED = false;
    private static final boolean DEFAULT_VALUE_REGISTER_ENABLED = false;
    private static final boolean DEFAULT_VALUE_IS_READER_CARD_ENABLED = true;
    private static final boolean DEFAULT_VALUE_IS_MEDIASCAN_ENABLED = true;
    private static final String DEFAULT_VALUE_IS_SELFCHECKOUT_ENABLED = "0";
    private static final String DEFAULT_VALUE_WEBOPAC_VERSION = "0.0.0.0";

    private boolean mIsPasswordResetEnabled;
    private boolean mIsRegisterEnabled;
    private boolean mIsReaderCardEnabled;
    private boolean mIsMediaScanEnabled;
    /**
     * Holds a code string, not a flag: either the default "0" or whatever string the server sends
     * under B24ShowAllowCheckout.
     */
    private String mIsSelfCheckoutEnabled;
    private String mVersionNumberWebOPAC;

    /**
     * Seeds every field from the DEFAULT_ constants, so fillLibrarySettingFromJson has a complete
     * baseline to patch.
     */
    BALibrarySettings() {
        mIsPasswordResetEnabled = DEFAULT_VALUE_PASSWORD_RESET_ENABLED;
        mIsRegisterEnabled = DEFAULT_VALUE_REGISTER_ENABLED;
        mIsReaderCardEnabled = DEFAULT_VALUE_IS_READER_CARD_ENABLED;
        mIsMediaScanEnabled = DEFAULT_VALUE_IS_MEDIASCAN_ENABLED;
        mIsSelfCheckoutEnabled = DEFAULT_VALUE_IS_SELFCHECKOUT_ENABLED;
        mVersionNumberWebOPAC = DEFAULT_VALUE_WEBOPAC_VERSION;
    }

    public BALibrarySettings(boolean isReaderCardEnabled,
                             boolean isPasswordResetEnabled,String isSelfCheckoutEnabled,String versionWebOpac) {
        this.mIsReaderCardEnabled = isReaderCardEnabled;
        this.mIsPasswordResetEnabled = isPasswordResetEnabled;
        this.mIsSelfCheckoutEnabled = isSelfCheckoutEnabled;
        this.mVersionNumberWebOPAC = versionWebOpac;
    }

    public boolean isReaderCardEnabled() {
        return mIsReaderCardEnabled;
    }

    public boolean isPasswordResetEnabled() {
        return mIsPasswordResetEnabled;
    }

    public boolean isRegisterEnabled() {
        return mIsRegisterEnabled;
    }

    public boolean isMediaScanEnabled() {
        return mIsMediaScanEnabled;
    }

    public String getCheckoutSetting() {
        return mIsSelfCheckoutEnabled;
    }

    public String getVersionNumberWebOPAC() {
        return mVersionNumberWebOPAC;
    }

    private void setIsPasswordResetEnabled(final boolean isPasswordResetEnabled) {
        this.mIsPasswordResetEnabled = isPasswordResetEnabled;
    }

    private void setIsRegisterEnabled(final boolean isRegisterEnabled) {
        this.mIsRegisterEnabled = isRegisterEnabled;
    }

    private void setIsMediaScanEnabled(final boolean isMediaScanEnabled) {
        this.mIsMediaScanEnabled = isMediaScanEnabled;
    }

    private void setIsReaderCardEnabled(final boolean isReaderCardEnabled) {
        this.mIsReaderCardEnabled = isReaderCardEnabled;
    }

    private void setIsSelfCheckoutEnabled(final String isSelfCheckoutEnabled) {
        this.mIsSelfCheckoutEnabled = isSelfCheckoutEnabled;
    }

    private void setVersionNumberWebOPAC(final String versionNumberWebOPAC) {
        this.mVersionNumberWebOPAC = versionNumberWebOPAC;
    }

    /**
     * Parses jsonSettings and copies each known key into librarySettings on its own. If the string
     * is not a JSON object, the method logs and returns with the object unchanged. Each key has
     * its own try block, so one bad value is logged and skipped while the other keys are still
     * applied; for example, "B24ShowIdCard": "yes" fails getBoolean.
     */
    static void fillLibrarySettingFromJson(BALibrarySettings librarySettings, String jsonSettings) {
        JSONObject json;
        try {
            json = new JSONObject(jsonSettings);
        }
        catch(Exception e) {
            Log.e("UtilUser", "Cannot set JSON-Object from WebService-Result: \n" + e.toString());
            return;
        }

        // A missing key is not an error; the current value, usually the constructor default, stays
        // in place.
        if(json.has("IsReaderPasswordResetActive")) {
            try {
                librarySettings.setIsPasswordResetEnabled(json.getBoolean("IsReaderPasswordResetActive"));
            }
            catch(Exception e) {
                Log.e("UtilUser", "Cannot set PasswordResetEnabled from WebService-Result: \n" + e.toString());
            }
        }

        if(json.has("IsReaderRegistrationActive")) {
            try {
                librarySettings.setIsRegisterEnabled(json.getBoolean("IsReaderRegistrationActive"));
            }
            catch(Exception e) {
                Log.e("UtilUser", "Cannot set RegisterEnabled from WebService-Result: \n" + e.toString());
            }
        }

        if(json.has("B24ShowIdCard")) {
            try {
                librarySettings.setIsReaderCardEnabled(json.getBoolean("B24ShowIdCard"));
            }
            catch(Exception e) {
                Log.e("UtilUser", "Cannot set IsReaderCardEnabled from WebService-Result: \n" + e.toString());
            }
        }

        if(json.has("B24ShowMediaScan")) {
            try {
                librarySettings.setIsMediaScanEnabled(json.getBoolean("B24ShowMediaScan"));
            }
            catch(Exception e) {
                Log.e("UtilUser", "Cannot set IsMediaScanEnabled from WebService-Result: \n" + e.toString());
            }
        }

        if(json.has("B24ShowAllowCheckout")) {
            try {
                // getString also accepts a numeric value, so "B24ShowAllowCheckout": 1 is stored
                // as "1" and matches VALUE_SELF_CHECKOUT_ENABLED_CAMERA.
                librarySettings.setIsSelfCheckoutEnabled(json.getString("B24ShowAllowCheckout"));
            }
            catch(Exception e) {
                Log.e("UtilUser", "Cannot set IsMediaScanEnabled from WebService-Result: \n" + e.toString());
            }
        }

        if(json.has("WebOPACVersion")) {
            try {
                // Stored as the raw string with no format check, so a server value like "4.2"
                // replaces the four-part default as it is.
                librarySettings.setVersionNumberWebOPAC(json.getString("WebOPACVersion"));
            }
            catch(Exception e) {
                Log.e("UtilUser", "Cannot set VersionNumberWebOPAC from WebService-Result: \n" + e.toString());
            }
        }

    }


}
