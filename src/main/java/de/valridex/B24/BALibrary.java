package de.valridex.B24;

/**
 * One library (customer) of the lookup service; stored as Gson JSON, so it stays a plain object.
 */
public class BALibrary {
    /**
     * Gson stores objects by field name. Renaming these fields changes the JSON keys, and entries
     * saved before the rename no longer map onto them.
     */
    private final int mId;
    private final String mCustomerName;
    private final String mCity;
    private final double mLatitude;
    private final double mLongitude;
    private String mWebOpacUrl;
    private final double mDistance;
    /**
     * Settings are not set by the constructor and stay null until setSettings is called.
     */
    private BALibrarySettings mSettings;

    public BALibrary(int id, String customerName, String city, double latitude, double longitude, String webOpacUrl, double distance) {
        mId = id;
        mCustomerName = customerName;
        mCity = city;
        mLatitude = latitude;
        mLongitude = longitude;
        mWebOpacUrl = webOpacUrl;
        mDistance = distance;
    }

    public int getId() {
        return mId;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getCity() {
        return mCity;
    }

    public double getDistance() {
        return mDistance;
    }

    public String getWebOpacUrl() {
        return mWebOpacUrl;
    }

    public void setWebOpacUrl(String webOpacUrl) {
        mWebOpacUrl = webOpacUrl;
    }

    /**
     * The WebOPAC URL without its "/mobile" part, so that mobile page paths can be appended.
     */
    public String getWebOpacUrlWithoutMobile() {
        return mWebOpacUrl.replace("/mobile", "");
    }

    public BALibrarySettings getSettings() {
        return mSettings;
    }

    public void setSettings(BALibrarySettings settings) {
        mSettings = settings;
    }
}
